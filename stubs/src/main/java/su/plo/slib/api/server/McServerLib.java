// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.slib.api.server;

import org.bukkit.World;
import su.plo.slib.api.server.world.McServerWorld;

/** The game server as the voice server sees it: its worlds. */
public final class McServerLib {
    public McServerWorld getWorld(Object world) { return new McServerWorld((World) world); }
}
