/*
 * Tests mining of barrier blocks marked by an item display tagged nmvb, whose nmvhard:<number> tag
 * sets the break time. barrier() places a barrier at (x, 65, 2) with the tagged display at its
 * centre, and puts Steve at (x + 0.5, 64, 0.5) with yaw 0, facing +z toward it. mine() starts
 * damaging the block, swings for the given number of ticks, and returns the tick on which a new
 * "nbbreakby" console line appears, or 0 after 60 ticks. Crack progress goes out as blockdamage
 * messages to players near the block.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 51: mining barriers marked by an nmvb display. */
class CustomMiningTest extends PluginTest {
    World w;
    Player p;

    void steve() {
        w = server.getWorld("world");
        p = server.join("Steve", false);
        p.setGameMode(GameMode.SURVIVAL);
    }

    /** A barrier at x, Steve facing it from two blocks away, with a display tagged so in it. */
    Block barrier(int x, String... tags) {
        Block b = w.getBlockAt(x, 65, 2);
        b.setType(Material.BARRIER);
        w.spawn(new Location(w, x + 0.5, 65.5, 2.5), ItemDisplay.class, d -> List.of(tags).forEach(d::addScoreboardTag));
        p.teleport(new Location(w, x + 0.5, 64, 0.5, 0, 0));
        return b;
    }

    /** Hits the block and swings each tick: the ticks until the console breaks it (0: not in 60). */
    int mine(Block b, int swings) {
        // The existing lines are counted first, so breaks from earlier calls in the same test are
        // not counted again.
        int from = logged("nbbreakby").size();
        server.actions().damage(p, b);
        for (int t = 1; t <= 60; t++) {
            if (t <= swings) server.actions().swing(p);
            server.tick(1);
            if (logged("nbbreakby").size() > from) return t;
        }
        return 0;
    }

    @Test
    void cracksGrowThenTheConsoleBreaksTheBlock() {
        steve();
        Player near = server.join("Alex", false);
        near.teleport(new Location(w, 40, 64, 40));
        Player far = server.join("Bob", false);
        far.teleport(new Location(w, 70, 64, 0));
        // Hardness 20 breaks on tick 20.
        assertEquals(20, mine(barrier(0, "nmvb", "nmvhard:20"), 60));
        String id = " by " + p.getEntityId();
        // Only changed stages are sent: twenty ticks give eleven rising values from 0.05 to 1.0,
        // then a 0.0 reset. Each message carries the block coordinates and the miner's entity id.
        List<String> cracks = List.of("0.05", "0.1", "0.2", "0.3", "0.4", "0.5", "0.6", "0.7", "0.8", "0.9", "1.0", "0.0")
                .stream().map(s -> "0 65 2 " + s + id).toList();
        assertEquals(cracks, sent(p, "blockdamage"));
        // Alex at (40, 64, 40), about 55 blocks away, sees the cracks; Bob at (70, 64, 0), 70
        // blocks away, sees none.
        assertEquals(cracks, sent(near, "blockdamage"));
        assertTrue(sent(far, "blockdamage").isEmpty());
        // The break is a console command carrying the player name, world and block coordinates.
        // The test server has no such command, so it logs it as unknown.
        assertEquals(1, logged("unknown command from CONSOLE: nbbreakby Steve world 0 65 2").size());
    }

    @Test
    void hardnessTagPickaxeAndWhoMines() {
        steve();
        // Worked values: hardness 12.7 breaks at tick 12, 0 at tick 1, the non-number x at tick
        // 40, and 40 with an iron pickaxe at tick 16.
        assertEquals(12, mine(barrier(0, "nmvb", "nmvhard:12.7"), 60));
        assertEquals(1, mine(barrier(3, "nmvb", "nmvhard:0"), 60));
        assertEquals(40, mine(barrier(6, "nmvb", "nmvhard:x"), 60));
        p.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
        assertEquals(16, mine(barrier(9, "nmvb", "nmvhard:40"), 60));
        // Nothing breaks without the nmvb tag, without a hardness tag, on a block that is not a
        // barrier, or in creative.
        assertEquals(0, mine(barrier(12, "nmvhard:5"), 60));
        assertEquals(0, mine(barrier(15, "nmvb"), 60));
        Block stone = barrier(18, "nmvb", "nmvhard:5");
        stone.setType(Material.STONE);
        assertEquals(0, mine(stone, 60));
        p.setGameMode(GameMode.CREATIVE);
        assertEquals(0, mine(barrier(21, "nmvb", "nmvhard:5"), 60));
    }

    @Test
    void crackDroppedWhenSwingingStopsLookingAwayOrLeaving() {
        steve();
        Player alex = server.join("Alex", false);
        Block b = barrier(0, "nmvb", "nmvhard:50");
        String zero = "0 65 2 0.0 by " + p.getEntityId();
        assertEquals(0, mine(b, 3));
        // When swinging stops, the next message to Alex is a 0.0 reset, and the block does not
        // break.
        assertEquals(zero, lastSent(alex, "blockdamage"));
        server.actions().damage(p, b);
        server.tick(3);
        p.teleport(new Location(w, 0.5, 64, 0.5, 180, 0));
        // Without swings the crack stays at its first stage through three ticks: 0.02, one
        // fiftieth for hardness 50. Right after Steve turns away it is still 0.02, and the reset
        // comes on the next tick.
        assertTrue(lastSent(alex, "blockdamage").endsWith(" 0.02 by " + p.getEntityId()));
        server.tick(1);
        assertEquals(zero, lastSent(alex, "blockdamage"));
        p.teleport(new Location(w, 0.5, 64, 0.5, 0, 0));
        server.actions().damage(p, b);
        server.tick(1);
        // Looking back and hitting again restarts the crack at 0.02.
        assertTrue(lastSent(alex, "blockdamage").endsWith(" 0.02 by " + p.getEntityId()));
        server.quit(p);
        // Quitting sends the reset at once.
        assertEquals(zero, lastSent(alex, "blockdamage"));
        assertTrue(logged("nbbreakby").isEmpty());
    }
}
