// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

public class EntityDamageEvent extends CancellableEvent {
    public enum DamageCause { ENTITY_ATTACK, PROJECTILE, CUSTOM }

    private final Entity entity;
    private final double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        this.entity = damagee;
        this.damage = damage;
    }

    public Entity getEntity() { return entity; }

    /** No armour or resistance is modelled, so the final damage is the damage. */
    public double getFinalDamage() { return damage; }
}
