// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class FurnaceExtractEvent extends Event {
    private final Player player;
    private final Block block;
    private final Material itemType;

    public FurnaceExtractEvent(Player player, Block block, Material itemType, int itemAmount, int exp) {
        this.player = player;
        this.block = block;
        this.itemType = itemType;
    }

    public Player getPlayer() { return player; }
    public Block getBlock() { return block; }
    public Material getItemType() { return itemType; }
}
