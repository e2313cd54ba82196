// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {
    private ProjectileSource shooter;

    public Projectile() {
        this(EntityType.ARROW);
    }

    protected Projectile(EntityType type) {
        super(type);
    }

    public ProjectileSource getShooter() { return shooter; }
    public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }
}
