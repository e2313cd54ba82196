// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class BlockBreakEvent extends CancellableEvent {
    private final Block block;

    public BlockBreakEvent(Block theBlock, Player player) {
        this.block = theBlock;
    }

    public Block getBlock() { return block; }
}
