// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class PrepareItemCraftEvent extends Event {
    private final CraftingInventory inventory;

    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, boolean isRepair) {
        this.inventory = what;
    }

    public Recipe getRecipe() { return inventory.getRecipe(); }
    public CraftingInventory getInventory() { return inventory; }
}
