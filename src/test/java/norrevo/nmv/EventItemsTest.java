/*
 * Tests the event items from end to end: giving them with nmrgive, crafting, brewing, eating,
 * drinking, splash and lingering bottles, shaking the maracas, and smoking the wrapper in a
 * furnace. hold() empties a player's inventory and gives one item, so that item ends up in the
 * main hand. tag() reads the string the plugin stores under its "item" key, in the form name:form.
 * A player with the mod receives hallucinations as an "apply" message, which apply() reads; a
 * player without it gets vanilla nausea instead. Two tests call server.stop() to check that
 * recipes and brewing mixes are removed when the plugin is disabled.
 */
package norrevo.nmv;

import static org.bukkit.potion.PotionEffectType.FIRE_RESISTANCE;
import static org.bukkit.potion.PotionEffectType.HASTE;
import static org.bukkit.potion.PotionEffectType.JUMP_BOOST;
import static org.bukkit.potion.PotionEffectType.NAUSEA;
import static org.bukkit.potion.PotionEffectType.SPEED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.Furnace;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.MusicInstrumentMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;

import standin.Actions;
import standin.StandInServer;

/** Jobs 34-40: event items given, crafted, brewed, eaten, drunk, thrown, shaken and smelted. */
class EventItemsTest extends PluginTest {
    /**
     * These stacks are shared across the tests; CLOT carries the same custom-model number 8001
     * that the table test uses for clots.
     */
    static final ItemStack PAPER = new ItemStack(Material.PAPER), COCOA = new ItemStack(Material.COCOA_BEANS),
            CLOT = modelled(Material.ORANGE_DYE, 8001f);

    /** What the console gives the player, then alone in the main hand. */
    ItemStack hold(Player p, String name) {
        // Clearing first makes the given item land in slot 0, which is the main-hand slot in these
        // tests.
        p.getInventory().clear();
        cmd(console(), "nmrgive " + name + " " + p.getName());
        return p.getInventory().getItemInMainHand();
    }

    String tag(ItemStack s) {
        // A null stack gives null, and so does an item without the plugin's key.
        return s == null ? null : s.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "item"), PersistentDataType.STRING);
    }

    static ItemStack modelled(Material type, float model) {
        ItemStack s = new ItemStack(type);
        s.setData(DataComponentTypes.CUSTOM_MODEL_DATA, CustomModelData.customModelData().addFloat(model).build());
        return s;
    }

    static ItemStack awkward(ItemStack s) {
        s.editMeta(PotionMeta.class, m -> m.setBasePotionType(PotionType.AWKWARD));
        return s;
    }

    boolean done(Player p, String advancement) {
        return p.getAdvancementProgress(server.getAdvancement(new NamespacedKey("nmv", advancement))).isDone();
    }

    static int ticks(LivingEntity e, PotionEffectType type) {
        PotionEffect pe = e.getPotionEffect(type);
        // 0 means no effect; an infinite effect reads as -1, as the choco check below shows.
        return pe == null ? 0 : pe.getDuration();
    }

    Actions act() {
        return server.actions();
    }

    ItemStack brew(ItemStack bottle, Material ingredient) {
        return act().brew(bottle, new ItemStack(ingredient));
    }

    static JsonObject apply(Player p) {
        JsonObject a = last(p, "apply");
        // Every hallucination reaches a modded client under this same id.
        assertEquals("id:halluc", a.get("id").getAsString());
        return a;
    }

    @Test
    void giveEveryItem() {
        Player steve = server.join("Steve", true);
        for (String n : EventItems.NAMES) {
            ItemStack s = hold(steve, n);
            assertFalse(s.isEmpty(), n);
            // Each give is logged once from the console, with the count ×1 and the recipient.
            assertEquals(1, logged("[console] Выдано: " + n + " ×1 → Steve").size(), n);
        }
        ItemStack candy = hold(steve, "candy");
        assertEquals(8101f, EventItems.model(candy));
        assertEquals("Хэллоуинская конфета", StandInServer.plain(candy.getData(DataComponentTypes.ITEM_NAME)));
        assertEquals("Сладкая и жуткая.", StandInServer.plain(candy.getItemMeta().lore().get(0)));
        assertEquals(3, candy.getData(DataComponentTypes.FOOD).nutrition());
        assertEquals("candy", tag(candy));
        ItemStack splash = hold(steve, "halluc2_splash");
        assertEquals(Material.SPLASH_POTION, splash.getType());
        assertEquals(Color.fromRGB(0x9B4DCA), ((PotionMeta) splash.getItemMeta()).getColor());
        // The tag's suffix is the bottle form: 0 drinkable, 1 splash, 2 lingering, matching the
        // steps the brewing test takes.
        assertEquals("halluc2:1", tag(splash));
        assertEquals(new NamespacedKey("nmv", "maracas"),
                ((MusicInstrumentMeta) hold(steve, "maracas").getItemMeta()).getInstrument().getKey());
        // The enchanted book stores a single poison_blade enchantment at level 2.
        var book = ((EnchantmentStorageMeta) hold(steve, "poison_blade2").getItemMeta()).getStoredEnchants().entrySet();
        assertEquals(new NamespacedKey("nmv", "poison_blade"), book.iterator().next().getKey().getKey());
        assertEquals(List.of(2), book.stream().map(e -> e.getValue()).toList());

        // an admin gives from the chat; the count is clamped to 1-64 and the stack size
        cmd(steve, "nmrgive choco Steve 100");
        // 100 is clamped to 64. The choco lands in slot 1 because the book from hold still fills
        // slot 0.
        assertEquals(64, steve.getInventory().getItem(1).getAmount());
        cmd(steve, "nmrgive virus Steve 5");
        // virus is clamped to its stack size of 1, and -3 is raised to 1.
        assertEquals("Выдано: virus ×1 → Steve", lastSent(steve, "chat"));
        cmd(steve, "nmrgive wrapper Steve -3");
        assertEquals("Выдано: wrapper ×1 → Steve", lastSent(steve, "chat"));
        // Completion matches the typed prefix regardless of case and keeps the five spooky names
        // in this order.
        assertEquals(List.of("spooky_fake", "spooky_wave", "spooky_souls", "spooky_wind", "spooky_sakura"),
                server.complete(console(), "nmrgive SPO"));
    }

    @Test
    void giveRefusals() {
        Player alex = server.join("Alex", false);
        cmd(alex, "nmrgive candy");
        assertEquals("Только для админов", lastSent(alex, "chat"));
        assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
        cmd(console(), "nmrgive cand Alex");
        cmd(console(), "nmrgive candy");
        cmd(console(), "nmrgive candy Nobody");
        assertEquals(1, logged("[console] Нет такого предмета: cand").size());
        // A missing recipient and an unknown one get the same reply, so it is logged twice.
        assertEquals(2, logged("[console] Кому выдать?").size());
        assertTrue(alex.getInventory().getItemInMainHand().isEmpty());
    }

    @Test
    void craftRecipesUntilDisable() {
        Player steve = server.join("Steve", false);
        // The plugin owns five recipe keys, counted by key against server.recipes().
        assertEquals(5, ours());
        ItemStack choco = hold(steve, "choco"), tail = hold(steve, "snake_tail");
        // A clot inside a ring of eight cocoa beans gives choco; three paper with a choco give
        // candy; a stick, a snake tail and pumpkin seeds give a third item. Each result is
        // identified by its model number.
        assertEquals(8102f, EventItems.model(act().craft(steve, COCOA, COCOA, COCOA, COCOA, CLOT, COCOA, COCOA, COCOA, COCOA)));
        assertEquals(8101f, EventItems.model(act().craft(steve, PAPER, PAPER, PAPER, choco)));
        assertEquals(8105f, EventItems.model(act().craft(steve, new ItemStack(Material.STICK), tail,
                new ItemStack(Material.PUMPKIN_SEEDS))));
        Block blast = steve.getWorld().getBlockAt(5, 64, 5);
        act().smelt(blast, Material.BLAST_FURNACE, hold(steve, "wrapper"));
        server.tick(900);
        // The wrapper smelts to gunpowder in a blast furnace after 900 ticks.
        assertEquals(Material.GUNPOWDER, ((Furnace) blast.getState()).getInventory().getResult().getType());

        server.stop();
        // Disabling the plugin removes all five recipes.
        assertEquals(0, ours());
    }

    long ours() {
        List<String> keys = List.of("choco", "candy", "maracas", "wrapper_furnace", "wrapper_blast");
        return server.recipes().stream().filter(r -> keys.contains(((Keyed) r).getKey().getKey())).count();
    }

    @Test
    void craftGuardPerRecipe() {
        Player steve = server.join("Steve", false);
        ItemStack choco = hold(steve, "choco"), wrapper = hold(steve, "wrapper"), cookie = new ItemStack(Material.COOKIE);
        ItemStack dye = new ItemStack(Material.ORANGE_DYE), stick = new ItemStack(Material.STICK),
                seeds = new ItemStack(Material.PUMPKIN_SEEDS);
        // Each recipe rejects a plain item in place of its event item: orange dye without the clot
        // model, a cookie for choco, a wrapper for paper, and a spider eye for the snake tail.
        assertNull(act().craft(steve, COCOA, COCOA, COCOA, COCOA, dye, COCOA, COCOA, COCOA, COCOA));
        assertNull(act().craft(steve, PAPER, PAPER, PAPER, cookie));
        assertNull(act().craft(steve, PAPER, wrapper, PAPER, choco));
        assertNull(act().craft(steve, new ItemStack(Material.SPIDER_EYE), stick, seeds));
    }

    @Test
    void brewMixesUntilDisable() {
        assertEquals("virus:0", tag(act().brew(awkward(new ItemStack(Material.POTION)), CLOT)));
        ItemStack h = brew(awkward(new ItemStack(Material.POTION)), Material.RED_MUSHROOM);
        // Red mushroom on an awkward potion starts halluc1, and each glowstone raises the level by
        // one, up to 3.
        assertEquals("halluc1:0", tag(h));
        h = brew(brew(h, Material.GLOWSTONE_DUST), Material.GLOWSTONE_DUST);
        assertEquals("halluc3:0", tag(h));
        // Gunpowder and then dragon breath turn the bottle into splash and then lingering, so the
        // suffix goes from 0 to 2. The virus follows the same steps starting from a clot.
        assertEquals("halluc3:2", tag(brew(brew(h, Material.GUNPOWDER), Material.DRAGON_BREATH)));
        assertEquals("virus:2", tag(brew(brew(act().brew(awkward(new ItemStack(Material.POTION)), CLOT),
                Material.GUNPOWDER), Material.DRAGON_BREATH)));

        server.stop();
        // Disabling the plugin clears every brewing mix it registered.
        assertTrue(server.getPotionBrewer().mixes().isEmpty());
    }

    @Test
    void brewChoicesRefuse() {
        Player steve = server.join("Steve", false);
        ItemStack h1 = hold(steve, "halluc1");
        // Refused brews: plain dye; mushroom on a non-awkward potion; mushroom on an awkward-based
        // halluc1; dragon breath on a drinkable bottle; glowstone on halluc3 or on a splash
        // bottle; gunpowder on a bottle that is already splash.
        assertNull(brew(awkward(new ItemStack(Material.POTION)), Material.ORANGE_DYE));
        assertNull(brew(new ItemStack(Material.POTION), Material.RED_MUSHROOM));
        assertNull(brew(awkward(h1.clone()), Material.RED_MUSHROOM));
        assertNull(brew(h1, Material.DRAGON_BREATH));
        assertNull(brew(hold(steve, "halluc3"), Material.GLOWSTONE_DUST));
        assertNull(brew(hold(steve, "halluc1_splash"), Material.GLOWSTONE_DUST));
        assertNull(brew(hold(steve, "virus_splash"), Material.GUNPOWDER));
    }

    @Test
    void eatCandyAndChoco() {
        Player steve = server.join("Steve", false);
        boolean fire = false, jump = false;
        // Either effect may come from a candy, so eating repeats up to 100 times until both have
        // appeared.
        for (int i = 0; i < 100 && !(fire && jump); i++) {
            steve.removePotionEffect(FIRE_RESISTANCE);
            steve.removePotionEffect(JUMP_BOOST);
            hold(steve, "candy");
            act().consume(steve);
            int f = ticks(steve, FIRE_RESISTANCE), j = ticks(steve, JUMP_BOOST);
            // Each time exactly one of fire resistance and jump boost is present, and it lasts
            // 1200 to 3600 ticks.
            assertTrue((f == 0) != (j == 0) && f + j >= 1200 && f + j <= 3600, f + " " + j);
            fire |= f > 0;
            jump |= j > 0;
            server.tick(1);
            // One tick after eating, slot 0 holds the item with model 8103 that the candy leaves
            // behind.
            assertEquals(8103f, EventItems.model(steve.getInventory().getItem(0)));
        }
        assertTrue(fire && jump);
        assertTrue(done(steve, "lucky_candy"));

        steve.addPotionEffect(new PotionEffect(SPEED, 100, 1, true, true, true));
        steve.addPotionEffect(new PotionEffect(HASTE, 100, 0));
        steve.addPotionEffect(new PotionEffect(NAUSEA, -1, 0, true, true, true));
        assertFalse(done(steve, "sweetness"));
        hold(steve, "choco");
        act().consume(steve);
        // Choco raises speed to 160 ticks, leaves haste at 100, and leaves the infinite nausea at
        // -1.
        assertEquals(List.of(160, 100, -1), List.of(ticks(steve, SPEED), ticks(steve, HASTE), ticks(steve, NAUSEA)));
        assertTrue(done(steve, "sweetness"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void drinkThrowAndCloud() throws Exception {
        // modded() joins Steve as a player the plugin treats as running the mod; Alex joins
        // without it.
        Player steve = modded("Steve", false), alex = server.join("Alex", false);
        hold(steve, "halluc2");
        act().consume(steve);
        assertEquals(1200, apply(steve).get("duration").getAsInt());
        assertEquals(2, apply(steve).getAsJsonArray("effects").size());
        // Steve drinking halluc2 gets 1200 ticks with 2 effects and no vanilla nausea; Alex
        // drinking halluc1 gets 320 ticks of nausea.
        assertEquals(0, ticks(steve, NAUSEA));
        hold(alex, "halluc1");
        act().consume(alex);
        assertEquals(320, ticks(alex, NAUSEA));

        assertFalse(done(steve, "devilry"));
        // The map gives each hit entity its splash intensity.
        act().splash(alex, hold(alex, "halluc3_splash"), Map.<LivingEntity, Double>of(steve, 0.5, alex, 1.0));
        assertEquals(900, apply(steve).get("duration").getAsInt());
        assertEquals(3, apply(steve).getAsJsonArray("effects").size());
        assertTrue(done(steve, "devilry"));
        // Length scales with intensity: halluc3 gives Alex 1800 ticks at 1.0 and Steve 900 at 0.5,
        // with 3 effects.
        assertEquals(1800, ticks(alex, NAUSEA));

        var cloud = act().linger(alex, hold(alex, "halluc2_lingering"));
        act().cloud(cloud, List.of(alex, steve));
        assertEquals(300, ticks(alex, NAUSEA));
        // The halluc2 cloud gives 300 ticks to both players.
        assertEquals(300, apply(steve).get("duration").getAsInt());

        hold(alex, "virus");
        act().consume(alex);
        act().splash(alex, hold(alex, "virus_splash"), Map.<LivingEntity, Double>of(steve, 0.5));
        assertTrue(alex.getScoreboardTags().contains("pumpkin_virus"));
        // Both drinking and splashing the virus add the pumpkin_virus tag.
        assertTrue(steve.getScoreboardTags().contains("pumpkin_virus"));

        // The infection ends while Steve is away: the tag comes off once he is back.
        server.quit(steve);
        Field items = NmvPlugin.class.getDeclaredField("eventItems"), infected = EventItems.class.getDeclaredField("infected");
        items.setAccessible(true);
        infected.setAccessible(true);
        ((Map<?, Long>) infected.get(items.get(plugin))).replaceAll((k, v) -> 0L);
        server.tick(20);
        server.join("Steve", false);
        server.tick(20);
        // Once Steve rejoins and 20 ticks pass, the tag is gone from both players.
        assertFalse(steve.getScoreboardTags().contains("pumpkin_virus"));
        assertFalse(alex.getScoreboardTags().contains("pumpkin_virus"));
    }

    @Test
    void hallucLengthFloor() {
        Player steve = modded("Steve", false), alex = server.join("Alex", false);
        act().splash(alex, hold(alex, "halluc1_splash"), Map.<LivingEntity, Double>of(steve, 0.1, alex, 0.1));
        assertEquals(60, ticks(alex, NAUSEA));
        // Intensity 0.1 hits a 60-tick floor for both the nausea and the apply message, with 1
        // effect for halluc1.
        assertEquals(60, apply(steve).get("duration").getAsInt());
        assertEquals(1, apply(steve).getAsJsonArray("effects").size());
        act().cloud(act().linger(alex, hold(alex, "halluc1_lingering")), List.of(alex));
        // The halluc1 cloud gives 80 ticks.
        assertEquals(80, ticks(alex, NAUSEA));
    }

    @Test
    void shakeMaracas() {
        Player steve = server.join("Steve", false), alex = server.join("Alex", false), bob = server.join("Bob", false);
        alex.teleport(new Location(steve.getWorld(), 6.5, 64, 8.5));
        bob.teleport(new Location(steve.getWorld(), 10.5, 64, 1.5));
        hold(steve, "maracas");
        act().use(steve);
        // Alex at (6.5, 64, 8.5) and Steve himself get 600 ticks of haste, and Alex also gets 100
        // of speed; Bob at (10.5, 64, 1.5) gets nothing.
        assertEquals(List.of(600, 100, 600), List.of(ticks(alex, HASTE), ticks(alex, SPEED), ticks(steve, HASTE)));
        assertEquals(0, ticks(bob, HASTE));
        assertFalse(logged("particle NOTE").isEmpty());
        alex.removePotionEffect(HASTE);
        alex.removePotionEffect(SPEED);
        act().use(steve);
        // A second shake right away does nothing; after 140 ticks a shake gives haste again but no
        // speed.
        assertEquals(0, ticks(alex, HASTE));
        server.tick(140);
        act().use(steve);
        assertEquals(List.of(600, 0), List.of(ticks(alex, HASTE), ticks(alex, SPEED)));
    }

    @Test
    void wrapperSmokes() throws InterruptedException {
        Player steve = server.join("Steve", false), alex = server.join("Alex", false), carl = server.join("Carl", false);
        alex.teleport(new Location(steve.getWorld(), 6.5, 64, 0.5));
        carl.setGameMode(GameMode.CREATIVE);
        Block block = steve.getWorld().getBlockAt(2, 63, 0);
        // The furnace stands at (2, 63, 0) with the wrapper smelting.
        Furnace furnace = act().smelt(block, Material.FURNACE, hold(steve, "wrapper"));
        for (int i = 0; i < 25 && steve.getHealth() == 20; i++) {
            server.tick(10);
            // The loop waits up to 25 rounds of 10 ticks and 50 ms each, until Steve first loses
            // health.
            Thread.sleep(50);
        }
        // Steve ends at 19 health and 260 air, while Alex at (6.5, 64, 0.5) and Carl in creative
        // are untouched.
        assertEquals(List.of(19.0, 260), List.of(steve.getHealth(), steve.getRemainingAir()));
        assertEquals(List.of(20.0, 300, 20.0), List.of(alex.getHealth(), alex.getRemainingAir(), carl.getHealth()));
        assertFalse(logged("particle CAMPFIRE_COSY_SMOKE").isEmpty());

        furnace.getInventory().setSmelting(null);
        server.tick(20);
        int smoke = logged("particle LARGE_SMOKE").size();
        server.tick(10);
        // With the smelting slot emptied, exactly one more LARGE_SMOKE appears in the next 10
        // ticks.
        assertEquals(smoke + 1, logged("particle LARGE_SMOKE").size());
    }
}
