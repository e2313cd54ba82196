// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

public class AnvilInventory extends Inventory {
    public AnvilInventory() {
        super(3);
    }

    public ItemStack getFirstItem() { return getItem(0); }
    public ItemStack getSecondItem() { return getItem(1); }
}
