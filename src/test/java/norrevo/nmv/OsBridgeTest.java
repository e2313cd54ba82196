/*
 * Checks the two-way bridge between the console and the mod. Console nmvos commands build a
 * message step by step and deliver it to a modded player, and the mod's os replies come back as
 * nbos commands dispatched from the console. The second test lists which senders, targets and
 * reply fields are rejected or trimmed.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 28: /nmvos from the console to a mod, and the mod's os reply as an nbos console command. */
class OsBridgeTest extends PluginTest {

    @Test
    void consoleMessageToModAndReplyToConsole() {
        Player steve = modded("Steve", false);
        // The begin arguments give the message type ("mail") and its key. Later steps name the
        // player as "steve" or "STEVE", so the name is matched without regard to case, and only
        // end sends the message.
        cmd(console(), "nmvos begin Steve mail inbox");
        // The &-colour codes become §-codes in the delivered title.
        cmd(console(), "nmvos field steve title &4Hi &eyou");
        cmd(console(), "nmvos line Steve one &atwo");
        cmd(console(), "nmvos item STEVE gem");
        cmd(console(), "nmvos end Steve");
        JsonObject m = last(steve, "mail");
        assertEquals("inbox", m.get("key").getAsString());
        assertEquals("§4Hi §eyou", m.get("title").getAsString());
        assertEquals("one §atwo", m.getAsJsonArray("lines").get(0).getAsString());
        assertEquals("gem", m.getAsJsonArray("items").get(0).getAsString());

        // The reply turns into the console command "nbos <player> <act> <key> <a> <b>", with the
        // CRLF in b replaced by ¶; the log line records it as dispatched by CONSOLE.
        mod(steve, "{'t':'os','act':'open','key':'mail.1','a':'hi there','b':'l1\\r\\nl2'}");
        assertEquals(1, logged("unknown command from CONSOLE: nbos Steve open mail.1 hi there l1¶l2").size());
    }

    @Test
    void refusedSendersTargetsAndWords() {
        Player steve = modded("Steve", true);
        Player alex = server.join("Alex", false);
        // An operator player cannot send through nmvos, and Alex has no mod, so only the console
        // message to Steve arrives.
        cmd(steve, "nmvos begin Steve os k");
        cmd(steve, "nmvos end Steve");
        cmd(console(), "nmvos begin Alex os k");
        cmd(console(), "nmvos end Alex");
        cmd(console(), "nmvos begin Steve os k");
        cmd(console(), "nmvos end Steve");
        assertEquals(1, got(steve, "os").size());
        assertTrue(alex.received().isEmpty());

        // An act containing a space, a missing key, and a key that is not a string each produce no
        // nbos command.
        mod(steve, "{'t':'os','act':'a b','key':'k'}");
        mod(steve, "{'t':'os','act':'open'}");
        mod(steve, "{'t':'os','act':'open','key':{'x':1},'a':'1'}");
        assertTrue(logged("nbos").isEmpty());
        // A 250-character a is cut to 200 characters.
        mod(steve, "{'t':'os','act':'open','key':'k','a':'" + "x".repeat(250) + "','b':'only'}");
        assertEquals(1, logged("nbos Steve open k " + "x".repeat(200) + " only").size());
        // When a is missing it is left out, so b follows the key directly.
        mod(steve, "{'t':'os','act':'open','key':'k','b':'only b'}");
        assertEquals(1, logged("CONSOLE: nbos Steve open k only b").size());
    }
}
