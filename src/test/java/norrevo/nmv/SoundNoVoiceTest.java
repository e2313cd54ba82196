/*
 * Runs the play command with voice() turned off and checks that the player is told Plasmo Voice is
 * needed and that nothing is played.
 */
package norrevo.nmv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 30 on a server without PlasmoVoice: the player says it needs it. */
class SoundNoVoiceTest extends PluginTest {
    /**
     * Overrides the base class's voice hook so that this class runs without Plasmo Voice.
     */
    @Override
    boolean voice() {
        return false;
    }

    @Test
    void playerNeedsPlasmoVoice() {
        Player bob = server.join("Bob", false);
        cmd(console(), "nmvsound play world 2 64 2 16 sound:jester_laugh");
        server.await();
        assertEquals("Звуковому проигрывателю нужен Plasmo Voice на сервере", lastSent(bob, "actionbar"));
        assertTrue(logged(" plays ").isEmpty());
    }
}
