// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

public class HumanEntity extends LivingEntity {
    public HumanEntity(EntityType type) {
        super(type);
    }
}
