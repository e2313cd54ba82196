// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.server.audio.source;

import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.provider.ArrayAudioFrameProvider;

/** A sound source standing at a position. */
public final class ServerStaticSource {
    private final ServerSourceLine line;
    private final ServerPos3d position;
    private boolean iconVisible = true;

    public ServerStaticSource(ServerSourceLine line, ServerPos3d position) {
        this.line = line;
        this.position = position;
    }

    public void setIconVisible(boolean visible) { iconVisible = visible; }

    public AudioSender createAudioSender(ArrayAudioFrameProvider frames, short distance) {
        return new AudioSender(line.getName() + " at " + position, frames, distance);
    }

    public void remove() { standin.StandInServer.print("[PlasmoVoice] source removed at " + position); }
}
