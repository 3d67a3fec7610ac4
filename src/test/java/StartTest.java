import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest {
    @Test
    public void asksForSoundThenShowsSplashesLoadsAndOpensMainMenu() throws Exception {
        Phone.start();
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(GameCanvas.soundEnabled);
        Phone.waitFor(Phone.INTRO_A);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.INTRO_B);
        assertNotNull("l.png is shown", GameCanvas.background);
        Phone.waitFor(Phone.LOADING);
        assertNotNull("s.jpg is shown", GameCanvas.background);
        Phone.waitFor(Phone.MAIN_MENU);
        assertTrue(GameCanvas.imagesLoaded);
        for (int i = 0; i < 12; ++i) {
            assertEquals("image " + i, i != 8, Phone.canvas.images[i] != null);
        }
        assertSame(Phone.canvas, Phone.current());
        assertEquals("new game is chosen without a saved game", 1, GameCanvas.menuChoice);
        Phone.reloaded();
        assertFalse("the sound choice is saved", GameCanvas.soundEnabled);
    }
}
