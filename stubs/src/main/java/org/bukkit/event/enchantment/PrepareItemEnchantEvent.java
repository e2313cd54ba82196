// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.enchantment;

import org.bukkit.block.Block;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareItemEnchantEvent extends CancellableEvent {
    private final Player enchanter;
    private final InventoryView view;
    private final ItemStack item;
    private final EnchantmentOffer[] offers;

    /**
     * The table and bonus are dropped here; Paper keeps them for its getters.
     */
    public PrepareItemEnchantEvent(Player enchanter, InventoryView view, Block table, ItemStack item,
                                   EnchantmentOffer[] offers, int bonus) {
        this.enchanter = enchanter;
        this.view = view;
        this.item = item;
        this.offers = offers;
    }

    public Player getEnchanter() { return enchanter; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public ItemStack getItem() { return item; }
    public EnchantmentOffer[] getOffers() { return offers; }
}
