// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

/** The item to enchant in slot 0, the lapis (or what the plugin allows) in slot 1. */
public class EnchantingInventory extends Inventory {
    public EnchantingInventory() {
        super(2);
    }

    public ItemStack getItem() { return getItem(0); }
    public void setItem(ItemStack item) { setItem(0, item); }
    public ItemStack getSecondary() { return getItem(1); }
    public void setSecondary(ItemStack item) { setItem(1, item); }
}
