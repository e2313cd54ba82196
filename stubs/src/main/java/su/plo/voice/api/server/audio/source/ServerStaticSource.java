// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.server.audio.source;

import standin.StandInServer;
import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.provider.ArrayAudioFrameProvider;

/** A source fixed at a position in a world. */
public final class ServerStaticSource {
    private final ServerSourceLine line;
    private final ServerPos3d pos;
    private boolean iconVisible = true;

    public ServerStaticSource(ServerSourceLine line, ServerPos3d pos) {
        this.line = line;
        this.pos = pos;
    }

    public void setIconVisible(boolean visible) { iconVisible = visible; }

    public AudioSender createAudioSender(ArrayAudioFrameProvider frames, short distance) {
        return new AudioSender(this, frames, distance);
    }

    public void remove() { StandInServer.print("[PlasmoVoice] " + this + " removed"); }

    @Override
    public String toString() { return line.getName() + " at " + pos + (iconVisible ? " (icon shown)" : ""); }
}
