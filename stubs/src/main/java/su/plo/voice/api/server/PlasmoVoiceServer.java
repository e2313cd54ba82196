// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.voice.api.server;

import su.plo.slib.api.server.McServerLib;
import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.server.audio.line.ServerSourceLineManager;

/** The voice server: its addon loader, its source lines and its view of the worlds. */
public final class PlasmoVoiceServer {
    private static AddonsLoader loader;

    private final ServerSourceLineManager lines = new ServerSourceLineManager();
    private final McServerLib server = new McServerLib();

    /** Host side: the voice server comes up (once its plugin is enabled). */
    public static PlasmoVoiceServer start() {
        PlasmoVoiceServer voice = new PlasmoVoiceServer();
        loader = new AddonsLoader(voice);
        return voice;
    }

    public static AddonsLoader getAddonsLoader() { return loader; }

    public ServerSourceLineManager getSourceLineManager() { return lines; }

    public McServerLib getMinecraftServer() { return server; }
}
