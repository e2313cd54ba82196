// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.advancement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

/** One player's criteria of one advancement; done once all are awarded. */
public final class AdvancementProgress {
    private final Player player;
    private final Advancement advancement;
    private final Set<String> awarded = new LinkedHashSet<>();

    public AdvancementProgress(Player player, Advancement advancement) {
        this.player = player;
        this.advancement = advancement;
    }

    public boolean isDone() { return awarded.containsAll(advancement.getCriteria()); }

    public Collection<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>(advancement.getCriteria());
        out.removeAll(awarded);
        return out;
    }

    public Collection<String> getAwardedCriteria() { return new ArrayList<>(awarded); }

    /** Awards one criterion; completing the advancement fires its event and announces it. */
    public boolean awardCriteria(String criterion) {
        if (!advancement.getCriteria().contains(criterion) || !awarded.add(criterion)) return false;
        standin.StandInServer.print("[" + player.getName() + "] advancement " + advancement.getKey()
                + " criterion " + criterion);
        if (isDone()) {
            // This stub announces whenever a display exists, always with one fixed wording,
            // whereas a real server also checks the announceAdvancements gamerule and the
            // display's chat setting, and words the line by frame.
            Component message = advancement.getDisplay() == null ? null
                    : Component.text(player.getName() + " has made the advancement ").append(advancement.getDisplay().title());
            PlayerAdvancementDoneEvent event = new PlayerAdvancementDoneEvent(player, advancement, message);
            Bukkit.getPluginManager().callEvent(event);
            if (event.message() != null) for (Player p : Bukkit.getOnlinePlayers()) p.sendMessage(event.message());
        }
        return true;
    }
}
