// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.CancellableEvent;

public class BlockBurnEvent extends CancellableEvent {
    private final Block block;

    public BlockBurnEvent(Block block, Block ignitingBlock) {
        this.block = block;
    }

    public Block getBlock() { return block; }
}
