// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    /**
     * Most mobs map to the general Mob class here, whereas Bukkit gives each its own interface,
     * such as Zombie or Cow, and this list holds only part of Bukkit's entity types.
     */
    PLAYER(Player.class, false, 1.8), ZOMBIE(Mob.class, true, 1.95), COW(Mob.class, true, 1.4),
    CHICKEN(Mob.class, true, 0.7), RABBIT(Rabbit.class, true, 0.5), DOLPHIN(Dolphin.class, true, 0.6),
    PANDA(Panda.class, true, 1.25), WANDERING_TRADER(WanderingTrader.class, true, 1.95),
    ENDER_DRAGON(Mob.class, true, 8.0), MANNEQUIN(Mannequin.class, true, 1.8),
    ITEM_DISPLAY(ItemDisplay.class, true, 0.0), ITEM(Item.class, false, 0.25),
    AREA_EFFECT_CLOUD(AreaEffectCloud.class, true, 0.5), SPLASH_POTION(ThrownPotion.class, false, 0.25),
    ARROW(Projectile.class, false, 0.5),
    HUSK(Mob.class, true, 1.95), DROWNED(Mob.class, true, 1.95), ZOMBIE_VILLAGER(Mob.class, true, 1.95),
    SKELETON(Mob.class, true, 1.99), STRAY(Mob.class, true, 1.99), BOGGED(Mob.class, true, 1.99),
    WITHER_SKELETON(Mob.class, true, 2.4), CREEPER(Mob.class, true, 1.7), SPIDER(Mob.class, true, 0.9),
    CAVE_SPIDER(Mob.class, true, 0.5), ENDERMAN(Mob.class, true, 2.9), WITCH(Mob.class, true, 1.95),
    SLIME(Mob.class, true, 0.52), MAGMA_CUBE(Mob.class, true, 0.52), PHANTOM(Mob.class, true, 0.5),
    BLAZE(Mob.class, true, 1.8), GHAST(Mob.class, true, 4.0), PIGLIN(Mob.class, true, 1.95),
    PIGLIN_BRUTE(Mob.class, true, 1.95), ZOMBIFIED_PIGLIN(Mob.class, true, 1.95),
    HOGLIN(Mob.class, true, 1.4), ZOGLIN(Mob.class, true, 1.4), GUARDIAN(Mob.class, true, 0.85),
    ELDER_GUARDIAN(Mob.class, true, 2.0), SHULKER(Mob.class, true, 1.0), ENDERMITE(Mob.class, true, 0.3),
    SILVERFISH(Mob.class, true, 0.3), VEX(Mob.class, true, 0.8), EVOKER(Mob.class, true, 1.95),
    VINDICATOR(Mob.class, true, 1.95), PILLAGER(Mob.class, true, 1.95), RAVAGER(Mob.class, true, 2.2),
    WARDEN(Mob.class, true, 2.9), CREAKING(Mob.class, true, 2.7), BREEZE(Mob.class, true, 1.77),
    WITHER(Mob.class, true, 3.5), MOOSHROOM(Mob.class, true, 1.4), PIG(Mob.class, true, 0.9),
    SHEEP(Mob.class, true, 1.3), HORSE(Mob.class, true, 1.6), DONKEY(Mob.class, true, 1.5),
    MULE(Mob.class, true, 1.6), LLAMA(Mob.class, true, 1.87), CAMEL(Mob.class, true, 2.375),
    WOLF(Mob.class, true, 0.85), CAT(Mob.class, true, 0.7), OCELOT(Mob.class, true, 0.7),
    FOX(Mob.class, true, 0.7), PARROT(Mob.class, true, 0.9), BEE(Mob.class, true, 0.6),
    TURTLE(Mob.class, true, 0.4), SQUID(Mob.class, true, 0.8), GLOW_SQUID(Mob.class, true, 0.8),
    AXOLOTL(Mob.class, true, 0.42), FROG(Mob.class, true, 0.55), GOAT(Mob.class, true, 1.3),
    POLAR_BEAR(Mob.class, true, 1.4), STRIDER(Mob.class, true, 1.7), SNIFFER(Mob.class, true, 1.75),
    ARMADILLO(Mob.class, true, 0.65), ALLAY(Mob.class, true, 0.6), VILLAGER(Mob.class, true, 1.95),
    IRON_GOLEM(Mob.class, true, 2.7), SNOW_GOLEM(Mob.class, true, 1.9), BAT(Mob.class, true, 0.9),
    HAPPY_GHAST(Mob.class, true, 4.0);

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
