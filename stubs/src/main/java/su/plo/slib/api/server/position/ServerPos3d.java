// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.slib.api.server.position;

import su.plo.slib.api.server.world.McServerWorld;

/** A position in a world. */
public final class ServerPos3d {
    private final McServerWorld world;
    private final double x;
    private final double y;
    private final double z;

    public ServerPos3d(McServerWorld world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() { return world.getName() + " " + x + " " + y + " " + z; }
}
