// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

public class Dolphin extends Mob {

    public Dolphin() {
        super(EntityType.DOLPHIN);
    }
}
