// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;

public class FurnaceStartSmeltEvent extends Event {
    private final Block furnace;
    private final ItemStack source;
    private int totalCookTime;

    public FurnaceStartSmeltEvent(Block furnace, ItemStack source, CookingRecipe<?> recipe) {
        this.furnace = furnace;
        this.source = source;
        this.totalCookTime = recipe.getCookingTime();
    }

    public Block getBlock() { return furnace; }
    public ItemStack getSource() { return source; }
    public int getTotalCookTime() { return totalCookTime; }
}
