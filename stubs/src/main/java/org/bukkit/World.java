// Stand-in for the Paper server API: only what the plugin calls, written from its callers.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Furnace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import standin.StandInServer;

/**
 * A world: time, weather, rules, blocks kept sparsely over a flat default terrain (grass at y 63,
 * dirt below it, stone down to bedrock at y -64, air above) and the entities in it.
 */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private record Pos(int x, int y, int z) {}

    private final String name;
    private final NamespacedKey key;
    private final Environment environment;
    private long fullTime;
    private boolean storm;
    private int weatherDuration = 12000;
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final Map<Pos, BlockState> states = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name, NamespacedKey key, Environment environment) {
        this.name = name;
        this.key = key;
        this.environment = environment;
    }

    public String getName() { return name; }
    public NamespacedKey getKey() { return key; }
    public Environment getEnvironment() { return environment; }
    public long getTime() { return fullTime % 24000; }
    /**
     * This can move time backwards, unlike the server, which only moves forward to the next
     * matching time. For example, with full time 30000 (time 6000), setTime(1000) gives 25000
     * here, where the server gives 49000.
     */
    public void setTime(long time) { fullTime = fullTime - getTime() + time; }
    public long getFullTime() { return fullTime; }
    public void setFullTime(long time) { fullTime = time; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public int getWeatherDuration() { return weatherDuration; }
    public void setWeatherDuration(int ticks) { weatherDuration = ticks; }
    /** No clear-weather spell is ever set here (that takes /weather clear), so it is always 0. */
    public int getClearWeatherDuration() { return 0; }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.getOrDefault(rule, rule.getDefault()); }

    /**
     * Every value is stored and true is always returned here.
     */
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
        return true;
    }

    /**
     * Every chunk counts as loaded here, whereas a real server reports only the chunks it holds.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    // ---- blocks ----

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Host side: the block type at a position. */
    public Material typeAt(int x, int y, int z) {
        Material m = blocks.get(new Pos(x, y, z));
        if (m != null) return m;
        if (y > 63 || y < -64) return Material.AIR;
        return y == 63 ? Material.GRASS_BLOCK : y >= 60 ? Material.DIRT : y == -64 ? Material.BEDROCK : Material.STONE;
    }

    /** Host side: sets a block; furnaces get their state. */
    public void setTypeAt(int x, int y, int z, Material type) {
        Pos p = new Pos(x, y, z);
        blocks.put(p, type);
        states.remove(p);
        if (type == Material.FURNACE || type == Material.BLAST_FURNACE) states.put(p, new Furnace(getBlockAt(x, y, z)));
    }

    /** Host side: the live state of a block (a furnace keeps its own). */
    public BlockState stateAt(Block b) {
        BlockState s = states.get(new Pos(b.getX(), b.getY(), b.getZ()));
        return s != null ? s : new BlockState(b);
    }

    /** Host side: every furnace in the world. */
    public List<Furnace> furnaces() {
        List<Furnace> out = new ArrayList<>();
        for (BlockState s : states.values()) if (s instanceof Furnace f) out.add(f);
        return out;
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = 319; y > -64; y--) if (!typeAt(x, y, z).isAir()) return y;
        return -64;
    }

    // ---- entities ----

    /** Host side: entity bookkeeping. */
    public void addEntity(Entity e) {
        if (!entities.contains(e)) entities.add(e);
    }

    public void removeEntity(Entity e) { entities.remove(e); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        T e = StandInServer.newEntity(type, null);
        e.moveTo(at);
        if (setup != null) setup.accept(e);
        StandInServer.current().addSpawned(e, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.CUSTOM);
        return e;
    }

    public Entity spawnEntity(Location at, EntityType type) {
        Entity e = StandInServer.newEntity(type.getEntityClass(), type);
        e.moveTo(at);
        StandInServer.current().addSpawned(e, org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason.CUSTOM);
        return e;
    }

    public Item dropItem(Location at, ItemStack stack) {
        Item item = new Item();
        item.setItemStack(stack);
        item.moveTo(at);
        item.place();
        StandInServer.print("[" + name + "] dropped " + stack + " at " + at);
        return item;
    }

    /**
     * No random offset is applied here, so this drops at exactly the given spot, whereas a server
     * scatters the drop a little.
     */
    public Item dropItemNaturally(Location at, ItemStack stack) { return dropItem(at, stack); }

    /** Entities whose position lies within the box around the centre. */
    public Collection<Entity> getNearbyEntities(Location c, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - c.getX()) <= dx && Math.abs(l.getY() - c.getY()) <= dy
                    && Math.abs(l.getZ() - c.getZ()) <= dz) out.add(e);
        }
        return out;
    }

    /** The nearest entity whose box (0.6 wide, its type's height, grown by size) the ray crosses. */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double size,
                                           Predicate<? super Entity> filter) {
        Vector d = direction.clone().normalize();
        Entity best = null;
        double bestT = Double.MAX_VALUE;
        for (Entity e : entities) {
            if (filter != null && !filter.test(e)) continue;
            Location l = e.getLocation();
            double[] lo = {l.getX() - 0.3 - size, l.getY() - size, l.getZ() - 0.3 - size};
            double[] hi = {l.getX() + 0.3 + size, l.getY() + e.getType().height() + size, l.getZ() + 0.3 + size};
            double[] o = {start.getX(), start.getY(), start.getZ()};
            double[] v = {d.getX(), d.getY(), d.getZ()};
            double tMin = 0, tMax = maxDistance;
            boolean hit = true;
            for (int a = 0; a < 3 && hit; a++) {
                if (Math.abs(v[a]) < 1e-9) {
                    hit = o[a] >= lo[a] && o[a] <= hi[a];
                } else {
                    double t1 = (lo[a] - o[a]) / v[a], t2 = (hi[a] - o[a]) / v[a];
                    tMin = Math.max(tMin, Math.min(t1, t2));
                    tMax = Math.min(tMax, Math.max(t1, t2));
                    hit = tMin <= tMax;
                }
            }
            if (hit && tMin < bestT) {
                bestT = tMin;
                best = e;
            }
        }
        return best == null ? null : new RayTraceResult(best);
    }

    // ---- what a server only draws ----

    public void playSound(Location at, String sound, float volume, float pitch) {
        // Nothing is sent to players here; the sound is only printed, where a server plays it to
        // players nearby.
        StandInServer.print("[" + name + "] sound " + sound + " at " + at);
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) { playSound(at, sound.name(), volume, pitch); }

    public void spawnParticle(Particle particle, Location at, int count) {
        StandInServer.print("[" + name + "] particle " + particle + " x" + count + " at " + at);
    }

    /**
     * The offsets and extra are dropped here, whereas a server spreads the particles by them.
     */
    public void spawnParticle(Particle particle, Location at, int count, double ox, double oy, double oz, double extra) {
        spawnParticle(particle, at, count);
    }
}
