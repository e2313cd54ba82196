// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.entity;

import java.util.Collection;
import java.util.Map;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.CancellableEvent;

public class PotionSplashEvent extends CancellableEvent {
    private final ThrownPotion potion;
    private final Map<LivingEntity, Double> affected;

    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> affectedEntities) {
        this.potion = potion;
        this.affected = affectedEntities;
    }

    public ThrownPotion getPotion() { return potion; }
    /**
     * Returns the live key set of the map, unlike Paper, which returns a new list.
     */
    public Collection<LivingEntity> getAffectedEntities() { return affected.keySet(); }
    public double getIntensity(LivingEntity entity) { return affected.getOrDefault(entity, 0.0); }
}
