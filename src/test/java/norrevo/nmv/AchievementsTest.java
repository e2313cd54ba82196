/*
 * Checks that the plugin grants its nmv advancements for scans, smelting, kills and for completing
 * all the others. done() looks up an advancement by key in the nmv namespace and reports whether
 * the player has finished it. tagged() spawns an entity of the given type at (x, 64, 0.5) with
 * scoreboard tags, which is how the tests set up what the plugin looks for. Each test joins Steve,
 * arranges items, entities or blocks, advances server ticks, and then reads advancement progress
 * and logged lines.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;

import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Panda;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 50: the nmv advancements the plugin grants. */
class AchievementsTest extends PluginTest {

    boolean done(Player p, String id) {
        return p.getAdvancementProgress(server.getAdvancement(new NamespacedKey("nmv", id))).isDone();
    }

    Entity tagged(double x, EntityType type, String... tags) {
        World w = server.getWorld("world");
        Entity e = w.spawnEntity(new Location(w, x, 64, 0.5), type);
        for (String t : tags) e.addScoreboardTag(t);
        return e;
    }

    @Test
    void scanSmeltAndKillGrantAdvancements() {
        Player p = server.join("Steve", false);
        cmd(console(), "nmrgive maracas Steve 1");
        ItemStack horn = p.getInventory().getItem(0);
        p.getInventory().setItemInOffHand(horn.clone());
        ItemStack hat = new ItemStack(Material.STICK);
        hat.setData(DataComponentTypes.CUSTOM_MODEL_DATA, CustomModelData.customModelData().addFloat(9141f).build());
        p.getInventory().setHelmet(hat);
        ((Panda) tagged(5, EntityType.PANDA, "brown_bear", "orca")).setMainGene(Panda.Gene.LAZY);
        tagged(-5, EntityType.ZOMBIE, "jester", "wt_oak");
        // Ticking 59 and then 1 pins the grant to the sixtieth tick: after 59 ticks music_mine is
        // still open.
        server.tick(59);
        assertFalse(done(p, "music_mine"));
        server.tick(1);
        for (String id : new String[] {"music_mine", "jester_hat", "jester_meet", "honey_body"}) assertTrue(done(p, id), id);
        // The criteria are sorted before comparing, so the expected string does not depend on the
        // order of award.
        assertEquals("[brown_bear, orca, woodman]", p.getAdvancementProgress(server.getAdvancement(new NamespacedKey("nmv", "painting")))
                .getAwardedCriteria().stream().sorted().toList().toString());
        // The warning must be logged exactly once by the time the scans have run.
        assertEquals(1, logged("WARNING: Не задать порядок веток достижений").size());

        cmd(console(), "nmrgive wrapper Steve 1");
        World w = server.getWorld("world");
        // The wrapper, given second, lands in slot 1 and is smelted in a blast furnace at (2, 64,
        // 5).
        server.actions().smelt(w.getBlockAt(2, 64, 5), Material.BLAST_FURNACE, p.getInventory().getItem(1));
        server.tick(900);
        // Finishing the smelt is not enough; ecology is granted only when Steve extracts the
        // result.
        assertFalse(done(p, "ecology"));
        server.actions().extract(p, w.getBlockAt(2, 64, 5));
        assertTrue(done(p, "ecology"));

        // A rabbit tagged snake and hit for 100 damage dies, and that kill grants snake_catcher.
        server.actions().attack(p, (LivingEntity) tagged(3, EntityType.RABBIT, "snake"), 100);
        assertTrue(done(p, "snake_catcher"));
    }

    @Test
    void moreScoreOnceAllOthersWithADisplayAreDone() {
        Player p = server.join("Steve", false);
        for (Iterator<Advancement> it = server.advancementIterator(); it.hasNext(); ) {
            Advancement a = it.next();
            // Advancements without a display, and more_score itself, are skipped. more_score must
            // still be open before each award, so it completes only after the last displayed
            // advancement is done.
            if (a.getDisplay() == null || a.getKey().getKey().equals("more_score")) continue;
            assertFalse(done(p, "more_score"));
            a.getCriteria().forEach(c -> p.getAdvancementProgress(a).awardCriteria(c));
        }
        assertTrue(done(p, "more_score"));
        // root must stay undone after the loop.
        assertFalse(done(p, "root"));
    }

    @Test
    void scanNeedsSightNearnessAndTheLazyGene() {
        Player p = server.join("Steve", false);
        tagged(20, EntityType.PANDA, "brown_bear", "jester");
        tagged(-5, EntityType.ZOMBIE, "tikvi");
        // The stone block stands in the line of sight between Steve and the zombie at x -5.
        server.getWorld("world").getBlockAt(-3, 65, 0).setType(Material.STONE);
        cmd(console(), "nmrgive maracas Steve 1");
        server.tick(60);
        // Only the panda's brown_bear criterion is awarded. The zombie's tag and the panda's
        // jester tag earn nothing, and without the lazy gene honey_body stays open too.
        assertEquals("[brown_bear]", p.getAdvancementProgress(server.getAdvancement(new NamespacedKey("nmv", "painting")))
                .getAwardedCriteria().toString());
        for (String id : new String[] {"music_mine", "jester_meet", "honey_body"}) assertFalse(done(p, id), id);
    }
}
