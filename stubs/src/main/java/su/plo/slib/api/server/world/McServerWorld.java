// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.slib.api.server.world;

import org.bukkit.World;

/** A game world as the voice server sees it. */
public final class McServerWorld {
    private final World world;

    public McServerWorld(World world) { this.world = world; }

    public String getName() { return world.getName(); }
}
