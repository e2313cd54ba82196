// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.server.audio.line;

import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.voice.api.server.audio.source.ServerStaticSource;

/** A source line: the sources on it play under its volume slider. */
public final class ServerSourceLine {
    private final String name;

    ServerSourceLine(String name) { this.name = name; }

    public String getName() { return name; }

    public ServerStaticSource createStaticSource(ServerPos3d pos, boolean stereo) { return new ServerStaticSource(this, pos); }
}
