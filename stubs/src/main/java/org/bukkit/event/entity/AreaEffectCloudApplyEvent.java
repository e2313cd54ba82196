// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.CancellableEvent;

public class AreaEffectCloudApplyEvent extends CancellableEvent {
    private final AreaEffectCloud cloud;
    private final List<LivingEntity> affected;

    public AreaEffectCloudApplyEvent(AreaEffectCloud entity, List<LivingEntity> affectedEntities) {
        this.cloud = entity;
        this.affected = affectedEntities;
    }

    public AreaEffectCloud getEntity() { return cloud; }
    public List<LivingEntity> getAffectedEntities() { return affected; }
}
