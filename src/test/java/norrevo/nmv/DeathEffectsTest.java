/*
 * Tests the kill effects of the nmv spooky_* enchantments. arm() gives Steve, joined on first use,
 * a new diamond sword holding the named enchantments at level 1, taken from the enchantment
 * registry. mob() spawns a victim at (3, 64, 3). kill() hits it for 100 damage, ticks 41 times,
 * and returns the log lines printed in that span, which count() then searches. copies() finds the
 * entities spawned by the fake-death effect, which carry the nmv_fake tag.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Job 49: a kill with a spooky_* weapon plays its effect. */
class DeathEffectsTest extends PluginTest {
    Player steve;

    void arm(String... spooky) {
        if (steve == null) steve = server.join("Steve", false);
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta m = sword.getItemMeta();
        for (String k : spooky)
            m.addEnchant(RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT).get(new NamespacedKey("nmv", k)), 1, true);
        sword.setItemMeta(m);
        steve.getInventory().setItemInMainHand(sword);
    }

    LivingEntity mob(EntityType type) {
        World w = server.getWorld("world");
        return (LivingEntity) w.spawnEntity(new Location(w, 3, 64, 3), type);
    }

    List<Entity> copies() {
        return server.getWorld("world").getEntities().stream().filter(e -> e.getScoreboardTags().contains("nmv_fake")).toList();
    }

    /** What the world printed while the victim died and the effect played. */
    String kill(LivingEntity victim) {
        int from = server.log().size();
        server.actions().attack(steve, victim, 100);
        server.tick(41);
        return String.join("\n", server.log().subList(from, server.log().size()));
    }

    static int count(String log, String text) {
        // split treats text as a regular expression. The -1 limit keeps trailing empty parts, so a
        // match at the very end of the log is still counted.
        return log.split(text, -1).length - 1;
    }

    @Test
    void fakeDeathRisesTurnsAndVanishes() {
        arm("spooky_fake");
        server.actions().attack(steve, mob(EntityType.ZOMBIE), 100);
        // The copy exists on the kill itself, before any tick.
        Entity copy = copies().get(0);
        assertEquals(EntityType.ZOMBIE, copy.getType());
        // The copy starts 0.6 below ground at y 63.4, stands at 64 after 9 ticks, and has turned
        // to yaw -50 three ticks later.
        assertEquals(63.4, copy.getLocation().getY(), 1e-9);
        server.tick(9);
        assertEquals(64, copy.getLocation().getY(), 1e-9);
        server.tick(3);
        assertEquals(-50, copy.getLocation().getYaw());
        server.tick(27);
        assertTrue(copy.isValid());
        server.tick(1);
        // The copy lives through tick 39 and is gone on tick 40, leaving a single POOF burst of
        // 25.
        assertFalse(copy.isValid());
        assertEquals(1, logged("particle POOF x25").size());

        Player alex = server.join("Alex", false);
        server.actions().attack(steve, alex, 100);
        // A killed player leaves a Mannequin with that player's profile instead of a mob copy.
        Mannequin body = (Mannequin) copies().get(0);
        assertEquals("Alex", body.getProfile().profile().getName());
        int before = server.getWorld("world").getEntities().size();
        body.setKiller(steve);
        body.setHealth(0);
        // Killing the body removes it and spawns nothing new, so the entity count drops by exactly
        // one.
        assertEquals(before - 1, server.getWorld("world").getEntities().size());
    }

    @Test
    void firstSpookyEnchantmentPlays() {
        // With both sakura and wave on the sword, only wave plays.
        arm("spooky_sakura", "spooky_wave");
        String wave = kill(mob(EntityType.COW));
        // rings of r * 14 points, r = 0.6 + 0.45 * step: the first three cut, the rest smoke
        assertEquals(8 + 14 + 21, count(wave, "particle SWEEP_ATTACK"));
        // Traced with truncation, steps 0 to 9 give 8.4, 14.7, 21.0, 27.3, 33.6, 39.9, 46.2, 52.5,
        // 58.8 and 65.1 points. That makes 8 + 14 + 21 sweeps and 27 through 65 clouds.
        assertEquals(27 + 33 + 39 + 46 + 52 + 58 + 65, count(wave, "particle CLOUD"));
        assertEquals(0, count(wave, "CHERRY"));

        arm("spooky_sakura", "spooky_wind");
        String wind = kill(mob(EntityType.COW));
        // Wind prints three single GUST particles and four wind_burst lines.
        assertEquals(3, count(wind, "particle GUST x1"));
        assertEquals(4, count(wind, "wind_burst"));

        arm("spooky_sakura", "spooky_souls");
        String souls = kill(mob(EntityType.COW));
        // Souls prints 16 of each soul particle.
        assertEquals(16, count(souls, "particle SCULK_SOUL"));
        assertEquals(16, count(souls, "particle SOUL x1"));

        arm("spooky_sakura");
        String sakura = kill(mob(EntityType.COW));
        assertEquals(36, count(sakura, "particle CHERRY_LEAVES"));
        // Sakura alone prints 36 cherry leaves and 4 firework particles.
        assertEquals(4, count(sakura, "particle FIREWORK"));

        arm("spooky_fake");
        String boss = kill(mob(EntityType.ENDER_DRAGON));
        // A boss gets no copy: the fake effect prints one LARGE_SMOKE x30 instead, and nothing is
        // spawned.
        assertEquals(1, count(boss, "particle LARGE_SMOKE x30"));
        assertEquals(0, count(boss, "spawned"));

        arm();
        // Without any spooky enchantment, a kill prints no particle at all.
        assertEquals(0, count(kill(mob(EntityType.COW)), "particle"));
    }
}
