// Stand-in for the Plasmo Voice server API: only what the plugin calls, written from its callers.
package su.plo.slib.api.server.position;

import su.plo.slib.api.server.world.McServerWorld;

public record ServerPos3d(McServerWorld getWorld, double getX, double getY, double getZ) {
    @Override
    public String toString() { return getWorld.getName() + " " + getX + " " + getY + " " + getZ; }
}
