// Stand-in server (host) for the Paper API: not part of the API the plugin sees.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerPurchaseEvent;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogActionCallback;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.MusicInstrument;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.potion.PotionBrewer;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;
import su.plo.voice.api.server.PlasmoVoiceServer;

/**
 * The host: worlds, players, the plugin and its commands, ticks. It loads the plugin as a server
 * does (plugin.yml, main class, data folder), and does what players and their clients do. Everything
 * it prints is kept in {@link #log()} too. {@link Actions} holds what players do with items.
 */
public final class StandInServer implements Server {
    private static volatile StandInServer current;
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.builder()
            .flattener(ComponentFlattener.basic().toBuilder().complexMapper(TranslatableComponent.class, (t, out) -> {
                out.accept(Component.text(t.key() + (t.arguments().isEmpty() ? "" : "(")));
                for (int i = 0; i < t.arguments().size(); i++) {
                    if (i > 0) out.accept(Component.text(", "));
                    out.accept(t.arguments().get(i).asComponent());
                }
                if (!t.arguments().isEmpty()) out.accept(Component.text(")"));
            }).build()).build();

    private final Path dir;
    private final PrintStream out;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager plugins = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private final List<Player> online = new ArrayList<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final PotionBrewer brewer = new PotionBrewer();
    private final Map<NamespacedKey, Advancement> advancements = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Actions actions = new Actions(this);
    private JavaPlugin plugin;
    private Plugin voice;

    private StandInServer(Path dir, PrintStream out) {
        this.dir = dir;
        this.out = out;
    }

    /**
     * A server in dir (its worlds, datapacks in dir/world/datapacks, plugin data in dir/plugins),
     * with a PlasmoVoice plugin or without; prints to out (null prints nothing, the log still keeps it).
     */
    public static StandInServer start(Path dir, boolean plasmoVoice, PrintStream out) {
        StandInServer s = new StandInServer(dir, out);
        current = s;
        Bukkit.setServer(s);
        s.worlds.add(new World("world", NamespacedKey.minecraft("overworld"), World.Environment.NORMAL));
        s.worlds.add(new World("world_nether", NamespacedKey.minecraft("the_nether"), World.Environment.NETHER));
        s.worlds.add(new World("world_the_end", NamespacedKey.minecraft("the_end"), World.Environment.THE_END));
        s.loadRegistries();
        if (plasmoVoice) {
            s.voice = new VoicePlugin(s);
            s.plugins.addPlugin(s.voice);
            PlasmoVoiceServer.start();
            print("[server] PlasmoVoice enabled");
        }
        return s;
    }

    public static StandInServer current() { return current; }

    // ---- output ----

    public static void print(String line) {
        StandInServer s = current;
        if (s == null) return;
        s.log.add(line);
        if (s.out != null) s.out.println(line);
    }

    public static void error(String what, Throwable t) {
        print("[server] ERROR " + what + ": " + t);
        StandInServer s = current;
        if (s != null && s.out != null) t.printStackTrace(s.out);
    }

    /** A component as plain text; translatable ones as key(arguments). */
    public static String plain(Component c) { return c == null ? "" : PLAIN.serialize(c); }

    /** Everything printed so far. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public Actions actions() { return actions; }
    public Plugin voicePlugin() { return voice; }
    public long currentTick() { return scheduler.currentTick(); }

    // ---- registries from the game and the installed datapacks ----

    private void loadRegistries() {
        var enchantments = RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT);
        var instruments = RegistryAccess.registryAccess().getRegistry(RegistryKey.INSTRUMENT);
        enchantments.clear();
        instruments.clear();
        enchantments.register(new Enchantment(NamespacedKey.minecraft("silk_touch")));
        Path packs = dir.resolve("world").resolve("datapacks");
        if (!Files.isDirectory(packs)) return;
        try (Stream<Path> files = Files.walk(packs)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                // <pack>/data/<namespace>/<registry>/<path>.json
                Path rel = packs.relativize(f);
                if (rel.getNameCount() < 5 || !rel.getName(1).toString().equals("data")) continue;
                String ns = rel.getName(2).toString();
                String kind = rel.getName(3).toString();
                String path = rel.subpath(4, rel.getNameCount()).toString().replace(File.separatorChar, '/');
                NamespacedKey key = new NamespacedKey(ns, path.substring(0, path.length() - 5));
                JsonObject json = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                switch (kind) {
                    case "enchantment" -> enchantments.register(new Enchantment(key));
                    case "instrument" -> instruments.register(new MusicInstrument(key));
                    case "advancement" -> advancements.put(key, new Advancement(key,
                            json.has("criteria") ? new ArrayList<>(json.getAsJsonObject("criteria").keySet()) : List.of(),
                            json.has("display") ? new AdvancementDisplay(title(json.getAsJsonObject("display").get("title"))) : null));
                    default -> { }
                }
            }
        } catch (IOException | RuntimeException e) {
            error("datapacks not read", e);
        }
        print("[server] datapacks: " + advancements.size() + " advancements, registries read");
    }

    private static Component title(JsonElement t) {
        if (t == null) return Component.empty();
        if (t.isJsonPrimitive()) return Component.text(t.getAsString());
        JsonObject o = t.getAsJsonObject();
        return o.has("text") ? Component.text(o.get("text").getAsString())
                : Component.translatable(o.has("translate") ? o.get("translate").getAsString() : "");
    }

    // ---- the plugin ----

    /** Loads the plugin whose plugin.yml the loader holds, as a server does, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("no plugin.yml");
            Map<String, Object> yml = new Yaml().load(in);
            String name = (String) yml.get("name");
            JavaPlugin p = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> own = new LinkedHashMap<>();
            Map<String, Object> cmds = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
            cmds.forEach((label, v) -> {
                Map<String, Object> c = v instanceof Map ? (Map<String, Object>) v : Map.of();
                Object a = c.get("aliases");
                List<String> aliases = a instanceof List ? (List<String>) a : a == null ? List.of() : List.of(a.toString());
                PluginCommand pc = new PluginCommand(label, (String) c.getOrDefault("usage", ""));
                own.put(label, pc);
                commands.put(label.toLowerCase(), pc);
                for (String alias : aliases) commands.put(alias.toLowerCase(), pc);
            });
            File data = dir.resolve("plugins").resolve(name).toFile();
            Logger logger = Logger.getLogger("standin." + name + "." + System.identityHashCode(this));
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler() {
                @Override
                public void publish(LogRecord r) { print("[" + name + "] " + r.getLevel() + ": " + r.getMessage()); }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
            p.init(this, name, data, loader, logger, own);
            plugins.addPlugin(p);
            plugin = p;
            print("[server] enabling " + name + " " + yml.get("version"));
            p.onEnable();
            return p;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load the plugin", e);
        }
    }

    /** The server stops: the plugin is disabled (its players still online), then players leave. */
    public void stop() {
        if (plugin != null) {
            print("[server] disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (RuntimeException e) {
                error("disabling " + plugin.getName(), e);
            }
            plugins.unregisterAll(plugin);
            scheduler.cancelTasks(plugin);
        }
        for (Player p : new ArrayList<>(online)) quit(p);
        print("[server] stopped");
    }

    // ---- time ----

    /** Advances ticks: world time, scheduled tasks, then furnaces. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            for (World w : worlds) w.setFullTime(w.getFullTime() + 1);
            scheduler.tick();
            actions.tickFurnaces();
        }
    }

    /** Waits for the asynchronous tasks to finish (at most 30 s), then ticks once so their results land. */
    public void await() {
        long end = System.currentTimeMillis() + 30_000;
        do {
            while (!scheduler.asyncIdle() && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            tick(1);
        } while (!scheduler.asyncIdle() && System.currentTimeMillis() < end);
    }

    // ---- players ----

    /** A player joins (the same name is the same player, with what it had); op or not. */
    public Player join(String name, boolean op) {
        Player p = known.values().stream().filter(k -> k.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (p == null) {
            p = new Player(name);
            known.put(p.getUniqueId(), p);
            p.moveTo(new Location(worlds.get(0), 0.5, 64, 0.5));
        }
        if (p.isOnline()) return p;
        p.setOp(op);
        p.setOnline(true);
        p.place();
        online.add(p);
        print("[server] " + name + " joined" + (op ? " (op)" : ""));
        PlayerJoinEvent e = new PlayerJoinEvent(p, Component.text(name + " joined the game"));
        plugins.callEvent(e);
        return p;
    }

    public void quit(Player p) {
        if (!p.isOnline()) return;
        plugins.callEvent(new PlayerQuitEvent(p, Component.text(p.getName() + " left the game"), PlayerQuitEvent.QuitReason.DISCONNECTED));
        online.remove(p);
        p.remove();
        p.setOnline(false);
        print("[server] " + p.getName() + " left");
    }

    /** An online player by name, or null. */
    public Player player(String name) { return getPlayerExact(name); }

    /** The player's mod sends a JSON message on its channel. */
    public void fromMod(Player p, String json) {
        print("[" + p.getName() + "] mod sends: " + json);
        messenger.dispatchIncomingMessage(p, ModLink.CHANNEL, ModLink.frame(json));
    }

    /** The mod messages a player was sent (the JSON objects), oldest first. */
    public static List<JsonObject> modMessages(Player p) {
        List<JsonObject> out = new ArrayList<>();
        for (String s : p.received()) if (s.startsWith("mod: ")) out.add(JsonParser.parseString(s.substring(5)).getAsJsonObject());
        return out;
    }

    /** Presses a button of the dialog the player sees (by label start or number from 1) with input values. */
    public boolean press(Player p, String button, Map<String, Object> values) {
        Dialog d = p.shownDialog();
        if (d == null) {
            print("[" + p.getName() + "] no dialog open");
            return false;
        }
        List<ActionButton> buttons = d.buttons();
        ActionButton pick = null;
        for (int i = 0; i < buttons.size() && pick == null; i++) {
            if (plain(buttons.get(i).label()).startsWith(button) || button.equals(String.valueOf(i + 1))) pick = buttons.get(i);
        }
        if (pick == null) {
            print("[" + p.getName() + "] no button " + button);
            return false;
        }
        print("[" + p.getName() + "] presses [" + plain(pick.label()) + "]");
        if (pick.action() == null) return true;
        DialogActionCallback callback = pick.action().use();
        if (callback == null) {
            print("[" + p.getName() + "] the button no longer works");
            return false;
        }
        Map<String, Object> all = new LinkedHashMap<>();
        for (DialogInput in : d.base().inputs()) all.put(in.key(), in.initialValue());
        all.putAll(values);
        callback.accept(new DialogResponseView(all), p);
        return true;
    }

    /** Buys trade number index (from 0) of the open merchant: pays, fires the purchase event, gets the result. */
    public boolean buy(Player p, int index) {
        Merchant m = p.openedMerchant();
        if (m == null || index >= m.getRecipeCount()) return false;
        MerchantRecipe r = m.getRecipe(index);
        if (r.getUses() >= r.getMaxUses()) {
            print("[" + p.getName() + "] trade " + (index + 1) + " is sold out");
            return false;
        }
        for (ItemStack cost : r.getIngredients()) {
            if (p.getInventory().count(cost) < cost.getAmount()) {
                print("[" + p.getName() + "] cannot pay " + cost);
                return false;
            }
        }
        PlayerPurchaseEvent e = new PlayerPurchaseEvent(p, m, r, r.hasExperienceReward(), true);
        plugins.callEvent(e);
        if (e.isCancelled()) return false;
        for (ItemStack cost : r.getIngredients()) actions.take(p, cost, cost.getAmount());
        actions.give(p, r.getResult());
        r.setUses(r.getUses() + 1);
        print("[" + p.getName() + "] bought " + r.getResult());
        return true;
    }

    /** Completions of a command line as typed so far. */
    public List<String> complete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand c = commands.get(parts[0].toLowerCase());
        if (c == null) return List.of();
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        TabCompleter t = c.getTabCompleter() != null ? c.getTabCompleter()
                : c.getExecutor() instanceof TabCompleter e ? e : null;
        List<String> out = t == null ? null : t.onTabComplete(sender, c, parts[0], args);
        if (out != null) return out;
        List<String> names = new ArrayList<>();
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        for (Player p : online) if (p.getName().toLowerCase().startsWith(last)) names.add(p.getName());
        return names;
    }

    // ---- life and death ----

    /** Host side of spawning: the spawn event for creatures, then the entity enters its world. */
    public void addSpawned(Entity e, CreatureSpawnEvent.SpawnReason reason) {
        if (e instanceof LivingEntity l && !(e instanceof Player)) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(l, reason);
            plugins.callEvent(event);
            if (event.isCancelled()) {
                print("[" + e.getLocation().getWorld().getName() + "] spawn of " + e.getType() + " cancelled");
                return;
            }
        }
        e.place();
        print("[" + e.getWorld().getName() + "] spawned " + e);
    }

    /** A new entity of a class (a type without a class of its own is a plain mob). */
    public static <T extends Entity> T newEntity(Class<T> type, EntityType as) {
        try {
            if (type == Mob.class) return type.cast(new Mob(as));
            if (type == Projectile.class) return type.cast(new Projectile());
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot spawn " + type.getSimpleName(), e);
        }
    }

    /** Damage taken: health goes down, and at zero the entity dies. */
    public void hurt(LivingEntity l, double damage) {
        if (l.isDead() || l.isInvulnerable()) return;
        l.setHealth(Math.max(0, l.getHealth() - damage));
    }

    /** Death: the death event with the drops (a player's inventory), then the body goes or lies. */
    public void die(LivingEntity l) {
        l.setDead(true);
        List<ItemStack> drops = new ArrayList<>();
        EntityDeathEvent event;
        if (l instanceof Player p) {
            for (ItemStack s : p.getInventory().getContents()) if (s != null) drops.add(s.clone());
            event = new PlayerDeathEvent(p, drops, Math.min(100, p.getLevel() * 7), p.getName() + " died");
        } else {
            event = new EntityDeathEvent(l, drops, 0);
        }
        plugins.callEvent(event);
        if (event.isCancelled()) {
            l.setDead(false);
            return;
        }
        print("[" + l.getWorld().getName() + "] " + l.getName() + " died" + (l.getKiller() == null ? "" : ", killed by " + l.getKiller().getName()));
        for (ItemStack s : event.getDrops()) l.getWorld().dropItem(l.getLocation(), s);
        if (event.getDroppedExp() > 0) print("[" + l.getWorld().getName() + "] " + event.getDroppedExp() + " xp dropped");
        if (l instanceof Player p) {
            p.getInventory().clear();
            p.setLevel(0);
            p.setExp(0);
            p.getActivePotionEffects().forEach(e -> p.removePotionEffect(e.getType()));
        } else {
            l.remove();
        }
    }

    /** A dead player respawns at the spawn (or where the respawn event says). */
    public void respawn(Player p) {
        if (!p.isDead()) return;
        PlayerRespawnEvent e = new PlayerRespawnEvent(p, new Location(worlds.get(0), 0.5, 64, 0.5), false);
        plugins.callEvent(e);
        p.setDead(false);
        p.setHealth(p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue());
        p.setFoodLevel(20);
        p.teleport(e.getRespawnLocation());
        print("[server] " + p.getName() + " respawned at " + e.getRespawnLocation());
    }

    // ---- Server ----

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public PluginManager getPluginManager() { return plugins; }

    @Override
    public Messenger getMessenger() { return messenger; }

    /**
     * This stub returns a snapshot copy, so players who join or leave afterwards do not show in
     * the returned list. The real server returns an unmodifiable live view of its player list
     * instead.
     */
    @Override
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online); }

    @Override
    public Player getPlayer(UUID id) {
        for (Player p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /**
     * A null name gives null in this stub. The real server rejects a null name with an
     * IllegalArgumentException.
     */
    @Override
    public Player getPlayerExact(String name) {
        for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        for (Player p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * The name must match exactly, including case, and a null name gives null. The real server
     * looks worlds up by their lower-cased name, so there the match ignores case, and it rejects a
     * null name.
     */
    @Override
    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    @Override
    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    @Override
    public Entity getEntity(UUID id) {
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    @Override
    public Advancement getAdvancement(NamespacedKey key) { return advancements.get(key); }

    @Override
    public Iterator<Advancement> advancementIterator() { return new ArrayList<>(advancements.values()).iterator(); }

    /**
     * A key that is already registered is printed and ignored, and the call returns false. The
     * real server throws an IllegalStateException ("Duplicate recipe ignored with ID") for a
     * duplicate key.
     */
    @Override
    public boolean addRecipe(Recipe recipe) {
        NamespacedKey key = ((Keyed) recipe).getKey();
        if (recipes.containsKey(key)) {
            print("[server] duplicate recipe ignored: " + key);
            return false;
        }
        recipes.put(key, recipe);
        return true;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) { return recipes.remove(key) != null; }

    /** The recipes now registered. */
    public List<Recipe> recipes() { return new ArrayList<>(recipes.values()); }

    @Override
    public PotionBrewer getPotionBrewer() { return brewer; }

    @Override
    public Merchant createMerchant(Component title) { return new Merchant(title); }

    @Override
    public WorldBorder createWorldBorder() { return new WorldBorder(); }

    @Override
    public PlayerProfile createProfile(UUID id, String name) { return new PlayerProfile(id, name); }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    /**
     * Runs a command line by its label or alias. The server's own op and deop are here too; a command
     * nobody owns is printed with its whole line.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase();
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        if ((label.equals("op") || label.equals("deop")) && args.length == 1 && sender.hasPermission("minecraft.command.op")) {
            OfflinePlayer who = getOfflinePlayerIfCached(args[0]);
            if (who instanceof Player p) p.setOp(label.equals("op"));
            sender.sendMessage(who == null ? "No player was found" : "Made " + args[0]
                    + (label.equals("op") ? " a server operator" : " no longer a server operator"));
            return who != null;
        }
        PluginCommand c = commands.get(label);
        if (c == null || c.getExecutor() == null) {
            print("[server] unknown command from " + sender.getName() + ": " + line);
            if (sender instanceof Player p) p.sendMessage(Component.text("Unknown or incomplete command: " + line));
            return false;
        }
        print("[server] " + sender.getName() + " issued command: /" + line);
        try {
            if (!c.getExecutor().onCommand(sender, c, parts[0], args) && !c.getUsage().isEmpty())
                sender.sendMessage(c.getUsage().replace("<command>", parts[0]));
        } catch (RuntimeException e) {
            error("executing /" + line, e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** The stand-in PlasmoVoice plugin: present so the plugin finds it. */
    private static final class VoicePlugin implements Plugin {
        private final StandInServer server;

        VoicePlugin(StandInServer server) { this.server = server; }

        @Override
        public String getName() { return "PlasmoVoice"; }

        @Override
        public File getDataFolder() { return server.dir.resolve("plugins").resolve("PlasmoVoice").toFile(); }

        @Override
        public Server getServer() { return server; }

        @Override
        public Logger getLogger() { return Logger.getLogger("PlasmoVoice"); }
    }
}
