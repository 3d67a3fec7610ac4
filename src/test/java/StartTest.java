/*
 * Runs the game's start-up in the emulator and checks each stage in order: the sound question, two
 * intro screens, loading and the main menu. A helper polls the emulated display image for a light
 * pixel inside a rectangle, giving up after five seconds. The test presses keys and waits for
 * Phone states, asserting GameCanvas's static fields between steps, then calls Phone.reloaded and
 * checks that sound stays off.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest {
    /** Waits for a light pixel in the given part of the phone's screen. */
    private static boolean drawnIn(int x, int y, int width, int height) throws InterruptedException {
        Image screen = ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        int[] pixels = new int[width * height];
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            // A scan length of width packs each rectangle row contiguously into pixels.
            screen.getRGB(pixels, 0, width, x, y, width, height);
            for (int i = 0; i < pixels.length; ++i) {
                // Only the low byte of the ARGB value, the blue channel, is tested, so any pixel
                // with blue above 128 counts as light.
                if ((pixels[i] & 0xff) > 0x80) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void asksForSoundThenShowsSplashesLoadsAndOpensMainMenu() throws Exception {
        Phone.start();
        assertTrue("\"no\" is drawn at the bottom right", drawnIn(100, 112, 28, 16));
        // Answering with the right soft key turns sound off.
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
            // Every image must be loaded except index 8, which must stay null.
            assertEquals("image " + i, i != 8, Phone.canvas.images[i] != null);
        }
        assertSame(Phone.canvas, Phone.current());
        assertEquals("new game is chosen without a saved game", 1, GameCanvas.menuChoice);
        Phone.reloaded();
        assertFalse("the sound choice is saved", GameCanvas.soundEnabled);
    }
}
