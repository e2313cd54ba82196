// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.server.audio.source;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;
import standin.StandInServer;
import su.plo.voice.api.server.audio.provider.ArrayAudioFrameProvider;

/**
 * Sends a source's frames: started, it plays for samples / 48000 seconds of server time (printed,
 * since only clients hear it), then runs its onStop; stop() ends it early the same way.
 */
public final class AudioSender {
    private final ServerStaticSource source;
    private final ArrayAudioFrameProvider frames;
    private final short distance;
    private Runnable onStop;
    private BukkitTask task;
    private boolean ended;

    AudioSender(ServerStaticSource source, ArrayAudioFrameProvider frames, short distance) {
        this.source = source;
        this.frames = frames;
        this.distance = distance;
    }

    public void onStop(Runnable r) { onStop = r; }

    public synchronized void start() {
        int samples = frames.size();
        long ticks = Math.max(1, (samples * 20L + 47999) / 48000);
        StandInServer.print("[PlasmoVoice] " + source + " plays " + samples + " samples, distance " + distance);
        task = Bukkit.getScheduler().runTaskLater(StandInServer.current().voicePlugin(), () -> end("finished"), ticks);
    }

    public void stop() { end("stopped"); }

    private void end(String how) {
        synchronized (this) {
            if (ended) return;
            ended = true;
            if (task != null) task.cancel();
        }
        StandInServer.print("[PlasmoVoice] " + source + " " + how);
        if (onStop != null) onStop.run();
    }
}
