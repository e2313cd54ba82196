/*
 * Runs the admin command that plays decoded audio at a block through the voice bridge, and lets a
 * player delete their own stored sound. A command builds a "world:x:y:z" key and a block-centred
 * location. play() then takes samples from a small cache or decodes them off the main thread, and
 * start() trims them, runs a repeating effect task and passes the samples to the bridge. The key
 * ties together this class's task map, its pulse flags and the bridge's own entries. The bridge is
 * created only when PlasmoVoice is loaded; while it is null, playback only tells nearby players.
 */
package norrevo.nmv;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Звуковой проигрыватель по ссылке. Нужен Plasmo Voice на сервере.
 */
final class VoiceSound implements CommandExecutor {

    /** Зацепка для VoiceBridge: только он трогает Plasmo Voice. */
    interface Bridge {
        /**
         * VoiceBridge calls whenDone both when its line isn't ready and when a sender stops,
         * possibly off the main thread, so start() moves its cleanup back with runTask.
         */
        void play(String key, Location at, int distance, short[] samples, Runnable whenDone);

        void stop(String key);

        void stopAll();
    }

    private final NmvPlugin plugin;
    private Bridge bridge;
    /**
     * One repeating effect task per key; an entry means start() ran and its completion cleanup has
     * not yet run.
     */
    private final Map<String, BukkitTask> playing = new ConcurrentHashMap<>();
    /** Недавние треки: тот же трек снова — не декодируем. */
    private final Map<String, short[]> cache = new LinkedHashMap<>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, short[]> eldest) {
            return size() > 6;
        }
    };
    private final SoundLibrary library;
    /**
     * Set by the command before play(), so start() also sees it when samples come from the cache.
     */
    private final Map<String, Boolean> pulse = new ConcurrentHashMap<>();

    VoiceSound(NmvPlugin plugin) {
        this.plugin = plugin;
        this.library = new SoundLibrary(plugin);
    }

    /** Класс Plasmo Voice грузится только если плагин на сервере — иначе ядро бы не стартовало. */
    void enable() {
        library.enable();
        if (Bukkit.getPluginManager().getPlugin("PlasmoVoice") == null) {
            plugin.getLogger().info("PlasmoVoice не найден — звуковой проигрыватель молчит");
            return;
        }
        try {
            // Any failure while loading or constructing, linkage errors included, is caught as
            // Throwable and leaves bridge null.
            var c = Class.forName("norrevo.nmv.VoiceBridge").getDeclaredConstructor(NmvPlugin.class);
            this.bridge = (Bridge) c.newInstance(plugin);
        } catch (Throwable t) {
            plugin.getLogger().warning("Не подключиться к Plasmo Voice: " + t);
        }
    }

    void disable() {
        if (bridge != null) bridge.stopAll();
        // Tasks are cancelled without resetting display mouths.
        playing.values().forEach(BukkitTask::cancel);
        playing.clear();
    }

    /**
     * Floors before the cast, so x = -0.3, y = 64.9, z = 3 in world "world" gives "world:-1:64:3";
     * stop() parses this format back.
     */
    private static String key(World w, double x, double y, double z) {
        return w.getName() + ":" + (int) Math.floor(x) + ":" + (int) Math.floor(y) + ":" + (int) Math.floor(z);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Delete is checked before the admin gate, so any player may use it; console senders fall
        // through the gate.
        if (args.length == 2 && args[0].equalsIgnoreCase("delete") && sender instanceof Player p) {
            sender.sendRichMessage(library.delete(p, args[1])
                    ? "<green>Звук удалён" : "<red>Нет такого твоего звука");
            return true;
        }
        if (sender instanceof Player p && !NmvPlugin.isAdmin(p)) return true;
        if (args.length == 2 && args[0].equalsIgnoreCase("menu")) {
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target != null) library.menu(target, 0);
            return true;
        }
        if (args.length < 5) {
            sender.sendRichMessage("<yellow>/nmvsound play <мир> <x> <y> <z> <дальность> <ссылка> · /nmvsound stop <мир> <x> <y> <z>");
            return true;
        }
        World world = Bukkit.getWorld(args[1]);
        double x;
        double y;
        double z;
        try {
            x = Double.parseDouble(args[2]);
            y = Double.parseDouble(args[3]);
            z = Double.parseDouble(args[4]);
        } catch (NumberFormatException e) {
            // Bad coordinates end the command silently.
            return true;
        }
        if (world == null) return true;
        // Centres on the block: x = 10.7 becomes 10.5.
        Location at = new Location(world, Math.floor(x) + 0.5, Math.floor(y) + 0.5, Math.floor(z) + 0.5);
        String key = key(world, x, y, z);

        if (args[0].equalsIgnoreCase("stop")) {
            stop(key);
            return true;
        }
        if (args[0].equalsIgnoreCase("play") && args.length >= 7) {
            int distance;
            try {
                // Clamped to 4..96: "200" gives 96, "2" gives 4, a non-number gives 24.
                distance = Math.max(4, Math.min(96, Integer.parseInt(args[5])));
            } catch (NumberFormatException e) {
                distance = 24;
            }
            // A literal "pulse" shifts the URL start to index 7; with nothing after it the command
            // does nothing. Joining with spaces rebuilds a URL that the shell split.
            boolean pulse = args[6].equalsIgnoreCase("pulse");
            int from = pulse ? 7 : 6;
            if (from >= args.length) return true;
            String url = String.join(" ", Arrays.copyOfRange(args, from, args.length)).trim();
            this.pulse.put(key, pulse);
            play(key, at, distance, url);
            return true;
        }
        return true;
    }

    private void tell(Location at, String text) {
        for (Player p : at.getWorld().getPlayers()) {
            if (p.getLocation().distanceSquared(at) <= 144) {
                p.sendActionBar(Component.text(text, NamedTextColor.GRAY));
            }
        }
    }

    private void play(String key, Location at, int distance, String url) {
        if (bridge == null) {
            tell(at, "Звуковому проигрывателю нужен Plasmo Voice на сервере");
            return;
        }
        // The previous sound on this key ends before loading starts.
        stop(key);
        short[] cached;
        synchronized (cache) {
            cached = cache.get(url);
        }
        if (cached != null) {
            start(key, at, distance, cached);
            return;
        }
        // Загрузка долгая — делаем её вне основного потока.
        tell(at, "Проигрыватель загружает звук…");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // A "sound:" prefix reads a stored library sound, anything else is decoded from
                // the link; either way the cache key is the full string.
                short[] samples = url.startsWith("sound:")
                        ? library.samples(url.substring("sound:".length()))
                        : AudioDecode.load(url);
                synchronized (cache) {
                    cache.put(url, samples);
                }
                // Only AudioException is reported to players; start() itself is put back on the
                // main thread.
                Bukkit.getScheduler().runTask(plugin, () -> start(key, at, distance, samples));
            } catch (AudioDecode.AudioException e) {
                Bukkit.getScheduler().runTask(plugin, () -> tell(at, "Проигрыватель: " + e.getMessage()));
            }
        });
    }

    private void start(String key, Location at, int distance, short[] full) {
        // Stops again because another play on the same key may have started while this one was
        // decoding.
        stop(key);
        boolean pulsing = pulse.getOrDefault(key, false);
        // Предел длины: 30 с, в режиме pulse — 5 минут (48000 сэмплов в секунду).
        int cap = (pulsing ? SoundLibrary.MAX_SECONDS : SoundLibrary.NORMAL_SECONDS) * AudioDecode.RATE;
        short[] samples = full.length > cap ? Arrays.copyOf(full, cap) : full;
        // Integer division: a track 2.5 × RATE samples long logs 2.
        long seconds = samples.length / AudioDecode.RATE;
        // A one-element array so the lambda can update it; it counts game ticks, adding 10 per run
        // to match the 10-tick period. The note and sound fire every fourth run, and in pulse mode
        // the mouth alternates each run: open at 0, closed at 10, open at 20.
        long[] ticks = {0};
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (ticks[0] % 40 == 0) {
                at.getWorld().playSound(at, "nmv:block.sound_player.playing", 0.01f, 1f);
                at.getWorld().spawnParticle(Particle.NOTE, at.clone().add(0, 1.4, 0), 1, 0.25, 0.1, 0.25, 1);
            }
            if (pulsing && ticks[0] % 10 == 0) { // моргает каждые полсекунды
                mouth(at, (ticks[0] / 10) % 2 == 0);
            }
            ticks[0] += 10;
        }, 0L, 10L);
        playing.put(key, task);

        mouth(at, true);
        // The completion callback captures this task, so a later start() on the key does not lose
        // its own task to an older callback.
        bridge.play(key, at, distance, samples, () -> Bukkit.getScheduler().runTask(plugin, () -> {
            // Only its own task: a sound started again on this key from the cache, before this
            // cleanup ran, keeps playing and keeps its mouth.
            if (!playing.remove(key, task)) return;
            task.cancel();
            mouth(at, false);
        }));
        plugin.getLogger().info("Проигрыватель " + key + ": " + seconds + " с");
    }

    /**
     * Does nothing in unloaded chunks. Only item displays tagged "nmvb" within 0.6 blocks and
     * already on model 8404 or 8409 are switched; open sets 8409, closed sets 8404.
     */
    private static void mouth(Location at, boolean open) {
        if (!at.isChunkLoaded()) return;
        for (Entity e : at.getWorld().getNearbyEntities(at, 0.6, 0.6, 0.6)) {
            if (e instanceof ItemDisplay d && e.getScoreboardTags().contains("nmvb")) {
                float m = EventItems.model(d.getItemStack());
                if (m != 8404 && m != 8409) continue;
                ItemStack item = d.getItemStack();
                item.setData(DataComponentTypes.CUSTOM_MODEL_DATA,
                        CustomModelData.customModelData().addFloat(open ? 8409 : 8404).build());
                d.setItemStack(item);
            }
        }
    }

    /**
     * Parts 1 to 3 are the floored block coordinates, centred with +0.5 as in onCommand.
     */
    private void stop(String key) {
        BukkitTask t = playing.remove(key);
        if (t != null) {
            t.cancel();
            String[] k = key.split(":");
            World w = Bukkit.getWorld(k[0]);
            if (w != null) mouth(new Location(w, Integer.parseInt(k[1]) + 0.5,
                    Integer.parseInt(k[2]) + 0.5, Integer.parseInt(k[3]) + 0.5), false);
        }
        // Called even when no task existed, so a sound still queued in the bridge is also ended.
        if (bridge != null) bridge.stop(key);
    }
}
