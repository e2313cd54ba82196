// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;

public class PlayerAdvancementDoneEvent extends PlayerEvent {
    private final Advancement advancement;
    private Component message;

    public PlayerAdvancementDoneEvent(Player who, Advancement advancement, Component message) {
        super(who);
        this.advancement = advancement;
        this.message = message;
    }

    public Advancement getAdvancement() { return advancement; }
    public Component message() { return message; }
    public void message(Component message) { this.message = message; }
}
