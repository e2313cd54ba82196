// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.server.audio.source;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;
import su.plo.voice.api.server.audio.provider.ArrayAudioFrameProvider;

/** Sends a provider's frames: plays for samples / 48000 seconds of server time, then stops. */
public final class AudioSender {
    private final String where;
    private final ArrayAudioFrameProvider frames;
    private final short distance;
    private final List<Runnable> onStop = new ArrayList<>();
    private BukkitTask task;
    private boolean stopped;

    AudioSender(String where, ArrayAudioFrameProvider frames, short distance) {
        this.where = where;
        this.frames = frames;
        this.distance = distance;
    }

    public void onStop(Runnable run) { onStop.add(run); }

    public synchronized void start() {
        int samples = frames.sampleCount();
        long ticks = Math.max(1, (long) Math.ceil(samples / 48000.0 * 20));
        standin.StandInServer.print("[PlasmoVoice] playing " + samples + " samples (" + samples / 48000.0
                + " s) distance " + distance + " " + where);
        task = Bukkit.getScheduler().runTaskLater(standin.StandInServer.current().voicePlugin(), this::stop, ticks);
    }

    /** Ends playback (early or at its end) and runs the stop callbacks once. */
    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
            if (task != null) task.cancel();
        }
        standin.StandInServer.print("[PlasmoVoice] stopped " + where);
        onStop.forEach(Runnable::run);
    }
}
