// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.block;

import org.bukkit.inventory.FurnaceInventory;

/** A furnace's live state: its three slots and how far the current item has cooked. */
public class Furnace extends BlockState {
    private final FurnaceInventory inventory = new FurnaceInventory();
    private short cookTime;
    private int cookTimeTotal;

    public Furnace(Block block) { super(block); }

    public FurnaceInventory getInventory() { return inventory; }
    public short getCookTime() { return cookTime; }
    public void setCookTime(short ticks) { cookTime = ticks; }
    public int getCookTimeTotal() { return cookTimeTotal; }
    public void setCookTimeTotal(int ticks) { cookTimeTotal = ticks; }
}
