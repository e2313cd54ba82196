// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerAnimationEvent extends PlayerEvent {

    public PlayerAnimationEvent(Player player, PlayerAnimationType playerAnimationType) {
        super(player);
    }
}
