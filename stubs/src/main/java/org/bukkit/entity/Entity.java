// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** An entity in a world: position, tags, data, names; the world keeps the list of them. */
public class Entity implements CommandSender {
    private static final AtomicInteger IDS = new AtomicInteger(1);

    private final int id = IDS.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private final EntityType type;
    protected Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private final Set<String> tags = new LinkedHashSet<>();
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    private Component customName;
    private boolean invulnerable;
    protected boolean valid;
    private final Set<String> metadata = new LinkedHashSet<>();

    public Entity(EntityType type) {
        this.type = type;
    }

    /** Host side: sets where the entity is before it enters its world. */
    public void moveTo(Location at) { location = at.clone(); }

    /** Host side: the entity enters its world at its place. */
    public void place() {
        valid = true;
        location.getWorld().addEntity(this);
    }

    public UUID getUniqueId() { return uuid; }
    public int getEntityId() { return id; }
    public EntityType getType() { return type; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }

    public boolean teleport(Location to) {
        World from = location.getWorld();
        location = to.clone();
        if (from != to.getWorld() && valid) {
            from.removeEntity(this);
            to.getWorld().addEntity(this);
        }
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }

    /** Without physics an entity stands when the block under its feet is solid. */
    public boolean isOnGround() {
        return getWorld().getBlockAt(location.getBlockX(), (int) Math.floor(location.getY() - 0.01),
                location.getBlockZ()).getType().isSolid();
    }

    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    public boolean removeScoreboardTag(String tag) { return tags.remove(tag); }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    // Name tags, persistence and sound are drawn or kept by a real server only: taken, not kept.
    public void setCustomNameVisible(boolean visible) { }
    public void setPersistent(boolean persistent) { }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setSilent(boolean silent) { }
    public boolean isValid() { return valid; }

    /** Marks plugins put on entities (an NPC plugin sets "NPC"); host side sets them. */
    public boolean hasMetadata(String key) { return metadata.contains(key); }
    public void setMetadataFlag(String key) { metadata.add(key); }

    public void remove() {
        if (!valid) return;
        valid = false;
        getWorld().removeEntity(this);
    }

    public Collection<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, dx, dy, dz));
        out.remove(this);
        return out;
    }

    @Override
    public String getName() {
        return customName != null ? PlainTextComponentSerializer.plainText().serialize(customName)
                : type.name().toLowerCase(Locale.ROOT);
    }

    public Component name() { return Component.text(getName()); }

    @Override
    public boolean hasPermission(String permission) { return false; }

    @Override
    public String toString() { return type.name().toLowerCase(Locale.ROOT) + "[" + getName() + " " + location + "]"; }
}
