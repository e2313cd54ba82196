package norrevo.nmv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;

import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.slib.api.server.world.McServerWorld;
import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.AddonLoaderScope;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.provider.ArrayAudioFrameProvider;
import su.plo.voice.api.server.audio.source.AudioSender;
import su.plo.voice.api.server.audio.source.ServerStaticSource;

/**
 * Единственное место, где VoiceSound трогает Plasmo Voice. Отдельный класс, чтобы ядро плагина
 * грузилось и без Plasmo Voice.
 */
@Addon(
        id = "pv-addon-nmv-sound",
        name = "No More Visuals — звуковой проигрыватель",
        version = "2.7.8",
        authors = "example_dev",
        scope = AddonLoaderScope.SERVER
)
public final class VoiceBridge implements AddonInitializer, VoiceSound.Bridge {

    private static final String ICON = "plasmovoice:textures/icons/speaker_disc.png";

    @InjectPlasmoVoice
    private PlasmoVoiceServer voice;
    private ServerSourceLine line;
    private final NmvPlugin plugin;

    /** Звучащий источник вместе с отправителем и кадрами. */
    private record Playing(ServerStaticSource source, AudioSender sender, ArrayAudioFrameProvider frames) {
    }

    private final Map<String, Playing> playing = new ConcurrentHashMap<>();

    public VoiceBridge(NmvPlugin plugin) {
        this.plugin = plugin;
        // Registering with the addon loader injects the voice field and calls onAddonInitialize.
        // Until that happens, voice is null.
        PlasmoVoiceServer.getAddonsLoader().load(this);
    }

    @Override
    public void onAddonInitialize() {
        line();
    }

    /**
     * Synchronized, so the line is built at most once. It returns null while voice is not
     * injected, and callers must handle that.
     */
    private synchronized ServerSourceLine line() {
        if (line == null && voice != null) {
            line = voice.getSourceLineManager()
                    .createBuilder(this, "nmv_sound_player", "Звуковой проигрыватель", ICON, 10)
                    .setDefaultVolume(1.0)
                    .build();
        }
        return line;
    }

    @Override
    public void play(String key, Location at, int distance, short[] samples, Runnable done) {
        ServerSourceLine l = line();
        if (l == null) {
            plugin.getLogger().warning("Plasmo Voice ещё не готов");
            // done is still called, so the caller cancels its ticking task and resets its visuals.
            done.run();
            return;
        }
        McServerWorld world = voice.getMinecraftServer().getWorld(at.getWorld());
        ServerStaticSource source = l.createStaticSource(new ServerPos3d(world, at.getX(), at.getY(), at.getZ()), false);
        source.setIconVisible(false);
        // The key is taken at once, with no sender yet, so a stop or a new sound that comes while
        // the frames are prepared finds it.
        Playing queued = new Playing(source, null, null);
        playing.put(key, queued);

        // Кадры готовим вне основного потока.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ArrayAudioFrameProvider frames = new ArrayAudioFrameProvider(voice, false);
            frames.addSamples(samples);
            AudioSender sender = source.createAudioSender(frames, (short) distance);
            Playing entry = new Playing(source, sender, frames);
            // This runs however playback ends, natural end or stop(). It always calls done, so the
            // callback may run off the main thread. It removes only its own entry.
            sender.onStop(() -> {
                playing.remove(key, entry);
                frames.close();
                source.remove();
                done.run();
            });
            sender.start();
            // A stop or a new sound took the queued entry meanwhile: this sound ends at once.
            if (!playing.replace(key, queued, entry)) sender.stop();
        });
    }

    @Override
    public void stop(String key) {
        // The entry is removed before stopping, so the remove() in onStop finds nothing. Cleanup
        // and done still happen there. A queued entry has no sender yet: its task sees the entry
        // gone and stops the sender itself.
        var p = playing.remove(key);
        if (p != null && p.sender() != null) p.sender().stop();
    }

    @Override
    public void stopAll() {
        // ConcurrentHashMap key sets tolerate removal during iteration, so stop() can remove
        // entries inside this loop.
        for (String key : playing.keySet()) stop(key);
    }
}
