// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/**
 * An open screen: the top inventory and the player's own below it. Raw slots count the top first,
 * then the player's storage rows (inventory slots 9-35), then the hotbar (0-8).
 */
public class InventoryView {
    private final Inventory top;
    private final Player player;

    public InventoryView(Inventory top, Player player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public Player getPlayer() { return player; }

    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int i = rawSlot - top.getSize();
        return i < 27 ? i + 9 : i - 27;
    }

    public ItemStack getItem(int rawSlot) {
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : player.getInventory().getItem(convertSlot(rawSlot));
    }
}
