/*
 * Plays the game through key presses while arranging the board directly. arrange writes the board,
 * held blocks, column and dropDelay on the event thread between frames, so the game never sees a
 * half-written board. Each test then checks score, target, board cells, level and record stores. A
 * huge dropDelay holds the rows still, and moveRowsDown allows exactly one step. newGame starts a
 * fresh level-0 game before each test, after returning to the main menu.
 */
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        // The MIDlet is started once for the class; newGame brings it back to a fresh game for
        // each test.
        Phone.startToMainMenu();
    }

    @Before
    public void newGame() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1);
        // A new game waits on the ready screen until FIRE is pressed.
        Phone.waitFor(Phone.READY);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.GAME);
    }

    private static int cell(char c) {
        // '.' maps to EMPTY, 'b' to the bomb value 10, and a digit to its own value; for example,
        // '4' gives 4.
        return c == '.' ? Phone.EMPTY : c == 'b' ? 10 : c - '0';
    }

    /**
     * Lays out the board, rows from the top (a digit is a block's colour, b a bomb, . nothing),
     * the held blocks and the player's column, and holds the rows still.
     */
    private static void arrange(final String[] rows, final String held, final int column) throws InterruptedException {
        Phone.onEventThread(new Runnable() {
            public void run() {
                // The board has 12 rows of 8 columns. Rows past the given strings are emptied.
                for (int r = 0; r < 12; ++r) {
                    for (int c = 0; c < 8; ++c) {
                        GameCanvas.board[r][c] = r < rows.length ? cell(rows[r].charAt(c)) : Phone.EMPTY;
                    }
                }
                for (int i = 0; i < 12; ++i) {
                    // Held blocks fill from slot 0 and the rest of the 12 slots are emptied.
                    GameCanvas.heldBlocks[i] = i < held.length() ? cell(held.charAt(i)) : Phone.EMPTY;
                }
                GameCanvas.column = column;
                // A huge delay keeps the rows from creeping down while the test presses keys.
                GameCanvas.dropDelay = 1000000;
            }
        });
    }

    /** Empties the board but for one block in the given row. */
    private static void arrangeOneBlock(int row) throws InterruptedException {
        // The array is row + 1 long so the target row exists; the block is colour 4 in column 3.
        String[] rows = new String[row + 1];
        Arrays.fill(rows, "........");
        rows[row] = "...4....";
        arrange(rows, "", 0);
    }

    /** Lets the rows move down a step at the next frame, and waits for that frame. */
    private static void moveRowsDown() throws InterruptedException {
        Phone.onEventThread(new Runnable() {
            public void run() {
                // A delay of 0 makes the next frame move the rows.
                GameCanvas.dropDelay = 0;
            }
        });
        long deadline = System.currentTimeMillis() + 15000;
        // The game sets dropDelay above 0 again once it has moved the rows, which is the sign the
        // step happened.
        while (GameCanvas.dropDelay <= 0) {
            assertTrue("the rows never moved", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static int held() {
        int count = 0;
        for (int i = 0; i < 12; ++i) {
            if (GameCanvas.heldBlocks[i] != Phone.EMPTY) {
                ++count;
            }
        }
        return count;
    }

    private static boolean savedGameExists() throws Exception {
        // listRecordStores can return null when there are none, hence the null check; the saved
        // game lives in store "C".
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; ++i) {
            if (stores[i].equals("C")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newGameMovesThePlayerPicksUpARunAndPutsItBack() throws Exception {
        assertEquals(0, GameCanvas.level);
        assertEquals(50, GameCanvas.targetBlocks);
        // Column 0 holds 2 over two 1s. FIRE takes the lowest run of one colour, the two 1s, and
        // leaves the 2.
        arrange(new String[] {"23......", "1.......", "1......."}, "", 0);
        Phone.press(Phone.LEFT);
        // Left from column 0 wraps round to column 7.
        assertEquals("wraps to the last column", 7, GameCanvas.column);
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameCanvas.column);
        Phone.press(Phone.FIRE);
        assertEquals(2, held());
        assertEquals(1, GameCanvas.heldBlocks[0]);
        assertEquals(Phone.EMPTY, GameCanvas.board[1][0]);
        assertEquals(2, GameCanvas.board[0][0]);
        Phone.press(Phone.RIGHT);
        // Column 1 holds only a 3, so the two 1s go in below it at rows 1 and 2. A run of two
        // clears nothing, so score and target stay put.
        Phone.press(Phone.FIRE);
        assertEquals(0, held());
        assertEquals(1, GameCanvas.board[1][1]);
        assertEquals(1, GameCanvas.board[2][1]);
        assertEquals(0, GameCanvas.score);
        assertEquals(50, GameCanvas.targetBlocks);
    }

    @Test
    public void fourOrMoreTouchingBlocksClearForMorePointsTheLargerTheRun() throws Exception {
        int[] sizes = {4, 6, 8, 10};
        int[] points = {10, 15, 20, 30};
        for (int i = 0; i < sizes.length; ++i) {
            // sizes[i] - 1 blocks of colour 1 plus the held 1 make a run of sizes[i]. For example,
            // 10 blocks at 30 each score 300 and take 10 off the target.
            String[] rows = new String[sizes[i] - 1];
            for (int r = 0; r < rows.length; ++r) {
                rows[r] = "1.......";
            }
            arrange(rows, "1", 0);
            int score = GameCanvas.score;
            int target = GameCanvas.targetBlocks;
            Phone.press(Phone.FIRE);
            assertEquals(sizes[i] + " blocks", sizes[i] * points[i], GameCanvas.score - score);
            assertEquals(target - sizes[i], GameCanvas.targetBlocks);
            assertEquals(Phone.EMPTY, GameCanvas.board[0][0]);
        }
    }

    @Test
    public void aBombIsPickedUpAloneAndClearsTheColumnItIsPutUnder() throws Exception {
        // Column 0 has 1 over a bomb, so the bomb is picked up alone and the 1 above it stays.
        arrange(new String[] {"1b3.....", "b13.....", ".12....."}, "", 0);
        Phone.press(Phone.FIRE);
        assertEquals(1, held());
        assertEquals(10, GameCanvas.heldBlocks[0]);
        assertEquals(1, GameCanvas.board[0][0]);
        Phone.press(Phone.RIGHT, 2);
        // Column 2 (3, 3, 2) is wiped out by the bomb, three blocks for 30 points.
        Phone.press(Phone.FIRE);
        assertEquals(0, held());
        for (int r = 0; r < 12; ++r) {
            assertEquals(Phone.EMPTY, GameCanvas.board[r][2]);
        }
        assertEquals(30, GameCanvas.score);
        Phone.press(Phone.LEFT);
        // Column 1 is bomb, 1, 1. Only the two 1s come up, since the run stops at the bomb.
        Phone.press(Phone.FIRE);
        assertEquals("a run stops at a bomb", 2, held());
        assertEquals(10, GameCanvas.board[0][1]);
    }

    @Test
    public void blocksThatCloseUpAndClearAgainScoreACombo() throws Exception {
        // The held 1 completes four 1s down column 0 plus the 1 beside them in column 1, five in
        // all. The 2s in column 1 then close up next to the 2 at the top of column 0, four in all,
        // which clears again as a combo.
        arrange(new String[] {"22...3..", "11...4..", "12......", "12......"}, "1", 0);
        int target = GameCanvas.targetBlocks;
        Phone.press(Phone.FIRE);
        assertEquals("5 blocks, then 4 and a combo of one", 50 + 40 + 500, GameCanvas.score);
        assertEquals(target - 5 - 4 - 5, GameCanvas.targetBlocks);
        // After the combo, the whole board has moved up a row, so column 5's 4 is now at row 0.
        assertEquals("the board lifts a row", 4, GameCanvas.board[0][5]);
        assertEquals(Phone.EMPTY, GameCanvas.board[1][5]);
        assertEquals(Phone.EMPTY, GameCanvas.board[0][1]);

        // The two held 1s join the 1s in column 1, four in all. Column 1's 4 and 5 then close up
        // under its 3, and that 5 joins column 2's three 5s.
        arrange(new String[] {"235.....", ".15.....", ".15.....", ".4......", ".5......"}, "11", 0);
        int score = GameCanvas.score;
        Phone.press(Phone.FIRE);
        assertEquals("blocks below a gap of two close up and the lower one clears with its colour", 40 + 40 + 500, GameCanvas.score - score);
        assertEquals(4, GameCanvas.board[0][1]);
        assertEquals(Phone.EMPTY, GameCanvas.board[0][2]);
    }

    @Test
    public void clearingTheTargetEndsTheLevelUnlocksAPictureAndSaves() throws Exception {
        // A run of four against a target of 4 finishes level 1.
        arrange(new String[] {"1.......", "1.......", "1......."}, "1", 0);
        Phone.onEventThread(new Runnable() {
            public void run() {
                GameCanvas.level = 1;
                GameCanvas.targetBlocks = 4;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.LEVEL_COMPLETE);
        assertEquals(2, GameCanvas.level);
        assertNotNull("b0.jpg", GameCanvas.levelImage);
        assertEquals(1, GameCanvas.unlockedPictures);
        Phone.press(Phone.FIRE);
        // The first FIRE shows the picture alone and stays on the level-complete screen; the
        // second goes on to the next level.
        assertTrue("the picture alone", GameCanvas.levelCompleteShown);
        assertEquals(Phone.LEVEL_COMPLETE, GameCanvas.screen);
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone.READY);
        // The next level asks for 70 blocks, where level 0 asked for 50.
        assertEquals(70, GameCanvas.targetBlocks);
        assertTrue(savedGameExists());
        // Clearing the static count and reloading proves the unlocked picture was stored, not just
        // held in memory.
        GameCanvas.unlockedPictures = 0;
        Phone.reloaded();
        assertEquals("the gallery keeps the picture", 1, GameCanvas.unlockedPictures);
    }

    @Test
    public void rowsCreepDownUntilABlockIsOnTheRedLineThenTheGameIsOver() throws Exception {
        // A lone block sits in row 10, one step above the bottom row.
        arrangeOneBlock(10);
        moveRowsDown();
        // One step moves the block to row 11 and brings in a full new row at the top.
        assertEquals(4, GameCanvas.board[11][3]);
        for (int c = 0; c < 8; ++c) {
            assertTrue("a new row", GameCanvas.board[0][c] != Phone.EMPTY);
        }
        assertEquals(Phone.GAME, GameCanvas.screen);
        // A second step pushes the block past the bottom, which ends the game and removes the
        // saved game.
        moveRowsDown();
        Phone.waitFor(Phone.GAME_OVER);
        assertFalse("the saved game is gone", savedGameExists());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(Phone.MAIN_MENU);
        assertSame("a score of 0 makes no high score", Phone.canvas, Phone.current());
        assertNull(Phone.canvas.menu);
    }

    @Test
    public void aScoreThatBeatsTheTableIsNamedAndKept() throws Exception {
        // A lone block sits in the bottom row, so the next step ends the game.
        arrangeOneBlock(11);
        Phone.onEventThread(new Runnable() {
            public void run() {
                GameCanvas.score = 12345;
            }
        });
        moveRowsDown();
        Phone.waitFor(Phone.GAME_OVER);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForCurrent(Menu.class);
        // Two presses of 2 within a second give 'b', and three of 6 give 'o'; each press takes
        // about 250 ms.
        Phone.press(Canvas.KEY_NUM2, 2);
        Phone.press(Canvas.KEY_NUM6, 3);
        Phone.press(Phone.SOFT_RIGHT);
        Vector names = Phone.canvas.highScoreNames;
        Vector values = Phone.canvas.highScoreValues;
        assertEquals("bo", names.elementAt(2));
        assertEquals(new Integer(12345), values.elementAt(2));
        assertEquals(5, values.size());
        // 12345 goes in at row 2, and the old fourth entry, 5000, is pushed down to fifth.
        assertEquals(new Integer(5000), values.elementAt(4));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForCurrent(GameCanvas.class);
        Phone.waitFor(Phone.MAIN_MENU);
        assertEquals(5, GameCanvas.menuChoice);
        // A reloaded canvas reads the name back from the store.
        assertEquals("bo", Phone.reloaded().highScoreNames.elementAt(2));
    }

    @Test
    public void inGameMenuContinuesRestartsOpensSettingsAndLeavesForTheMainMenu() throws Exception {
        arrange(new String[] {"1......."}, "", 0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(Phone.OPTIONS_MENU);
        Phone.choose(0);
        Phone.waitFor(Phone.GAME);
        // The FIRE that chose continue is not passed on to the game as a pick-up.
        assertEquals("5 on continue picks nothing up", 0, held());
        Phone.onEventThread(new Runnable() {
            public void run() {
                // When another displayable takes the display, the game drops into its in-game
                // menu.
                Display.getDisplay(GameMidlet.midlet).setCurrent(new Form(""));
            }
        });
        Phone.waitFor(Phone.OPTIONS_MENU);
        Phone.onEventThread(new Runnable() {
            public void run() {
                Display.getDisplay(GameMidlet.midlet).setCurrent(Phone.canvas);
            }
        });
        Phone.waitForCurrent(GameCanvas.class);
        Phone.choose(2);
        Phone.waitFor(Phone.PAUSE_SETTINGS);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(Phone.OPTIONS_MENU);
        GameCanvas.score = 100;
        Phone.choose(1);
        Phone.waitFor(Phone.READY);
        // Restarting resets score and level to 0.
        assertEquals(0, GameCanvas.score);
        assertEquals(0, GameCanvas.level);
        Phone.press(Phone.FIRE);
        // The right soft key opens the in-game menu, and its entry 3 leaves for the main menu,
        // saving the game.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(3);
        Phone.waitFor(Phone.MAIN_MENU);
        assertTrue(GameCanvas.hasSavedGame);
        // With a saved game, the main menu starts on continue, entry 0.
        assertEquals("continue is chosen", 0, GameCanvas.menuChoice);
    }

    @Test
    public void continueLoadsTheSavedLevelScoreBoardAndHeldBlocks() throws Exception {
        arrange(new String[] {"12345678", "b.3....1"}, "22", 5);
        Phone.onEventThread(new Runnable() {
            public void run() {
                GameCanvas.level = 3;
                GameCanvas.score = 777;
                GameCanvas.targetBlocks = 33;
            }
        });
        // Leaving through the in-game menu saves the arranged level, score, target, column, board
        // and held blocks.
        Phone.press(Phone.SOFT_LEFT);
        Phone.choose(3);
        Phone.waitFor(Phone.MAIN_MENU);
        Phone.choose(0);
        Phone.waitFor(Phone.READY);
        assertEquals(3, GameCanvas.level);
        assertEquals(777, GameCanvas.score);
        assertEquals(33, GameCanvas.targetBlocks);
        assertEquals(5, GameCanvas.column);
        assertEquals(2, held());
        assertEquals(2, GameCanvas.heldBlocks[1]);
        assertEquals(8, GameCanvas.board[0][7]);
        assertEquals(10, GameCanvas.board[1][0]);
        assertEquals(Phone.EMPTY, GameCanvas.board[1][1]);
        // Row 2 stays empty, so rows that were never arranged are not filled in by loading.
        assertEquals(Phone.EMPTY, GameCanvas.board[2][0]);
    }
}
