// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.slib.api.server;

import su.plo.slib.api.server.world.McServerWorld;

public final class McServerLib {
    /** The voice server's handle of a platform world. */
    public McServerWorld getWorld(Object world) { return new McServerWorld(((org.bukkit.World) world).getName()); }
}
