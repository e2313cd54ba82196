// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

public class FurnaceSmeltEvent extends CancellableEvent {
    private final Block furnace;
    private final ItemStack source;
    private final ItemStack result;

    public FurnaceSmeltEvent(Block furnace, ItemStack source, ItemStack result) {
        this.furnace = furnace;
        this.source = source;
        this.result = result;
    }

    public Block getBlock() { return furnace; }
    public ItemStack getSource() { return source; }
    public ItemStack getResult() { return result; }
}
