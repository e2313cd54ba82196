// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

public class AreaEffectCloud extends Entity {
    public AreaEffectCloud() {
        super(EntityType.AREA_EFFECT_CLOUD);
    }
}
