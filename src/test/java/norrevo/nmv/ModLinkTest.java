/*
 * Tests the plugin's link with its client mod. JSON messages are fed in through mod(...), and what
 * the plugin sends back is read per type with last, got and types. The tests cover enabling and
 * disabling the plugin, the handshake and the client permissions set from its preferences, the
 * operators' panel and the effects it hands out, refusals for non-operators, and the byte framing
 * of each message. Several checks depend on timing: access changes and mod departures reach other
 * players only after ticks pass.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Section A, jobs 1-4, 9, 10: start and stop, the mod's handshake, the panel and its effects, access. */
class ModLinkTest extends PluginTest {

    static List<String> types(Player p) {
        // Lists the "t" type field of every mod message the player has received, oldest first.
        return StandInServer.modMessages(p).stream().map(m -> m.get("t").getAsString()).toList();
    }

    static String notice(Player p) {
        JsonObject n = last(p, "notice");
        // Returns null when the player has had no notice yet.
        return n == null ? null : n.get("text").getAsString();
    }

    @Test
    void enableThenDisable() throws Exception {
        // Enabling writes a default access file with mode ops, registers the candy recipe and adds
        // brewing mixes. Stopping removes both and logs that the sound player stopped.
        assertTrue(Files.readString(data("access.yml")).contains("mode: ops"));
        assertTrue(server.recipes().stream().anyMatch(r -> ((Keyed) r).getKey().toString().equals("nmv:candy")));
        assertFalse(server.getPotionBrewer().mixes().isEmpty());
        cmd(console(), "nmvsound play world 0 64 0 16 sound:jester_laugh");
        server.await();
        server.stop();
        assertTrue(server.recipes().stream().noneMatch(r -> ((Keyed) r).getKey().toString().equals("nmv:candy")));
        assertTrue(server.getPotionBrewer().mixes().isEmpty());
        assertTrue(server.log().stream().anyMatch(l -> l.startsWith("[PlasmoVoice] nmv_sound_player") && l.endsWith(" stopped")));
    }

    @Test
    void handshakeResendsAndSetsPrefs() {
        Player steve = modded("Steve", true);
        Player alex = server.join("Alex", false);
        // A version 0.9, protocol 1 hello from a non-operator gets welcome, world and landmarks,
        // and paperGui grants the paper and mod permissions.
        mod(alex, "{'t':'hello','version':'0.9','protocol':'1','paperGui':true}");
        assertFalse(last(alex, "welcome").get("admin").getAsBoolean());
        assertEquals(List.of("welcome", "world", "landmarks"), types(alex));
        assertTrue(alex.hasPermission("nmv.client.paper") && alex.hasPermission("nmv.client.mod"));
        assertFalse(alex.hasPermission("nmv.client.bestiary"));
        // A prefs message replaces the whole set: paperGui is left out, so the paper permission is
        // lost while bestiary is gained.
        mod(alex, "{'t':'prefs','bestiaryGui':true}");
        assertTrue(alex.hasPermission("nmv.client.bestiary"));
        assertFalse(alex.hasPermission("nmv.client.paper"));

        // The effect is applied while Alex is online. After he reconnects, it is sent again as an
        // apply between welcome and world.
        mod(steve, "{'t':'gui_apply','targets':['Alex'],'effects':[{'type':'blink'}],'id':'k'}");
        server.quit(alex);
        server.join("Alex", false);
        mod(alex, "{'t':'hello','version':'1.0','protocol':'2'}");
        List<String> t = types(alex);
        assertEquals(List.of("welcome", "apply", "world", "landmarks"), t.subList(t.size() - 4, t.size()));
        // The id sent by the panel, k, reaches the client prefixed as "id:k".
        assertEquals("id:k", last(alex, "apply").get("id").getAsString());
        // Exactly one warning is expected: the first hello, with protocol 1, triggers it, and the
        // later hello with protocol 2 does not.
        assertEquals(List.of("[nmv] WARNING: Alex: протокол мода 1, у плагина 2 — обновите мод или плагин"),
                logged("WARNING: Alex"));
    }

    @Test
    void panelOnlyForAdmins() {
        Player steve = modded("Steve", true);
        Player alex = modded("Alex", false);
        Player bob = server.join("Bob", false);
        cmd(alex, "visuals");
        mod(alex, "{'t':'request_menu'}");
        // A non-operator gets a notice both for the command and for the menu request, and the menu
        // never opens.
        assertEquals(2, got(alex, "notice").size());
        assertEquals("Панель визуалов — только для операторов сервера", notice(alex));
        assertNull(last(alex, "open_menu"));
        mod(bob, "{'t':'request_menu'}");
        // Bob never completed a handshake, so his request gets no reply at all.
        assertTrue(bob.received().isEmpty());
        mod(steve, "{'t':'request_menu'}");
        assertTrue(last(steve, "sync").get("admin").getAsBoolean());
        assertEquals("open_menu", types(steve).get(types(steve).size() - 1));
    }

    @Test
    void panelEffects() {
        Player steve = modded("Steve", true);
        Player alex = modded("Alex", false);
        mod(steve, "{'t':'gui_apply','targets':'all','effects':[{'type':'blink'}],'id':'x','label':'Моргание'}");
        assertEquals("id:x", last(alex, "apply").get("id").getAsString());
        // "all" reaches both modded players, Steve included, so the count is 2. The sync entry for
        // the long-lived effect keeps the label and that same player count.
        assertEquals("Выдано игрокам с модом: 2", notice(steve));
        JsonObject lng = last(steve, "sync").getAsJsonArray("long").get(0).getAsJsonObject();
        assertEquals("Моргание", lng.get("label").getAsString());
        assertEquals(2, lng.get("players").getAsInt());

        mod(steve, "{'t':'gui_preset','targets':['Alex'],'name':'planks'}");
        // The planks preset arrives as a block_replace effect.
        assertEquals("block_replace", last(alex, "apply").getAsJsonArray("effects").get(0).getAsJsonObject()
                .get("type").getAsString());
        assertEquals("Пресет выдан: 1", notice(steve));
        mod(steve, "{'t':'gui_remove','targets':['Alex'],'id':'x'}");
        assertEquals("id:x", last(alex, "remove").get("id").getAsString());
        assertEquals("Снято у игроков: 1", notice(steve));
        // Removing the effect from Alex lowers the long-lived entry's count from 2 to 1.
        assertEquals(1, last(steve, "sync").getAsJsonArray("long").get(0).getAsJsonObject().get("players").getAsInt());
        mod(steve, "{'t':'long_remove','id':'id:x'}");
        // long_remove sends remove only to the player still holding the effect, then drops the
        // entry from sync.
        assertEquals(1, got(steve, "remove").size());
        assertEquals("Снято у игроков: 1", notice(steve));
        assertEquals(0, last(steve, "sync").getAsJsonArray("long").size());
        mod(steve, "{'t':'gui_apply','effects':[{'type':'blink'}]}");
        // An apply without an id gets a generated one, here fx-2.
        assertEquals("fx-2", last(steve, "sync").getAsJsonArray("long").get(0).getAsJsonObject().get("id").getAsString());
        mod(steve, "{'t':'gui_clear','targets':'all'}");
        assertEquals(1, got(alex, "clear").size());
        // Clearing all reaches both modded players and empties the long-lived list.
        assertEquals("Эффекты сняты: 2", notice(steve));
        assertEquals(0, last(steve, "sync").getAsJsonArray("long").size());
    }

    @Test
    void accessChangesAndRefusals() {
        Player steve = modded("Steve", true);
        Player alex = modded("Alex", false);
        int syncs = got(alex, "sync").size();
        cmd(console(), "op Alex");
        server.tick(40);
        assertTrue(last(alex, "admin").get("value").getAsBoolean());
        // Op and deop each reach the client within 40 ticks as an admin message with the new
        // value, and the op also brings one more sync.
        assertEquals(syncs + 1, got(alex, "sync").size());
        cmd(console(), "deop Alex");
        server.tick(40);
        assertFalse(last(alex, "admin").get("value").getAsBoolean());
        assertEquals(2, got(alex, "admin").size());

        for (String t : List.of("world_add", "preset_save", "landmark_add", "gui_clear", "request_sync")) {
            mod(alex, "{'t':'" + t + "','entry':{'kind':'effect','effects':[{'type':'x'}]},'preset':{'name':'p',"
                    + "'effects':[{'type':'x'}]},'name':'n','from':[0,0,0],'to':[1,1,1]}");
        }
        // Each of the five operator-only requests from a non-operator is answered with another
        // admin false message: 2 + 5 = 7.
        assertEquals(7, got(alex, "admin").size());
        assertEquals("Панель визуалов — только для операторов сервера", notice(alex));
        // None of the refused requests took effect. Steve got only his handshake world message,
        // and no data file was written.
        assertTrue(got(alex, "clear").isEmpty() && got(steve, "world").size() == 1);
        assertFalse(Files.exists(data("world.json")) || Files.exists(data("presets.json"))
                || Files.exists(data("landmarks.json")));
    }

    @Test
    void modQuitting() {
        Player steve = modded("Steve", true);
        Player alex = modded("Alex", false);
        server.join("Bob", false);
        int syncs = got(steve, "sync").size();
        server.quit(server.player("Bob"));
        server.quit(alex);
        // The quits do not resync Steve at once. One tick later he gets a single sync covering
        // both quits, listing only himself, since Bob never had the mod.
        assertEquals(syncs, got(steve, "sync").size());
        server.tick(1);
        assertEquals(syncs + 1, got(steve, "sync").size());
        assertEquals(List.of("Steve"), last(steve, "sync").getAsJsonArray("modded").asList().stream()
                .map(e -> e.getAsString()).toList());
    }

    @Test
    void framing() {
        JsonObject m = Protocol.message("x");
        m.addProperty("s", "a".repeat(284));
        byte[] b = Protocol.encode(m);
        // The compact JSON {"t":"x","s":""} is 16 bytes; with 284 letters it is 300. 300 as a
        // varint is 0xAC 0x02, giving 302 bytes in all.
        assertEquals(302, b.length);
        assertEquals((byte) 0xAC, b[0]);
        assertEquals(2, b[1]);
        assertEquals(m, Protocol.decode(b));
        // A body cut short of its length and a length whose continuation byte has nothing after it
        // both decode to null.
        assertNull(Protocol.decode(Arrays.copyOf(b, 200)));
        assertNull(Protocol.decode(new byte[] {(byte) 0xAC}));
        byte[] five = {(byte) 0x82, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0, '{', '}'};
        // A length written in the full five varint bytes still decodes (here to 2); a sixth byte
        // makes it invalid.
        assertEquals(new JsonObject(), Protocol.decode(five));
        assertNull(Protocol.decode(new byte[] {(byte) 0x82, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0, '{', '}'}));
        // A well-framed body that is a JSON array rather than an object is rejected.
        assertNull(Protocol.decode(new byte[] {3, '[', '1', ']'}));
    }
}
