// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.potion.PotionBrewer;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    Messenger getMessenger();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    World getWorld(String name);
    List<World> getWorlds();
    Entity getEntity(UUID id);
    Advancement getAdvancement(NamespacedKey key);
    Iterator<Advancement> advancementIterator();
    boolean addRecipe(Recipe recipe);
    boolean removeRecipe(NamespacedKey key);
    PotionBrewer getPotionBrewer();
    Merchant createMerchant(Component title);
    WorldBorder createWorldBorder();
    PlayerProfile createProfile(UUID id, String name);
    boolean dispatchCommand(CommandSender sender, String line);
    ConsoleCommandSender getConsoleSender();
}
