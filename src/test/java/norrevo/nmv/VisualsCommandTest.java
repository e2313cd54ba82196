/*
 * Checks /visuals commands. The access part covers its three modes, the rule that only the owner
 * may change it, and a reload that rereads access.yml, presets.json and world.json and sends the
 * results to clients. The world part covers adding, listing, removing and clearing entries, wrong
 * arguments and tab completion. The telescope, preset, remove, clear, rain and players commands
 * are checked by what each affected client receives.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 13-16: /visuals access, reload, world, telescope and the effects by command. */
class VisualsCommandTest extends PluginTest {

    /**
     * Gives the last console reply; it fails with an index error if nothing was logged.
     */
    private String lastConsole() {
        List<String> lines = logged("[console] ");
        return lines.get(lines.size() - 1);
    }

    private JsonObject worldFile() throws IOException {
        return JsonParser.parseString(Files.readString(data("world.json"))).getAsJsonObject();
    }

    @Test
    void accessIsShownChangedByTheOwnerAndReloaded() throws IOException {
        Player owner = modded("Steve", true);
        Player alex = modded("Alex", false);
        cmd(alex, "visuals access");
        assertEquals("Только для админов", lastSent(alex, "chat"));

        cmd(owner, "visuals access mode list");
        cmd(owner, "visuals access add Alex");
        assertTrue(Files.readString(data("access.yml")).contains("mode: list"));
        // List mode plus adding Alex makes him an admin, and the mode is saved to access.yml.
        assertTrue(NmvPlugin.isAdmin(alex));
        cmd(alex, "visuals access");
        // Stored names are shown in lower case.
        assertEquals("Доступ к панели: list игроки: alex", lastSent(alex, "chat"));
        cmd(alex, "visuals access remove alex");
        // Alex is an admin now but still can't change access, which only the owner may do.
        assertEquals("Менять доступ может только владелец сервера", lastSent(alex, "chat"));
        cmd(console(), "visuals access mode everyone");
        // An unknown mode is answered with the three valid ones.
        assertTrue(lastConsole().endsWith("Режим: ops, list, permission"));

        // Правки на диске вступают в силу после reload.
        Files.writeString(data("access.yml"), "mode: permission\nplayers: []\n");
        Files.writeString(data("presets.json"), "[{\"name\":\"mine\",\"effects\":[{\"type\":\"dark\"}]}]");
        Files.writeString(data("world.json"), "{\"entries\":[{\"id\":\"disk\",\"kind\":\"effect\",\"expires\":0,\"created\":0}]}");
        cmd(console(), "visuals reload");
        // The reread world is sent to Alex straight away.
        assertEquals("disk", last(alex, "world").getAsJsonArray("entries").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(AccessList.Mode.PERMISSION, NmvPlugin.access().mode());
        assertTrue(NmvPlugin.access().players().isEmpty());
        assertEquals("dark", plugin.presets().get("mine").getAsJsonArray("effects").get(0)
                .getAsJsonObject().get("type").getAsString());
        // The owner's latest sync carries the preset read from disk.
        assertTrue(got(owner, "sync").get(got(owner, "sync").size() - 1).toString().contains("\"mine\""));
    }

    @Test
    void worldSubcommandsAddListRemoveAndComplete() throws IOException {
        Player steve = modded("Steve", true);
        // The decimal comma in strength=0,5 is read as 0.5.
        cmd(steve, "visuals world effect e1 bright strength=0,5 duration=60");
        cmd(console(), "visuals world sky s1 dots points=10:-40:#fff;20:-30");
        cmd(console(), "visuals world block b1 static zone=0,60,0:2,62,2");
        cmd(console(), "visuals world target t1 glow value=Alex viewers=only players=Alex");
        JsonObject e1 = worldFile().getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals(0.5, e1.getAsJsonArray("effects").get(0).getAsJsonObject().get("strength").getAsDouble());
        assertEquals(4, worldFile().getAsJsonArray("entries").size());
        // t1 is only for Alex: Steve is an admin and still sees it.
        assertEquals(4, last(steve, "world").getAsJsonArray("entries").size());

        cmd(console(), "visuals world list");
        // An entry added for 60 seconds is listed with 59 s left.
        assertTrue(logged("[console] • e1 effect — Эффект: bright (59 с)").size() == 1);
        cmd(console(), "visuals world target t2 nope");
        assertTrue(lastConsole().contains("Цели: glow, static"));
        cmd(console(), "visuals world block b2 static");
        assertTrue(lastConsole().contains("Укажите блоки"));
        cmd(console(), "visuals world bogus");
        assertTrue(lastConsole().contains("duration=<секунды>"));

        cmd(console(), "visuals world clear sky");
        cmd(console(), "visuals world remove e1");
        assertEquals(List.of("b1", "t1"), worldFile().getAsJsonArray("entries").asList().stream()
                .map(e -> e.getAsJsonObject().get("id").getAsString()).toList());
        assertEquals(WorldCommand.ACTIONS, server.complete(console(), "visuals world "));
        assertEquals(List.of("b1", "t1"), server.complete(console(), "visuals world remove "));
        assertEquals(List.of("ops", "list", "permission"), server.complete(console(), "visuals access mode "));
        // Player completion offers all plus the online players, here only Steve.
        assertEquals(List.of("all", "Steve"), server.complete(console(), "visuals clear "));
    }

    @Test
    void telescopeSubcommandGoesToThePlayer() throws IOException {
        Player steve = modded("Steve", true);
        cmd(console(), "visuals world sky s1 dots points=0:-45:#fff");
        // Steve looks at yaw 0, pitch -45, the position of the one point of s1, so describe names
        // that star s1-1.
        steve.teleport(new Location(steve.getWorld(), 0.5, 64, 0.5, 0, -45));
        cmd(console(), "visuals telescope describe Steve Яркая звезда");
        assertEquals("Описание записано: Звезда s1-1", lastSent(steve, "chat"));
        assertEquals("Яркая звезда", worldFile().getAsJsonArray("entries").get(0).getAsJsonObject()
                .getAsJsonObject("sky").getAsJsonArray("points").get(0).getAsJsonObject().get("desc").getAsString());

        steve.getInventory().setItemInMainHand(new ItemStack(Material.PAPER, 2));
        cmd(console(), "visuals telescope record Steve");
        // record needs paper in the main hand and reports the star in view.
        assertEquals("Записано на бумагу: Звезда s1-1", lastSent(steve, "actionbar"));
        cmd(console(), "visuals telescope record Nobody");
        assertTrue(lastConsole().endsWith("Игрок не в сети: Nobody"));
        cmd(console(), "visuals telescope stars");
        assertTrue(lastConsole().contains("weather|stars|record|describe"));
    }

    @Test
    void effectsByCommandReachTheTargets() {
        Player steve = modded("Steve", true);
        Player alex = modded("Alex", false);
        cmd(console(), "visuals preset confusion Alex 100");
        assertEquals(100, last(alex, "apply").get("duration").getAsInt());
        // Only the named target gets the preset.
        assertNull(last(steve, "apply"));
        assertTrue(lastConsole().endsWith("Пресет confusion выдан: Alex"));
        // A tick count that isn't a whole number is refused.
        cmd(console(), "visuals preset confusion all x");
        assertTrue(lastConsole().endsWith("Тики — целое число"));
        cmd(console(), "visuals preset nope");
        assertTrue(lastConsole().endsWith("Нет такого пресета: nope"));

        int syncs = got(steve, "sync").size();
        cmd(steve, "visuals remove foo Alex,Steve");
        // remove also sends one more sync to the sender, and each target gets the id with an id:
        // prefix.
        assertEquals(syncs + 1, got(steve, "sync").size());
        assertEquals("id:foo", last(alex, "remove").get("id").getAsString());
        assertEquals("id:foo", last(steve, "remove").get("id").getAsString());
        cmd(steve, "visuals clear @a");
        // Clearing uses a 20-tick fade-out.
        assertEquals(20, last(alex, "clear").get("fadeOut").getAsInt());

        cmd(console(), "visuals rain storm");
        assertEquals("storm", last(alex, "rain").get("mode").getAsString());
        cmd(console(), "visuals rain");
        // rain with no mode reports the current mode.
        assertTrue(lastConsole().endsWith("Режим дождя: storm"));
        cmd(console(), "visuals rain none");
        assertEquals("none", last(steve, "rain").get("mode").getAsString());
        cmd(console(), "visuals players");
        assertTrue(lastConsole().endsWith("• Alex 1.0"));
        cmd(alex, "visuals players");
        // Non-admins are refused here as well.
        assertEquals("Только для админов", lastSent(alex, "chat"));
    }
}
