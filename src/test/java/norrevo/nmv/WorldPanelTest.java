/*
 * Drives the plugin's world panel end to end by sending mod messages. After each step it checks
 * three things: the notice, sync and world messages players receive, the JSON files in the data
 * folder, and the entries plugin.world() reports. Helpers inherited from PluginTest join players,
 * send messages and read the last message of a given type. restart() proves that presets, world
 * entries, sky presets, landmarks and their id counters survive reloading. Several tests backdate
 * timestamps on stored entries and then tick the server, so expiry and end actions run without
 * real waiting.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Section A, jobs 5-8, 11, 12: presets, world effects, sky presets, landmarks, time and broken blocks. */
class WorldPanelTest extends PluginTest {

    /**
     * Parses a file from the data folder at data(name), so tests can check what was persisted and
     * not only what was sent.
     */
    JsonElement file(String name) throws Exception {
        return JsonParser.parseString(Files.readString(data(name)));
    }

    /**
     * Text of the most recent notice to p; tests read it straight after each mod call to see that
     * call's result or refusal.
     */
    static String notice(Player p) {
        return last(p, "notice").get("text").getAsString();
    }

    /** Ids of the world entries the player was last sent. */
    static List<String> ids(Player p) {
        return last(p, "world").getAsJsonArray("entries").asList().stream()
                .map(e -> e.getAsJsonObject().get("id").getAsString()).toList();
    }

    /**
     * Finds a world entry by id among plugin.world().all(), or null when none matches. Tests also
     * edit the returned object's fields and then tick, expecting the plugin to act on the change.
     */
    JsonObject entry(String id) {
        return plugin.world().all().stream().filter(e -> e.get("id").getAsString().equals(id)).findFirst().orElse(null);
    }

    @Test
    void presetsPersist() throws Exception {
        Player steve = modded("Steve", true);
        mod(steve, "{'t':'preset_save','preset':{'name':'my_one','title':'Мой','builtin':true,'effects':[{'type':'blink'}]}}");
        assertEquals("Пресет сохранён", notice(steve));
        // Four presets are synced after one save; after restart the saved one is the fourth, at
        // index 3.
        assertEquals(4, last(steve, "sync").getAsJsonArray("presets").size());
        // Only user presets go to presets.json, as the empty file after deletion shows, so the new
        // preset is its first element.
        assertEquals("my_one", file("presets.json").getAsJsonArray().get(0).getAsJsonObject().get("name").getAsString());
        restart();
        steve = modded("Steve", true);
        JsonObject p = last(steve, "welcome").getAsJsonArray("presets").get(3).getAsJsonObject();
        assertEquals("Мой", p.get("title").getAsString());
        // The client sent 'builtin':true, yet the reloaded preset carries no builtin flag, so the
        // saved preset is not marked built-in.
        assertFalse(p.has("builtin"));
        mod(steve, "{'t':'gui_preset','targets':'all','name':'my_one'}");
        // Applying the preset to all targets appears in the synced long list, labelled with its
        // title rather than its name.
        assertEquals("Пресет: Мой", last(steve, "sync").getAsJsonArray("long").get(0).getAsJsonObject().get("label").getAsString());
        mod(steve, "{'t':'preset_delete','name':'my_one'}");
        assertEquals("Пресет удалён", notice(steve));
        assertEquals(0, file("presets.json").getAsJsonArray().size());
    }

    @Test
    void presetRefusals() {
        Player steve = modded("Steve", true);
        String[][] cases = {
                {"My_one", "id пресета: латиница, цифры и _"},
                {"confusion", "имя занято встроенным пресетом"},
        };
        for (String[] c : cases) {
            mod(steve, "{'t':'preset_save','preset':{'name':'" + c[0] + "','effects':[{'type':'blink'}]}}");
            assertEquals("Не сохранён: " + c[1], notice(steve));
        }
        // A 40-character name with an empty effect list is refused for the empty list.
        mod(steve, "{'t':'preset_save','preset':{'name':'" + "a".repeat(40) + "','effects':[]}}");
        assertEquals("Не сохранён: в пресете нет эффектов", notice(steve));
        mod(steve, "{'t':'preset_delete','name':'planks'}");
        assertEquals("Не удалён: встроенный пресет не удаляется", notice(steve));
        mod(steve, "{'t':'preset_delete','name':'nope'}");
        assertEquals("Не удалён: нет такого пресета", notice(steve));
        // None of the refusals writes anything, so presets.json is never created.
        assertFalse(Files.exists(data("presets.json")));
    }

    @Test
    void worldEffectsPerViewer() throws Exception {
        Player steve = modded("Steve", true);
        Player alex = modded("Alex", false);
        Player bob = modded("Bob", false);
        String target = "'kind':'target','target':{'on':'player','by':'name','value':'Steve'},'effect':{'type':'glow'}";
        // Viewer names match regardless of case: 'ALEX' admits Alex. Without an id, the entry gets
        // the generated id w1.
        mod(steve, "{'t':'world_add','entry':{" + target + ",'viewers':{'mode':'only','players':['ALEX']}}}");
        mod(steve, "{'t':'world_add','id':'ex','seconds':60,'entry':{" + target
                + ",'remaining':5,'age':3.5,'viewers':{'mode':'except','players':['Alex']}}}");
        assertEquals("Добавлено в мир: ex", notice(steve));
        // Steve sees both entries; Alex sees only w1 from its only list, and Bob only ex, whose
        // except list shuts out Alex.
        assertEquals(List.of("w1", "ex"), ids(steve));
        assertEquals(List.of("w1"), ids(alex));
        assertEquals(List.of("ex"), ids(bob));
        // w1 was added without seconds, so its remaining time is sent as -1.
        assertEquals(-1, last(alex, "world").getAsJsonArray("entries").get(0).getAsJsonObject().get("remaining").getAsInt());
        JsonObject stored = file("world.json").getAsJsonObject().getAsJsonArray("entries").get(1).getAsJsonObject();
        assertEquals("Steve", stored.get("author").getAsString());
        // The stored copy gains the author's name but keeps neither the client-sent remaining nor
        // age.
        assertFalse(stored.has("remaining") || stored.has("age"));

        mod(steve, "{'t':'world_update','id':'ex','entry':{" + target + ",'viewers':{'mode':'only','players':['Bob']}}}");
        assertEquals(List.of("ex"), ids(bob));
        assertEquals(List.of("w1"), ids(alex));
        // Changing the viewers leaves the expiry set by the original 60 seconds unchanged.
        assertEquals(stored.get("expires"), entry("ex").get("expires"));
        mod(steve, "{'t':'world_remove','id':'w1'}");
        assertEquals("Снято: w1", notice(steve));
        // With w1 removed, Alex sees nothing, because ex now shows only to Bob.
        assertEquals(List.of(), ids(alex));
        mod(steve, "{'t':'world_clear','kind':'target'}");
        // Clearing kind target removes ex, the one entry left.
        assertEquals("Снято мировых эффектов: 1", notice(steve));
        assertEquals(0, file("world.json").getAsJsonObject().getAsJsonArray("entries").size());
    }

    @Test
    void worldRefusals() {
        Player steve = modded("Steve", true);
        String[][] cases = {
                {"'kind':'nope'", "неизвестный вид: nope"},
                {"'kind':'block','select':{'mode':'blocks','positions':[]},'effect':{'type':'glow'}", "не выбрано ни одного блока"},
                {"'kind':'block','select':{'mode':'zone','from':[0,0,0],'to':[63,63,64]},'effect':{'type':'glow'}", "зона больше 64×64×64"},
                {"'kind':'block','select':{'mode':'type','block':'stone'}", "не выбран эффект"},
                {"'kind':'sky','sky':{'type':'image'}", "не выбрана картинка"},
                {"'kind':'effect','effects':[]", "нет эффектов"},
                {"'kind':'target','target':{'on':'mob','by':'type'},'effect':{'type':'glow'}", "не указано, кого именно"},
                {"'kind':'target','target':{'on':'block','by':'pos'},'effect':{'type':'glow'}", "не указаны координаты блока"},
                {"'kind':'target','target':{'on':'player','by':'all'},'viewers':{'mode':'some'},'effect':{'type':'glow'}",
                        "кто видит — all, only, except или self"},
                {"'kind':'target','target':{'on':'player','by':'all'},'effect':{'type':'none'},'aura':{'radius':0}",
                        "у «только ауры» нет ауры"},
        };
        // Each invalid entry is refused with its reason after the prefix. The zone case fails
        // because 0 to 64 spans 65 blocks on z, while 0 to 63, 64 blocks, is accepted below.
        for (String[] c : cases) {
            mod(steve, "{'t':'world_add','entry':{" + c[0] + "}}");
            assertEquals("Не добавлено: " + c[1], notice(steve));
        }
        mod(steve, "{'t':'world_add','id':'z','entry':{'kind':'block','select':{'mode':'zone','from':[0,0,0],'to':[63,63,63]},'effect':{'type':'glow'}}}");
        mod(steve, "{'t':'world_update','id':'z','entry':{'kind':'effect'}}");
        assertEquals("Не изменено: нет эффектов", notice(steve));
        // The refused update leaves entry z in place.
        assertEquals(List.of("z"), ids(steve));
    }

    @Test
    void capAndCounterAcrossRestart() throws Exception {
        // Seeds world.json with 199 entries, w1 to w199, and counter 199, one short of the cap of
        // 200, then restarts so the plugin loads them.
        JsonArray many = new JsonArray();
        for (int i = 1; i < 200; i++)
            many.add(JsonParser.parseString("{'id':'w" + i + "','kind':'effect','effects':[{}],'created':0,'expires':0}"));
        JsonObject root = new JsonObject();
        root.addProperty("counter", 199);
        root.add("entries", many);
        Files.writeString(data("world.json"), root.toString());
        restart();
        Player steve = modded("Steve", true);
        String add = "{'t':'world_add','entry':{'kind':'effect','effects':[{'type':'x'}]}";
        mod(steve, add + "}");
        assertEquals("Добавлено в мир: w200", notice(steve));
        mod(steve, add + "}");
        // At 200 entries a new entry is refused. The add with the existing id w5 is still accepted
        // and the later clear counts 200, so it replaces w5 rather than growing the list.
        assertEquals("Не добавлено: слишком много мировых эффектов (200), снимите лишние", notice(steve));
        mod(steve, add + ",'id':'w5'}");
        assertEquals("Добавлено в мир: w5", notice(steve));
        mod(steve, "{'t':'world_clear'}");
        assertEquals("Снято мировых эффектов: 200", notice(steve));
        restart();
        steve = modded("Steve", true);
        mod(steve, add + "}");
        // The next generated id is w202, not w201: the counter moved past 200 during the adds
        // above, and it survives both the clear and the restart.
        assertEquals("Добавлено в мир: w202", notice(steve));
    }

    @Test
    void skyPresets() throws Exception {
        Player steve = modded("Steve", true);
        mod(steve, "{'t':'sky_preset_save','name':'night'}");
        // Saving a sky preset needs at least one sky entry present.
        assertEquals("Не сохранено: в небе сейчас ничего нет", notice(steve));
        mod(steve, "{'t':'world_add','seconds':90,'entry':{'kind':'sky','sky':{'type':'comet'}}}");
        mod(steve, "{'t':'sky_preset_save','name':'night'}");
        assertEquals("Небо сохранено как пресет", notice(steve));
        assertEquals(List.of("night"), last(steve, "sync").getAsJsonArray("skyPresets").asList().stream()
                .map(JsonElement::getAsString).toList());
        JsonObject saved = file("skypresets.json").getAsJsonObject().getAsJsonArray("night").get(0).getAsJsonObject();
        assertEquals(90, saved.get("seconds").getAsInt());
        // The preset keeps the 90 seconds as a duration but not the entry's id or absolute expiry,
        // so applying it later gets a new id.
        assertFalse(saved.has("id") || saved.has("expires"));

        mod(steve, "{'t':'world_clear'}");
        mod(steve, "{'t':'sky_preset_apply','name':'night'}");
        assertEquals("Пресет неба добавлен", notice(steve));
        // Ids keep counting after the clear, so the applied preset becomes w2, and its author
        // names the preset.
        assertEquals(List.of("w2"), ids(steve));
        assertEquals("пресет night", entry("w2").get("author").getAsString());
        mod(steve, "{'t':'sky_preset_apply','name':'day'}");
        assertEquals("Не добавлено: нет пресета неба «day»", notice(steve));
        mod(steve, "{'t':'sky_preset_delete','name':'night'}");
        assertEquals("Пресет неба удалён", notice(steve));
        // Deleting the only sky preset leaves an empty object in skypresets.json; deleting it
        // again reports that it is already gone.
        assertEquals(0, file("skypresets.json").getAsJsonObject().size());
        mod(steve, "{'t':'sky_preset_delete','name':'night'}");
        assertEquals("Уже нет такого пресета", notice(steve));
    }

    @Test
    void landmarks() throws Exception {
        Player steve = modded("Steve", true);
        Player alex = modded("Alex", false);
        mod(steve, "{'t':'landmark_add','name':'Башня','desc':'Высокая','from':[10,60,0],'to':[-502,80,5]}");
        assertEquals("Описание постройки добавлено: b1", notice(steve));
        JsonObject l = last(alex, "landmarks").getAsJsonArray("list").get(0).getAsJsonObject();
        // Corners are normalised to the per-axis minimum: from [10,60,0] and to [-502,80,5] give
        // [-502,60,0], and the x span of 512 is still allowed. A landmark given no world is placed
        // in the overworld.
        assertEquals("[-502,60,0]", l.get("from").toString());
        assertEquals("minecraft:overworld", l.get("world").getAsString());
        // 513 blocks along y exceeds the 512 limit.
        mod(steve, "{'t':'landmark_add','name':'Big','from':[0,0,0],'to':[0,513,0]}");
        assertEquals("Постройка больше 512 блоков в сторону", notice(steve));
        mod(steve, "{'t':'landmark_add','name':' ','from':[0,0,0],'to':[1,1,1]}");
        assertEquals("Нет зоны или имени", notice(steve));
        // A blank name and a missing 'to' corner get the same refusal.
        mod(steve, "{'t':'landmark_add','name':'Дом','world':'minecraft:the_nether','from':[0,0,0]}");
        assertEquals("Нет зоны или имени", notice(steve));
        mod(steve, "{'t':'landmark_add','name':'Дом','world':'minecraft:the_nether','from':[0,0,0],'to':[1,1,1]}");
        mod(steve, "{'t':'landmark_remove','id':'b2'}");
        assertEquals("Описание постройки снято", notice(steve));
        // b2 was added in the nether and then removed, so Alex's list holds only b1.
        assertEquals(1, last(alex, "landmarks").getAsJsonArray("list").size());
        mod(steve, "{'t':'landmark_remove','id':'b2'}");
        assertEquals("Уже нет: b2", notice(steve));
        // The counter stays at 2 after the removal, so ids are not reused: after restart, with b1
        // reloaded, the next landmark is b3.
        assertEquals(2, file("landmarks.json").getAsJsonObject().get("counter").getAsInt());
        restart();
        Player bob = modded("Bob", true);
        assertEquals(1, last(bob, "landmarks").getAsJsonArray("list").size());
        mod(bob, "{'t':'landmark_add','name':'Мост','from':[0,0,0],'to':[1,1,1]}");
        assertEquals("Описание постройки добавлено: b3", notice(bob));
    }

    @Test
    void expiryAndPointLifeFireOnEnd() {
        Player steve = modded("Steve", true);
        Player alex = modded("Alex", false);
        mod(steve, "{'t':'world_add','entry':{'kind':'sky','sky':{'type':'comet'}}}");
        mod(steve, "{'t':'sky_preset_save','name':'night'}");
        mod(steve, "{'t':'world_clear'}");
        mod(steve, "{'t':'world_add','id':'sky','entry':{'kind':'sky','onEnd':'fx:sky_flash','sky':{'type':'dots','points':"
                + "[{'x':1,'life':5,'onEnd':'fx:planks'},{'x':2}]}}}");
        mod(steve, "{'t':'world_add','id':'fx','seconds':30,'entry':{'kind':'effect','onEnd':'sky:night','effects':[{'type':'x'}]}}");
        server.tick(20);
        // Nothing has ended yet, so no apply message has reached Alex.
        assertNull(last(alex, "apply"));
        // Backdating creation by 6 seconds passes the first point's life of 5. The next tick drops
        // that point, and its onEnd fx:planks shows as an apply whose first effect is
        // block_replace; the point without a life stays.
        entry("sky").addProperty("created", System.currentTimeMillis() - 6000);
        server.tick(20);
        assertEquals("block_replace", last(alex, "apply").getAsJsonArray("effects").get(0).getAsJsonObject()
                .get("type").getAsString());
        assertEquals(1, entry("sky").getAsJsonObject("sky").getAsJsonArray("points").size());
        assertEquals(List.of("sky", "fx"), ids(alex));
        // Expiring fx runs its onEnd sky:night, which adds the night sky preset as a new entry,
        // w2, in fx's place.
        entry("fx").addProperty("expires", System.currentTimeMillis() - 1);
        server.tick(20);
        assertEquals(List.of("sky", "w2"), ids(alex));
        assertEquals("пресет night", entry("w2").get("author").getAsString());
        // Cutting the remaining point's life to 1 second ends it. With no points left the sky
        // entry ends too, and its own onEnd sends the second apply, which has five effects.
        entry("sky").getAsJsonObject("sky").getAsJsonArray("points").get(0).getAsJsonObject().addProperty("life", 1);
        server.tick(20);
        assertEquals(List.of("w2"), ids(alex));
        assertEquals(2, got(alex, "apply").size());
        assertEquals(5, last(alex, "apply").getAsJsonArray("effects").size());
    }

    @Test
    void brokenBlocksLeaveBlockEffects() throws Exception {
        Player steve = modded("Steve", true);
        String sel = "'effect':{'type':'glow'},'kind':'block','select':{'world':'minecraft:overworld',";
        // [1,64,1] is listed twice, yet one break of it leaves only [2,64,2] in positions.
        mod(steve, "{'t':'world_add','id':'b','entry':{" + sel + "'mode':'blocks','positions':[[1,64,1],[2,64,2],[1,64,1]]}}}");
        // The zone corners are given high to low. The later break at [1,61,1] lies inside the zone
        // and is recorded in its except list.
        mod(steve, "{'t':'world_add','id':'z','entry':{" + sel + "'mode':'zone','from':[3,63,3],'to':[0,60,0]}}}");
        World w = server.getWorld("world");
        server.actions().breakBlock(steve, w.getBlockAt(1, 64, 1));
        server.actions().breakBlock(steve, w.getBlockAt(1, 61, 1));
        // The burn at [2,64,2] in world_nether leaves the overworld position untouched, because
        // selections are tied to their world.
        server.actions().burn(server.getWorld("world_nether").getBlockAt(2, 64, 2));
        server.tick(1);
        JsonArray entries = file("world.json").getAsJsonObject().getAsJsonArray("entries");
        assertEquals("[[2,64,2]]", entries.get(0).getAsJsonObject().getAsJsonObject("select").get("positions").toString());
        assertEquals("[[1,61,1]]", entries.get(1).getAsJsonObject().getAsJsonObject("select").get("except").toString());
        server.actions().burn(w.getBlockAt(2, 64, 2));
        // Burning the last listed position removes entry b altogether.
        assertEquals(List.of("z"), ids(steve));
        // Of the two exploded blocks only [0,60,0] lies in the zone, so only it is appended to
        // except; [9,60,0] is ignored.
        server.actions().explode(null, w.getBlockAt(0, 60, 0).getLocation(), List.of(w.getBlockAt(0, 60, 0), w.getBlockAt(9, 60, 0)));
        server.tick(1);
        assertEquals("[[1,61,1],[0,60,0]]", last(steve, "world").getAsJsonArray("entries").get(0).getAsJsonObject()
                .getAsJsonObject("select").get("except").toString());
    }
}
