// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.inventory;

public class FurnaceInventory extends Inventory {
    public FurnaceInventory() {
        super(3);
    }

    public ItemStack getSmelting() { return getItem(0); }
    public void setSmelting(ItemStack item) { setItem(0, item); }
    public ItemStack getResult() { return getItem(2); }
    public void setResult(ItemStack item) { setItem(2, item); }
}
