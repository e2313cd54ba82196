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
import org.bukkit.potion.PotionBrewer;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * setServer replaces any earlier server here, whereas Bukkit refuses to set the server a second
 * time. Each static call below goes to the latest server, and throws NullPointerException before
 * one is set.
 */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /** The host sets the running server (a new one replaces the last). */
    public static void setServer(Server s) { server = s; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static Advancement getAdvancement(NamespacedKey key) { return server.getAdvancement(key); }
    public static Iterator<Advancement> advancementIterator() { return server.advancementIterator(); }
    public static boolean addRecipe(Recipe recipe) { return server.addRecipe(recipe); }
    public static boolean removeRecipe(NamespacedKey key) { return server.removeRecipe(key); }
    public static PotionBrewer getPotionBrewer() { return server.getPotionBrewer(); }
    public static Merchant createMerchant(Component title) { return server.createMerchant(title); }
    public static WorldBorder createWorldBorder() { return server.createWorldBorder(); }
    public static PlayerProfile createProfile(UUID id, String name) { return server.createProfile(id, name); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
}
