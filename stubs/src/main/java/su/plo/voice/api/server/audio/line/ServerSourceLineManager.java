// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.server.audio.line;

/** Source lines (volume groups players can set) that addons create. */
public final class ServerSourceLineManager {
    public Builder createBuilder(Object addon, String name, String translation, String icon, int weight) {
        return new Builder(name);
    }

    public static final class Builder {
        private final String name;
        private double volume = 1.0;

        private Builder(String name) { this.name = name; }

        public Builder setDefaultVolume(double volume) {
            this.volume = volume;
            return this;
        }

        public ServerSourceLine build() {
            standin.StandInServer.print("[PlasmoVoice] source line " + name + " volume " + volume);
            return new ServerSourceLine(name);
        }
    }
}
