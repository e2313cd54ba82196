// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.server;

import su.plo.slib.api.server.McServerLib;
import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.server.audio.line.ServerSourceLineManager;

/** The voice server of the stand-in PlasmoVoice plugin: its addon loader, source lines and worlds. */
public final class PlasmoVoiceServer {
    private static volatile PlasmoVoiceServer current;
    private final AddonsLoader addons = new AddonsLoader(this);
    private final ServerSourceLineManager lines = new ServerSourceLineManager();
    private final McServerLib server = new McServerLib();

    private PlasmoVoiceServer() {
    }

    /** Host side: the PlasmoVoice plugin starts (a fresh voice server for this host). */
    public static void start() { current = new PlasmoVoiceServer(); }

    public static AddonsLoader getAddonsLoader() {
        if (current == null) throw new IllegalStateException("PlasmoVoice is not running");
        return current.addons;
    }

    public ServerSourceLineManager getSourceLineManager() { return lines; }
    public McServerLib getMinecraftServer() { return server; }
}
