// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
