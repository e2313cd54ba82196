// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.server.audio.line;

import standin.StandInServer;

/** The source lines addons register (each a volume slider on the clients, so only printed). */
public final class ServerSourceLineManager {
    public Builder createBuilder(Object addon, String name, String translation, String icon, int weight) {
        return new Builder(name, translation);
    }

    public static final class Builder {
        private final String name;
        private final String translation;
        private double volume = 1.0;

        private Builder(String name, String translation) {
            this.name = name;
            this.translation = translation;
        }

        public Builder setDefaultVolume(double volume) {
            this.volume = volume;
            return this;
        }

        public ServerSourceLine build() {
            StandInServer.print("[PlasmoVoice] source line " + name + " («" + translation + "», volume " + volume + ")");
            return new ServerSourceLine(name);
        }
    }
}
