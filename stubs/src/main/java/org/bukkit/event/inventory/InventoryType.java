// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.inventory;

public enum InventoryType {
    ENCHANTING, ANVIL, WORKBENCH, FURNACE, PLAYER;

    public enum SlotType { CONTAINER, QUICKBAR, CRAFTING, RESULT, ARMOR, OUTSIDE }
}
