// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import standin.Equipment;

/** Health, attributes, effects and equipment; dying fires the death event through the host. */
public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final EntityEquipment equipment = new Equipment();
    private double health = 20;
    protected boolean dead;
    private Player killer;

    public LivingEntity(EntityType type) {
        super(type);
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(20));
        attributes.put(Attribute.ARMOR, new AttributeInstance(0));
    }

    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    public double getHealth() { return health; }

    /** Health at or below zero kills, as on a server. */
    public void setHealth(double health) {
        if (health < 0 || health > getAttribute(Attribute.MAX_HEALTH).getValue())
            throw new IllegalArgumentException("Health must be between 0 and max: " + health);
        this.health = health;
        if (health <= 0 && !dead) standin.StandInServer.current().die(this);
    }

    /** Nothing here gives absorption hearts. */
    public double getAbsorptionAmount() { return 0; }
    public boolean isDead() { return dead; }
    /** Host side: sets or clears the dead flag (death, respawn). */
    public void setDead(boolean dead) { this.dead = dead; }

    public Player getKiller() { return killer; }

    /** Host side: who dealt the last player blow. */
    public void setKiller(Player killer) { this.killer = killer; }

    public void damage(double amount) {
        EntityDamageEvent event = new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) standin.StandInServer.current().hurt(this, event.getFinalDamage());
    }

    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean addPotionEffects(Collection<PotionEffect> list) {
        list.forEach(this::addPotionEffect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }

    public EntityEquipment getEquipment() { return equipment; }

    /**
     * Ignored in this stub. On a server, this flag decides whether the entity despawns when no
     * player is near.
     */
    public void setRemoveWhenFarAway(boolean remove) { }

    public double getEyeHeight() { return getType().height() * 0.85; }

    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    /** Clear when no solid block stands between the two pairs of eyes. */
    public boolean hasLineOfSight(Entity other) {
        Location a = getEyeLocation();
        Location b = other instanceof LivingEntity l ? l.getEyeLocation() : other.getLocation();
        if (a.getWorld() != b.getWorld()) return false;
        double d = Math.sqrt(a.distanceSquared(b));
        // The eye-to-eye line is sampled every 0.2 blocks, and only whether each sampled block's
        // material is solid is tested, so the result can differ from a server's ray trace near
        // block edges and corners.
        for (double s = 0.2; s < d; s += 0.2) {
            double f = s / d;
            Block block = a.getWorld().getBlockAt((int) Math.floor(a.getX() + (b.getX() - a.getX()) * f),
                    (int) Math.floor(a.getY() + (b.getY() - a.getY()) * f),
                    (int) Math.floor(a.getZ() + (b.getZ() - a.getZ()) * f));
            if (block.getType().isSolid()) return false;
        }
        return true;
    }
}
