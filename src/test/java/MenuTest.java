/*
 * Drives the main menu and the screens it opens through key presses on a headless emulator. It
 * checks the static state GameCanvas exposes: the menu choice, gallery page, help paging, settings
 * and high-score table. The game starts once per class, and each test begins back at the main
 * menu.
 */
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        // Starting the MIDlet is slow, so it happens once for the whole class.
        Phone.startToMainMenu();
    }

    @Before
    public void mainMenu() throws Exception {
        // Returning to the main menu before each test keeps the tests independent of their order.
        Phone.toMainMenu();
    }

    @Test
    public void mainMenuWrapsAroundAndHidesContinueWithoutASavedGame() throws Exception {
        // Without a saved game, the choice runs from 1 to 6, so Down from 6 wraps to 1 and Up from
        // 1 back to 6, never stopping on entry 0.
        assertFalse(GameCanvas.hasSavedGame);
        while (GameCanvas.menuChoice != 6) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.menuChoice);
        Phone.press(Phone.UP);
        assertEquals(6, GameCanvas.menuChoice);
    }

    @Test
    public void galleryShowsABannerUntilPicturesAreUnlockedThenPagesThroughThem() throws Exception {
        Phone.choose(2);
        Phone.waitFor(Phone.GALLERY);
        Phone.press(Phone.RIGHT);
        // With nothing unlocked, Right leaves the page at 0.
        assertEquals("no picture to page to", 0, GameCanvas.galleryPage);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(Phone.MAIN_MENU);
        assertEquals(2, GameCanvas.menuChoice);

        // Setting the static count directly unlocks two pictures, pages 0 and 1. The second Right
        // stops at page 1, so paging does not wrap.
        GameCanvas.unlockedPictures = 2;
        Phone.choose(2);
        Phone.waitFor(Phone.GALLERY);
        Phone.press(Phone.RIGHT, 2);
        assertEquals(1, GameCanvas.galleryPage);
        assertNotNull("b1.jpg is shown", GameCanvas.levelImage);
        Phone.press(Phone.LEFT, 2);
        assertEquals(0, GameCanvas.galleryPage);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.MAIN_MENU);
        // Reset so that later tests see the gallery locked again.
        GameCanvas.unlockedPictures = 0;
    }

    @Test
    public void instructionsAreWrappedToTheScreenAndPaged() throws Exception {
        Phone.choose(3);
        Phone.waitFor(Phone.HELP);
        GameCanvas canvas = Phone.canvas;
        Vector lines = canvas.wrappedLines;
        assertTrue(((String) lines.elementAt(0)).startsWith("Columns"));
        for (int i = 0; i < lines.size(); ++i) {
            // Every wrapped line must fit within 102 pixels of text width.
            assertTrue((String) lines.elementAt(i), GameCanvas.font.stringWidth((String) lines.elementAt(i)) < 102);
        }
        // The page count is the ceiling of lines over lines per page. For example, 25 lines at 8
        // per page give (25 + 7) / 8 = 4.
        assertEquals((lines.size() + canvas.linesPerPage - 1) / canvas.linesPerPage, canvas.pageCount);
        Phone.press(Phone.UP);
        // Up on the first page stays there, and pressing Down pageCount times stops on the last
        // page.
        assertEquals(0, canvas.pageIndex);
        Phone.press(Phone.DOWN, canvas.pageCount);
        assertEquals(canvas.pageCount - 1, canvas.pageIndex);
        Phone.press(Phone.UP);
        assertEquals(canvas.pageCount - 2, canvas.pageIndex);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(Phone.MAIN_MENU);
        assertEquals(3, GameCanvas.menuChoice);
    }

    @Test
    public void settingsAreSavedWithTheRightSoftKeyAndThrownAwayWithTheLeft() throws Exception {
        Phone.choose(4);
        Phone.waitFor(Phone.SETTINGS);
        boolean vibration = GameCanvas.vibrationOn;
        Phone.press(Phone.RIGHT);
        assertEquals(!vibration, GameCanvas.vibrationOn);
        // Two rows down is the volume. Six Left presses drive it to 0 and it stays there, while
        // two Right presses bring it to 10, so each step is 5.
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.LEFT, 6);
        assertEquals("volume stops at 0", 0, GameCanvas.volume);
        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(Phone.MAIN_MENU);
        assertEquals(4, GameCanvas.menuChoice);

        Phone.choose(4);
        Phone.waitFor(Phone.SETTINGS);
        Phone.press(Phone.RIGHT);
        // One Right on the saved 10 gives 15, which the left soft key then discards.
        assertEquals(15, GameCanvas.volume);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(Phone.MAIN_MENU);
        assertEquals("the change is thrown away", 10, GameCanvas.volume);

        // A fresh GameCanvas reads the stores again, proving the right soft key saved both the
        // volume and the vibration setting.
        Phone.reloaded();
        assertEquals("the saved volume is read again", 10, GameCanvas.volume);
        assertEquals(!vibration, GameCanvas.vibrationOn);
    }

    @Test
    public void highScoreTableShowsFiveEntriesAndGoesBack() throws Exception {
        Phone.choose(5);
        Phone.waitForCurrent(Menu.class);
        // The table is a separate displayable, the Menu held in canvas.menu.
        assertSame(Phone.canvas.menu, Phone.current());
        Vector values = Phone.canvas.highScoreValues;
        assertEquals(5, values.size());
        assertEquals(new Integer(20000), values.elementAt(0));
        assertEquals(new Integer(1000), values.elementAt(4));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForCurrent(GameCanvas.class);
        Phone.waitFor(Phone.MAIN_MENU);
        assertEquals(5, GameCanvas.menuChoice);
        // Going back clears the canvas' reference to the Menu.
        assertNull(Phone.canvas.menu);
    }
}
