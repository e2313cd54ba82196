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
    private final Block table;
    private final ItemStack item;
    private final EnchantmentOffer[] offers;
    private final int bonus;

    public PrepareItemEnchantEvent(Player enchanter, InventoryView view, Block table, ItemStack item,
                                   EnchantmentOffer[] offers, int bonus) {
        this.enchanter = enchanter;
        this.view = view;
        this.table = table;
        this.item = item;
        this.offers = offers;
        this.bonus = bonus;
    }

    public Player getEnchanter() { return enchanter; }
    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public Block getEnchantBlock() { return table; }
    public ItemStack getItem() { return item; }
    public EnchantmentOffer[] getOffers() { return offers; }
    public int getEnchantmentBonus() { return bonus; }
}
