// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class AsyncChatEvent extends CancellableEvent {
    private final Player player;
    private final Component message;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(async);
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public Component message() { return message; }
}
