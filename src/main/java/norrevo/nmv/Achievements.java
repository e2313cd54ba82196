/*
 * Awards advancements in the "nmv" namespace from plugin code. A repeating task checks each online
 * player's hands, helmet and nearby visible tagged living entities. Event handlers cover furnaces,
 * kills, joins and finished advancements. The smokedFurnaces set links two of those handlers:
 * onSmelt marks a furnace when marked paper is smelted in it, and the first gunpowder extraction
 * from that furnace consumes the mark. checkAll grants more_score once every other displayed nmv
 * advancement is done. orderTree reorders the branches under the nmv root through reflection into
 * the server's advancement tree, both at startup and after each resource reload.
 */
package norrevo.nmv;

import io.papermc.paper.event.server.ServerResourcesReloadedEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Panda;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.FurnaceSmeltEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Достижения вкладки nmv: выдаём их сами по событиям и периодическому обходу игроков.
 */
final class Achievements implements Listener {

    /** Теги сущностей → критерий достижения painting. */
    private static final Map<String, String> PAINTING = Map.of(
            "tikvi", "tikvi",
            "orca", "orca",
            "amethyst", "amethyst",
            "snake", "snake",
            "brown_bear", "brown_bear");

    /**
     * Half-size in blocks of the search box passed to getNearbyEntities, so the box spans 48
     * blocks along each axis.
     */
    private static final double SEE_RADIUS = 24;

    /** Печи, в которых переплавили бумагу с меткой 8103; порох из них даёт «ecology». */
    private final Set<Location> smokedFurnaces = new HashSet<>();
    /**
     * Used to schedule tasks and to log from orderTree.
     */
    private final NmvPlugin plugin;

    Achievements(NmvPlugin plugin) {
        this.plugin = plugin;
        // The first scan runs after 60 ticks and later ones every 40 ticks, which is 3 s and then
        // 2 s at 20 ticks per second.
        Bukkit.getScheduler().runTaskTimer(plugin, this::scan, 60, 40); // раз в 2 с
        // Порядок веток задаём и при старте, не дожидаясь ServerResourcesReloadedEvent.
        Bukkit.getScheduler().runTask(plugin, () -> orderTree(plugin));
    }

    /** Порядок дочерних веток корня nmv: сначала эти, остальные — за ними по алфавиту. */
    private static final List<String> TOP = List.of("dw_engineering", "classified", "full_circle",
            "radio_fm", "pranks", "sans_recipe", "more_score");

    /**
     * Walks the chain getServer, getAdvancements, tree, roots by reflection. For each root in the
     * nmv namespace it reads the private children field and sorts the children: names listed in
     * TOP come first in TOP order, and the rest share the index TOP.size() and are ordered
     * alphabetically by path. For example, ecology, radio_fm and classified get indices 7, 3 and 1
     * and end up as classified, radio_fm, ecology. Any reflection or runtime error stops the work
     * and is logged as a warning.
     */
    static void orderTree(NmvPlugin plugin) {
        try {
            Object server = Bukkit.getServer().getClass().getMethod("getServer")
                    .invoke(Bukkit.getServer());
            Object manager = server.getClass().getMethod("getAdvancements").invoke(server);
            Object tree = manager.getClass().getMethod("tree").invoke(manager);
            // Counts roots of every namespace, so the warning below appears only when the tree has
            // no roots at all.
            int roots = 0;
            for (Object root : (Iterable<?>) tree.getClass().getMethod("roots").invoke(tree)) {
                roots++;
                Object holder = root.getClass().getMethod("holder").invoke(root);
                Object id = holder.getClass().getMethod("id").invoke(holder);
                if (!"nmv".equals(id.getClass().getMethod("getNamespace").invoke(id))) continue;

                Field children = root.getClass().getDeclaredField("children");
                children.setAccessible(true);
                List<Object> list = new ArrayList<>((Collection<?>) children.get(root));
                // Paths are looked up once per child, so the comparator does not repeat reflective
                // calls on every comparison.
                Map<Object, String> paths = new HashMap<>();
                for (Object child : list) {
                    Object h = child.getClass().getMethod("holder").invoke(child);
                    Object cid = h.getClass().getMethod("id").invoke(h);
                    paths.put(child, (String) cid.getClass().getMethod("getPath").invoke(cid));
                }
                list.sort(Comparator.<Object>comparingInt(n -> {
                    int i = TOP.indexOf(paths.get(n));
                    return i < 0 ? TOP.size() : i;
                }).thenComparing(paths::get));
                // A LinkedHashSet keeps the sorted order when the children are written back.
                children.set(root, new LinkedHashSet<>(list));

                // Пересчитываем раскладку дерева после смены порядка.
                Class<?> position = root.getClass().getClassLoader()
                        .loadClass("net.minecraft.advancements.TreeNodePosition");
                // Recomputes the node positions from the new child order; without this call the
                // displayed layout would still follow the old order.
                position.getMethod("run", root.getClass()).invoke(null, root);
                // Logs at most the first TOP.size() paths of the new order.
                plugin.getLogger().info("Ветки достижений nmv: "
                        + list.stream().map(paths::get).limit(TOP.size()).toList());
            }
            if (roots == 0) {
                plugin.getLogger().warning("Дерево достижений пустое — порядок веток не задан");
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            plugin.getLogger().warning("Не задать порядок веток достижений: " + e);
        }
    }

    @EventHandler
    public void onReload(ServerResourcesReloadedEvent event) {
        // A resource reload rebuilds the advancement tree, so the order has to be applied again.
        orderTree(plugin);
    }

    static void grant(Player p, String id) {
        grant(p, id, null);
    }

    /**
     * Does nothing for an unknown id or an advancement that is already done. A null criterion
     * awards every remaining criterion and so completes the advancement; otherwise only the named
     * criterion is awarded. This is how painting fills up one criterion at a time, such as orca or
     * woodman.
     */
    static void grant(Player p, String id, String criterion) {
        Advancement adv = Bukkit.getAdvancement(new NamespacedKey("nmv", id));
        if (adv == null) return;
        AdvancementProgress progress = p.getAdvancementProgress(adv);
        if (progress.isDone()) return;
        if (criterion == null) {
            for (String c : progress.getRemainingCriteria()) progress.awardCriteria(c);
        } else {
            progress.awardCriteria(criterion);
        }
    }

    /** Шляпа шута: палка с меткой 9141. */
    static boolean isHat(ItemStack item) {
        return EventItems.is(item, Material.STICK, 9141f);
    }

    /** Раз в 2 с: рога в обеих руках, шляпа, сущности рядом в поле зрения. */
    private void scan() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            ItemStack main = p.getInventory().getItemInMainHand();
            ItemStack off = p.getInventory().getItemInOffHand();
            // The marked horn has to be in both the main hand and the off hand at the same time.
            if (EventItems.is(main, Material.GOAT_HORN, EventItems.MARACAS)
                    && EventItems.is(off, Material.GOAT_HORN, EventItems.MARACAS)) {
                grant(p, "music_mine");
            }
            if (isHat(p.getInventory().getHelmet())) grant(p, "jester_hat");

            for (Entity e : p.getNearbyEntities(SEE_RADIUS, SEE_RADIUS, SEE_RADIUS)) {
                // Skips entities that are not living and those the player cannot see.
                if (!(e instanceof LivingEntity) || !p.hasLineOfSight(e)) continue;
                Set<String> tags = e.getScoreboardTags();
                // The jester has to be within 10 blocks (squared distance 100), which is closer
                // than the 24-block scan box.
                if (tags.contains("jester") && e.getLocation().distanceSquared(p.getLocation()) <= 100) {
                    grant(p, "jester_meet");
                }
                for (var entry : PAINTING.entrySet()) {
                    // Each PAINTING tag the entity carries awards its own painting criterion.
                    if (tags.contains(entry.getKey())) grant(p, "painting", entry.getValue());
                }
                for (String tag : tags) {
                    // Any tag that starts with wt_ awards the shared woodman criterion.
                    if (tag.startsWith("wt_")) grant(p, "painting", "woodman");
                }
                // Only pandas tagged brown_bear whose main gene is LAZY count.
                if (tags.contains("brown_bear") && e instanceof Panda panda
                        && panda.getMainGene() == Panda.Gene.LAZY) {
                    grant(p, "honey_body");
                }
            }
        }
    }

    /**
     * ignoreCancelled keeps a cancelled smelt from marking the furnace.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSmelt(FurnaceSmeltEvent event) {
        if (EventItems.is(event.getSource(), Material.PAPER, EventItems.WRAPPER)) {
            // The furnace is keyed by block location and the mark lives only in memory.
            smokedFurnaces.add(event.getBlock().getLocation());
        }
    }

    @EventHandler
    public void onExtract(FurnaceExtractEvent event) {
        // remove returns true only for a marked furnace and clears the mark, so each marked smelt
        // can grant ecology to one extraction at most.
        if (event.getItemType() == Material.GUNPOWDER
                && smokedFurnaces.remove(event.getBlock().getLocation())) {
            grant(event.getPlayer(), "ecology");
        }
    }

    // more_score выдаётся, когда получены все остальные видимые достижения nmv.

    @EventHandler
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        NamespacedKey key = event.getAdvancement().getKey();
        // Skips more_score itself, so that granting it, which fires this event again, does not
        // start another check.
        if (key.getNamespace().equals("nmv") && !key.getKey().equals("more_score")) {
            checkAll(event.getPlayer());
        }
    }

    /** При входе: проверяем, не получены ли уже все. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Catches players whose advancements were already all done before this check existed, or
        // were completed while more_score could not be granted.
        checkAll(event.getPlayer());
    }

    /**
     * Looks only at nmv advancements that have a display, leaving out root and more_score, and
     * returns at the first one the player has not finished. The any flag keeps more_score from
     * being granted when there are no qualifying advancements at all.
     */
    static void checkAll(Player p) {
        Iterator<Advancement> it = Bukkit.advancementIterator();
        boolean any = false;
        while (it.hasNext()) {
            Advancement a = it.next();
            String k = a.getKey().getKey();
            if (!a.getKey().getNamespace().equals("nmv") || k.equals("root")
                    || k.equals("more_score") || a.getDisplay() == null) continue;
            any = true;
            if (!p.getAdvancementProgress(a).isDone()) return;
        }
        if (any) grant(p, "more_score");
    }

    @EventHandler
    public void onKill(EntityDeathEvent event) {
        // getKiller is null unless a player killed the entity, so other deaths are ignored.
        Player killer = event.getEntity().getKiller();
        if (killer != null && event.getEntity().getScoreboardTags().contains("snake")) {
            grant(killer, "snake_catcher");
        }
    }
}
