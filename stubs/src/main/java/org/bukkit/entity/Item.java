// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped stack lying in the world. */
public class Item extends Entity {
    private ItemStack stack;

    public Item() {
        super(EntityType.ITEM);
    }

    public ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    public void setPickupDelay(int ticks) { }
    public void setUnlimitedLifetime(boolean unlimited) { }
}
