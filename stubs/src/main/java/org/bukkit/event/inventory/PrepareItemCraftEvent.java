// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Recipe;

public class PrepareItemCraftEvent extends Event {
    private final CraftingInventory inventory;
    private final InventoryView view;
    private final boolean repair;

    public PrepareItemCraftEvent(CraftingInventory what, InventoryView view, boolean isRepair) {
        this.inventory = what;
        this.view = view;
        this.repair = isRepair;
    }

    public Recipe getRecipe() { return inventory.getRecipe(); }
    public CraftingInventory getInventory() { return inventory; }
    public InventoryView getView() { return view; }
    public boolean isRepair() { return repair; }
}
