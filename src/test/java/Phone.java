import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs GameMidlet in MicroEmulator's headless mode, once for each test class, and presses the
 * phone's keys the way a player does.
 */
public class Phone {
    /**
     * These mirror values of GameCanvas.screen, and only the screens the tests wait for are
     * listed.
     */
    static final int INTRO_A = 1;
    static final int INTRO_B = 2;
    static final int MAIN_MENU = 3;
    static final int GAME = 5;
    static final int LEVEL_COMPLETE = 6;
    static final int SETTINGS = 8;
    static final int HELP = 11;
    static final int READY = 13;
    static final int GAME_OVER = 15;
    static final int LOADING = 16;
    static final int OPTIONS_MENU = 17;
    static final int PAUSE_SETTINGS = 18;
    static final int TITLE = 19;
    static final int GALLERY = 20;

    /**
     * Soft-key codes of the emulated device. Number keys 2, 8, 4, 6 and 5 serve as up, down, left,
     * right and fire.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int FIRE = Canvas.KEY_NUM5;

    /**
     * The value of an empty board cell or held slot.
     */
    static final int EMPTY = -1979;

    static GameCanvas canvas;

    /** Starts the MIDlet and waits for the sound question. */
    static void start() throws Exception {
        // A 128 by 128 screen. The system class loader lets the tests read and set the same
        // GameCanvas static fields that the running game uses.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "128", "GameMidlet"});
        long deadline = System.currentTimeMillis() + 20000;
        // TITLE is the screen with the sound question.
        while (!(current() instanceof GameCanvas) || GameCanvas.screen != TITLE) {
            if (System.currentTimeMillis() > deadline) {
                fail("the game did not open on the sound question");
            }
            Thread.sleep(20);
        }
        canvas = (GameCanvas) current();
    }

    /** Starts the MIDlet, answers the sound question with yes and skips the splashes. */
    static void startToMainMenu() throws Exception {
        start();
        // The left soft key answers yes.
        press(SOFT_LEFT);
        while (GameCanvas.screen != MAIN_MENU) {
            int screen = GameCanvas.screen;
            // Each splash is skipped with FIRE. Waiting for the screen to change keeps one press
            // from landing on two screens.
            press(FIRE);
            waitFor(screen, false);
        }
    }

    static Displayable current() {
        return GameMidlet.midlet == null ? null : Display.getDisplay(GameMidlet.midlet).getCurrent();
    }

    /** Presses and, a few frames later, releases a key on the current screen. */
    static void press(int keyCode) throws InterruptedException {
        DisplayAccess keys = MIDletBridge.getMIDletAccess(GameMidlet.midlet).getDisplayAccess();
        keys.keyPressed(keyCode);
        // The key is held across several frames so that the game loop sees it, then the test
        // pauses before the next key.
        Thread.sleep(150);
        keys.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; ++i) {
            press(keyCode);
        }
    }

    /** Waits until GameCanvas.screen is (or, with is false, is no longer) the given screen. */
    static void waitFor(int screen, boolean is) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        // is chooses between waiting for the screen and waiting for it to go away. The test fails
        // after 15 seconds.
        while ((GameCanvas.screen == screen) != is) {
            if (System.currentTimeMillis() > deadline) {
                fail("screen " + GameCanvas.screen + (is ? " never became " : " never left ") + screen);
            }
            Thread.sleep(20);
        }
    }

    static void waitFor(int screen) throws InterruptedException {
        waitFor(screen, true);
    }

    static void waitForCurrent(Class type) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!type.isInstance(current())) {
            if (System.currentTimeMillis() > deadline) {
                fail(type.getName() + " never came on the screen, " + current() + " is there");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the task on the event thread, between two frames of the game, and waits for it. */
    static void onEventThread(final Runnable task) throws InterruptedException {
        // The array is the flag the anonymous class can set, and also the lock for waiting.
        final boolean[] done = {false};
        // callSerially runs the task on the event thread, so it does not interleave with a frame.
        Display.getDisplay(GameMidlet.midlet).callSerially(new Runnable() {
            public void run() {
                task.run();
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long deadline = System.currentTimeMillis() + 15000;
            while (!done[0] && System.currentTimeMillis() < deadline) {
                // The timed wait lets the deadline be checked even if no notify ever comes.
                done.wait(100);
            }
        }
        if (!done[0]) {
            fail("the event thread did not run the task");
        }
    }

    /** A second GameCanvas, which reads the settings and high scores again from the record stores. */
    static GameCanvas reloaded() throws InterruptedException {
        final GameCanvas[] made = {null};
        onEventThread(new Runnable() {
            public void run() {
                int screen = GameCanvas.screen;
                made[0] = new GameCanvas();
                // The constructor can change the shared screen field. Putting it back keeps the
                // running game on its screen.
                GameCanvas.screen = screen;
            }
        });
        return made[0];
    }

    /** Leaves whatever screen a test ended on for the main menu, as a player would. */
    static void toMainMenu() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (current() != canvas || GameCanvas.screen != MAIN_MENU) {
            int screen = GameCanvas.screen;
            if (System.currentTimeMillis() > deadline) {
                fail("no way back to the main menu from screen " + screen);
            }
            // In the options menu, entry 3 leads to the main menu. After a game over the right
            // soft key moves on, READY and LEVEL_COMPLETE advance with FIRE, and other screens go
            // back with the left soft key.
            if (screen == OPTIONS_MENU) {
                choose(3);
            } else if (screen == GAME_OVER) {
                press(SOFT_RIGHT);
            } else if (screen == READY || screen == LEVEL_COMPLETE) {
                press(FIRE);
            } else {
                press(SOFT_LEFT);
            }
        }
    }

    /** Chooses an entry of the main menu from wherever the choice stands. */
    static void choose(int entry) throws InterruptedException {
        while (GameCanvas.menuChoice != entry) {
            // Moves one step at a time and relies on menuChoice changing with each press.
            press(GameCanvas.menuChoice < entry ? DOWN : UP);
        }
        press(FIRE);
    }
}
