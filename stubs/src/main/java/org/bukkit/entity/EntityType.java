// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER(Player.class, false, 1.8), ZOMBIE(Mob.class, true, 1.95), COW(Mob.class, true, 1.4),
    CHICKEN(Mob.class, true, 0.7), RABBIT(Rabbit.class, true, 0.5), DOLPHIN(Dolphin.class, true, 0.6),
    PANDA(Panda.class, true, 1.25), WANDERING_TRADER(WanderingTrader.class, true, 1.95),
    ENDER_DRAGON(Mob.class, true, 8.0), MANNEQUIN(Mannequin.class, true, 1.8),
    ITEM_DISPLAY(ItemDisplay.class, true, 0.0), ITEM(Item.class, false, 0.25),
    AREA_EFFECT_CLOUD(AreaEffectCloud.class, true, 0.5), SPLASH_POTION(ThrownPotion.class, false, 0.25),
    ARROW(Projectile.class, false, 0.5);

    private final Class<? extends Entity> entityClass;
    private final boolean spawnable;
    private final double height;

    EntityType(Class<? extends Entity> entityClass, boolean spawnable, double height) {
        this.entityClass = entityClass;
        this.spawnable = spawnable;
        this.height = height;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
    public boolean isSpawnable() { return spawnable; }

    /** Host side: the bounding box height. */
    public double height() { return height; }

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
