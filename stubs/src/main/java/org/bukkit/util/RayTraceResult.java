// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.util;

import org.bukkit.entity.Entity;

public final class RayTraceResult {
    private final Entity hitEntity;

    public RayTraceResult(Entity hitEntity) {
        this.hitEntity = hitEntity;
    }

    public Entity getHitEntity() { return hitEntity; }
}
