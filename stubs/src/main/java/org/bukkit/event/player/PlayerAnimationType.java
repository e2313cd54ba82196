// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.player;

public enum PlayerAnimationType { ARM_SWING }
