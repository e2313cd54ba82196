// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Entity {
    private ItemStack item;

    public ItemDisplay() {
        super(EntityType.ITEM_DISPLAY);
    }

    public ItemStack getItemStack() { return item == null ? null : item.clone(); }
    public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
}
