/*
 * Checks the spyglass, paper-record, star-naming, description and telescope features against a
 * test server, using one test per job and then tests for the limits those jobs depend on. Each
 * test drives the plugin in one of three ways: JSON messages that look as if the client mod sent
 * them, chat or console commands, or simulated clicks, crafts and anvil uses. It then asserts on
 * the replies the player received, item lore, advancement progress and the saved JSON files. The
 * helpers below build enchanted items and paper sheets, read lore back as plain text, and ask for
 * entity info while respecting the plugin's reply throttle.
 */
package norrevo.nmv;

import static org.bukkit.inventory.EquipmentSlot.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Jobs 17-27: spyglass, paper records, stars, descriptions and the telescope. */
class ObserveTest extends PluginTest {

    /**
     * Builds a key in the plugin's "nmv" namespace, which the enchantment and advancement lookups
     * in these tests share.
     */
    static NamespacedKey nmv(String k) {
        return new NamespacedKey("nmv", k);
    }

    /** An item of that type with an enchantment applied (or stored, in a book). */
    static ItemStack ench(Material m, NamespacedKey key, int level) {
        // Delegates to the stack overload with a fresh one-item stack.
        return ench(new ItemStack(m), key, level);
    }

    /**
     * Cloning leaves the caller's stack untouched, so runeLevelsHideFields can derive five
     * differently levelled swords from one base sword while the unenchanted base stays in the off
     * hand.
     */
    static ItemStack ench(ItemStack s, NamespacedKey key, int level) {
        s = s.clone();
        ItemMeta meta = s.getItemMeta();
        // Enchanted books keep their enchantments as stored ones, and only stored enchantments
        // count when a book is used on an anvil, so books take that branch. The final true lets
        // the level go past the enchantment's normal maximum.
        if (meta instanceof EnchantmentStorageMeta b) b.addStoredEnchant(CharacteristicTable.byKey(key), level, true);
        else meta.addEnchant(CharacteristicTable.byKey(key), level, true);
        s.setItemMeta(meta);
        return s;
    }

    /**
     * Model 0 leaves custom model data unset. The tests use 5010 for sheets of text paper and 777
     * for a drawing (see the notes where they are used). Each lore line is the placeholder "x".
     */
    static ItemStack paper(int n, int model, int lines) {
        ItemStack s = new ItemStack(Material.PAPER, n);
        ItemMeta m = s.getItemMeta();
        if (model != 0) m.setCustomModelData(model);
        List<Component> l = new ArrayList<>();
        for (int i = 0; i < lines; i++) l.add(Component.text("x"));
        // With zero lines the lore is left unset rather than set to an empty list, so the sheet
        // looks like one that has never been written on.
        if (lines > 0) m.lore(l);
        s.setItemMeta(m);
        return s;
    }

    static List<String> lore(ItemStack s) {
        List<Component> l = s.getItemMeta().lore();
        // A sheet with no lore reads as an empty list. Other lore is flattened to plain text, so
        // assertions compare words and ignore colour.
        return l == null ? List.of() : l.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    World world() {
        return server.getWorld("world");
    }

    LivingEntity spawn(EntityType t, double z) {
        return (LivingEntity) world().spawnEntity(new Location(world(), 0.5, 64, z), t);
    }

    /**
     * Waits 210 ms first because the plugin ignores a second look_entity within 200 ms (see
     * timeAndRangeLimits). It counts entity_info replies before and after the request and returns
     * the newest one only if the count grew. A null therefore means the plugin did not answer: for
     * example, a count that stays at 1 before and after gives null.
     */
    JsonObject look(Player p, LivingEntity e) throws InterruptedException {
        Thread.sleep(210);
        int before = got(p, "entity_info").size();
        mod(p, "{'t':'look_entity','uuid':'" + e.getUniqueId() + "'}");
        return got(p, "entity_info").size() > before ? last(p, "entity_info") : null;
    }

    boolean done(Player p, String adv) {
        return p.getAdvancementProgress(server.getAdvancement(nmv(adv))).isDone();
    }

    /**
     * Defines a sky entry through the console, where id names the entry and rest holds its kind
     * and key=value options.
     */
    void sky(String id, String rest) {
        cmd(console(), "visuals world sky " + id + " " + rest);
    }

    // ---- one test per job ----

    @Test
    void job17SpyglassInfo() throws Exception {
        Player steve = modded("Steve", false);
        LivingEntity z = spawn(EntityType.ZOMBIE, 5.5);
        // 130 ticks is 6.5 seconds, and the reply is expected to report 6 whole seconds.
        z.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 130, 1));
        // Incognito level 1 on the helmet is expected to hide only its durability, so the "dur"
        // field is absent further down.
        z.getEquipment().setHelmet(ench(Material.IRON_HELMET, nmv("incognito"), 1));
        JsonObject info = look(steve, z);
        assertFalse(info.has("name"));
        assertEquals("Ходячий мертвец. Боится солнца, но не боится тебя", info.get("desc").getAsString());
        assertEquals(20, info.get("health").getAsDouble());
        assertEquals("{\"id\":\"minecraft:speed\",\"amp\":1,\"sec\":6}", info.getAsJsonArray("effects").get(0).toString());
        JsonObject helmet = info.getAsJsonArray("armorItems").get(0).getAsJsonObject();
        assertEquals("head", helmet.get("slot").getAsString());
        assertFalse(helmet.has("dur"));
    }

    @Test
    void job18PaperSummary() {
        // Both players join without the mod, so this writes the record through a plain right-click
        // with paper.
        Player steve = server.join("Steve", false);
        Player alex = server.join("Alex", false);
        cmd(alex, "nmvdesc Строитель");
        steve.getInventory().setItemInMainHand(new ItemStack(Material.PAPER, 3));
        // The click on Alex is cancelled, one sheet is taken from the stack of three, and the
        // written sheet goes to inventory slot 1.
        assertTrue(server.actions().interact(steve, alex).isCancelled());
        assertEquals(2, steve.getInventory().getItemInMainHand().getAmount());
        ItemStack sheet = steve.getInventory().getItem(1);
        assertTrue(ObserveService.isTextPaper(sheet));
        // The three lore lines are the header with name and kind, health, and the description Alex
        // set for himself.
        assertEquals(List.of("✦ Alex (игрок)", "здоровье 20/20", "Строитель"), lore(sheet));
        assertEquals("Записано на бумагу: Alex (игрок)", lastSent(steve, "actionbar"));
        assertTrue(done(steve, "fixing"));
    }

    @Test
    void job19ScopeRecord() {
        Player steve = modded("Steve", false);
        // Defines star entry s1 as a comet with a name and description, which scope_record copies
        // onto paper.
        sky("s1", "comet name=Вега desc=Яркая");
        steve.getInventory().setItemInMainHand(ench(Material.SPYGLASS, nmv("compact_scope"), 1));
        steve.getInventory().setItemInOffHand(new ItemStack(Material.PAPER));
        // With the compact_scope spyglass in the main hand, the record is written in place on the
        // single sheet held in the off hand.
        mod(steve, "{'t':'scope_record','kind':'star','entry':'s1','index':0}");
        assertEquals(List.of("✦ Вега (скоп)", "Яркая"), lore(steve.getInventory().getItemInOffHand()));
        assertTrue(done(steve, "recorded"));
    }

    @Test
    void job20NameStar() throws Exception {
        Player steve = modded("Steve", false);
        sky("s1", "comet renamable=true");
        // Naming requires text paper in the off hand; starNamingRefusals shows that plain paper is
        // refused.
        steve.getInventory().setItemInOffHand(paper(1, 5010, 0));
        mod(steve, "{'t':'star_name','entry':'s1','index':0}");
        server.press(steve, "Назвать", values("name", "Вега", "note", "Яркая"));
        // One tick lets the dialog's result take effect before the world data is read.
        server.tick(1);
        // The name, note and studying player are stored on the star's sky object and written to
        // world.json.
        JsonObject star = plugin.world().all().get(0).getAsJsonObject("sky");
        assertEquals("Вега", star.get("name").getAsString());
        assertEquals("Яркая", star.get("note").getAsString());
        assertEquals("Steve", star.get("studiedBy").getAsString());
        assertTrue(Files.readString(data("world.json")).contains("Вега"));
        assertTrue(done(steve, "mine"));
    }

    @Test
    void job21ObservationAdvancements() {
        Player steve = modded("Steve", false);
        // A level 2 characteristic spyglass earns astronomy from a star but is not enough for
        // spy_player; the same spy message with level 3 earns it.
        steve.getInventory().setItemInMainHand(ench(Material.SPYGLASS, CharacteristicTable.KEY, 2));
        mod(steve, "{'t':'spy','what':'player'}");
        assertFalse(done(steve, "spy_player"));
        mod(steve, "{'t':'spy','what':'star'}");
        assertTrue(done(steve, "astronomy"));
        steve.getInventory().setItemInMainHand(ench(Material.SPYGLASS, CharacteristicTable.KEY, 3));
        mod(steve, "{'t':'spy','what':'player'}");
        assertTrue(done(steve, "spy_player"));
        // An iron helmet is put into all four armor slots; only the incognito level 3 enchantment
        // matters for these checks.
        for (var slot : List.of(HEAD, CHEST, LEGS, FEET))
            steve.getInventory().setItem(slot, ench(Material.IRON_HELMET, nmv("incognito"), 3));
        steve.getInventory().setItem(5, ench(Material.WOODEN_HOE, nmv("incognito"), 1));
        steve.getInventory().setItem(6, ench(Material.ENCHANTED_BOOK, nmv("compact_scope"), 1));
        // 100 ticks give the plugin time to check the inventory for the incognito and
        // compact_scope advancements.
        server.tick(100);
        assertTrue(done(steve, "secret"));
        assertFalse(done(steve, "rule34"));
        assertTrue(done(steve, "farmer"));
        assertTrue(done(steve, "precision"));
        // radio_fm is granted only for a live star message, so the non-live read must leave it
        // undone.
        mod(steve, "{'t':'star_msg_read','live':false}");
        assertFalse(done(steve, "radio_fm"));
        mod(steve, "{'t':'star_msg_read','live':true}");
        assertTrue(done(steve, "radio_fm"));
    }

    @Test
    void job22Anvil() {
        Player steve = server.join("Steve", false);
        // Combining a characteristic level 3 book with a silk touch book is expected to give a
        // compact_scope level 1 book at a repair cost of 15.
        PrepareAnvilEvent e = server.actions().anvil(steve, ench(Material.ENCHANTED_BOOK, CharacteristicTable.KEY, 3),
                ench(Material.ENCHANTED_BOOK, NamespacedKey.minecraft("silk_touch"), 1));
        EnchantmentStorageMeta m = (EnchantmentStorageMeta) e.getResult().getItemMeta();
        assertEquals(Map.of(CharacteristicTable.byKey(nmv("compact_scope")), 1), m.getStoredEnchants());
        assertEquals(15, e.getView().getRepairCost());
    }

    @Test
    void job23TextPaperRecipe() {
        Player steve = server.join("Steve", false);
        ItemStack ink = new ItemStack(Material.INK_SAC), feather = new ItemStack(Material.FEATHER);
        // Paper, ink sac and feather craft text paper; the same recipe with an existing text-paper
        // sheet gives no result.
        assertTrue(ObserveService.isTextPaper(server.actions().craft(steve, new ItemStack(Material.PAPER), ink, feather)));
        assertNull(server.actions().craft(steve, paper(1, 5010, 0), ink, feather));
    }

    @Test
    void job24OwnDescription() throws Exception {
        Player alex = server.join("Alex", false);
        // The Cyrillic command is a second way to set one's own description and writes to the same
        // descriptions.json.
        cmd(alex, "описание Весёлый строитель");
        assertTrue(Files.readString(data("descriptions.json")).contains("Весёлый строитель"));
        // After a restart the description is loaded back from the file, and nmvdesc without
        // arguments shows it.
        restart();
        alex = server.join("Alex", false);
        cmd(alex, "nmvdesc");
        assertTrue(lastSent(alex, "chat").contains("видят в подзорную трубу): Весёлый строитель"));
        // The "-" argument clears the description; since Alex had the only entry, the file becomes
        // an empty object.
        cmd(alex, "nmvdesc -");
        assertEquals("{}", Files.readString(data("descriptions.json")));
        cmd(console(), "nmvdesc x");
        assertTrue(server.log().contains("[console] Только в игре"));
    }

    @Test
    void job25AdminDescriptions() throws Exception {
        // Steve joins as an operator with the mod; Alex is neither.
        Player steve = modded("Steve", true);
        Player alex = server.join("Alex", false);
        cmd(console(), "nmrdesc player Alex Хороший");
        assertTrue(Files.readString(data("descriptions.json")).contains("Хороший"));
        cmd(alex, "nmrdesc type cow Рогатая");
        assertTrue(lastSent(alex, "chat").contains("Только для админов"));
        cmd(steve, "nmrdesc type cow Рогатая");
        cmd(steve, "nmrdesc type minecraft:cow name Бурёнка");
        // Lists the type entries. Setting the description for "cow" and the name for
        // "minecraft:cow" produce one merged entry, so a bare mob name is normalised to the
        // minecraft namespace.
        cmd(steve, "nmrdesc type list");
        alex.teleport(new Location(world(), 9, 64, 0));
        assertEquals("minecraft:cow «Бурёнка» Рогатая", lastSent(steve, "chat"));
        // Steve is not yet looking at a mob, so the command is refused with the 64-block hint.
        cmd(steve, "nmrdesc mob Пасётся");
        assertEquals("Посмотрите на моба (до 64 блоков)", lastSent(steve, "chat"));
        // A pitch of 90 looks straight down, so each build corner is the block under the feet:
        // 0.5,64,0.5 gives [0,63,0] and 3.5,64,3.5 gives [3,63,3].
        steve.teleport(new Location(world(), 0.5, 64, 0.5, 0, 90));
        cmd(steve, "nmrdesc build pos1");
        steve.teleport(new Location(world(), 3.5, 64, 3.5, 0, 90));
        cmd(steve, "nmrdesc build pos2");
        // Only the first "|" separates the name, so "Башня" becomes the name and "старая |
        // каменная" the description; the building is given id b1.
        cmd(steve, "nmrdesc build add Башня | старая | каменная");
        assertEquals("Постройка Башня добавлена: b1", lastSent(steve, "chat"));
        JsonObject b = last(steve, "landmarks").getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals("старая | каменная", b.get("desc").getAsString());
        assertEquals("[0,63,0]", b.get("from").toString());
        cmd(steve, "nmrdesc build info");
        assertEquals("b1 Башня — старая | каменная", lastSent(steve, "chat"));
        cmd(steve, "nmrdesc build remove b1");
        assertTrue(Files.readString(data("landmarks.json")).contains("\"list\": []"));
        LivingEntity cow = spawn(EntityType.COW, 5.5);
        // A default yaw of 0 faces +z, so Steve at z 0.5 looks at the cow standing at z 5.5.
        steve.teleport(new Location(world(), 0.5, 64, 0.5));
        JsonObject info = look(steve, cow);
        assertEquals("Бурёнка", info.get("name").getAsString());
        assertEquals("Рогатая", info.get("desc").getAsString());
        // A description set on this particular cow replaces the type description in the next look.
        cmd(steve, "nmrdesc mob Пасётся");
        assertEquals("Пасётся", look(steve, cow).get("desc").getAsString());
    }

    @Test
    void job26PaperWrite() {
        Player steve = modded("Steve", false);
        steve.getInventory().setItemInMainHand(new ItemStack(Material.PAPER, 3));
        // The colour code is removed and the trailing empty line dropped, so two lines are written
        // on a sheet taken from the stack of three.
        mod(steve, "{'t':'paper_write','lines':['§aпривет','мир','']}");
        assertEquals(2, steve.getInventory().getItemInMainHand().getAmount());
        assertEquals(List.of("привет", "мир"), lore(steve.getInventory().getItem(1)));
        assertEquals("Записано на бумагу: строк 2", lastSent(steve, "actionbar"));
    }

    @Test
    void job27Telescope() {
        Player steve = modded("Steve", false);
        // Two dots: one at yaw 0 and pitch -45, the other at yaw 90 and pitch -30. The second one
        // is the star named s2-2 in the assertions.
        sky("s2", "dots points=0:-45:white;90:-30:red");
        world().setTime(6000);
        cmd(console(), "visuals telescope weather Steve 1 1 Рефрактор");
        // At time 6000 with both rate arguments at 1, morning is expected in 15 minutes: 18000
        // ticks remain until 24000, which is 900 seconds at 20 ticks a second.
        assertEquals("[Рефрактор]: утро будет через 15 мин", lastSent(steve, "chat"));
        // Yaw 90 and pitch -30 aim at the red dot, so the describe command attaches its text to
        // s2-2.
        steve.teleport(new Location(world(), 0.5, 64, 0.5, 90, -30));
        cmd(console(), "visuals telescope describe Steve Красный гигант");
        assertEquals("Описание записано: Звезда s2-2", lastSent(steve, "chat"));
        cmd(console(), "visuals telescope stars Steve");
        assertEquals("  ✦ Звезда s2-2 — Красный гигант", lastSent(steve, "chat"));
        steve.getInventory().setItemInMainHand(new ItemStack(Material.PAPER));
        cmd(console(), "visuals telescope record Steve Рефрактор");
        // The direction line follows the look: yaw 90 is west, and pitch -30 is 30 degrees above
        // the horizon.
        assertEquals(List.of("✦ Звезда s2-2 (Рефрактор)", "звезда, запад, высота 30°", "Красный гигант"),
                lore(steve.getInventory().getItemInMainHand()));
        // Two text-paper sheets with one line each: one sheet is split off to slot 1 and written
        // there as 1 old line plus 3 new ones, so 4 lines, while the held sheet keeps its single
        // line.
        steve.getInventory().setItemInMainHand(paper(2, 5010, 1));
        cmd(console(), "visuals telescope record Steve Рефрактор");
        assertEquals(1, lore(steve.getInventory().getItemInMainHand()).size());
        assertEquals(4, lore(steve.getInventory().getItem(1)).size());
    }

    // ---- the rules the jobs rest on ----

    @Test
    void runeLevelsHideFields() throws Exception {
        Player steve = modded("Steve", false);
        LivingEntity z = spawn(EntityType.ZOMBIE, 5.5);
        ItemStack named = new ItemStack(Material.IRON_SWORD);
        ItemMeta m = named.getItemMeta();
        m.displayName(Component.text("Клинок"));
        m.setDamage(25);
        named.setItemMeta(m);
        z.getEquipment().setItemInOffHand(named);
        List<org.bukkit.inventory.EquipmentSlot> slots = List.of(HEAD, CHEST, LEGS, FEET, HAND);
        // The five equipment slots get incognito levels 1 to 5. The expected JSON shows what each
        // level adds: 1 hides durability, 2 also the enchantment list, 3 also the name, 4 also the
        // item id, and 5 reduces the entry to a runes marker.
        for (int i = 0; i < 5; i++) z.getEquipment().setItem(slots.get(i), ench(named, nmv("incognito"), i + 1));
        JsonObject info = look(steve, z);
        String items = info.getAsJsonArray("armorItems").toString() + info.getAsJsonArray("hands");
        // The off-hand sword has no incognito, so it shows everything. Its dur of 90 comes from 25
        // damage on an iron sword's 250 durability: 225 of 250 left is 90 percent.
        assertEquals(("[{'inc':1,'id':'minecraft:iron_sword','count':1,'name':'Клинок','ench':['nmv:incognito:1'],'slot':'head'},"
                + "{'inc':2,'id':'minecraft:iron_sword','count':1,'name':'Клинок','slot':'chest'},"
                + "{'inc':3,'id':'minecraft:iron_sword','count':1,'slot':'legs'},{'inc':4,'id':'?','count':1,'slot':'feet'}]"
                + "[{'inc':5,'runes':true,'hand':'main'},"
                + "{'inc':0,'id':'minecraft:iron_sword','count':1,'name':'Клинок','dur':90,'ench':[],'hand':'off'}]").replace('\'', '"'), items);
        assertFalse(info.get("runes").getAsBoolean());
        // Only with all four armor pieces at level 5 does the top-level runes flag turn on, and
        // health, effects and armor are then left out.
        for (var slot : List.of(HEAD, CHEST, LEGS, FEET)) z.getEquipment().setItem(slot, ench(named, nmv("incognito"), 5));
        info = look(steve, z);
        assertTrue(info.get("runes").getAsBoolean());
        assertFalse(info.has("health") || info.has("effects") || info.has("armorItems"));
        steve.getInventory().setItemInMainHand(new ItemStack(Material.PAPER));
        server.actions().interact(steve, z);
        // The line written under the paper header is the all-hidden notice, not any field.
        assertEquals("ВСЁ скрыто в рунах чар....", lore(steve.getInventory().getItemInMainHand()).get(1));
    }

    @Test
    void timeAndRangeLimits() throws Exception {
        Player steve = modded("Steve", false);
        // A zombie at z 300.5 is still inside the look range.
        LivingEntity z = spawn(EntityType.ZOMBIE, 300.5);
        assertTrue(look(steve, z) != null);
        mod(steve, "{'t':'look_entity','uuid':'" + z.getUniqueId() + "'}");
        assertEquals(1, got(steve, "entity_info").size()); // within 200 ms
        // Moving it to z 301 takes it out of range, and moving it to another world does too; both
        // looks return null.
        z.teleport(new Location(world(), 0.5, 64, 301));
        assertNull(look(steve, z));
        z.teleport(new Location(server.getWorld("world_nether"), 0.5, 64, 0.5));
        assertNull(look(steve, z));
        z.teleport(new Location(world(), 0.5, 64, 3));
        steve.getInventory().setItemInMainHand(new ItemStack(Material.PAPER, 5));
        server.actions().interact(steve, z);
        // Seeing this second click within one second cancelled with nothing written, the stack
        // stays at 4 and slot 1 holds the single 3-line record.
        assertTrue(server.actions().interact(steve, z).isCancelled()); // within 1 s: nothing written
        assertEquals(4, steve.getInventory().getItemInMainHand().getAmount());
        assertEquals(3, lore(steve.getInventory().getItem(1)).size());
        steve.getInventory().setItemInOffHand(new ItemStack(Material.PAPER));
        steve.getInventory().setItemInMainHand(ench(Material.SPYGLASS, nmv("compact_scope"), 1));
        // This is refused because it follows the paper click moments earlier, so the one-second
        // limit covers scope records as well; after the sleep the same request writes 3 lines.
        mod(steve, "{'t':'scope_record','kind':'entity','uuid':'" + z.getUniqueId() + "'}");
        assertTrue(lore(steve.getInventory().getItemInOffHand()).isEmpty());
        Thread.sleep(1000);
        mod(steve, "{'t':'scope_record','kind':'entity','uuid':'" + z.getUniqueId() + "'}");
        assertEquals(3, lore(steve.getInventory().getItemInOffHand()).size());
    }

    @Test
    void sixtyLinesAndPaperKinds() throws Exception {
        Player steve = modded("Steve", false);
        LivingEntity z = spawn(EntityType.ZOMBIE, 3); // three lines: name, health, description
        steve.getInventory().setItemInMainHand(paper(1, 5010, 58));
        // 58 existing lines plus 3 new ones would be 61, which is more than 60, so nothing is
        // added and the full-paper notice is shown.
        server.actions().interact(steve, z);
        assertEquals("Бумага заполнена — возьми новую", lastSent(steve, "actionbar"));
        assertEquals(58, lore(steve.getInventory().getItemInMainHand()).size());
        Player alex = server.join("Alex", false); // a player of his own 1 s limit
        alex.getInventory().setItemInMainHand(paper(1, 5010, 57));
        server.actions().interact(alex, z);
        // 57 plus 3 lands exactly on 60, so the single sheet is written in place.
        assertEquals(60, lore(alex.getInventory().getItemInMainHand()).size()); // text paper: appended in place
        Player bob = modded("Bob", false);
        bob.getInventory().setItemInMainHand(paper(3, 5010, 1)); // a stack of text paper: one sheet is written
        server.actions().interact(bob, z);
        assertEquals(List.of(2, 1, 4), List.of(bob.getInventory().getItemInMainHand().getAmount(),
                lore(bob.getInventory().getItemInMainHand()).size(), lore(bob.getInventory().getItem(1)).size()));
        bob.getInventory().setItemInMainHand(paper(3, 5010, 1));
        // A write from the mod fills a split-off sheet with only the written lines. It lands in
        // slot 2 because slot 1 is taken, so it has 2 lines, not 1 plus 2.
        mod(bob, "{'t':'paper_write','lines':['a','b']}");
        assertEquals(List.of(2, 1, 2), List.of(bob.getInventory().getItemInMainHand().getAmount(),
                lore(bob.getInventory().getItemInMainHand()).size(), lore(bob.getInventory().getItem(2)).size()));
        steve.getInventory().setItemInMainHand(paper(1, 777, 0));
        // A drawing is not written on, so the click goes through uncancelled; the telescope, the
        // mod write and the scope record each refuse it with their own message.
        assertFalse(server.actions().interact(steve, z).isCancelled()); // a drawing is not written on
        cmd(console(), "visuals telescope record Steve");
        assertEquals("На бумаге с рисунком не написать — нужна чистая или с текстом", lastSent(steve, "actionbar"));
        mod(steve, "{'t':'paper_write','lines':['a']}");
        assertEquals("На бумаге с рисунком не написать", lastSent(steve, "actionbar"));
        steve.getInventory().setItemInOffHand(paper(1, 777, 0));
        steve.getInventory().setItemInMainHand(ench(Material.SPYGLASS, nmv("compact_scope"), 1));
        mod(steve, "{'t':'scope_record','kind':'entity','uuid':'" + z.getUniqueId() + "'}");
        assertEquals("Чтобы записать, возьми бумагу во вторую руку", lastSent(steve, "actionbar"));
        // Builds 70 lines: one of 70 letters, then 0 to 68. The result keeps 60 lines and cuts the
        // first one to 60 characters.
        StringBuilder lines = new StringBuilder("'" + "x".repeat(70) + "'");
        for (int i = 0; i < 69; i++) lines.append(",'").append(i).append("'");
        steve.getInventory().setItemInMainHand(paper(1, 5010, 3));
        mod(steve, "{'t':'paper_write','lines':[" + lines + "]}");
        List<String> written = lore(steve.getInventory().getItemInMainHand());
        assertEquals(60, written.size());
        assertEquals("x".repeat(60), written.get(0));
        steve.getInventory().setItemInMainHand(new ItemStack(Material.PAPER));
        mod(steve, "{'t':'paper_write','lines':[' ']}");
        // A blank line on plain paper writes nothing and leaves the item without meta, but on text
        // paper it erases the lore.
        assertFalse(steve.getInventory().getItemInMainHand().hasItemMeta()); // blank paper, nothing to write
        steve.getInventory().setItemInMainHand(paper(1, 5010, 3));
        mod(steve, "{'t':'paper_write','lines':[' ']}");
        assertEquals("Бумага стёрта", lastSent(steve, "actionbar"));
        assertTrue(lore(steve.getInventory().getItemInMainHand()).isEmpty());
    }

    @Test
    void starNamingRefusals() {
        Player steve = modded("Steve", false), alex = modded("Alex", false);
        sky("s1", "comet renamable=true");
        sky("s2", "comet");
        for (Player p : List.of(steve, alex)) p.getInventory().setItemInOffHand(paper(1, 5010, 0));
        // Each try is player, entry and index. In order they hit a non-renamable star, an index
        // that does not exist, a successful naming, another player's attempt, and a second
        // renaming on the same day.
        String[] tries = {"steve s2 0", "steve s1 1", "steve s1 0", "alex s1 0", "steve s1 0"};
        for (int i = 0; i < tries.length; i++) {
            String[] w = tries[i].split(" ");
            mod(w[0].equals("steve") ? steve : alex, "{'t':'star_name','entry':'" + w[1] + "','index':" + w[2] + "}");
            // The third try opens the dialog. A blank name is refused, then the dialog is reopened
            // and the name Вега goes through, which fills two of the five expected messages.
            if (i == 2) {
                server.press(steve, "Назвать", values("name", " "));
                server.tick(1);
                assertEquals("Имя пустое — звезда осталась как была", lastSent(steve, "actionbar"));
                mod(steve, "{'t':'star_name','entry':'s1','index':0}");
                server.press(steve, "Назвать", values("name", "Вега"));
                server.tick(1);
            }
        }
        // All five of Steve's action-bar messages appear in order, which also shows that no other
        // action-bar text was sent to him.
        assertEquals(List.of("Эту звезду назвать нельзя — у неё уже есть своя история", "Эта звезда уже погасла",
                "Имя пустое — звезда осталась как была", "Звезда теперь зовётся «Вега»",
                "Переименовать звезду можно раз в игровые сутки — приходи завтра"), sent(steve, "actionbar"));
        assertEquals("Эту звезду уже изучил(а) Steve — переименовать может только он(а)", lastSent(alex, "actionbar"));
        // Moving the clock to the next game day lifts the once-a-day limit, and the dialog now
        // shows the current name.
        world().setFullTime(24000);
        mod(steve, "{'t':'star_name','entry':'s1','index':0}");
        assertTrue(lastSent(steve, "dialog").contains("Сейчас её зовут «Вега»"));
        steve.getInventory().setItemInOffHand(new ItemStack(Material.PAPER));
        mod(steve, "{'t':'star_name','entry':'s1','index':0}");
        assertEquals("Чтобы назвать звезду, возьми бумагу с текстом во вторую руку", lastSent(steve, "actionbar"));
    }

    @Test
    void specialsWrapAndHalfNoise() throws Exception {
        Player steve = modded("Steve", false);
        Player clone = new Player("Double");
        // A player object flagged as an NPC stands in front of Steve.
        clone.setMetadataFlag("NPC");
        clone.moveTo(new Location(world(), 0.5, 64, 3));
        clone.place();
        steve.getInventory().setItemInMainHand(new ItemStack(Material.PAPER, 2));
        server.actions().interact(steve, clone);
        ItemStack sheet = steve.getInventory().getItem(1);
        assertEquals("§e✦ D§ko§eu§kb§el§ke", LegacyComponentSerializer.legacySection().serialize(sheet.getItemMeta().lore().get(0)));
        LivingEntity rabbit = spawn(EntityType.RABBIT, 5.5);
        rabbit.customName(Component.text("Тикви"));
        ((org.bukkit.entity.Rabbit) rabbit).setRabbitType(org.bukkit.entity.Rabbit.Type.THE_KILLER_BUNNY);
        // A named killer-bunny rabbit with base armor 10 is expected to report the special id
        // "tikvi", its own type name and armor 2.0.
        rabbit.getAttribute(org.bukkit.attribute.Attribute.ARMOR).setBaseValue(10);
        JsonObject info = look(steve, rabbit);
        assertEquals("tikvi тыквенный слизень 2.0", info.get("special").getAsString() + " " + info.get("typeName").getAsString() + " " + info.get("armor"));
        // Twelve short words and then one 70-letter word. Nine words take 53 characters and a
        // tenth would reach 59; the long word starts a new line and is cut at 58 letters.
        String w = "слово ".repeat(12) + "я".repeat(70);
        Player alex = server.join("Alex", false), carl = server.join("Carl", false);
        cmd(console(), "nmrdesc player Alex " + w);
        carl.getInventory().setItemInMainHand(new ItemStack(Material.PAPER));
        server.actions().interact(carl, alex);
        assertEquals(List.of("слово ".repeat(9).trim(), "слово слово слово", "я".repeat(58)),
                lore(carl.getInventory().getItemInMainHand()).subList(2, 5));
    }

    @Test
    void typeKeys() throws Exception {
        // Seeds typedesc.json with a bare string for pig and an object for cow; the restart loads
        // it.
        Files.writeString(data("typedesc.json"), "{'minecraft:pig':'x','minecraft:cow':{'desc':'Му'}}".replace('\'', '"'));
        restart();
        for (String line : List.of("foo x", "zombie -", "mannequin Кукла", "minecraft:mannequin -", "zombie name -", "cow"))
            cmd(console(), "nmrdesc type " + line);
        // The console output is checked line by line. A bare mob name is given the minecraft
        // namespace, an unknown mob is rejected, "-" clears the description or name, and a mob
        // given with no value gets the usage line.
        assertEquals(List.of("[console] Нет такого моба: minecraft:foo", "[console] Описание для всех minecraft:zombie: заготовка",
                "[console] Описание для всех minecraft:mannequin: Кукла", "[console] Описание для всех minecraft:mannequin: убрано",
                "[console] Имя для всех minecraft:zombie: обычное",
                "[console] /nmrdesc type <моб> <описание|-> или /nmrdesc type <моб> name <имя|->"), logged("[console] "));
        // The cow entry from the seeded file is still present after the other entries are saved.
        assertTrue(Files.readString(data("typedesc.json")).contains("Му"));
    }

    @Test
    void telescopeMorningAndDirections() {
        Player steve = modded("Steve", false);
        // Each entry gives a world time followed by the two rate arguments for the weather
        // command. For example, "18000 5 1" leaves 6000 ticks, and the reply is 5 minutes.
        String[] rates = {"6000 1 2", "18000 5 1", "500 1 1", "23500 1 1"};
        for (String r : rates) {
            world().setTime(Long.parseLong(r.split(" ")[0]));
            cmd(console(), "visuals telescope weather Steve " + r.substring(r.indexOf(' ') + 1));
        }
        world().setStorm(true);
        // 2400 ticks of rain at 20 ticks a second is the expected roughly 2 minutes.
        world().setWeatherDuration(2400);
        cmd(console(), "visuals telescope weather Steve");
        world().setStorm(false);
        // When the weather cycle is stopped, the forecast says the sky is frozen; in the nether
        // there is neither weather nor morning.
        world().setGameRule(org.bukkit.GameRule.DO_WEATHER_CYCLE, false);
        cmd(console(), "visuals telescope weather Steve");
        steve.teleport(new Location(server.getWorld("world_nether"), 0, 64, 0));
        cmd(console(), "visuals telescope weather Steve");
        // Lines containing "возможен" are dropped, and the prefix up to the morning wording and
        // the default "[телескоп]: " prefix are stripped, so only the tail of each reply is
        // compared.
        assertEquals(List.of("10 мин", "5 мин", "уже наступило", "уже наступило", "дождь идёт и закончится примерно через 2 мин",
                "уже наступило", "небо застыло — дождя не будет, пока погоду не отпустят", "уже наступило", "здесь нет ни погоды, ни утра"),
                sent(steve, "chat").stream().filter(l -> !l.contains("возможен")).map(l -> l.replaceAll(".*утро (будет через )?", "")
                        .replace("[телескоп]: ", "")).toList());
        sky("s", "dots points=0:-45:w;-90:-10:w;180:-80:w");
        steve.getInventory().setItemInMainHand(new ItemStack(Material.PAPER));
        // Every record here goes onto the same sheet and adds a header and a direction line. The
        // directions are therefore at indexes 1, 3 and 5: yaw 0 is south, -90 east and 180 north,
        // and the height is the negated pitch.
        for (float[] look : new float[][] {{0, -45}, {-90, -10}, {180, -80}}) {
            steve.teleport(new Location(world(), 0, 64, 0, look[0], look[1]));
            cmd(console(), "visuals telescope record Steve");
        }
        List<String> l = lore(steve.getInventory().getItemInMainHand());
        assertEquals(List.of("звезда, юг, высота 45°", "звезда, восток, высота 10°", "звезда, север, высота 80°"),
                List.of(l.get(1), l.get(3), l.get(5)));
    }
}
