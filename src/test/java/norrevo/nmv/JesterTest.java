/*
 * Exercises the jester on a simulated server: console or player commands spawn Mannequin entities
 * tagged as jesters, interactions open one shared merchant, and attacks and server ticks drive its
 * whispers, fake deaths and departure. The helpers find jesters per world, open the shop by
 * interacting, and read whispers back out of the chat log by stripping a fixed message prefix.
 * Expected whisper texts are read from Jester's private static String arrays by reflection, so the
 * assertions follow those arrays rather than copies of them. Where the jester chooses at random, a
 * test loops over fresh jesters or players until each branch has shown up, with a cap so that a
 * branch that never occurs fails the test instead of looping forever.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Jobs 41-47: the jester appears, trades, takes hits, lives its life and replaces wandering traders. */
class JesterTest extends PluginTest {

    World world() {
        return server.getWorld("world");
    }

    List<Mannequin> jesters(String world) {
        // List.copyOf takes an immutable snapshot, so jesters spawned later do not change a list a
        // test already holds.
        return List.copyOf(server.getWorld(world).getEntitiesByClass(Mannequin.class));
    }

    /** A jester placed by the console at x 64 z; the newest one. */
    Mannequin spawnAt(double x, double z) {
        // The doubles print with a decimal point, so spawnAt(10, 0) sends "jester spawnat 10.0 64
        // 0.0".
        cmd(console(), "jester spawnat " + x + " 64 " + z);
        List<Mannequin> all = jesters("world");
        // Takes the last entry as the new jester, which relies on the world listing entities in
        // spawn order.
        return all.get(all.size() - 1);
    }

    Merchant shop(Player p, Mannequin m) {
        // The shop is opened by a right-click interaction. The result is whatever merchant the
        // player then has open, which is null for a jester that is playing dead.
        server.actions().interact(p, m);
        return p.openedMerchant();
    }

    void hold(Player p, Material type, int amount) {
        p.getInventory().setItemInMainHand(new ItemStack(type, amount));
    }

    long hats() {
        // Counts dropped item entities that hold the hat, so a test can check that a death drops
        // one hat and a revival takes it back.
        return world().getEntitiesByClass(Item.class).stream().filter(i -> Achievements.isHat(i.getItemStack())).count();
    }

    /** What the jester whispered to the player, oldest first. */
    static List<String> whispers(Player p) {
        // A whisper arrives as a message key with its arguments, e.g.
        // "commands.message.display.incoming(Jesterplayer, hi)". Cutting off the head and the
        // closing parenthesis leaves "hi".
        String head = "commands.message.display.incoming(Jesterplayer, ";
        return sent(p, "chat").stream().filter(s -> s.startsWith(head))
                .map(s -> s.substring(head.length(), s.length() - 1)).toList();
    }

    static String lastWhisper(Player p) {
        List<String> all = whispers(p);
        // Returns null rather than throwing when nothing has been whispered, so a contains check
        // on it simply fails.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The jester's lines of one kind (its private arrays). */
    static List<String> lines(String... names) {
        List<String> out = new ArrayList<>();
        try {
            for (String n : names) {
                var f = Jester.class.getDeclaredField(n);
                // The arrays are private, so access must be forced. get(null) works because they
                // are static, and the cast assumes each field is a String[].
                f.setAccessible(true);
                out.addAll(List.of((String[]) f.get(null)));
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing array fails the test as an assertion instead of surfacing as a
            // checked exception.
            throw new AssertionError(e);
        }
        return out;
    }

    @Test
    void spawnNearAPlayerOrAtAPoint() {
        Player steve = server.join("Steve", true);
        cmd(steve, "jester spawn");
        assertEquals("Шуточник пришёл к Steve", lastSent(steve, "chat"));
        Mannequin m = jesters("world").get(0);
        // The distance is measured horizontally from (0.5, 0.5). The accepted band, from 5.2 to
        // 14.8 blocks, is the ring the jester must land in.
        double d = Math.hypot(m.getLocation().getX() - 0.5, m.getLocation().getZ() - 0.5);
        assertTrue(d > 5.2 && d < 14.8, "distance " + d);
        assertEquals(64, m.getLocation().getY());
        assertTrue(m.getScoreboardTags().contains("jester"));
        assertTrue(Achievements.isHat(m.getEquipment().getHelmet()));
        assertEquals("Jesterplayer", m.getName());
        assertEquals(20, m.getHealth());
        assertTrue(m.getPersistentDataContainer().has(new NamespacedKey(plugin, "jester_born")));

        // Passes "3,5" with a comma and expects x 3.5, so the command must accept a comma as the
        // decimal separator.
        cmd(console(), "jester spawnat 3,5 70 -2 world_nether");
        assertEquals(new Location(server.getWorld("world_nether"), 3.5, 70, -2), jesters("world_nether").get(0).getLocation());
    }

    @Test
    void customTradesSurviveARestart() {
        Player steve = server.join("Steve", true);
        cmd(console(), "nmrgive candy Steve 2");
        ItemStack candy = steve.getInventory().getItemInMainHand().clone();
        // The two numbers are the price in emeralds and the number of uses, matching "9 изумр., 3
        // раз" in the list output after the restart.
        cmd(steve, "jester trade add 9 3");
        restart();
        // Steve rejoins because the earlier Player object belongs to the server run before the
        // restart.
        steve = server.join("Steve", true);
        cmd(steve, "jester trade list");
        assertEquals("1. Хэллоуинская конфета ×2 — 9 изумр., 3 раз", sent(steve, "chat").get(1));
        // Recipe 2 is the first custom trade, because slots 0 and 1 always hold the two enchanted
        // books.
        MerchantRecipe r = shop(steve, spawnAt(10, 0)).getRecipe(2);
        assertEquals(candy, r.getResult());
        assertEquals(List.of(new ItemStack(Material.EMERALD, 9)), r.getIngredients());
        assertEquals(3, r.getMaxUses());
    }

    @Test
    void rightClickOpensTheShop() {
        Player steve = server.join("Steve", true);
        Player alex = server.join("Alex", false);
        Mannequin m = spawnAt(10, 0);
        Merchant shop = shop(steve, m);
        assertEquals(8, shop.getRecipeCount());
        // Every player gets the very same Merchant instance from a given jester.
        assertSame(shop, shop(alex, m));
        // The whisper comes on 40 opens in 100.
        for (int i = 0; i < 200 && whispers(steve).isEmpty(); i++) shop(steve, m);
        // The opening whisper must be one of the TRADE lines. With 40 chances in 100 per open, 200
        // opens all without a whisper is vanishingly unlikely.
        assertTrue(lines("TRADE").contains(lastWhisper(steve)));
    }

    @Test
    void aPurchaseIsWhisperedAboutByKind() {
        Player steve = server.join("Steve", true);
        hold(steve, Material.COOKIE, 1);
        // A cookie priced at one emerald with 64 uses. The loop runs until some buyer hears a line
        // from BUY_SWEET, which shows that a cookie counts as sweet.
        cmd(steve, "jester trade add 1 64");
        Mannequin m = spawnAt(10, 0);
        boolean sweet = false;
        for (int i = 0; i < 12 && !sweet; i++) {
            Player p = server.join("P" + i, false);
            // Slot 9 is the first main-inventory slot outside the hotbar. Two emeralds pay for
            // exactly two purchases of the one-emerald trade.
            p.getInventory().setItem(9, new ItemStack(Material.EMERALD, 2));
            shop(p, m);
            int opened = whispers(p).size();
            assertTrue(server.buy(p, 2));
            // The purchase whisper arrives exactly 10 ticks after the buy: there is none after 9
            // ticks and one after the 10th.
            server.tick(9);
            assertEquals(opened, whispers(p).size());
            server.tick(1);
            assertTrue(lines("BUY_SWEET", "BUY_ANY").contains(lastWhisper(p)));
            sweet = lines("BUY_SWEET").contains(lastWhisper(p));
            // A second purchase by the same player produces no further whisper, so the count ends
            // at one more than after opening the shop.
            assertTrue(server.buy(p, 2));
            server.tick(10);
            assertEquals(opened + 1, whispers(p).size());
        }
        assertTrue(sweet);
    }

    @Test
    void hitsOffendAndLethalHitsFakeOrKill() {
        Player steve = server.join("Steve", true);
        Mannequin m = spawnAt(10, 0);
        server.actions().attack(steve, m, 4);
        // A hit of 4 takes the jester from 20 to 16 health and is answered with a HURT line.
        assertEquals(16, m.getHealth());
        assertTrue(lines("HURT").contains(lastWhisper(steve)));

        boolean fake = false, real = false;
        for (int i = 0; i < 40 && !(fake && real); i++) {
            Mannequin j = spawnAt(10, 0);
            long hats = hats();
            // A 50-damage hit is always lethal. A cancelled event means the jester faked its
            // death; otherwise it really died. Fresh jesters are spawned until both outcomes have
            // been seen.
            if (server.actions().attack(steve, j, 50).isCancelled()) {
                if (fake) continue;
                fake = true;
                assertEquals(Pose.SLEEPING, j.getPose());
                // Playing dead drops the hat as an item and leaves the head empty, or null
                // depending on the equipment implementation.
                assertTrue(j.getEquipment().getHelmet() == null || j.getEquipment().getHelmet().isEmpty());
                assertEquals(hats + 1, hats());
                assertTrue(lines("FAKE_DEATH").contains(lastWhisper(steve)));
                assertEquals("death.attack.player(Jesterplayer, Steve)", lastSent(steve, "chat"));
                assertTrue(steve.getAdvancementProgress(server.getAdvancement(new NamespacedKey("nmv", "fooled"))).isDone());
                assertNull(shop(steve, j));
                // After 60 ticks the jester stands up again at full health and wears its hat, and
                // the dropped hat item is gone, bringing the count back to its earlier value.
                server.tick(60);
                assertEquals(Pose.STANDING, j.getPose());
                assertEquals(20, j.getHealth());
                assertTrue(Achievements.isHat(j.getEquipment().getHelmet()));
                assertEquals(hats, hats());
                assertTrue(whispers(steve).stream().anyMatch(lines("REVIVE")::contains));
                // The revived jester is moved back into the same 5.2 to 14.8 ring used when
                // spawning.
                double d = Math.hypot(j.getLocation().getX() - 0.5, j.getLocation().getZ() - 0.5);
                assertTrue(d > 5.2 && d < 14.8, "distance " + d);
            } else if (!real) {
                real = true;
                assertFalse(j.isValid());
                assertEquals(hats + 1, hats());
                // A real death drops experience, and the log records it exactly once.
                assertEquals(1, logged("5 xp dropped").size());
                assertTrue(lines("LAST_WORDS").contains(lastWhisper(steve)));
            }
        }
        assertTrue(fake && real);
    }

    @Test
    void livesItsLifeOnTheTimers() {
        Player steve = server.join("Steve", true);
        Mannequin m = spawnAt(3.5, 0.5);
        server.tick(20);
        // The jester stands at x 3.5 and Steve at x 0.5, so facing him means looking towards
        // negative x, which is yaw 90.
        assertEquals(90, m.getLocation().getYaw(), 0.01);
        assertTrue(lines("GREET").contains(lastWhisper(steve)));
        server.tick(8);
        // No second greeting comes within the next 8 ticks.
        assertEquals(1, whispers(steve).size());

        steve.teleport(new Location(world(), 100, 64, 100));
        m.teleport(new Location(world(), 43.5, 64, 0.5));
        server.tick(2);
        // With no player nearby, a jester 43 blocks from where it was placed walks back towards
        // negative x.
        assertTrue(m.getVelocity().getX() < -0.1, "walks home: " + m.getVelocity());
        steve.teleport(new Location(world(), 45, 64, 0.5));
        server.tick(1);
        // Once a player is close again, the jester stops completely on both horizontal axes.
        assertEquals(0, m.getVelocity().getX());
        assertEquals(0, m.getVelocity().getZ());

        // Backdating the birth time by 41 minutes pushes the jester past its lifetime. Within 4
        // ticks it whispers a farewell and is removed.
        m.getPersistentDataContainer().set(new NamespacedKey(plugin, "jester_born"), PersistentDataType.LONG,
                System.currentTimeMillis() - 41 * 60_000L);
        server.tick(4);
        assertFalse(m.isValid());
        assertEquals("Мне пора, бубенцы зовут. Не скучай!", lastWhisper(steve));
    }

    @Test
    void aQuarterOfNaturalWanderingTradersBecomeJesters() {
        Location at = new Location(world(), 30, 64, 30);
        int replaced = 0, kept = 0;
        // Natural trader spawns are replaced at random, so the loop keeps spawning until both
        // outcomes appear, or 60 tries run out.
        for (int i = 0; i < 60 && (replaced == 0 || kept == 0); i++) {
            Entity trader = server.actions().spawnNatural(at, EntityType.WANDERING_TRADER);
            server.tick(1);
            if (trader.isValid()) {
                kept++;
            } else {
                replaced++;
                // A replacement jester stands exactly where the trader spawned. Indexing by
                // replaced - 1 assumes jesters are listed in spawn order.
                assertEquals(at, jesters("world").get(replaced - 1).getLocation());
            }
        }
        assertTrue(replaced > 0 && kept > 0);
        for (int i = 0; i < 30; i++) {
            // Traders spawned directly through the API are never replaced, and the jester count
            // stays the same after a tick.
            assertTrue(world().spawnEntity(at, EntityType.WANDERING_TRADER).isValid());
        }
        server.tick(1);
        assertEquals(replaced, jesters("world").size());
    }

    // ---- the rules these rest on ----

    @Test
    void offendersPayHalfAsMuchAgainInEmeraldBlocks() {
        Player steve = server.join("Steve", true);
        Player alex = server.join("Alex", false);
        Mannequin m = spawnAt(10, 0);
        // Even a 1-damage hit marks Steve as an offender. Alex, who never hit the jester, sees the
        // fair prices.
        server.actions().attack(steve, m, 1);
        List<MerchantRecipe> fair = shop(alex, m).getRecipes();
        List<MerchantRecipe> grudge = shop(steve, m).getRecipes();
        assertTrue(lines("GRUDGE").contains(lastWhisper(steve)));
        // Maps each fair emerald price to the emerald blocks an offender owes: price × 1.5 / 9,
        // rounded up. For example, 22 emeralds × 1.5 = 33, and 33 / 9 is 3.67, so 4 blocks.
        Map<Integer, Integer> blocks = Map.of(5, 1, 6, 1, 10, 2, 16, 3, 18, 3, 22, 4, 24, 4, 30, 5, 36, 6, 48, 8);
        for (int i = 0; i < 8; i++) {
            List<ItemStack> paid = fair.get(i).getIngredients(), owed = grudge.get(i).getIngredients();
            assertEquals(Material.EMERALD, paid.get(0).getType());
            assertEquals(new ItemStack(Material.EMERALD_BLOCK, blocks.get(paid.get(0).getAmount())), owed.get(0));
            // Only the first ingredient changes. Any second ingredient and the result stay the
            // same for offenders.
            assertEquals(paid.subList(1, paid.size()), owed.subList(1, owed.size()));
            assertEquals(fair.get(i).getResult(), grudge.get(i).getResult());
        }
    }

    @Test
    void theOfferHasTwoBooksThenUpToThreeCustomThenBuiltInUpToEight() {
        Player steve = server.join("Steve", true);
        EventItems items = new EventItems(plugin);
        ItemStack book = new ItemStack(Material.BOOK);
        for (int i = 0; i < 20; i++) {
            // Twenty jesters at separate spots each roll their own offer, so the layout is checked
            // across many random draws.
            List<MerchantRecipe> r = shop(steve, spawnAt(3 * i, 10)).getRecipes();
            assertEquals(8, r.size());
            assertEquals(items.book("poison_blade", 1), r.get(0).getResult());
            assertEquals(List.of(new ItemStack(Material.EMERALD, 24), book), r.get(0).getIngredients());
            ItemStack spooky = r.get(1).getResult();
            assertTrue(EventItems.SPOOKY.stream().anyMatch(s -> items.book(s, 1).equals(spooky)));
            assertEquals(List.of(new ItemStack(Material.EMERALD, 36), book), r.get(1).getIngredients());
            for (int k = 2; k < 8; k++) {
                // The spooky book drawn for slot 1 must not appear again among the other six
                // trades.
                assertFalse(r.get(k).getResult().isSimilar(spooky), "spooky book twice");
            }
        }
        for (int i = 1; i <= 4; i++) {
            hold(steve, Material.STICK, i);
            // Adds four custom stick trades, the i-th holding i sticks and priced at i emeralds.
            cmd(steve, "jester trade add " + i);
        }
        List<MerchantRecipe> r = shop(steve, spawnAt(0, -10)).getRecipes();
        assertEquals(8, r.size());
        for (int k = 2; k < 8; k++) {
            // Only three custom trades fit, in slots 2 to 4; built-in trades fill slots 5 to 7.
            assertEquals(k < 5, r.get(k).getResult().getType() == Material.STICK);
        }
    }

    @Test
    void theTradeListIsNumberedFromOne() {
        Player steve = server.join("Steve", true);
        for (int i = 1; i <= 3; i++) {
            hold(steve, Material.STICK, i);
            // The three trades are priced at 3, 4 and 5 emeralds.
            cmd(steve, "jester trade add " + (i + 2));
        }
        // Removal counts from 1, so "remove 2" drops the stick ×2 trade, and the list renumbers
        // the rest as 1 and 2.
        cmd(steve, "jester trade remove 2");
        assertEquals("Убран: item.minecraft.stick ×2", lastSent(steve, "chat"));
        cmd(steve, "jester trade list");
        List<String> chat = sent(steve, "chat");
        // Checks the three chat lines before the last one, which are the header and the two
        // remaining trades.
        assertEquals(List.of("Свои товары Шуточника (2):", "1. item.minecraft.stick ×1 — 3 изумр., 1 раз",
                "2. item.minecraft.stick ×3 — 5 изумр., 1 раз"), chat.subList(chat.size() - 4, chat.size() - 1));
        // Zero is not a valid position, so the command answers with its usage line.
        cmd(steve, "jester trade remove 0");
        assertEquals("/jester trade remove <номер из list>", lastSent(steve, "chat"));
        hold(steve, Material.STICK, 4);
        cmd(steve, "jester trade add 100"); // one stack of emeralds is what the shop asks at most
        assertEquals("Товар добавлен: item.minecraft.stick ×4 за 64 изумр.", lastSent(steve, "chat"));
        cmd(steve, "jester trade list");
        assertTrue(sent(steve, "chat").contains("3. item.minecraft.stick ×4 — 64 изумр., 1 раз"));
    }

    @Test
    void refusals() {
        // Alex joins without admin rights, so he is refused.
        Player alex = server.join("Alex", false);
        cmd(alex, "jester spawn");
        assertEquals("Только для админов", lastSent(alex, "chat"));
        Player steve = server.join("Steve", true);
        steve.teleport(new Location(world(), 0.5, 100, 0.5));
        cmd(steve, "jester spawn");
        // At y 100 above the origin no spot qualifies, so the spawn is refused.
        assertEquals("Рядом нет места", lastSent(steve, "chat"));
        cmd(steve, "jester spawn Nobody");
        assertEquals("/jester spawn <игрок>", lastSent(steve, "chat"));
        // The three bad inputs are too few coordinates, a non-numeric coordinate and an unknown
        // world. Each gets the usage line, and no jester appears.
        for (String bad : List.of("1 64", "1 x 1", "1 64 1 nowhere")) {
            cmd(steve, "jester spawnat " + bad);
            assertEquals("/jester spawnat <x> <y> <z> [мир]", lastSent(steve, "chat"));
        }
        assertTrue(jesters("world").isEmpty());
        cmd(steve, "jester trade add 5");
        assertEquals("Возьми предмет в руку", lastSent(steve, "chat"));
        hold(steve, Material.STICK, 1);
        cmd(steve, "jester trade add 5 x");
        assertEquals("Цена и число — целые", lastSent(steve, "chat"));
        // The console holds no item, so it is refused in the log instead of the chat.
        cmd(console(), "jester trade add 5");
        assertEquals(1, logged("[console] В игре, с предметом в руке").size());
        // No refused command wrote the jester data file.
        assertFalse(Files.exists(data("jester.json")));
    }
}
