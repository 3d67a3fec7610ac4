/*
 * Starts the game, chooses the last main-menu entry and waits up to 15 seconds for the emulator's
 * current MIDlet to stop being the game's.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertNotSame;

public class ExitTest {
    @Test
    public void lastEntryOfMainMenuEndsTheMidlet() throws Exception {
        Phone.startToMainMenu();
        Phone.choose(6);
        long deadline = System.currentTimeMillis() + 15000;
        // Polls every 20 ms instead of asserting at once, because ending the MIDlet takes effect
        // some frames after the key press.
        while (MIDletBridge.getCurrentMIDlet() == GameMidlet.midlet && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertNotSame(GameMidlet.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
