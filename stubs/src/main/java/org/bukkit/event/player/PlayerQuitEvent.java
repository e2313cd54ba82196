// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public enum QuitReason { DISCONNECTED }

    public PlayerQuitEvent(Player who, Component quitMessage, QuitReason quitReason) {
        super(who);
    }
}
