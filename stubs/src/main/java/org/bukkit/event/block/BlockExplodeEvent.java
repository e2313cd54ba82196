// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.ExplosionResult;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.CancellableEvent;

public class BlockExplodeEvent extends CancellableEvent {
    private final List<Block> blocks;

    public BlockExplodeEvent(Block what, BlockState blockState, List<Block> blocks, float yield, ExplosionResult result) {
        this.blocks = blocks;
    }

    public List<Block> blockList() { return blocks; }
}
