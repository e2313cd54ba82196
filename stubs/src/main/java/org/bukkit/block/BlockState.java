// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
}
