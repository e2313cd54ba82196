// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.event.entity;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.CancellableEvent;

public class LingeringPotionSplashEvent extends CancellableEvent {
    private final ThrownPotion potion;
    private final AreaEffectCloud cloud;

    public LingeringPotionSplashEvent(ThrownPotion potion, AreaEffectCloud entity) {
        this.potion = potion;
        this.cloud = entity;
    }

    public ThrownPotion getEntity() { return potion; }
    public AreaEffectCloud getAreaEffectCloud() { return cloud; }
}
