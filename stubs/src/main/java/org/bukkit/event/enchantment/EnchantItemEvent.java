// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.enchantment;

import java.util.Map;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class EnchantItemEvent extends CancellableEvent {
    private final Player enchanter;
    private final InventoryView view;
    private final ItemStack item;
    private final Map<Enchantment, Integer> enchants;
    private final int button;

    /**
     * The table, level, offered enchantment and offered level are dropped here; Paper keeps them
     * for its getters.
     */
    public EnchantItemEvent(Player enchanter, InventoryView view, Block table, ItemStack item, int level,
                            Map<Enchantment, Integer> enchants, Enchantment offeredEnchant, int offeredLevel, int i) {
        this.enchanter = enchanter;
        this.view = view;
        this.item = item;
        this.enchants = enchants;
        this.button = i;
    }

    public Player getEnchanter() { return enchanter; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public ItemStack getItem() { return item; }
    public Map<Enchantment, Integer> getEnchantsToAdd() { return enchants; }
    public int whichButton() { return button; }
}
