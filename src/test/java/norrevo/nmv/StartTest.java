/*
 * Starts the plugin and checks the modded handshake. Steve's welcome marks him as admin, lists him
 * among the modded players and carries three presets. /visuals then sends a sync and opens the
 * menu, and nmrgive puts three candies in slot 0.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The stand-in loads the plugin from plugin.yml, and the mod's handshake goes through. */
class StartTest extends PluginTest {

    @Test
    void handshakeThenPanel() {
        Player steve = modded("Steve", true);
        JsonObject welcome = last(steve, "welcome");
        assertNotNull(welcome);
        assertTrue(welcome.get("admin").getAsBoolean());
        assertEquals("Steve", welcome.getAsJsonArray("modded").get(0).getAsString());
        assertEquals(3, welcome.getAsJsonArray("presets").size());

        cmd(steve, "visuals");
        assertTrue(last(steve, "sync").get("admin").getAsBoolean());
        assertNotNull(last(steve, "open_menu"));

        cmd(console(), "nmrgive candy Steve 3");
        assertEquals(3, steve.getInventory().getItem(0).getAmount());
    }
}
