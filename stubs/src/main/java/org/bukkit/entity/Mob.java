// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

public class Mob extends LivingEntity {
    public Mob(EntityType type) {
        super(type);
    }

    public void setAI(boolean ai) { }
}
