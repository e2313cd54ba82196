// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.util;

import org.bukkit.entity.Entity;

public final class RayTraceResult {
    private final Entity hitEntity;
    private final Vector hitPosition;

    public RayTraceResult(Entity hitEntity, Vector hitPosition) {
        this.hitEntity = hitEntity;
        this.hitPosition = hitPosition;
    }

    public Entity getHitEntity() { return hitEntity; }
    public Vector getHitPosition() { return hitPosition; }
}
