/*
 * Lets a permitted player take over another online player's body. The host gets the victim's skin,
 * names, inventory, health and position, while the victim becomes a hidden spectator whose camera
 * follows the host. start saves both players' states to per-player YAML files before changing
 * anything. stop restores the victim from the host's current body, so whatever happened while
 * possessed carries over, and then gives the host back their own saved state. A per-tick task
 * keeps the camera attached and ends the session on a held Shift; quitting, death and plugin
 * shutdown also end it, and leftover files are applied on the next join or respawn.
 */
package norrevo.nmv;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonObject;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.WorldBorder;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Вселение одного игрока в тело другого: хост получает скин, ник и состояние
 * victim'а, а victim наблюдает за ним в режиме зрителя. Снимки состояний
 * хранятся в файлах, чтобы пережить выход с сервера.
 */
final class Possession implements Listener, CommandExecutor {

    /**
     * Checked by allowed together with admin status; /unpossess does not require it, so any
     * current host can always leave.
     */
    static final String PERMISSION = "server.possession.use";
    /** длина виньетки при вселении, тиков */
    private static final int VIGNETTE_TICKS = 100;
    /** удержание Shift для выхода из тела, тиков (2 секунды) */
    private static final int EXIT_HOLD_TICKS = 40;

    private final NmvPlugin plugin;
    /**
     * Holds one snapshot file per player UUID; the constructor creates the folder before any file
     * is written.
     */
    private final File dir;
    // Read by the chat handler off the main thread as well.
    private final Map<UUID, Session> byHost = new ConcurrentHashMap<>();
    /**
     * Holds the same Session objects as byHost, keyed by victim; start and stop update both maps
     * together, and busy consults both.
     */
    private final Map<UUID, Session> byVictim = new HashMap<>();
    /**
     * Keeps the host state for hosts who died while possessing; onRespawn removes each entry once
     * and applies it.
     */
    private final Map<UUID, Snapshot> afterRespawn = new HashMap<>();

    /** снимок состояния игрока */
    private record Snapshot(ItemStack[] items, double health, int food, float saturation,
                            int level, float exp, Collection<PotionEffect> effects,
                            GameMode mode, Location location, int fire, int air) {

        /**
         * Clones the contents array and every non-null stack so that later changes to the live
         * inventory cannot alter the snapshot; effects and location are copied too.
         */
        static Snapshot of(Player p) {
            var items = p.getInventory().getContents().clone();
            for (int i = 0; i < items.length; i++) {
                items[i] = items[i] == null ? null : items[i].clone();
            }
            return new Snapshot(items, p.getHealth(), p.getFoodLevel(), p.getSaturation(),
                    p.getLevel(), p.getExp(), new ArrayList<>(p.getActivePotionEffects()),
                    p.getGameMode(), p.getLocation().clone(), p.getFireTicks(), p.getRemainingAir());
        }

        /**
         * Removes every current potion effect before adding the saved ones, so effects picked up
         * in the other body do not remain.
         */
        void apply(Player p, boolean teleport) {
            p.getInventory().setContents(items);
            for (PotionEffect e : p.getActivePotionEffects()) p.removePotionEffect(e.getType());
            p.addPotionEffects(effects);
            p.setGameMode(mode);
            // здоровье не больше текущего максимума
            AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
            // The 0.5 floor means apply never kills; for example, a saved 30 with a maximum of 20
            // becomes 20, and a saved 0 becomes 0.5.
            p.setHealth(Math.max(0.5, Math.min(health, max == null ? 20 : max.getValue())));
            p.setFoodLevel(food);
            p.setSaturation(saturation);
            p.setLevel(level);
            // The experience bar fraction is clamped into 0..0.999, so a stored 1.2 becomes 0.999.
            p.setExp(Math.max(0, Math.min(0.999f, exp)));
            p.setFireTicks(fire);
            p.setRemainingAir(air);
            p.setFallDistance(0);
            if (teleport) p.teleport(location);
        }

        /**
         * Items are stored as a list that keeps null slots, so slot positions survive; the mode is
         * stored by enum name, which load turns back with valueOf.
         */
        void save(YamlConfiguration y, String path) {
            y.set(path + ".items", Arrays.asList(items));
            y.set(path + ".health", health);
            y.set(path + ".food", food);
            y.set(path + ".saturation", saturation);
            y.set(path + ".level", level);
            y.set(path + ".exp", exp);
            y.set(path + ".effects", new ArrayList<>(effects));
            y.set(path + ".mode", mode.name());
            y.set(path + ".location", location);
            y.set(path + ".fire", fire);
            y.set(path + ".air", air);
        }

        /**
         * Missing keys fall back to health 20, food 20, saturation 5, air 300 and SURVIVAL, while
         * the location may be null; callers check it before teleporting.
         */
        static Snapshot load(YamlConfiguration y, String path) {
            @SuppressWarnings("unchecked")
            List<ItemStack> list = (List<ItemStack>) y.getList(path + ".items", new ArrayList<>());
            @SuppressWarnings("unchecked")
            List<PotionEffect> effects = (List<PotionEffect>) y.getList(path + ".effects", new ArrayList<>());
            Location loc = y.getLocation(path + ".location");
            return new Snapshot(list.toArray(new ItemStack[0]),
                    y.getDouble(path + ".health", 20),
                    y.getInt(path + ".food", 20),
                    (float) y.getDouble(path + ".saturation", 5),
                    y.getInt(path + ".level"),
                    (float) y.getDouble(path + ".exp"),
                    effects,
                    GameMode.valueOf(y.getString(path + ".mode", "SURVIVAL")),
                    loc,
                    y.getInt(path + ".fire"),
                    y.getInt(path + ".air", 300));
        }
    }

    /**
     * State of one active possession. ending makes stop run only once, age counts ticks while both
     * players are online, and sneakTicks counts consecutive Shift ticks.
     */
    private static final class Session {
        final UUID host;
        final UUID victim;
        final Snapshot hostBefore;          // снимок хоста в момент вселения
        final PlayerProfile hostProfile;    // профиль (скин) хоста до вселения
        final Component hostDisplay;        // ники хоста до вселения
        final Component hostList;
        int age;
        int sneakTicks;
        boolean ending;

        Session(UUID host, UUID victim, Snapshot hostBefore, PlayerProfile hostProfile,
                Component hostDisplay, Component hostList) {
            this.host = host;
            this.victim = victim;
            this.hostBefore = hostBefore;
            this.hostProfile = hostProfile;
            this.hostDisplay = hostDisplay;
            this.hostList = hostList;
        }
    }

    /**
     * The timer runs tick once per server tick, starting on the next tick.
     */
    Possession(NmvPlugin plugin) {
        this.plugin = plugin;
        dir = new File(plugin.getDataFolder(), "possess");
        dir.mkdirs();
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    static boolean allowed(Player p) {
        return p.hasPermission(PERMISSION) || NmvPlugin.isAdmin(p);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The command checks run in this order: unpossess first, then permission, usage, target
        // lookup, busy and dead or spectator state.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Только для игроков");
            return true;
        }
        if (command.getName().equalsIgnoreCase("unpossess")) {
            Session s = byHost.get(p.getUniqueId());
            if (s == null) {
                p.sendActionBar(Component.text("Ты ни в кого не вселён", NamedTextColor.GRAY));
            } else {
                stop(s, "вышел сам");
            }
            return true;
        }
        if (!allowed(p)) {
            p.sendMessage(Component.text("Нет доступа", NamedTextColor.RED));
            return true;
        }
        if (args.length < 1) {
            p.sendMessage(Component.text("/possess <ник> · /unpossess (или держи Shift 2 секунды)",
                    NamedTextColor.YELLOW));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        // getPlayerExact needs the full name exactly, and targeting yourself is refused with the
        // same message.
        if (target == null || target.equals(p)) {
            p.sendMessage(Component.text("Нет такого игрока в сети", NamedTextColor.RED));
            return true;
        }
        // A player can be in only one session, either as host or as victim, so sessions cannot be
        // chained.
        if (busy(p.getUniqueId()) || busy(target.getUniqueId())) {
            p.sendMessage(Component.text("Кто-то из вас уже во вселении", NamedTextColor.RED));
            return true;
        }
        if (target.isDead() || target.getGameMode() == GameMode.SPECTATOR || p.isDead()) {
            p.sendMessage(Component.text("Сейчас не вселиться", NamedTextColor.RED));
            return true;
        }
        start(p, target);
        return true;
    }

    private boolean busy(UUID u) {
        return byHost.containsKey(u) || byVictim.containsKey(u);
    }

    // --- вселение ------------------------------------------------------

    private void start(Player host, Player victim) {
        // Both states go to disk before anything changes, so a player who quits mid-session still
        // finds their file on the next join.
        Snapshot hostBefore = Snapshot.of(host);
        Snapshot body = Snapshot.of(victim);
        writeFile(host.getUniqueId(), "host", hostBefore);
        writeFile(victim.getUniqueId(), "victim", body);

        // The host's own profile and names are kept in the session so that stop can put them back
        // after the disguise.
        Session s = new Session(host.getUniqueId(), victim.getUniqueId(), hostBefore,
                host.getPlayerProfile().clone(), host.displayName(), host.playerListName());
        byHost.put(s.host, s);
        byVictim.put(s.victim, s);

        // victim уходит в спектаторы: пустой инвентарь, невидим для остальных
        victim.getInventory().clear();
        victim.setGameMode(GameMode.SPECTATOR);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!p.equals(victim)) p.hidePlayer(plugin, victim);
        }

        // хост получает скин, ник и состояние victim'а вместе с позицией
        PlayerProfile disguise = Bukkit.createProfile(host.getUniqueId(), victim.getName());
        for (ProfileProperty prop : victim.getPlayerProfile().getProperties()) disguise.setProperty(prop);
        host.setPlayerProfile(disguise);
        host.displayName(victim.displayName());
        host.playerListName(victim.playerListName());
        // Applying the victim's body with teleport puts the host exactly where the victim stood.
        body.apply(host, true);

        // камеру victim'а привязываем к хосту через несколько тиков после телепорта
        Bukkit.getScheduler().runTaskLater(plugin, () -> attach(s), 3L);

        vignette(victim);
        host.sendMessage(Component.text("Ты в теле " + victim.getName()
                + ". Выйти: /unpossess или держи Shift 2 секунды.", NamedTextColor.DARK_RED));
        victim.sendMessage(Component.text("Кто-то занял твоё тело…", NamedTextColor.DARK_RED));
        plugin.getLogger().info("[possess] " + s.hostProfile.getName()
                + " вселился в " + victim.getName());
    }

    /** держит камеру victim'а на хосте всё время вселения */
    private void attach(Session s) {
        // Returns when either player is offline or the map no longer holds this exact session, so
        // a delayed call after stop does nothing.
        Player host = Bukkit.getPlayer(s.host);
        Player victim = Bukkit.getPlayer(s.victim);
        if (host == null || victim == null || byHost.get(s.host) != s) return;
        if (victim.getGameMode() != GameMode.SPECTATOR) victim.setGameMode(GameMode.SPECTATOR);
        // Compares squared distance with 256 to avoid a square root; a victim 20 blocks away (400
        // > 256) is pulled to the host's eyes.
        if (!victim.getWorld().equals(host.getWorld())
                || victim.getLocation().distanceSquared(host.getLocation()) > 16 * 16) {
            victim.teleport(host.getEyeLocation());
        }
        if (victim.getSpectatorTarget() != host) victim.setSpectatorTarget(host);
    }

    // --- выход ---------------------------------------------------------

    private void stop(Session s, String why) {
        stop(s, why, false);
    }

    /**
     * Setting ending and removing the map entries first makes any nested or repeated call for this
     * session return immediately.
     */
    private void stop(Session s, String why, boolean bodyDied) {
        if (s.ending) return;
        s.ending = true;
        byHost.remove(s.host);
        byVictim.remove(s.victim);

        Player host = Bukkit.getPlayer(s.host);
        Player victim = Bukkit.getPlayer(s.victim);
        String hostName = s.hostProfile.getName();

        // снимаем состояние тела до того, как хосту вернут его собственное
        Snapshot body = (host != null && !bodyDied) ? Snapshot.of(host) : null;

        // сначала возвращаем victim'у его тело
        if (victim != null) {
            for (Player p : Bukkit.getOnlinePlayers()) p.showPlayer(plugin, victim);
            victim.setSpectatorTarget(null);
            if (bodyDied) {
                // The saved victim file is read only for its game mode.
                Snapshot was = readFile(s.victim, "victim");
                // The victim is moved to where the body died, emptied, and then killed one tick
                // later so the death happens after the teleport and mode change.
                Location at = host != null ? host.getLocation() : victim.getLocation();
                victim.teleport(at);
                victim.getInventory().clear();
                victim.setGameMode(was != null ? was.mode : GameMode.SURVIVAL);
                Bukkit.getScheduler().runTaskLater(plugin, () -> victim.setHealth(0), 1L);
            } else if (body != null) {
                body.apply(victim, true);
            }
            deleteFile(s.victim);
        } else if (body != null) {
            // victim вышел с сервера во вселении — тело остаётся в файле до его входа
            writeFile(s.victim, "victim", body);
        }

        // хосту возвращаем его профиль и состояние
        if (host != null) {
            host.setPlayerProfile(s.hostProfile);
            host.displayName(s.hostDisplay);
            host.playerListName(s.hostList);
            // A host who is dead, or whose borrowed body died, keeps their file until respawn,
            // where onRespawn applies the saved state.
            if (!bodyDied && !host.isDead()) {
                s.hostBefore.apply(host, true);
                deleteFile(s.host);
            } else {
                // погиб во вселении — отдаём состояние после респавна
                afterRespawn.put(s.host, s.hostBefore);
            }
            host.sendActionBar(Component.text("Ты вернулся в своё тело", NamedTextColor.GRAY));
        }
        plugin.getLogger().info("[possess] конец: " + hostName + " → "
                + (victim == null ? s.victim : victim.getName()) + " (" + why + ")");
    }

    /** выключение плагина: тела должны вернуться, хосты получить свои состояния */
    void stopAll() {
        // Iterates over a copy because stop removes entries from byHost.
        for (Session s : new ArrayList<>(byHost.values())) stop(s, "плагин выключен");
    }

    // --- виньетка для victim'а -----------------------------------------

    private void vignette(Player victim) {
        // Clients with the mod get a protocol message with the role and duration; other clients
        // get the world-border effect below.
        if (plugin.isModded(victim)) {
            JsonObject m = Protocol.message("possess");
            m.addProperty("role", "victim");
            m.addProperty("ticks", VIGNETTE_TICKS);
            plugin.send(victim, m);
            return;
        }
        // клиент без мода: красная рамка через предупреждение границы мира,
        // снимается через VIGNETTE_TICKS
        WorldBorder border = Bukkit.createWorldBorder();
        border.setCenter(victim.getLocation());
        // A 10 000-block border centred on the victim, with a warning distance far larger than the
        // border, keeps the client inside the warning zone and tints the screen red until the
        // border is reset after 100 ticks.
        border.setSize(10_000);
        border.setWarningDistance(1_000_000); // предупреждение на всё поле зрения
        victim.setWorldBorder(border);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (victim.isOnline()) victim.setWorldBorder(null);
        }, VIGNETTE_TICKS);
    }

    // --- тик: привязка камеры и Shift-выход ----------------------------

    private void tick() {
        // Iterates over a copy because stop can remove the session during the loop. Sessions with
        // an offline side are skipped without ageing.
        for (Session s : new ArrayList<>(byHost.values())) {
            Player host = Bukkit.getPlayer(s.host);
            Player victim = Bukkit.getPlayer(s.victim);
            if (host == null || victim == null) continue;
            s.age++;
            // The first three ticks are left to the delayed attach scheduled in start, which runs
            // after the teleport.
            if (s.age > 3) attach(s); // смена мира / телепорты

            // удержание Shift 2 секунды — выход без чата
            if (host.isSneaking() && !host.isFlying()) {
                s.sneakTicks++;
                if (s.sneakTicks >= 10) {
                    // The hint appears from tick 10. At 10 ticks, left is 30, which shows "2 с"
                    // with 1 + (1 % 3) = 2 dots; at 25 ticks, left is 15, which shows "1 с".
                    int left = Math.max(0, EXIT_HOLD_TICKS - s.sneakTicks);
                    host.sendActionBar(Component.text("Выход из тела"
                            + ".".repeat(1 + (s.sneakTicks / 10) % 3) + " " + (left / 20 + 1) + " с",
                            NamedTextColor.DARK_RED));
                }
                if (s.sneakTicks >= EXIT_HOLD_TICKS) stop(s, "Shift");
            } else {
                s.sneakTicks = 0;
            }
        }
    }

    // --- чат и прочее от лица тела -------------------------------------

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        Session s = byHost.get(e.getPlayer().getUniqueId());
        if (s == null) return;
        e.setCancelled(true);
        String text = PlainTextComponentSerializer.plainText()
                .serialize(e.message());
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player victim = Bukkit.getPlayer(s.victim);
            if (victim == null) return;
            plugin.getLogger().info("[possess] " + s.hostProfile.getName()
                    + " от лица " + victim.getName() + ": " + text);
            victim.chat(text); // обычный чат сервера
        });
    }

    @EventHandler
    public void onAdvancement(PlayerAdvancementDoneEvent e) {
        // Suppresses the announcement of advancements earned while in the borrowed body.
        if (byHost.containsKey(e.getPlayer().getUniqueId())) e.message(null);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID u = e.getPlayer().getUniqueId();
        // The leaving player may be either the host or the victim, so both maps are checked.
        Session s = byHost.containsKey(u) ? byHost.get(u) : byVictim.get(u);
        if (s != null) stop(s, "вышел с сервера");
    }

    /**
     * Runs at MONITOR, after other handlers. Only a host's death ends a session as a body death,
     * because the victim is a spectator.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        Session s = byHost.get(e.getPlayer().getUniqueId());
        if (s != null) stop(s, "тело погибло", true);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        // The entry is removed, so the restore runs once. The respawn point becomes the place
        // where the possession began, and the state is applied a tick later without a second
        // teleport.
        Snapshot back = afterRespawn.remove(e.getPlayer().getUniqueId());
        if (back == null) return;
        if (back.location != null) e.setRespawnLocation(back.location);
        // через тик после респавна возвращаем состояние хоста
        Player p = e.getPlayer();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            back.apply(p, false);
            deleteFile(p.getUniqueId());
        }, 1L);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Victims of running sessions stay hidden from anyone who joins.
        Player p = e.getPlayer();
        // вошедшему не видны victim'ы текущих вселений
        for (Session s : byHost.values()) {
            Player victim = Bukkit.getPlayer(s.victim);
            if (victim != null && !victim.equals(p)) p.hidePlayer(plugin, victim);
        }
        // Players who are already in a session keep their file untouched.
        if (busy(p.getUniqueId())) return; // уже во вселении
        // остался снимок с прошлого вселения — восстанавливаем
        File f = file(p.getUniqueId());
        if (!f.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
        Snapshot snap = Snapshot.load(y, "state");
        // The leftover file is applied five ticks after join, with a teleport only if a location
        // was saved, and then deleted.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!p.isOnline()) return;
            snap.apply(p, snap.location != null);
            deleteFile(p.getUniqueId());
            p.sendActionBar(Component.text("Ты снова в своём теле", NamedTextColor.GRAY));
        }, 5L);
    }

    // --- файлы снимков -------------------------------------------------

    private File file(UUID u) {
        // One file per UUID, so each player has at most one snapshot on disk at a time.
        return new File(dir, u + ".yml");
    }

    /**
     * Write failures are only logged; start continues even without a file.
     */
    private void writeFile(UUID u, String role, Snapshot s) {
        YamlConfiguration y = new YamlConfiguration();
        y.set("role", role);
        s.save(y, "state");
        try {
            y.save(file(u));
        } catch (IOException ex) {
            plugin.getLogger().warning("[possess] не записан снимок " + u + ": " + ex.getMessage());
        }
    }

    private Snapshot readFile(UUID u, String role) {
        File f = file(u);
        if (!f.exists()) return null;
        return Snapshot.load(YamlConfiguration.loadConfiguration(f), "state");
    }

    /**
     * The result of delete is ignored, so a file that cannot be removed would be applied again on
     * a later join.
     */
    private void deleteFile(UUID u) {
        file(u).delete();
    }

    void input(Player host, JsonObject pkt) {
    }

    void swap(Player host, JsonObject pkt) {
    }
}
