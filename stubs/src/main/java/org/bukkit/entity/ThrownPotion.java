// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ThrownPotion extends Projectile {
    private ItemStack item;

    public ThrownPotion() {
        super(EntityType.SPLASH_POTION);
    }

    public ItemStack getItem() { return item.clone(); }
    public void setItem(ItemStack item) { this.item = item.clone(); }
}
