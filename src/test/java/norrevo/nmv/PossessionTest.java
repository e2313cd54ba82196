/*
 * Checks possession, where a player with access takes over another player's body and later returns
 * to his own. On /possess the two players' saved state goes to files under possess/ named by UUID.
 * The possessor then takes the target's name, items, position and effects, and the target becomes
 * a hidden spectator. The session can end by /unpossess, by holding Shift, by death, by the target
 * quitting or by a restart, and each way must undo the swap and delete the files. A file still on
 * disk is applied at that player's next join. Each test drives commands and ticks on the server,
 * then reads the messages and log lines that were recorded.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Job 29: /possess, /unpossess, Shift, the vignette, chat, death, respawn, quit, disable, snapshots. */
class PossessionTest extends PluginTest {

    /**
     * Path of a player's saved-state file, named by UUID; tests check whether it exists to see
     * whether that player's state still waits to be restored.
     */
    Path snap(Player p) {
        return data("possess/" + p.getUniqueId() + ".yml");
    }

    /** The player gets an item in slot 0, stands at x = z = at and has Speed. */
    static void kit(Player p, Material item, double at) {
        p.getInventory().setItem(0, new ItemStack(item));
        p.teleport(new Location(p.getWorld(), at, 64, at));
        // Amplifier 1 for 200 ticks; tests read the amplifier back to see whether the effect moved
        // with the body.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 1));
    }

    static Material slot0(Player p) {
        ItemStack s = p.getInventory().getItem(0);
        // An empty slot gives null, so assertNull(slot0(p)) means the slot was cleared.
        return s == null ? null : s.getType();
    }

    @Test
    void possessChatAndUnpossess() {
        // The true flag gives the access that Steve lacks in refusals; Alex joins modded so that
        // he receives the mod's possess message, and Bob is the bystander who checks visibility
        // and chat.
        Player steve = server.join("Steve", true);
        Player alex = modded("Alex", false);
        Player bob = server.join("Bob", false);
        kit(alex, Material.DIAMOND_SWORD, 10.5);
        steve.getInventory().setItem(0, new ItemStack(Material.STONE));
        cmd(steve, "possess Alex");
        assertTrue(Files.exists(snap(steve)) && Files.exists(snap(alex)));
        // Both the profile name and the display name switch to the body's owner.
        assertEquals("Alex", steve.getPlayerProfile().getName());
        assertEquals("Alex", standin.StandInServer.plain(steve.displayName()));
        assertEquals(Material.DIAMOND_SWORD, slot0(steve));
        assertEquals(10.5, steve.getLocation().getX());
        assertEquals(1, steve.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        // The body's owner is parked as a spectator with an empty slot and is hidden from everyone
        // else.
        assertEquals(GameMode.SPECTATOR, alex.getGameMode());
        assertNull(slot0(alex));
        assertFalse(bob.canSee(alex));
        assertEquals(100, last(alex, "possess").get("ticks").getAsInt());
        // The spectator target is asserted only after three ticks, not straight after the command.
        server.tick(3);
        assertEquals(steve, alex.getSpectatorTarget());

        // Chat from the possessor reaches others under the body's name one tick later.
        steve.chat("hi");
        server.tick(1);
        assertEquals("<Alex> hi", lastSent(bob, "chat"));

        cmd(steve, "unpossess");
        assertEquals("Steve", steve.getPlayerProfile().getName());
        assertEquals(Material.STONE, slot0(steve));
        // Steve is back at his own spot, x 0.5, and has no Speed because he never had it himself.
        assertEquals(0.5, steve.getLocation().getX());
        assertNull(steve.getPotionEffect(PotionEffectType.SPEED));
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertEquals(Material.DIAMOND_SWORD, slot0(alex));
        assertEquals(10.5, alex.getLocation().getX());
        assertTrue(bob.canSee(alex));
        // The session has ended, so both state files are gone.
        assertFalse(Files.exists(snap(steve)) || Files.exists(snap(alex)));
    }

    @Test
    void refusals() {
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        Player bob = server.join("Bob", true);
        // Each line below is a refusal, checked in order at the end: console, no access, no
        // argument, unknown name, own name, a spectator target, a dead target.
        cmd(console(), "possess Alex");
        assertEquals(1, logged("[console] Только для игроков").size());
        cmd(steve, "possess Alex");
        steve.addAttachment(plugin).setPermission(Possession.PERMISSION, true);
        cmd(steve, "possess");
        cmd(steve, "possess Nobody");
        // Naming yourself is answered the same way as naming an unknown player.
        cmd(steve, "possess Steve");
        alex.setGameMode(GameMode.SPECTATOR);
        cmd(steve, "possess Alex");
        alex.setGameMode(GameMode.SURVIVAL);
        alex.setHealth(0);
        cmd(steve, "possess Alex");
        server.respawn(alex);
        cmd(steve, "unpossess");
        cmd(bob, "possess Steve");
        // Bob is already possessing Steve, so a second /possess is refused as busy.
        cmd(bob, "possess Alex");
        // Alex has no access, and the no-access reply wins over the busy check even though Steve
        // is taken.
        cmd(alex, "possess Steve");
        List<String> no = List.of("Нет такого игрока в сети", "Сейчас не вселиться", "Кто-то из вас уже во вселении");
        assertEquals(List.of("Нет доступа", "/possess <ник> · /unpossess (или держи Shift 2 секунды)",
                no.get(0), no.get(0), no.get(1), no.get(1)), sent(steve, "chat").subList(0, 6));
        assertEquals("Ты ни в кого не вселён", lastSent(steve, "actionbar"));
        assertEquals(no.get(2), lastSent(bob, "chat"));
        assertEquals("Нет доступа", lastSent(alex, "chat"));
        // Only Bob's first command succeeded.
        assertEquals(1, logged("вселился").size());
    }

    @Test
    void shiftCountdownAndBorderVignette() {
        Player steve = server.join("Steve", true);
        Player bob = server.join("Bob", false);
        cmd(steve, "possess Bob");
        // The body's owner is sent a world border whose warning distance is far larger than its
        // size, which gives the vignette.
        assertEquals("border size 10000.0 warning 1000000 at 0,0", lastSent(bob, "border"));
        steve.setSneaking(true);
        server.tick(30);
        // Letting go of Shift for one tick resets the count, so the second hold must start again
        // from zero.
        steve.setSneaking(false);
        server.tick(1);
        steve.setSneaking(true);
        server.tick(39);
        // After 39 ticks of the second hold the session is still running; the 40th tick, two
        // seconds, ends it.
        assertEquals("Bob", steve.getPlayerProfile().getName());
        List<String> bar = sent(steve, "actionbar");
        assertEquals(List.of("Выход из тела.. 2 с", "Выход из тела... 2 с", "Выход из тела... 1 с"),
                List.of(bar.get(21), bar.get(31), bar.get(32)));
        server.tick(1);
        assertEquals("Steve", steve.getPlayerProfile().getName());
        assertEquals("Ты вернулся в своё тело", lastSent(steve, "actionbar"));
        server.tick(28);
        // The vignette border stays for 28 more ticks after the exit, and only on the next tick is
        // the world's own border sent back.
        assertEquals(1, sent(bob, "border").size());
        server.tick(1);
        assertEquals("world's own", lastSent(bob, "border"));
    }

    @Test
    void bodyDiesThenHostRestoredAfterRespawn() {
        Player steve = server.join("Steve", true);
        Player alex = server.join("Alex", false);
        kit(steve, Material.STONE, 5.5);
        cmd(steve, "possess Alex");
        steve.teleport(new Location(steve.getWorld(), 20.5, 64, 20.5));
        // The possessor dies in the borrowed body at x 20.5.
        steve.setHealth(0);
        assertEquals("Steve", steve.getPlayerProfile().getName());
        assertEquals(20.5, alex.getLocation().getX());
        // The owner is put back into his body where it fell and is still alive right away; the
        // death reaches him on the next tick.
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertFalse(alex.isDead());
        server.tick(1);
        assertTrue(alex.isDead());
        assertTrue(Files.exists(snap(steve)));
        // Steve's file stays until his own respawn, while Alex's is already used up.
        assertFalse(Files.exists(snap(alex)));
        server.respawn(steve);
        assertEquals(5.5, steve.getLocation().getX());
        // Respawn puts Steve back at his saved spot at once, but his items come back only one tick
        // later.
        assertNull(slot0(steve));
        server.tick(1);
        assertEquals(Material.STONE, slot0(steve));
        assertFalse(Files.exists(snap(steve)));
    }

    @Test
    void quitAndDisableEndSessions() {
        Player steve = server.join("Steve", true);
        Player alex = server.join("Alex", false);
        alex.getInventory().setItem(0, new ItemStack(Material.DIAMOND_SWORD));
        cmd(steve, "possess Alex");
        Player bob = server.join("Bob", false);
        // Hiding also applies to players who join while the session runs.
        assertFalse(bob.canSee(alex));
        server.quit(alex);
        assertEquals("Steve", steve.getPlayerProfile().getName());
        // When the body's owner quits, his items are given back before he goes.
        assertEquals(Material.DIAMOND_SWORD, slot0(alex));
        server.join("Alex", false);
        cmd(steve, "possess Alex");
        // A restart disables the plugin, which must end the running session and delete both files.
        restart();
        assertEquals("Steve", steve.getPlayerProfile().getName());
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertEquals(Material.DIAMOND_SWORD, slot0(alex));
        assertFalse(Files.exists(snap(steve)) || Files.exists(snap(alex)));
    }

    @Test
    void leftSnapshotRestoredAfterJoinWithClamps() throws Exception {
        Player steve = server.join("Steve", true);
        Player alex = server.join("Alex", false);
        kit(steve, Material.STONE, 5.5);
        steve.getAttribute(Attribute.MAX_HEALTH).setBaseValue(10);
        alex.setExp(1);
        cmd(steve, "possess Alex");
        // The body's health is held to Steve's own max health of 10, set above.
        assertEquals(10, steve.getHealth());
        // Alex's full experience bar, 1, is stored as 0.999.
        assertEquals(0.999f, steve.getExp());
        steve.setHealth(0);
        // Steve dies while possessing and the server restarts before he respawns, so his file
        // stays on disk.
        restart();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(snap(steve).toFile());
        // Health 0 is written into the file to check that a restore never applies a deadly value.
        y.set("state.health", 0);
        y.save(snap(steve).toFile());
        steve = server.join("Steve", false);
        // Four ticks after joining nothing has been restored yet; the fifth tick applies the file.
        server.tick(4);
        assertNull(slot0(steve));
        server.tick(1);
        assertEquals(Material.STONE, slot0(steve));
        assertEquals(5.5, steve.getLocation().getX());
        assertEquals(1, steve.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        // The stored 0 comes back as 0.5 health, so Steve lives.
        assertEquals(0.5, steve.getHealth());
        assertFalse(Files.exists(snap(steve)));
    }
}
