// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

public class WanderingTrader extends Mob {
    public WanderingTrader() {
        super(EntityType.WANDERING_TRADER);
    }
}
