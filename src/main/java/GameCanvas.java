/*
 * Runs a complete block-matching game on a full-screen 128 by 128 canvas: splash and loading
 * screens, main and pause menus, settings, help pages, a picture gallery, gameplay, and storage in
 * record stores. A single `screen` value decides what `run`, the key handlers and `paint` do.
 * `run` re-queues itself through `callSerially` about every 40 ms on gameplay, intro and loading
 * screens, while menu screens tick only when a key handler queues a tick. Key events set pressed
 * flags and direction bits in `inputFlags`, which `updatePlayer` reads once per tick against a 12
 * by 8 board where -1979 marks an empty cell. Settings, high scores and the saved game are kept in
 * record stores named A, B and C.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Slots are indexed by asset number, so `images[n]` holds "/n.png". `loadGameImages` fills 0
     * to 7 and 9 to 11. Drawing code reads fixed slots: 0 is the digit strip, 3 is drawn at the
     * column cursor, 6 is centred on tile 10, and 9 and 10 are HUD icons.
     */
    public Image[] images = new Image[12];

    /**
     * Total number of images in the current `loadImages` batch; `drawSplash` uses it with
     * `loadIndex` to size the loading bar.
     */
    public int imageCount = 0;

    /**
     * Index of the image being loaded, set before each load so the bar repaints with the current
     * progress.
     */
    public int loadIndex = 0;

    public static Image background;

    /**
     * Maps each key to the result of `lookupString`, so `getString` reads the string resource only
     * once per key.
     */
    public Hashtable stringCache = new Hashtable();

    /**
     * Shared scratch text. Each user calls `setLength(0)` before appending. `loadTextResource`
     * leaves the help text here for `activateMenuChoice` to wrap, so no drawing may happen between
     * those two steps.
     */
    public static final StringBuffer textBuffer = new StringBuffer();

    /**
     * Three tone arrays, chosen by `getSoundData` and passed to `Sound` as type 1. Index 0 plays
     * on clicks and pickups, 1 after a clear, and 2 after each chain step.
     */
    private static final byte[] sound1Data = {2, 74, 58, -128, 64, 0, -13, 72, 34, -61, 76, 53, 2, -84, 34, -64, 0};

    private static final byte[] sound2Data = {2, 74, 58, -128, 64, 1, 82, 72, 45, 2, 113, 73, 24, 32, -44, 18, 114, 0, 0};

    private static final byte[] sound3Data = {2, 74, 58, -128, 64, 0, -46, -56, 49, 3, -112, 35, 18, -80, 0};

    /**
     * Any index other than 0, 1 or 2 returns null.
     */
    private static byte[] getSoundData(int n) {
        if (n == 0) {
            return sound1Data;
        }
        if (n == 1) {
            return sound2Data;
        }
        if (n == 2) {
            return sound3Data;
        }
        return null;
    }

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Row pitch for all text layouts: the font baseline plus 2. For example, a baseline of 10
     * gives 12, and most boxes use `lineHeight + 1` per row.
     */
    public static int lineHeight = font.getBaselinePosition() + 2;

    /**
     * Holds one of the SCREEN_ constants. It is set to 0 while the separate Menu object is
     * displayed or the game is exiting, and for 0 `paint`, `run` and the key handlers do nothing.
     */
    public static int screen;

    /**
     * Milliseconds left on the intro and loading screens. `run` subtracts 40 per tick, so 3000
     * lasts 75 ticks, and pressing select sets it to 0 to skip.
     */
    public static int delayTimer = 3000;

    /**
     * Time at which the last tick finished. `run` only re-queues itself when less than 40 ms have
     * passed since then.
     */
    private static long lastFrameTime = 0;

    private static final int SCREEN_INTRO_A = 1;

    private static final int SCREEN_INTRO_B = 2;

    private static final int SCREEN_MAIN_MENU = 3;

    private static final int SCREEN_GAME = 5;

    private static final int SCREEN_LEVEL_COMPLETE = 6;

    private static final int SCREEN_SETTINGS = 8;

    private static final int SCREEN_HELP = 11;

    private static final int SCREEN_RESTART_LEVEL = 12;

    private static final int SCREEN_READY = 13;

    private static final int SCREEN_FINISHED = 14;

    private static final int SCREEN_GAME_OVER = 15;

    private static final int SCREEN_LOADING = 16;

    private static final int SCREEN_OPTIONS_MENU = 17;

    private static final int SCREEN_PAUSE_SETTINGS = 18;

    private static final int SCREEN_TITLE = 19;

    private static final int SCREEN_GALLERY = 20;

    /**
     * Recomputed by `updateKeyFlags` on every key event. They are true only while `keyDown` is
     * set, so a key release or `refreshScreen` turns them all off.
     */
    public static boolean softLeftPressed;

    public static boolean softRightPressed;

    public static boolean selectPressed;

    public static boolean leftPressed;

    public static boolean rightPressed;

    public static boolean upPressed;

    public static boolean downPressed;

    /**
     * Left edge of the menu boxes. `drawBackground` sets it to 25 and `menuInset` to 50, giving
     * boxes 78 pixels wide centred on the screen. Until the first `drawBackground` call both are
     * 0.
     */
    public int menuLeft = 0;

    public int menuInset = 0;

    public int panelY = 120;

    /**
     * Gates `playSound`. It is stored with `volume` and `vibrationOn` by `saveSettings`.
     */
    public static boolean soundEnabled;

    /**
     * Ranges from 0 to 100 in steps of 5 on the settings screen. `playSound` scales it to a gain.
     */
    public static byte volume;

    public static boolean vibrationOn;

    /**
     * Each method that uses a store opens it, uses it and closes it, so these handles do not keep
     * a store open between calls.
     */
    public static RecordStore settingsStore = null;

    public static RecordStore saveStore = null;

    /**
     * Parallel to `highScoreValues`: entry i here is the name for entry i there. `swapEntries`
     * swaps both vectors together to keep them aligned.
     */
    public Vector highScoreNames = new Vector();

    public Vector highScoreValues = new Vector();

    /**
     * A pool of 200 particles stored as parallel arrays. A slot is free when `particleX` is -1979.
     * Velocities are tenths of a pixel per tick, and accelerations are added to the velocity each
     * tick. The arrays start at 0 with zero life, so the first `updateParticles` pass marks every
     * slot free.
     */
    public int[] particleX = new int[200];
    public int[] particleY = new int[200];
    public int[] particleVelX = new int[200];
    public int[] particleVelY = new int[200];
    public int[] particleAccelX = new int[200];
    public int[] particleAccelY = new int[200];
    public int[] particleColor = new int[200];

    public int[] particleSize = new int[200];

    /**
     * Ticks left to live. `addParticle` picks a value from 5 to 9.
     */
    public int[] particleLife = new int[200];

    public static final Random random = new Random();

    /**
     * The one tone in use. `playSound` stops and releases it before creating the next one, so at
     * most one tone plays at a time.
     */
    private Sound sound = null;

    /**
     * A separate displayable built by `createMenu` for main menu item 5 and for high-score entry.
     * It is set back to null when not in use so its memory can be reclaimed.
     */
    public Menu menu = null;

    /**
     * Indexed by the SPRITE_ constants, which equal the image slots the sprites are cut from.
     * `loadSprites` rebuilds the array at every `startLevel` and `releaseSprites` empties it.
     */
    public Sprite[] sprites = null;

    private static final int SPRITE_SLIDER = 7;

    private static final int SPRITE_CORNERS = 1;

    private static final int SPRITE_HANDS = 2;

    private static final int SPRITE_COIN = 11;

    /**
     * These are frame numbers, not sprite indexes: two-frame sheets use frame 0 for the left piece
     * and frame 1 for the right.
     */
    private static final int SPRITE_RIGHT = 1;

    private static final int SPRITE_LEFT = 0;

    /**
     * Set after `loadGameImages`, so returning to the loading screen does not load the assets
     * again.
     */
    public static boolean imagesLoaded = false;

    /**
     * Height of the top bar, set in `startLevel` as the digit height plus 6. The board is drawn
     * starting just below it.
     */
    public static int hudHeight;

    /**
     * Cached result of `hasSavedGameRecord`, refreshed by `enterMenu`. It decides whether main
     * menu item 0 is shown and reachable.
     */
    public static boolean hasSavedGame;

    /**
     * One image shared by the gallery and the level-complete screen. Setting it to null makes
     * `drawGallery` load the current page again.
     */
    public static Image levelImage;

    /**
     * After a level that unlocks a picture, the first confirm press shows the picture alone and
     * the second press moves on.
     */
    public static boolean levelCompleteShown;

    /**
     * Zero-based gallery page; the file loaded for it is "/b<page>.jpg".
     */
    public static int galleryPage = 0;

    /**
     * Number of gallery pages that can be viewed. `updateFrame` raises it every second level, and
     * `saveSettings` stores it in the settings record.
     */
    public static int unlockedPictures = 0;

    /**
     * A snapshot of `inputFlags` that `updatePlayer` takes once per tick, just before clearing the
     * flags.
     */
    public static boolean leftHeld;

    public static boolean rightHeld;

    public static boolean upHeld;

    public static boolean downHeld;

    public static boolean fireHeld;

    /**
     * Size of one glyph in `images[0]`, a strip of ten digits. Both are set in `startLevel`.
     */
    public static int digitWidth;

    public static int digitHeight;

    public static int coinWidth;

    public static int coinHeight;

    /**
     * Cell size computed by `initBoard`. `loadSprites` needs these values to build the tile strip,
     * so `initBoard` must run first.
     */
    public static int cellWidth;

    public static int cellHeight;

    /**
     * Left edge of the board. With 8 cells of 16 pixels it works out to (128 - 128) / 2 = 0.
     */
    public static int boardX;

    public static int handWidth;

    public static int handHeight;

    public static int playerImageHeight;

    public static int sliderWidth;

    public static int sliderHeight;

    /**
     * Zero-based level; the HUD shows `level + 1`. It drives the number of block types, the target
     * count, the drop delay and which gallery picture unlocks.
     */
    public static int level;

    /**
     * `dropDelay` is the milliseconds until the board shifts one row. `dropCounter` counts
     * `getDropDelay` calls in this level, and each call shortens the next delay by 50 ms.
     * `targetBlocks` is the number of blocks left to clear; it can go below zero, and the HUD then
     * shows 0.
     */
    public static int dropDelay;
    public static int dropCounter;
    public static int targetBlocks;

    /**
     * 12 rows by 8 columns. Row 0 is drawn just under the HUD and receives each new row. Rows
     * shift toward row 11, next to the player, and a block in row 11 when a shift is due ends the
     * game. Values 0 to 9 are block types, 10 is the special block and -1979 is empty.
     */
    public static int[][] board = new int[12][8];

    /**
     * Slot lists of cells encoded as row * 8 + col. For example, row 3 column 5 is 29, which
     * decodes as 29 / 8 = 3 and 29 % 8 = 5. 96 slots fit every cell. This list collects cells to
     * remove, `checkCells` is scratch for chain checks, and `fallCells` records where gravity
     * moved blocks.
     */
    public static int[] clearCells = new int[96];

    public static int[] checkCells = new int[96];

    public static int[] fallCells = new int[96];

    /**
     * Set whenever HUD values change. `drawPlayfield` repaints the HUD band only while it is true,
     * then clears it.
     */
    public static boolean redrawNeeded;
    public static int score;

    /**
     * `column` is the player's column, 0 to 7, wrapping at both ends. `swayOffset` bobs between -2
     * and 2. A `swayDirection` of 2 means rising; any other value means falling.
     */
    public static int column;
    public static int swayOffset;
    public static int swayDirection;

    /**
     * Blocks the player is carrying. Every slot holds the same type, because pickup only adds
     * equal values and placement writes `heldBlocks[0]` for all of them.
     */
    public static int[] heldBlocks = new int[12];

    /**
     * `coinX`/`coinY` place the bonus coin. `combo` counts chain steps in the current placement.
     * `bonusTimer` is the milliseconds the coin stays visible.
     */
    public static int coinX;
    public static int coinY;
    public static int combo;
    public static int bonusTimer;

    /**
     * Four parallel tables with one entry per block value 0 to 10. `loadSprites` uses them for
     * each tile's fill, top and left edge, inner border, and bottom and right edge.
     */
    public static int[] colorLine = {14855955, 14839059, 14816065, 14816207, 7214050, 1262306, 1286626, 1303252, 4776467, 7763574, 4605510}; public static int[] colorFill = {16762905, 16744217, 16718155, 16718312, 10295807, 1658111, 1684991, 1703843, 12910361, 9145227, 0}; public static int[] colorBorder = {16766547, 16752723, 16733049, 16733166, 10507263, 5470719, 5490943, 5505013, 8322899, 11382189, 11382189}; public static int[] colorShadow = {11961610, 11947530, 11930168, 11930285, 5114550, 669878, 688822, 702116, 4044298, 5789784, 0};

    /**
     * Game action of the current key, or 9999 when there is none, as for soft keys.
     */
    private int lastGameAction = 9999;

    /**
     * Direction and fire bits gathered between ticks. `updatePlayer` clears it after reading, so
     * each press moves the player for at most one tick.
     */
    private int inputFlags = 0;

    /**
     * True between `keyPressed` and `keyReleased` or `clearKeyState`. `updateKeyFlags` reports no
     * keys while it is false.
     */
    private boolean keyDown = false;

    /**
     * Each bit is 1 shifted by the matching Canvas game-action constant: UP 1, LEFT 2, RIGHT 5,
     * DOWN 6, FIRE 8.
     */
    private static final int FLAG_LEFT  = 1 << 2;
    private static final int FLAG_RIGHT = 1 << 5;
    private static final int FLAG_UP    = 1 << 1;
    private static final int FLAG_DOWN  = 1 << 6;
    private static final int FLAG_FIRE  = 1 << 8;

    /**
     * Help text split into screen-width lines. `linesPerPage`, `pageIndex` and `pageCount` page
     * through it.
     */
    public Vector wrappedLines;

    public int linesPerPage;

    public int pageIndex;

    public int pageCount;

    /**
     * One selection index shared by the main menu and the pause menu. Every path that shows either
     * menu sets it first.
     */
    public static int menuChoice;

    /**
     * Selected row on the settings screens: 0 vibration, 1 sound, 2 volume.
     */
    public static int submenuChoice;

    /**
     * Built in the constructor. Its order must match the branches in `activateMenuChoice`, and
     * `optionMenuItems` must match `activateOptionsChoice`.
     */
    private Vector mainMenuItems = null;

    private Vector optionMenuItems = null;

    /**
     * The 11 block tiles, pre-rendered side by side. `cellSprite` cuts it into 11 frames, so a
     * frame number equals a board value.
     */
    public Image tileStrip = null;

    public Sprite cellSprite = null;

    /**
     * Loads each listed asset "/id.png" into `images[id]`. Before each load it updates `loadIndex`
     * and calls `repaintNow`, which services the repaint at once, so the loading bar advances
     * during this blocking loop. A failed load leaves that slot null.
     */
    private void loadImages(byte[] ids) {
        int len = ids.length;
        this.imageCount = len;
        for (int i = 0; i < len; ++i) {
            loadIndex = i;
            repaintNow();
            collectGarbage();
            try {
                this.images[ids[i]] = Image.createImage("/" + ids[i] + ".png");
            } catch (Exception e) {
            }
        }
    }

    private void loadGameImages() {
        // Slot 8 is not loaded.
        byte[] assetIds = {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11};
        loadImages(assetIds);
        imagesLoaded = true;
    }

    /**
     * Opens "/s.b" on every call and reads an int count followed by that many UTF key and value
     * pairs. It returns the trimmed value of the first matching key. It returns null when the key
     * is absent or the read fails. The cost grows with the key's position in the file.
     */
    private String lookupString(String key) {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/s.b");
            DataInputStream din = new DataInputStream(in);
            int count = din.readInt();
            while (count > 0) {
                String k = din.readUTF();
                String v = din.readUTF();
                if (k.equals(key)) {
                    return v.trim();
                }
                --count;
            }
        } catch (Throwable t) {
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable t) {}
            }
        }
        return null;
    }

    /**
     * Stores whatever `lookupString` returned, so a later call for the same key skips the file
     * scan.
     */
    private String getString(String key) {
        if (this.stringCache.containsKey(key)) {
            return (String) this.stringCache.get(key);
        }
        String val = lookupString(key);
        this.stringCache.put(key, val);
        return val;
    }

    private void playClick() {
        playSound(0);
    }

    /**
     * Centres within the current clip, not the screen. A caller that clips to a box gets text
     * centred in that box. For example, clip x 78 and width 50 with text 20 wide gives x = 78 + 15
     * = 93.
     */
    private static void drawCenteredText(String text, int y, Graphics g) {
        int x = g.getClipX() + (g.getClipWidth() - font.stringWidth(text)) / 2;
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Adds the clip x to the canvas width before halving. With clip x 0, a 128-wide canvas and
     * text 40 wide, x is 44.
     */
    private static void drawCenteredOnCanvas(String text, int y, Graphics g, Canvas c) {
        int x = (g.getClipX() + c.getWidth() - font.stringWidth(text)) / 2;
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the text 3 pixels in from the clip's left edge.
     */
    private static void drawLeftText(String text, int y, Graphics g) {
        g.drawString(text, g.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Right-aligns the text 3 pixels inside the clip's right edge.
     */
    private static void drawRightText(String text, int y, Graphics g) {
        int x = g.getClipX() + g.getClipWidth() - font.stringWidth(text) - 3;
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * `images[0]` holds ten equal glyphs for 0 to 9. For each digit, it clips to one glyph cell at
     * x and draws the strip shifted left by `cellW * digit`, so only that glyph shows. For
     * example, `cellW` 6 and digit 7 draws the strip at x - 42. Digits advance `cellW + 1`, and
     * other characters leave a 3-pixel gap. The clip is left on the last glyph, so callers reset
     * it.
     */
    private void drawDigits(String text, int x, int y, Graphics g) {
        int charCount = text.length();
        Image src = this.images[0];
        int cellW = this.images[0].getWidth() / 10;
        int cellH = this.images[0].getHeight();
        int idx = 0;
        while (idx < charCount) {
            char ch = text.charAt(idx);
            int digit = "0123456789".indexOf(ch);
            if (digit < 0) {
                x += 3;
            } else {
                g.setClip(x, y, cellW, cellH);
                g.drawImage(src, x - cellW * digit, y, Graphics.TOP | Graphics.LEFT);
                x += cellW + 1;
            }
            idx++;
        }
    }

    /**
     * Turns UTF-8 bytes into chars. A byte below 128 is copied as is, a lead byte below 224 takes
     * one continuation byte, and any other lead takes two. For example, C3 A9 gives ((0xC3 & 0x1F)
     * << 6) | (0xA9 & 0x3F) = 233. Each char consumes at least one byte, so an output array the
     * size of the input is enough.
     */
    private static String decodeUtf8(byte[] data) {
        int srcLen = data.length;
        char[] out = new char[srcLen];
        int count = 0;
        int i = 0;
        while (i < srcLen) {
            int c = data[i] & 0xFF;
            if (c >= 128) {
                if (c < 224) {
                    ++i;
                    c = ((c & 0x1F) << 6) | (data[i] & 0x3F);
                } else {
                    ++i;
                    c = ((c & 0x0F) << 12) | ((data[i] & 0x3F) << 6);
                    ++i;
                    c |= data[i] & 0x3F;
                    // skip the byte order mark
                    if (c == 0xFEFF) { ++i; continue; }
                }
            }
            out[count++] = (char) c;
            ++i;
        }
        return new String(out, 0, count);
    }

    /**
     * One tick of a loop driven by `Display.callSerially`. A call within 40 ms of the last
     * finished tick only re-queues itself. The loop stops while another displayable is current,
     * and `showNotify` restarts it. Screens without a case fall through without re-queuing, so
     * menu screens tick only when key handlers queue a call.
     */
    public final void run() {
        Thread.yield();
        // `lastFrameTime` is not updated on this path, so the wait lasts until 40 ms have passed.
        if (System.currentTimeMillis() - lastFrameTime < 40L) {
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
            return;
        }
        if (Display.getDisplay(GameMidlet.midlet).getCurrent() != this) {
            return;
        }
        switch (screen) {
            case SCREEN_GAME:
                // Updates the game before repainting, so the frame shows this tick's state.
                updateGame();
                repaint();
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;
            case SCREEN_INTRO_A:
                if (delayTimer > 0) {
                    delayTimer -= 40;
                } else {
                    // Drops the old image and collects garbage before loading the next, so both
                    // images are never held at once.
                    background = null;
                    collectGarbage();
                    background = loadImage("/l.png");
                    screen = SCREEN_INTRO_B;
                    delayTimer = 3000;
                    repaintNow();
                }
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;
            case SCREEN_INTRO_B:
                if (delayTimer > 0) {
                    delayTimer -= 40;
                } else {
                    background = null;
                    collectGarbage();
                    background = loadImage("/s.jpg");
                    screen = SCREEN_LOADING;
                    delayTimer = 3000;
                    repaintNow();
                }
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;
            case SCREEN_LOADING:
                // The first loading tick loads every asset synchronously. After that, `delayTimer`
                // keeps the splash on screen for its remaining time.
                if (!imagesLoaded) {
                    loadGameImages();
                }
                if (delayTimer > 0) {
                    delayTimer -= 40;
                    Display.getDisplay(GameMidlet.midlet).callSerially(this);
                    break;
                }
                // `enterMenu` queues its own tick. The direct return skips setting
                // `lastFrameTime`.
                enterMenu();
                return;
        }
        // Reached by cases that break and by every screen without a case.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Number-pad keys and game actions feed the same flags; for example, 4 and LEFT both set
     * `leftPressed`. While `keyDown` is false every flag comes out false, which is how release and
     * `clearKeyState` reset them.
     */
    private void updateKeyFlags(int keyCode) {
        softLeftPressed = keyDown && keyCode == FullCanvas.KEY_SOFTKEY1;
        softRightPressed = keyDown && keyCode == FullCanvas.KEY_SOFTKEY2;
        selectPressed = keyDown && (keyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE);
        leftPressed = keyDown && (keyCode == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT);
        rightPressed = keyDown && (keyCode == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT);
        upPressed = keyDown && (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP);
        downPressed = keyDown && (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN);
    }

    /**
     * 9999 matches no key code or game action tested here, so no flag survives.
     */
    private void clearKeyState() {
        keyDown = false;
        lastGameAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Clearing key state first makes the rest of the current `keyPressed` dispatch see no keys. A
     * press that just changed the screen is therefore not handled again by a later handler on the
     * new screen. It then repaints synchronously and queues a tick.
     */
    private void refreshScreen() {
        clearKeyState();
        repaintNow();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    /**
     * Handles gameplay and the screens that follow play. It runs last in `keyPressed`, after the
     * menu handlers.
     */
    private void handleGameKey(int keyCode) {
        updateKeyFlags(keyCode);
        switch (screen) {
            case SCREEN_GAME:
                // Corner keys 1, 3, 7 and 9 set one vertical and one horizontal bit and clear the
                // opposite ones, so a diagonal press moves on both axes.
                if (keyCode == Canvas.KEY_NUM9) {
                    inputFlags |= FLAG_DOWN;
                    inputFlags |= FLAG_RIGHT;
                    inputFlags &= ~FLAG_UP;
                    inputFlags &= ~FLAG_LEFT;
                } else if (keyCode == Canvas.KEY_NUM3) {
                    inputFlags |= FLAG_UP;
                    inputFlags |= FLAG_RIGHT;
                    inputFlags &= ~FLAG_LEFT;
                    inputFlags &= ~FLAG_DOWN;
                } else if (keyCode == Canvas.KEY_NUM7) {
                    inputFlags |= FLAG_DOWN;
                    inputFlags |= FLAG_LEFT;
                    inputFlags &= ~FLAG_UP;
                    inputFlags &= ~FLAG_RIGHT;
                } else if (keyCode == Canvas.KEY_NUM1) {
                    inputFlags |= FLAG_UP;
                    inputFlags |= FLAG_LEFT;
                    inputFlags &= ~FLAG_RIGHT;
                    inputFlags &= ~FLAG_DOWN;
                } else if (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN) {
                    inputFlags |= FLAG_DOWN;
                } else if (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP) {
                    inputFlags |= FLAG_UP;
                } else if (keyCode == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT) {
                    inputFlags |= FLAG_LEFT;
                    inputFlags &= ~FLAG_RIGHT;
                } else if (keyCode == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT) {
                    inputFlags |= FLAG_RIGHT;
                    inputFlags &= ~FLAG_LEFT;
                } else if (selectPressed) {
                    inputFlags += FLAG_FIRE;
                }

                // Either soft key during play opens the pause menu.
                if (softLeftPressed || softRightPressed) {
                    enterOptionsMenu();
                }
                break;
            case SCREEN_LEVEL_COMPLETE:
                if (softRightPressed || selectPressed) {
                    // If a picture was unlocked, the first press reveals it. The next press starts
                    // the next level, then saves it, so the save holds the freshly started level.
                    // `saveSettings` stores the new `unlockedPictures`.
                    if (levelImage != null && !levelCompleteShown) {
                        levelCompleteShown = true;
                        repaintNow();
                        break;
                    }
                    enterReadyScreen();
                    saveGame();
                    saveSettings();
                }
                break;
            case SCREEN_RESTART_LEVEL:
                // Rebuilds the current level from scratch with `startLevel`.
                if (selectPressed) {
                    startLevel();
                    screen = SCREEN_GAME;
                    refreshScreen();
                }
                break;
            case SCREEN_READY:
                if (selectPressed) {
                    screen = SCREEN_GAME;
                    refreshScreen();
                }
                break;
            case SCREEN_FINISHED:
            case SCREEN_GAME_OVER:
                // The right soft key frees the sprites and builds a Menu. If
                // `menu.isHighScore(score)` is true, the score is recorded and that menu is shown;
                // otherwise the menu is dropped. `enterMenu` then leaves this canvas on the main
                // menu for when it is shown again.
                if (softRightPressed) {
                    releaseSprites();
                    createMenu();
                    if (menu.isHighScore(score)) {
                        menu.recordScore(score);
                        Display.getDisplay(GameMidlet.midlet).setCurrent(menu);
                        menu.onShow();
                        Thread.yield();
                    } else {
                        menu = null;
                        collectGarbage();
                    }
                    enterMenu();
                    menuChoice = hasSavedGame ? 0 : 1;
                }
                break;
        }
    }

    private void releaseKey(int keyCode) {
        updateKeyFlags(keyCode);
    }

    /**
     * Soft keys skip `getGameAction`, so they never count as a game action. The three handlers run
     * in a fixed order, and each one recomputes the flags and acts only on its own screens.
     */
    public final void keyPressed(int keyCode) {
        this.keyDown = true;
        this.lastGameAction = 9999;
        if (keyCode != FullCanvas.KEY_SOFTKEY1 && keyCode != FullCanvas.KEY_SOFTKEY2) {
            this.lastGameAction = getGameAction(keyCode);
        }
        handleIntroKey(keyCode);
        handleSelectionKey(keyCode);
        handleGameKey(keyCode);
    }

    /**
     * On the splash screens, select zeroes `delayTimer` so the next tick advances. On the title
     * screen, the two soft keys turn sound on or off, save that choice and start the intro.
     * `refreshScreen` runs there for any key.
     */
    private void handleIntroKey(int keyCode) {
        switch (screen) {
            case SCREEN_INTRO_A:
            case SCREEN_INTRO_B:
            case SCREEN_LOADING:
                updateKeyFlags(keyCode);
                if (selectPressed) {
                    delayTimer = 0;
                }
                break;
            case SCREEN_TITLE:
                if (keyCode == FullCanvas.KEY_SOFTKEY1) {
                    soundEnabled = true;
                    saveSettings();
                    screen = SCREEN_INTRO_A;
                    delayTimer = 3000;
                }
                if (keyCode == FullCanvas.KEY_SOFTKEY2) {
                    soundEnabled = false;
                    saveSettings();
                    screen = SCREEN_INTRO_A;
                    delayTimer = 3000;
                }
                refreshScreen();
                break;
        }
    }

    /**
     * Acts on main menu item `menuChoice`: 0 continues the saved game, 1 starts a new game, 2
     * opens the gallery at page 0, 3 shows help, 4 opens settings, 5 shows the Menu object and 6
     * exits. After `loadGame`, `menuChoice` is still 0, so none of the later branches match.
     */
    private void activateMenuChoice() {
        if (menuChoice == 0) {
            loadGame();
        }
        if (menuChoice == 1) {
            startNewGame();
        } else if (menuChoice == 2) {
            galleryPage = 0;
            levelImage = null;
            screen = SCREEN_GALLERY;
        } else if (menuChoice == 3) {
            wrappedLines = null;
            collectGarbage();
            loadTextResource("/ins.d");
            // Worked example: with `lineHeight` 12, `lineH` and `border` are both 13, so (128 -
            // 26) / 13 = 7 rows, minus 1 for the title, gives 6 lines per page. With 20 wrapped
            // lines, 20 / 6 = 3 full pages plus one for the remaining 2 lines makes 4 pages.
            int lineH = lineHeight + 1;
            int border = lineHeight + 1;
            linesPerPage = ((128 - 2 * border) / lineH) - 1;
            wrappedLines = wrapText(textBuffer.toString(), 102);
            pageCount = wrappedLines.size() / linesPerPage
                      + ((wrappedLines.size() % linesPerPage > 0) ? 1 : 0);
            pageIndex = 0;
            screen = SCREEN_HELP;
        } else if (menuChoice == 4) {
            screen = SCREEN_SETTINGS;
        } else if (menuChoice == 5) {
            // With `screen` at 0, this canvas draws and ticks nothing while the Menu object is
            // displayed; `returnToMenu` brings it back.
            screen = 0;
            createMenu();
            Display.getDisplay(GameMidlet.midlet).setCurrent(menu);
            menu.onShow();
            Thread.yield();
        } else if (menuChoice == 6) {
            screen = 0;
            GameMidlet.exitGame();
        }
    }

    /**
     * Acts on pause menu item `menuChoice`: 0 resumes play and queues a tick to restart the loop,
     * 1 restarts at level 0 through the ready screen, 2 opens settings over the playfield, and 3
     * saves, frees the sprites and returns to the main menu. Only one branch runs, because each
     * branch's value of `menuChoice` stays unchanged.
     */
    private void activateOptionsChoice() {
        if (menuChoice == 0) {
            screen = SCREEN_GAME;
            repaintNow();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }
        if (menuChoice == 1) {
            releaseSprites();
            level = 0;
            resetGameState();
            repaintNow();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }
        if (menuChoice == 2) {
            screen = SCREEN_PAUSE_SETTINGS;
            repaintNow();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }
        if (menuChoice == 3) {
            saveGame();
            releaseSprites();
            enterMenu();
            menuChoice = hasSavedGame ? 0 : 1;
        }
    }

    /**
     * Handles the menu-like screens: main menu, gallery, help, both settings screens and the pause
     * menu.
     */
    private void handleSelectionKey(int keyCode) {
        updateKeyFlags(keyCode);
        switch (screen) {
            case SCREEN_MAIN_MENU:
                if (upPressed) {
                    // Up and down wrap around. Without a saved game the lowest reachable index is
                    // 1, because item 0 is hidden. For example, with 7 items and no save, up from
                    // 1 goes to 6 and down from 6 goes to 1.
                    menuChoice = menuChoice > (hasSavedGame ? 0 : 1)
                                 ? menuChoice - 1
                                 : mainMenuItems.size() - 1;
                    refreshScreen();
                } else if (downPressed) {
                    menuChoice = menuChoice < mainMenuItems.size() - 1
                                 ? menuChoice + 1
                                 : hasSavedGame ? 0 : 1;
                    refreshScreen();
                } else if (selectPressed) {
                    activateMenuChoice();
                    // A `screen` of 0 means the Menu object is shown or the game is exiting, so
                    // there is nothing here to repaint.
                    if (screen != 0) {
                        refreshScreen();
                    }
                }
                break;
            case SCREEN_GALLERY:
                if (leftPressed) {
                    if (galleryPage > 0) {
                        --galleryPage;
                        levelImage = null;
                        refreshScreen();
                    }
                } else if (rightPressed) {
                    // Paging stops at the last unlocked picture.
                    if (galleryPage < unlockedPictures - 1) {
                        ++galleryPage;
                        levelImage = null;
                        refreshScreen();
                    }
                } else if (selectPressed || softLeftPressed) {
                    // Leaving selects the main menu item that opened this screen.
                    menuChoice = 2;
                    enterMenu();
                    refreshScreen();
                }
                break;
            case SCREEN_HELP:
                if (downPressed) {
                    if (pageIndex < pageCount - 1) {
                        ++pageIndex;
                        refreshScreen();
                    }
                } else if (upPressed) {
                    if (pageIndex > 0) {
                        --pageIndex;
                        refreshScreen();
                    }
                } else if (selectPressed || softLeftPressed) {
                    menuChoice = 3;
                    enterMenu();
                    refreshScreen();
                }
                break;
            case SCREEN_SETTINGS:
            case SCREEN_PAUSE_SETTINGS:
                // Rows wrap from 0 to 2. On the vibration row, right or select toggles vibration
                // and buzzes for 200 ms when it turns on. On the sound row, right toggles sound
                // and plays the click. Volume moves by 5 within 0 to 100; starting at 25, it
                // reaches 100 after 15 right presses.
                if (upPressed) {
                    if (submenuChoice > 0) {
                        --submenuChoice;
                    } else {
                        submenuChoice = 2;
                    }
                    refreshScreen();
                }
                if (downPressed) {
                    if (submenuChoice < 2) {
                        ++submenuChoice;
                    } else {
                        submenuChoice = 0;
                    }
                    refreshScreen();
                }
                if (rightPressed) {
                    if (submenuChoice == 1) {
                        soundEnabled = !soundEnabled;
                        playClick();
                    }
                    if (submenuChoice == 2) {
                        if (volume < 100) {
                            volume += 5;
                        }
                        playClick();
                    }
                    if (submenuChoice == 0) {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            vibrate(200);
                        }
                    }
                    refreshScreen();
                }
                if (leftPressed) {
                    if (submenuChoice == 1) {
                        soundEnabled = !soundEnabled;
                    }
                    if (submenuChoice == 2) {
                        if (volume > 0) {
                            volume -= 5;
                        }
                        playClick();
                    }
                    if (submenuChoice == 0) {
                        vibrationOn = !vibrationOn;
                    }
                    refreshScreen();
                }
                if (selectPressed) {
                    if (submenuChoice == 0) {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            vibrate(200);
                        }
                    }
                    if (submenuChoice == 1) {
                        soundEnabled = !soundEnabled;
                    }
                    refreshScreen();
                }
                if (softLeftPressed) {
                    // discard changes by reloading the stored settings
                    loadSettings();
                    // Returns to whichever menu opened the settings: the main menu with the
                    // settings item selected, or the pause menu.
                    if (screen == SCREEN_SETTINGS) {
                        menuChoice = 4;
                        enterMenu();
                    }
                    if (screen == SCREEN_PAUSE_SETTINGS) {
                        enterOptionsMenu();
                    }
                    refreshScreen();
                }
                // Keeps the edited values by saving them. The menu entry calls repaint and queue
                // their own tick.
                if (softRightPressed) {
                    saveSettings();
                    if (screen == SCREEN_SETTINGS) {
                        menuChoice = 4;
                        enterMenu();
                    }
                    if (screen == SCREEN_PAUSE_SETTINGS) {
                        enterOptionsMenu();
                    }
                }
                break;
            case SCREEN_OPTIONS_MENU:
                if (upPressed) {
                    // Wraps over the four pause menu items.
                    menuChoice = menuChoice > 0 ? menuChoice - 1 : optionMenuItems.size() - 1;
                    refreshScreen();
                }
                if (downPressed) {
                    menuChoice = menuChoice < optionMenuItems.size() - 1 ? menuChoice + 1 : 0;
                    refreshScreen();
                }
                if (selectPressed) {
                    activateOptionsChoice();
                    refreshScreen();
                }
                break;
        }
    }

    /**
     * Clears the direction bits of the released key, in case it is released before the next tick
     * reads `inputFlags`.
     */
    public final void keyReleased(int keyCode) {
        this.lastGameAction = 9999;
        if (keyCode != FullCanvas.KEY_SOFTKEY1 && keyCode != FullCanvas.KEY_SOFTKEY2) {
            this.lastGameAction = getGameAction(keyCode);
        }
        if (keyCode == Canvas.KEY_NUM9) {
            inputFlags &= ~FLAG_RIGHT;
            inputFlags &= ~FLAG_DOWN;
        } else if (keyCode == Canvas.KEY_NUM3) {
            inputFlags &= ~FLAG_RIGHT;
            inputFlags &= ~FLAG_UP;
        } else if (keyCode == Canvas.KEY_NUM7) {
            inputFlags &= ~FLAG_LEFT;
            inputFlags &= ~FLAG_DOWN;
        } else if (keyCode == Canvas.KEY_NUM1) {
            inputFlags &= ~FLAG_LEFT;
            inputFlags &= ~FLAG_UP;
        } else if (keyCode == Canvas.KEY_NUM8 || lastGameAction == Canvas.DOWN) {
            inputFlags &= ~FLAG_DOWN;
        } else if (keyCode == Canvas.KEY_NUM2 || lastGameAction == Canvas.UP) {
            inputFlags &= ~FLAG_UP;
        } else if (keyCode == Canvas.KEY_NUM4 || lastGameAction == Canvas.LEFT) {
            inputFlags &= ~FLAG_LEFT;
        } else if (keyCode == Canvas.KEY_NUM6 || lastGameAction == Canvas.RIGHT) {
            inputFlags &= ~FLAG_RIGHT;
        } else if (keyCode == Canvas.KEY_NUM5 || lastGameAction == Canvas.FIRE) {
            inputFlags &= ~FLAG_FIRE;
        }
        // `keyDown` goes false before `releaseKey`, so every pressed flag ends up false.
        this.keyDown = false;
        releaseKey(keyCode);
    }

    /**
     * Draws a random zigzag in 8.8 fixed point. `steps` is the longer axis, and each increment is
     * delta * 256 / steps. For example, dx 16 and dy 0 give `xInc` = (16 << 16) / (16 << 8) = 256,
     * one pixel per step. After a random run of 0 to seg - 1 steps, it draws a segment from the
     * last point to the current one, shifted by -3 to 3 pixels on each axis.
     */
    private static void drawJaggedLine(Graphics g, int seg, int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy);
        int counter = randomPositive(seg);
        int xInc = (dx << 8 << 8) / (steps << 8);
        int yInc = (dy << 8 << 8) / (steps << 8);
        int px = x1 << 8;
        int py = y1 << 8;
        g.drawLine(x1, y1, x1, y1);
        for (int i = 1; i <= steps; ++i) {
            px += xInc;
            py += yInc;
            if (counter > 0) {
                --counter;
                continue;
            }
            counter = randomPositive(seg);
            int nx = (px >> 8) + randomInt(4);
            int ny = (py >> 8) + randomInt(4);
            g.drawLine(x1, y1, nx, ny);
            x1 = nx;
            y1 = ny;
        }
    }

    /**
     * `serviceRepaints` blocks until `paint` finishes, so the screen is current when this returns.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    private void drawSplash(Graphics g) {
        switch (screen) {
            case SCREEN_LOADING:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                if (background != null) {
                    g.drawImage(background, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (this.imageCount > 0 && this.loadIndex < this.imageCount - 1) {
                    g.setColor(0);
                    g.fillRect(0, 128 - lineHeight - 2, 128, lineHeight + 2);
                    // Bar width is `loadIndex / (imageCount - 1)` of 128, computed in fixed point.
                    // For example, with index 5 of 11 images, (5 << 16) / (10 << 8) = 128, then
                    // 128 * 32768 = 4194304, and >> 16 gives 64 pixels. The bar shows only while
                    // `loadIndex < imageCount - 1`.
                    int width = (((this.loadIndex << 8 << 8) / ((this.imageCount - 1) << 8)) * 32768) >> 8 >> 8;
                    g.setColor(9186129);
                    g.fillRect(0, 128 - lineHeight - 2, width, lineHeight + 2);
                    g.setColor(16777215);
                    drawCenteredOnCanvas(lookupString("25"), 128 - lineHeight - 1, g, this);
                    g.setClip(0, 0, width, 128);
                    g.setColor(16777215);
                    drawCenteredOnCanvas(lookupString("25"), 128 - lineHeight - 1, g, this);
                    g.setColor(0);
                    g.drawRect(0, 128 - lineHeight - 2, 128, lineHeight + 2);
                }
                break;
            case SCREEN_INTRO_A:
            case SCREEN_INTRO_B:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                if (background != null) {
                    g.drawImage(background, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case SCREEN_TITLE:
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                g.setColor(16777215);
                drawCenteredText(lookupString("31"), (128 - lineHeight) / 2, g);
                textBuffer.setLength(0);
                textBuffer.append(lookupString("32"));
                drawLeftText(textBuffer.toString(), 128 - lineHeight - 1, g);
                textBuffer.setLength(0);
                textBuffer.append(lookupString("33"));
                drawRightText(textBuffer.toString(), 128 - lineHeight - 1, g);
                break;
        }
    }

    /**
     * The pause menu and pause settings draw without a background, so the playfield painted by
     * `drawGameState` stays visible behind them.
     */
    private void drawMenuState(Graphics g) {
        switch (screen) {
            case SCREEN_MAIN_MENU:
                drawBackground(g);
                drawMainMenu(g);
                break;
            case SCREEN_SETTINGS:
                drawBackground(g);
                drawSettings(g);
                break;
            case SCREEN_HELP:
                drawBackground(g);
                drawTextPage(g);
                break;
            case SCREEN_OPTIONS_MENU:
                drawOptionsMenu(g);
                break;
            case SCREEN_PAUSE_SETTINGS:
                drawSettings(g);
                break;
            case SCREEN_GALLERY:
                drawGallery(g);
                break;
        }
    }

    /**
     * A box 50 pixels wide in the left corner (x 0) or right corner (x 78 = 128 - 50). The clip is
     * set to the box, so `drawCenteredText` centres the label inside it.
     */
    private void drawBottomBar(Graphics g, String text, boolean alignLeft) {
        int h = lineHeight + 2;
        int w = 50;
        int x = alignLeft ? 0 : 78;
        g.setClip(0, 0, 128, 128);
        g.setColor(9186129);
        g.fillRect(x, 128 - h, w, h);
        g.setClip(x, 128 - h, w, h);
        g.setColor(16777215);
        drawCenteredText(text.toLowerCase(), 128 - h + 1, g);
        g.setColor(0);
        g.drawRect(x, 128 - h, w - 1, h - 1);
    }

    private void drawFooter(Graphics g) {
        drawBottomBar(g, lookupString("17"), true);
    }

    /**
     * A full-width strip at the vertical centre. With `lineHeight` 12, its top is at (128 - 12) /
     * 2 - 1 = 57.
     */
    private void drawBanner(Graphics g, String text) {
        g.setClip(0, 0, 128, 128);
        g.setColor(9186129);
        g.fillRect(0, (128 - lineHeight) / 2 - 1, 128, lineHeight + 2);
        g.setColor(16777215);
        drawCenteredText(text.toLowerCase(), (128 - lineHeight) / 2, g);
        g.setColor(0);
        g.drawRect(0, (128 - lineHeight) / 2 - 1, 128 - 1, lineHeight + 2);
    }

    /**
     * Also sets the menu geometry that `drawMainMenu`, `drawSettings` and the row helpers read.
     */
    private void drawBackground(Graphics g) {
        this.menuLeft = 25;
        this.menuInset = this.menuLeft * 2;
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        if (background != null) {
            g.drawImage(background, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Clips to the strip from x to x + w, so the right-aligned title ends 3 pixels inside it.
     */
    private void drawLabel(Graphics g, String text, int yOff, int x, int w) {
        g.setClip(x, 0, w, 128);
        textBuffer.setLength(0);
        textBuffer.append(text.toLowerCase());
        g.setColor(16777215);
        g.setFont(font);
        drawRightText(textBuffer.toString(), yOff + 1, g);
    }

    private void drawMenuLabel(Graphics g, String text, int yOff) {
        drawLabel(g, text, yOff, this.menuLeft, 128 - this.menuInset);
    }

    /**
     * Text is centred in the current clip. Callers leave the full-screen clip, so the text is
     * centred on the screen, which is also where the box sits.
     */
    private void drawMenuRow(Graphics g, String text, int yOff, boolean highlight) {
        if (highlight) {
            g.setColor(9186129);
            g.fillRect(this.menuLeft, yOff - 1, 128 - this.menuInset, lineHeight + 1);
            g.setColor(16777215);
        } else {
            g.setColor(11954571);
            g.fillRect(this.menuLeft, yOff - 1, 128 - this.menuInset, lineHeight + 1);
            g.setColor(16777215);
        }
        drawCenteredText(text.toLowerCase(), yOff, g);
        g.setColor(0);
        g.drawRect(this.menuLeft, yOff - 1, 128 - this.menuInset, lineHeight + 1);
    }

    /**
     * Within the box clip, the label is left-aligned and the value right-aligned.
     */
    private void drawMenuRowWithValue(Graphics g, String label, String value, int yOff, boolean highlight) {
        g.setClip(this.menuLeft, 0, 128 - this.menuInset, 128);
        g.setColor(16777215);
        if (highlight) {
            g.setColor(9186129);
            g.fillRect(this.menuLeft, yOff - 1, 128 - this.menuInset, lineHeight + 1);
            g.setColor(16777215);
        }
        drawLeftText(label.toLowerCase(), yOff, g);
        g.setClip(this.menuLeft, 0, 128 - this.menuInset, 128);
        drawRightText(value.toLowerCase(), yOff, g);
        g.setColor(0);
        g.drawRect(this.menuLeft, yOff - 1, 128 - this.menuInset, lineHeight + 1);
        g.setColor(16777215);
    }

    /**
     * The box holds a title row plus the visible items. For example, with row height 13 and 7
     * items with a save, it is 8 * 13 = 104 tall starting at y 12; without a save it is 91 tall
     * starting at y 18. A black rectangle 4 pixels larger is drawn first, behind the box.
     */
    private void drawMainMenu(Graphics g) {
        int itemCount = this.mainMenuItems.size();
        int rowHeight = lineHeight + 1;
        int boxHeight = (itemCount + 1) * rowHeight - (hasSavedGame ? 0 : rowHeight);
        int startY = (128 - boxHeight) / 2;
        g.setColor(0);
        g.fillRect(this.menuLeft, startY, 128 - this.menuInset + 4, boxHeight + 4);
        g.setColor(11954571);
        g.fillRect(this.menuLeft, startY, 128 - this.menuInset, boxHeight);
        g.setColor(0);
        g.fillRect(this.menuLeft, startY, 128 - this.menuInset, rowHeight);
        drawMenuLabel(g, lookupString("0"), startY);
        int rowY = startY + rowHeight;
        g.setClip(0, 0, 128, 128);
        for (int i = 0; i < itemCount; ++i) {
            // the first entry (continue) is hidden without a saved game
            int minIdx = hasSavedGame ? 0 : 1;
            if (i < minIdx) continue;
            drawMenuRow(g, this.mainMenuItems.elementAt(i).toString(), rowY + 1, i == menuChoice);
            rowY += rowHeight;
        }
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.drawRect(this.menuLeft, startY, 128 - this.menuInset + 4, boxHeight + 4);
    }

    /**
     * Loads "/b<page>.jpg" only when `levelImage` is null, so paging to a new page nulls it. The
     * page counter goes in the right corner box and the footer in the left.
     */
    private void drawGallery(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(11954571);
        g.fillRect(0, 0, 128, 128);
        if (unlockedPictures > 0) {
            if (levelImage == null) {
                try {
                    levelImage = Image.createImage("/b" + galleryPage + ".jpg");
                } catch (Exception e) {
                }
            }
            g.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            textBuffer.setLength(0);
            textBuffer.append(galleryPage + 1);
            textBuffer.append("/");
            textBuffer.append(unlockedPictures);
            g.setColor(5592405);
            g.fillRect(0, 128 - lineHeight - 2, font.stringWidth(textBuffer.toString()) + 4, lineHeight + 2);
            g.setColor(16777215);
            drawBottomBar(g, textBuffer.toString(), false);
        } else {
            drawBanner(g, lookupString("24"));
        }
        drawFooter(g);
    }

    /**
     * On the last page the box shrinks to the remaining lines plus the title row.
     */
    private void drawTextPage(Graphics g) {
        int startLine = this.pageIndex * this.linesPerPage;
        int totalLines = this.wrappedLines.size();
        int rowHeight = lineHeight + 1;
        int boxHeight = (this.linesPerPage + 1) * rowHeight + 2;
        if (totalLines - startLine < this.linesPerPage) {
            boxHeight = ((totalLines - startLine) + 1) * rowHeight;
        }
        int startY = 5;
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, startY, 132, boxHeight + 4);
        g.setColor(11954571);
        g.fillRect(0, startY, 128, boxHeight);
        g.setColor(0);
        g.fillRect(0, startY, 128, rowHeight);
        drawLabel(g, lookupString("5"), startY, 0, 128);
        int rowY = startY + rowHeight;
        g.setClip(0, 0, 128, 128);
        g.setColor(16777215);
        for (int i = startLine; i < totalLines && i < startLine + this.linesPerPage; ++i) {
            String line = (String) this.wrappedLines.elementAt(i);
            drawCenteredText(line, rowY + (i - startLine) * rowHeight, g);
        }
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.drawRect(0, startY, 132, boxHeight + 4);
        drawFooter(g);
        if (this.pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(this.pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(this.pageCount);
            drawBottomBar(g, textBuffer.toString(), false);
        }
    }

    /**
     * `highlightY` sits one pixel above the selected row, and a row is highlighted when its y
     * falls between `highlightY` and `highlightY + rowHeight`. Neighbouring rows are a full
     * `rowHeight` away, so only the selected row passes.
     */
    private void drawSettings(Graphics g) {
        int rowHeight = lineHeight + 1;
        drawFooter(g);
        drawBottomBar(g, lookupString("16"), false);
        g.setClip(this.menuLeft, 0, 128 - this.menuLeft, 128);
        int titleH = rowHeight;
        int bodyH = rowHeight + rowHeight + rowHeight;
        int boxHeight = titleH + bodyH;
        int startY = (128 - boxHeight) / 2;
        g.setColor(0);
        g.fillRect(this.menuLeft, startY, 128 - this.menuInset + 4, boxHeight + 4);
        g.setColor(11954571);
        g.fillRect(this.menuLeft, startY, 128 - this.menuInset, boxHeight);
        g.setColor(0);
        g.fillRect(this.menuLeft, startY, 128 - this.menuInset, rowHeight);
        drawMenuLabel(g, lookupString("4"), startY);
        int rowY = startY + rowHeight;
        int highlightY = rowY + (submenuChoice * rowHeight) - 1;
        g.setColor(16777215);
        drawMenuRowWithValue(g, lookupString("11"),
            vibrationOn ? lookupString("18") : lookupString("19"), rowY, rowY >= highlightY && rowY <= (highlightY + rowHeight));
        rowY += rowHeight;
        drawMenuRowWithValue(g, lookupString("14"),
            soundEnabled ? lookupString("18") : lookupString("19"), rowY, rowY >= highlightY && rowY <= (highlightY + rowHeight));
        rowY += rowHeight;
        drawMenuRowWithValue(g, lookupString("15"),
            volume + "%", rowY, rowY >= highlightY && rowY <= (highlightY + rowHeight));
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.drawRect(this.menuLeft, startY, 128 - this.menuInset + 4, boxHeight + 4);
    }

    private void drawOptionsMenu(Graphics g) {
        // The count includes the title row, which is why the item loop stops one short.
        int itemCount = this.optionMenuItems.size() + 1;
        int rowHeight = lineHeight + 1;
        int startY = (128 - itemCount * rowHeight) / 2;
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(this.menuLeft, startY, 128 - this.menuInset + 4, itemCount * rowHeight + 4);
        g.setColor(11954571);
        g.fillRect(this.menuLeft, startY, 128 - this.menuInset, itemCount * rowHeight);
        g.setColor(0);
        g.fillRect(this.menuLeft, startY, 128 - this.menuInset, rowHeight);
        drawMenuLabel(g, lookupString("1"), startY);
        int rowY = startY + rowHeight;
        for (int i = 0; i < itemCount - 1; ++i) {
            drawMenuRow(g, this.optionMenuItems.elementAt(i).toString(), rowY, i == menuChoice);
            rowY += rowHeight;
        }
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.drawRect(this.menuLeft, startY, 128 - this.menuInset + 4, itemCount * rowHeight + 4);
    }

    private void drawGameState(Graphics g) {
        switch (screen) {
            case SCREEN_GAME:
                drawPlayfield(g);
                break;
            case SCREEN_FINISHED:
                drawFinishedScreen(g);
                break;
            case SCREEN_GAME_OVER:
                drawPlayfield(g);
                drawGameOverScreen(g);
                break;
            case SCREEN_PAUSE_SETTINGS:
                drawPlayfield(g);
                break;
            case SCREEN_OPTIONS_MENU:
                drawPlayfield(g);
                break;
            case SCREEN_LEVEL_COMPLETE:
                drawPlayfield(g);
                drawLevelComplete(g);
                break;
            case SCREEN_READY:
                drawPlayfield(g);
                drawBanner(g, lookupString("26"));
                break;
        }
    }

    /**
     * The HUD band is redrawn only when `redrawNeeded` is set; every other paint clips below
     * `hudHeight` and leaves the band untouched. Below it come the highlighted column strip, the
     * limit line under row 11 with a slider at each end, the board tiles, the cursor image, the
     * hands, the held stack, particles and the bonus coin.
     */
    private void drawPlayfield(Graphics g) {
        g.setClip(0, 0, 128, 128);
        int textY = (hudHeight - digitHeight) / 2;
        if (redrawNeeded) {
            g.setClip(0, 0, 128, hudHeight);
            g.setColor(8793170);
            g.fillRect(0, 0, 128, hudHeight);
            g.setColor(2829877);
            g.fillRect(0, 0, 128, 1);
            g.fillRect(0, hudHeight - 1, 128, 1);
            g.setColor(12340350);
            g.fillRect(0, 1, 128, 1);
            g.drawImage(this.images[9], 10, hudHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            int digitX = 20;
            textBuffer.setLength(0);
            int targetVal = (targetBlocks >= 0) ? targetBlocks : 0;
            textBuffer.append(targetVal);
            drawDigits(textBuffer.toString(), digitX, textY, g);
            g.setClip(0, 0, 128, 128);
            g.drawImage(this.images[10], 60, hudHeight / 2 + 1, Graphics.VCENTER | Graphics.HCENTER);
            digitX = 70;
            textBuffer.setLength(0);
            textBuffer.append(level + 1);
            drawDigits(textBuffer.toString(), digitX, textY, g);
            textBuffer.setLength(0);
            textBuffer.append(score);
            // Right-aligns the score. For example, 4 digits at `digitWidth` 6 start at 128 - 30 =
            // 98, and at 7 pixels per glyph they end at 126.
            digitX = 128 - (textBuffer.length() + 1) * digitWidth;
            drawDigits(textBuffer.toString(), digitX, textY, g);
            redrawNeeded = false;
        }
        g.setClip(0, hudHeight, 128, 128);
        g.setColor(10105949);
        g.fillRect(0, hudHeight, 128, 128);
        int stripX = boardX + column * cellWidth;
        g.setColor(13131403);
        g.fillRect(stripX, hudHeight, cellWidth, 128);
        int boardY = hudHeight;
        // The line marks the bottom of row 11. For example, with `hudHeight` 14 and `cellHeight`
        // 7, it is at 14 + 84 = 98.
        int lineY = boardY + 12 * cellHeight;
        g.setColor(16711680);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(0, lineY, 128, lineY);
        g.setStrokeStyle(Graphics.SOLID);
        this.sprites[SPRITE_SLIDER].frame = SPRITE_LEFT;
        this.sprites[SPRITE_SLIDER].setPosition(0, lineY - (sliderHeight / 2));
        this.sprites[SPRITE_SLIDER].draw(g);
        this.sprites[SPRITE_SLIDER].frame = SPRITE_RIGHT;
        this.sprites[SPRITE_SLIDER].setPosition(128 - sliderWidth, lineY - (sliderHeight / 2));
        this.sprites[SPRITE_SLIDER].draw(g);
        for (int row = 0; row < 12; ++row) {
            int x = 0;
            for (int col = 0; col < 8; ++col) {
                int val = board[row][col];
                if (val != -1979) {
                    this.cellSprite.frame = val;
                    this.cellSprite.setPosition(boardX + x, boardY);
                    this.cellSprite.draw(g);
                }
                x += cellWidth;
            }
            boardY += cellHeight;
        }
        g.setClip(0, hudHeight, 128, 128);
        int heldCount = countSlots(heldBlocks);
        int bankX = boardX + column * cellWidth;
        int bankY = 128 - cellHeight;
        g.setClip(bankX, 0, cellWidth, 128);
        int halfHand = handHeight / 2;
        g.drawImage(this.images[3], bankX, bankY + halfHand - playerImageHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, hudHeight, 128, 128);
        int handOffset = bankX - handWidth;
        int leftHandX;
        // When carrying blocks, the hands close in and bob with half the sway; when empty, they
        // sit half a cell inside the column edges.
        if (heldCount > 0) {
            leftHandX = handOffset + (swayOffset / 2);
        } else {
            leftHandX = handOffset + (cellWidth / 2);
        }
        this.sprites[SPRITE_HANDS].frame = SPRITE_LEFT;
        this.sprites[SPRITE_HANDS].setPosition(leftHandX, bankY - halfHand);
        this.sprites[SPRITE_HANDS].draw(g);
        this.sprites[SPRITE_HANDS].frame = SPRITE_RIGHT;
        int rightHandX = bankX + cellWidth;
        if (heldCount > 0) {
            rightHandX -= (swayOffset / 2);
        } else {
            rightHandX -= (cellWidth / 2);
        }
        this.sprites[SPRITE_HANDS].setPosition(rightHandX, bankY - halfHand);
        this.sprites[SPRITE_HANDS].draw(g);
        int pieceY = bankY - cellHeight;
        int sparkY = pieceY;
        // Hand heights of 16 and 21 lower the zigzag by 2 or 4 pixels; any other height leaves it
        // at the piece row.
        switch (handHeight) {
            case 16:
                sparkY += 2;
                break;
            case 21:
                sparkY += 4;
                break;
        }
        // The held stack is drawn upward from one cell above the cursor, each tile shifted by the
        // current sway.
        for (int i = 0; i < heldCount; ++i) {
            int val = heldBlocks[i];
            if (val != -1979) {
                this.cellSprite.frame = val;
                this.cellSprite.setPosition(bankX, pieceY - swayOffset);
                this.cellSprite.draw(g);
            }
            pieceY -= cellHeight;
        }
        g.setClip(0, hudHeight, 128, 128);
        if (heldCount > 0 && handHeight > 9) {
            g.setColor(65535);
            drawJaggedLine(g, 3, bankX, sparkY, bankX + cellWidth, sparkY);
        }
        drawParticles(g);
        // While the bonus runs, the coin moves right 15 pixels per paint until it reaches x 64,
        // then stays centred there.
        if (bonusTimer > 0) {
            g.setClip(0, hudHeight, 128, 128);
            if (bonusTimer < 10) {
                coinX += 15;
            } else if (coinX < 64) {
                coinX += 15;
            } else {
                coinX = 64;
            }
            Sprite coin = this.sprites[SPRITE_COIN];
            int halfW = coinWidth / 2;
            int halfH = coin.height / 2;
            coin.setPosition(coinX - halfW, coinY - halfH);
            coin.draw(g);
        }
    }

    /**
     * After the picture has been revealed, the banner is skipped so the picture shows alone. The
     * check for 16 sees the already incremented level, so it is true after finishing level index
     * 15.
     */
    private void drawLevelComplete(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if (levelImage != null) {
            g.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (levelCompleteShown) {
                return;
            }
        }
        g.setColor(16777215);
        if (level == 16) {
            drawBanner(g, lookupString("30"));
        } else {
            drawBanner(g, lookupString("27"));
        }
    }

    private void drawFinishedScreen(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, 128, 128);
        drawBanner(g, lookupString("29"));
        textBuffer.setLength(0);
        textBuffer.append(lookupString("3"));
        drawBottomBar(g, textBuffer.toString().toLowerCase(), false);
    }

    private void drawGameOverScreen(Graphics g) {
        g.setClip(0, 0, 128, 128);
        drawBanner(g, lookupString("28"));
        textBuffer.setLength(0);
        textBuffer.append(lookupString("3"));
        drawBottomBar(g, textBuffer.toString().toLowerCase(), false);
    }

    /**
     * Three passes, each ignoring screens it has no case for. Game drawing goes first, so pause
     * overlays land on top of the playfield, and splash screens are drawn last.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        drawGameState(g);
        drawMenuState(g);
        drawSplash(g);
    }

    private static void loadSettingsDefaults() {
        soundEnabled = true;
        volume = 25;
        vibrationOn = true;
    }

    /**
     * Creates store A and adds one record when it is empty, so that `saveSettings` has record 1 to
     * overwrite later.
     */
    private static void createSettingsStore() {
        try {
            settingsStore = RecordStore.openRecordStore("A", true);
            if (settingsStore.getNumRecords() == 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeBoolean(soundEnabled);
                dos.writeByte(volume);
                dos.writeBoolean(vibrationOn);
                byte[] data = bos.toByteArray();
                settingsStore.addRecord(data, 0, data.length);
            }
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the first record in the order `saveSettings` writes it: int `unlockedPictures`,
     * boolean sound, byte volume, boolean vibration. Any failure, such as a missing store or a
     * short record, restores the defaults and creates the store.
     */
    private void loadSettings() {
        boolean ok = true;
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration enums = settingsStore.enumerateRecords(null, null, false);
            int id = enums.nextRecordId();
            byte[] data = settingsStore.getRecord(id);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            unlockedPictures = dis.readInt();
            soundEnabled = dis.readBoolean();
            volume = dis.readByte();
            vibrationOn = dis.readBoolean();
            settingsStore.closeRecordStore();
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) {
            loadSettingsDefaults();
            createSettingsStore();
        }
    }

    /**
     * Overwrites record 1 instead of adding a record, so the store keeps a single record. A
     * missing store makes the save fail silently.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(unlockedPictures);
            dos.writeBoolean(soundEnabled);
            dos.writeByte(volume);
            dos.writeBoolean(vibrationOn);
            byte[] data = bos.toByteArray();
            settingsStore.setRecord(1, data, 0, data.length);
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Record layout, 460 bytes in all: level byte, score int, column byte, three ints for the drop
     * and target counters, 12 held ints, 96 board ints row by row, coin x and y ints, then combo
     * and `bonusTimer` as bytes. `readGameState` must read the same order.
     */
    private static void writeGameState(DataOutputStream dos) throws IOException {
        dos.writeByte(level);
        dos.writeInt(score);
        dos.writeByte(column);
        dos.writeInt(dropDelay);
        dos.writeInt(dropCounter);
        dos.writeInt(targetBlocks);
        for (int i = 0; i < heldBlocks.length; ++i) {
            dos.writeInt(heldBlocks[i]);
        }
        for (int r = 0; r < board.length; ++r) {
            for (int c = 0; c < board[0].length; ++c) {
                dos.writeInt(board[r][c]);
            }
        }
        dos.writeInt(coinX);
        dos.writeInt(coinY);
        dos.writeByte(combo);
        dos.writeByte(bonusTimer);
    }

    /**
     * Deletes the whole store first, so the new record is its only one. On any failure it deletes
     * the store again, so `hasSavedGameRecord` reports no save. The `finally` close may throw
     * because the store is already closed; that exception is caught.
     */
    private void saveGame() {
        deleteSaveGame();
        DataOutputStream dos = null;
        try {
            saveStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            writeGameState(dos);
            byte[] data = bos.toByteArray();
            saveStore.addRecord(data, 0, data.length);
            saveStore.closeRecordStore();
        } catch (Exception e) {
            deleteSaveGame();
        } finally {
            if (saveStore != null) {
                try { saveStore.closeRecordStore(); } catch (Exception ex) {}
            }
        }
    }

    private static void deleteSaveGame() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception e) {
        }
    }

    /**
     * Setting `redrawNeeded` makes the HUD show the loaded score and level.
     */
    private static void readGameState(DataInputStream dis) throws IOException {
        level = dis.readByte();
        score = dis.readInt();
        column = dis.readByte();
        dropDelay = dis.readInt();
        dropCounter = dis.readInt();
        targetBlocks = dis.readInt();
        for (int i = 0; i < heldBlocks.length; ++i) {
            heldBlocks[i] = dis.readInt();
        }
        for (int r = 0; r < board.length; ++r) {
            for (int c = 0; c < board[0].length; ++c) {
                board[r][c] = dis.readInt();
            }
        }
        coinX = dis.readInt();
        coinY = dis.readInt();
        combo = dis.readByte();
        bonusTimer = dis.readByte();
        redrawNeeded = true;
    }

    /**
     * `resetGameState` runs `startLevel` first, which sets up the cell geometry, HUD size and
     * sprites that the save does not contain. `readGameState` then overwrites level, board and
     * counters. If the read fails, the freshly started level 0 game remains.
     */
    private void loadGame() {
        releaseSprites();
        resetGameState();
        DataInputStream dis = null;
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration enums = saveStore.enumerateRecords(null, null, false);
            int id = enums.nextRecordId();
            byte[] data = saveStore.getRecord(id);
            dis = new DataInputStream(new ByteArrayInputStream(data));
            readGameState(dis);
            saveStore.closeRecordStore();
        } catch (Exception e) {
        } finally {
            if (saveStore != null) {
                try { saveStore.closeRecordStore(); } catch (Exception ex) {}
            }
        }
    }

    /**
     * Opening without create throws when store C does not exist, which gives false.
     */
    private static boolean hasSavedGameRecord() {
        boolean exists = false;
        RecordEnumeration enums = null;
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            enums = saveStore.enumerateRecords(null, null, false);
            exists = enums.numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            collectGarbage();
        } catch (Exception e) {
            exists = false;
        }

        if (saveStore != null) {
            try { saveStore.closeRecordStore(); } catch (Exception ex) {}
        }
        saveStore = null;
        collectGarbage();
        return exists;
    }

    private void clearHighScores() {
        highScoreNames.removeAllElements();
        highScoreValues.removeAllElements();
    }

    /**
     * Seeds five default entries and sorts them in descending order. `loadHighScores` replaces
     * them only when store B has records.
     */
    private void resetHighScores() {
        clearHighScores();
        addHighScore("player", 1000);
        addHighScore("player", 5000);
        addHighScore("player", 10000);
        addHighScore("player", 15000);
        addHighScore("player", 20000);
        sortHighScores(highScoreValues, highScoreNames);
    }

    private void addHighScore(String name, int score) {
        highScoreNames.addElement(name);
        highScoreValues.addElement(new Integer(score));
    }

    private static void swapEntries(Vector values, Vector names, int i, int j) {
        Integer val1 = (Integer) values.elementAt(i);
        Integer val2 = (Integer) values.elementAt(j);
        String name1 = (String) names.elementAt(i);
        String name2 = (String) names.elementAt(j);
        values.setElementAt(val2, i);
        names.setElementAt(name2, i);
        values.setElementAt(val1, j);
        names.setElementAt(name1, j);
        collectGarbage();
    }

    /**
     * Compares position i with every later position and swaps when the later value is larger,
     * giving descending order. For example, [1000, 5000, 10000] becomes [5000, 1000, 10000], then
     * [10000, 1000, 5000], then [10000, 5000, 1000]. Entries past the fifth are then removed.
     */
    private void sortHighScores(Vector values, Vector names) {
        int count = values.size();
        for (int i = 0; i < count - 1; ++i) {
            for (int j = i + 1; j < count; ++j) {
                Integer val1 = (Integer) values.elementAt(i);
                Integer val2 = (Integer) values.elementAt(j);
                if (val2.intValue() > val1.intValue()) {
                    swapEntries(values, names, i, j);
                }
            }
        }
        if (values.size() > 5) {
            do {
                values.removeElementAt(5);
                names.removeElementAt(5);
            } while (values.size() > 5);
        }
    }

    /**
     * Each record holds a UTF name followed by an int score. All records are read, then sorted and
     * cut to five.
     */
    private void loadHighScores() {
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        RecordEnumeration enums = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("B", false);
            if (store.getNumRecords() > 0) {
                try {
                    clearHighScores();
                    enums = store.enumerateRecords(null, null, false);
                    do {
                        int id = enums.nextRecordId();
                        byte[] data = store.getRecord(id);
                        bis = new ByteArrayInputStream(data);
                        dis = new DataInputStream(bis);
                        dis.reset();
                        String name = dis.readUTF();
                        int score = dis.readInt();
                        addHighScore(name, score);
                        bis = null;
                        dis = null;
                    } while (enums.hasNextElement());
                    collectGarbage();
                    sortHighScores(highScoreValues, highScoreNames);
                } catch (RecordStoreNotOpenException e) {
                }
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Takes the first free slot and returns its index. When all 200 slots are in use it returns -1
     * and the particle is not added.
     */
    private int addParticle(int x, int y, int vx, int vy, int ax, int ay, int size, int color) {
        for (int i = 0; i < this.particleX.length; ++i) {
            if (this.particleX[i] == -1979) {
                this.particleX[i] = x;
                this.particleY[i] = y;
                this.particleVelX[i] = vx;
                this.particleVelY[i] = vy;
                this.particleAccelX[i] = ax;
                this.particleAccelY[i] = ay;
                this.particleSize[i] = size;
                this.particleColor[i] = color;
                this.particleLife[i] = 5 + randomPositive(5);
                return i;
            }
        }
        return -1;
    }

    /**
     * Position moves by velocity / 10 before acceleration is added. For example, `vx` 24 with `ax`
     * 1 moves 2 pixels, then 25 moves 2 again. A slot is freed on the tick after its life reaches
     * 0.
     */
    private void updateParticles() {
        for (int i = 0; i < this.particleX.length; ++i) {
            if (this.particleX[i] == -1979) continue;
            if (this.particleLife[i] <= 0) {
                this.particleX[i] = -1979;
                continue;
            }
            --this.particleLife[i];
            this.particleX[i] += this.particleVelX[i] / 10;
            this.particleY[i] += this.particleVelY[i] / 10;
            this.particleVelX[i] += this.particleAccelX[i];
            this.particleVelY[i] += this.particleAccelY[i];
        }
    }

    /**
     * Each particle is a filled square centred on its position.
     */
    private void drawParticles(Graphics g) {
        for (int i = 0; i < this.particleX.length; ++i) {
            if (this.particleX[i] == -1979) continue;
            g.setColor(this.particleColor[i]);
            int halfSize = this.particleSize[i] / 2;
            g.fillRect(this.particleX[i] - halfSize, this.particleY[i] - halfSize,
                this.particleSize[i], this.particleSize[i]);
        }
    }

    /**
     * `updateFrame` uses this live count to hold the level end until the bursts have finished.
     */
    private int countParticles() {
        return countSlots(this.particleX);
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Returns null on any failure. Garbage is collected before and after loading to make room for
     * large images.
     */
    private static Image loadImage(String path) {
        Image img = null;
        collectGarbage();
        try {
            img = Image.createImage(path);
        } catch (Throwable t) {
        }
        collectGarbage();
        return img;
    }

    /**
     * Frame size is the image size divided by the grid; for example, `images[1]` split 11 by 4.
     * Returns null when `src` is null or construction throws.
     */
    private static Sprite createSprite(Image src, int cols, int rows) {
        Sprite s = null;
        try {
            int frameW = src.getWidth() / cols;
            int frameH = src.getHeight() / rows;
            s = new Sprite(src, frameW, frameH);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Splits at spaces and newlines. At each break character it measures from `start` to the
     * break. If that fits, it remembers the space, or ends the line at a newline. If not, it ends
     * the line at the last remembered space and starts after it; a newline that did not fit is
     * revisited (`--i`) so it also ends the shorter line. The tail is added whole if it fits, or
     * split at the last space.
     */
    private static Vector wrapText(String text, int maxWidth) {
        char[] chars = text.toCharArray();
        Vector lines = new Vector();
        int len = chars.length;
        int start = 0;
        int lastSpace = 0;
        for (int i = 0; i < len; ++i) {
            if (chars[i] != ' ' && chars[i] != '\n') continue;
            if (font.charsWidth(chars, start, i - start) < maxWidth) {
                if (chars[i] == '\n') {
                    lines.addElement(new String(chars, start, i - start));
                    lastSpace = i + 1;
                    start = i + 1;
                } else {
                    lastSpace = i;
                }
            } else {
                lines.addElement(new String(chars, start, lastSpace - start));
                start = lastSpace + 1;
                lastSpace = i;
                if (chars[i] == '\n') {
                    --i;
                }
            }
        }
        if (start < len) {
            if (font.charsWidth(chars, start, chars.length - start) < maxWidth) {
                lines.addElement(new String(chars, start, len - start));
            } else {
                lines.addElement(new String(chars, start, lastSpace - start));
                lines.addElement(new String(chars, lastSpace + 1, chars.length - lastSpace - 1));
            }
        }
        collectGarbage();
        return lines;
    }

    /**
     * Reads the resource char by char into `textBuffer`, then passes the text's bytes through
     * `decodeUtf8` and puts the result back. Returns false if the resource is missing or the read
     * throws; the buffer then holds what was read, decoded the same way.
     */
    private boolean loadTextResource(String path) {
        boolean ok = false;
        textBuffer.setLength(0);
        try {
            InputStream is = getClass().getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(is);
            int ch = reader.read();
            while (ch != -1) {
                textBuffer.append((char) ch);
                ch = reader.read();
            }
            ok = true;
            collectGarbage();
        } catch (Exception e) {
        }
        String decoded = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(decoded);
        collectGarbage();
        return ok;
    }

    /**
     * The remainder keeps the sign of `nextInt`, so the result lies from -(max - 1) to max - 1.
     */
    private static int randomInt(int max) {
        return random.nextInt() % max;
    }

    /**
     * Ranges from 0 to max - 1.
     */
    private static int randomPositive(int max) {
        return Math.abs(random.nextInt() % max);
    }

    private void playSound(int id) {
        if (!soundEnabled) {
            return;
        }
        byte[] data = getSoundData(id);
        try {
            if (this.sound != null) {
                this.sound.stop();
                this.sound.release();
                this.sound = null;
            }
            this.sound = new Sound(data, 1);
            this.sound.init(data, 1);
            // Integer steps of 25 per 10 volume. For example, volume 25 gives 2 * 25 = 50, volume
            // 100 gives 250, and volume 5 gives 0.
            int gain = (volume / 10) * 25;
            this.sound.setGain(gain);
            this.sound.play(1);
        } catch (Exception e) {
        }
    }

    private static void vibrate(int durationMs) {
        if (!vibrationOn) {
            return;
        }
        try {
            // Intensity 100 for the given number of milliseconds. Errors are ignored.
            DeviceControl.startVibra(100, durationMs);
        } catch (Exception e) {
        }
    }

    private void createMenu() {
        int height = 86;
        // Rounds the height down to whole text lines. For example, `lineHeight` 12 gives 86 / 12 =
        // 7 lines, so 84, placed at y = (128 - 84) / 2 = 22. The padding fields below then shrink
        // by 5 on every side.
        height = height / lineHeight * lineHeight;
        this.menu = new Menu("MoveMe", this, font, FullCanvas.KEY_SOFTKEY1, FullCanvas.KEY_SOFTKEY2, 1, 5, (128 - height) / 2, 118, height);
        this.menu.setContentHeight(3 * font.getHeight());
        this.menu.padLeft += 5;
        this.menu.padWidth -= 10;
        this.menu.padTop += 5;
        this.menu.padHeight -= 10;
        this.menu.setTop(this.menu.baseY + (getMenuSpacing() << 1) + font.getHeight());
        this.menu.textColor = 16777215;
        this.menu.highlightColor = 16777215;
        this.menu.spacing = 10;
        this.menu.listTop = 64 + 2 * font.getHeight();
        this.menu.listWidth = 108;
        this.menu.fillColor = 12748450;
    }

    /**
     * Draws the backdrop, then a title bar one row above `menu.y` and a box matching the menu's
     * size, using the menu's own position fields.
     */
    public final void drawMenu(Graphics g) {
        drawBackground(g);
        int bgHeight = lineHeight + 1;
        int y = this.menu.y - bgHeight;
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(this.menu.x, y, this.menu.width + 4, this.menu.height + bgHeight + 4);
        g.setColor(11954571);
        g.fillRect(this.menu.x, y, this.menu.width, this.menu.height + bgHeight);
        g.setColor(0);
        g.fillRect(this.menu.x, y, this.menu.width, bgHeight);
        drawLabel(g, getString("7"), y, this.menu.x, this.menu.width);
    }

    public final void drawButton(Graphics g, int x, int y, int width, int height) {
        g.setColor(12748450);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(16777215);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(16777215);
    }

    public final void drawLeftKeyLabel(Graphics g, String text) {
        drawBottomBar(g, text, true);
    }

    public final void drawRightKeyLabel(Graphics g, String text) {
        drawBottomBar(g, text, false);
    }

    /**
     * The highlight colour wins over the header colour. A 1-pixel black line closes the bottom of
     * each box.
     */
    public final void drawItemBox(Graphics g, int x, int y, int width, int height, boolean header, boolean highlight) {
        if (highlight) {
            g.setColor(9186129);
        } else if (header) {
            g.setColor(12748450);
        } else {
            g.setColor(11954571);
        }
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.fillRect(x, y + height - 1, width, 1);
        g.setColor(16777215);
    }

    public final int getMenuSpacing() {
        return 3;
    }

    public final int getMenuPadding() {
        return 3;
    }

    public final int getMenuBorder() {
        return 2;
    }

    /**
     * Turns ids 0 to 12 into text from the string resource; any other id gives null.
     */
    public final String getMenuLabel(int id) {
        switch (id) {
            case 0:
                return getString("37");
            case 1:
                return getString("36");
            case 2:
                return getString("38");
            case 3:
                return getString("39");
            case 4:
                return getString("35");
            case 5:
                return getString("40");
            case 6:
                return getString("41");
            case 7:
                return getString("42");
            case 8:
                return getString("43");
            case 9:
                return getString("44");
            case 10:
                return getString("17");
            case 11:
                return getString("45");
            case 12:
                return getString("46");
            default:
                return null;
        }
    }

    /**
     * Makes this canvas current again and drops the Menu. It then selects item 5, which opened
     * that menu, before showing the main menu.
     */
    public final void returnToMenu() {
        Display.getDisplay(GameMidlet.midlet).setCurrent(this);
        menu = null;
        collectGarbage();
        menuChoice = 5;
        enterMenu();
    }

    /**
     * Loads settings before building the menus. It seeds default high scores and then lets any
     * stored ones replace them. It starts the intro; the first tick follows `showNotify`.
     */
    public GameCanvas() {
        menuChoice = 0;
        submenuChoice = 0;
        loadSettingsDefaults();
        loadSettings();
        mainMenuItems = new Vector();
        mainMenuItems.addElement(lookupString("3"));
        mainMenuItems.addElement(lookupString("2"));
        mainMenuItems.addElement(lookupString("6"));
        mainMenuItems.addElement(lookupString("5"));
        mainMenuItems.addElement(lookupString("4"));
        mainMenuItems.addElement(lookupString("7"));
        mainMenuItems.addElement(lookupString("8"));
        optionMenuItems = new Vector();
        optionMenuItems.addElement(lookupString("3"));
        optionMenuItems.addElement(lookupString("9"));
        optionMenuItems.addElement(lookupString("4"));
        optionMenuItems.addElement(lookupString("10"));
        resetHighScores();
        loadHighScores();
        screen = SCREEN_INTRO_A;
    }

    /**
     * Repaints and restarts the tick loop, which stops while the canvas is hidden.
     */
    public final void showNotify() {
        repaintNow();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    /**
     * Pauses play into the pause menu when the canvas is hidden. `redrawNeeded` makes the HUD band
     * repaint on return.
     */
    public final void hideNotify() {
        if (screen == SCREEN_GAME) {
            redrawNeeded = true;
            enterOptionsMenu();
        }
    }

    private static void clearArray(Object[] arr) {
        if (arr == null) {
            return;
        }
        int len = arr.length;
        for (int i = 0; i < len; ++i) {
            arr[i] = null;
        }
    }

    /**
     * Sprites are rebuilt by the next `startLevel`.
     */
    private void releaseSprites() {
        clearArray(this.sprites);
        this.sprites = null;
        collectGarbage();
    }

    private void startNewGame() {
        releaseSprites();
        resetGameState();
    }

    /**
     * Starts a game from level 0 with score 0 and goes to the ready screen.
     */
    private void resetGameState() {
        level = 0;
        score = 0;
        redrawNeeded = true;
        enterReadyScreen();
    }

    /**
     * Drops any level picture first to free memory, then builds the current level and waits on the
     * ready screen for select.
     */
    private void enterReadyScreen() {
        levelImage = null;
        collectGarbage();
        startLevel();
        screen = SCREEN_READY;
        refreshScreen();
    }

    /**
     * Refreshes `hasSavedGame` and moves the selection off the hidden item 0 when there is no
     * save.
     */
    private void enterMenu() {
        hasSavedGame = hasSavedGameRecord();
        if (menuChoice == 0 && !hasSavedGame) {
            menuChoice = 1;
        }
        screen = SCREEN_MAIN_MENU;
        repaintNow();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    private void enterOptionsMenu() {
        // The pause menu always opens with item 0 selected.
        menuChoice = 0;
        screen = SCREEN_OPTIONS_MENU;
        repaintNow();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    // -1979 marks an empty slot
    private static void clearSlots(int[] arr) {
        int len = arr.length;
        for (int i = 0; i < len; ++i) {
            arr[i] = -1979;
        }
    }

    /**
     * Fills the first empty slot. When there is none, the value is not stored.
     */
    private static void addSlot(int[] arr, int val) {
        int len = arr.length;
        for (int i = 0; i < len; ++i) {
            if (arr[i] == -1979) {
                arr[i] = val;
                return;
            }
        }
    }

    /**
     * The index counts only occupied slots, skipping holes. For example, [5, -1979, 9] with index
     * 1 gives 9. If there are fewer occupied slots, it returns -1979.
     */
    private static int getSlot(int[] arr, int index) {
        int live = 0;
        int len = arr.length;
        for (int i = 0; i < len; ++i) {
            if (arr[i] == -1979) {
                continue;
            }
            if (live == index) {
                return arr[i];
            }
            ++live;
        }
        return -1979;
    }

    private static int countSlots(int[] arr) {
        int count = 0;
        int len = arr.length;
        for (int i = 0; i < len; ++i) {
            if (arr[i] != -1979) {
                ++count;
            }
        }
        return count;
    }

    private static boolean containsSlot(int[] arr, int val) {
        int len = arr.length;
        for (int i = 0; i < len; ++i) {
            if (arr[i] == val) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used so flood fills and cell lists never record the same cell twice.
     */
    private static void addUniqueSlot(int[] arr, int val) {
        if (!containsSlot(arr, val)) {
            addSlot(arr, val);
        }
    }

    /**
     * Requires the images to be loaded and `initBoard` to have run, since tile size comes from
     * `cellWidth` and `cellHeight`. The corner sheet has 11 columns and 4 rows. For block i,
     * frames i, i + 11, i + 22 and i + 33 are drawn at the top-left, top-right, bottom-left and
     * bottom-right of its tile.
     */
    private void loadSprites() {
        this.sprites = new Sprite[12];
        this.sprites[SPRITE_CORNERS] = createSprite(this.images[1], 11, 4);
        this.sprites[SPRITE_HANDS] = createSprite(this.images[2], 2, 1);
        this.sprites[SPRITE_SLIDER] = createSprite(this.images[SPRITE_SLIDER], 2, 1);
        handWidth = this.sprites[SPRITE_HANDS].width;
        handHeight = this.sprites[SPRITE_HANDS].height;
        playerImageHeight = this.images[3].getHeight();
        sliderWidth = this.sprites[SPRITE_SLIDER].width;
        sliderHeight = this.sprites[SPRITE_SLIDER].height;
        int tileW = 0;
        int tileH = 0;
        if (this.sprites[SPRITE_CORNERS] != null) {
            tileW = this.sprites[SPRITE_CORNERS].width;
            tileH = this.sprites[SPRITE_CORNERS].height;
        }
        // pre-render the 11 block types into one strip
        this.tileStrip = Image.createImage(cellWidth * 11, cellHeight);
        Graphics sg = this.tileStrip.getGraphics();
        int i = 0;
        while (i < 11) {
            sg.setClip(0, 0, cellWidth * 11, cellHeight);
            int x = i * cellWidth;
            sg.setColor(colorFill[i]);
            sg.fillRect(x, 0, cellWidth, cellHeight);
            sg.setColor(colorLine[i]);
            sg.drawLine(x, 0, x + cellWidth, 0);
            sg.drawLine(x, 0, x, cellHeight);
            sg.setColor(colorBorder[i]);
            sg.drawRect(x + 1, 1, cellWidth - 3, cellHeight - 3);
            sg.setColor(colorShadow[i]);
            sg.drawLine(x, cellHeight - 1, x + cellWidth - 1, cellHeight - 1);
            sg.drawLine(x + cellWidth - 1, cellHeight - 1, x + cellWidth - 1, 0);
            if (this.sprites[SPRITE_CORNERS] != null) {
                this.sprites[SPRITE_CORNERS].frame = i;
                this.sprites[SPRITE_CORNERS].setPosition(x, 0);
                this.sprites[SPRITE_CORNERS].draw(sg);
                this.sprites[SPRITE_CORNERS].frame = i + 11;
                this.sprites[SPRITE_CORNERS].setPosition((x + cellWidth) - tileW, 0);
                this.sprites[SPRITE_CORNERS].draw(sg);
                this.sprites[SPRITE_CORNERS].frame = i + 22;
                this.sprites[SPRITE_CORNERS].setPosition(x, cellHeight - tileH);
                this.sprites[SPRITE_CORNERS].draw(sg);
                this.sprites[SPRITE_CORNERS].frame = i + 33;
                this.sprites[SPRITE_CORNERS].setPosition((x + cellWidth) - tileW, cellHeight - tileH);
                this.sprites[SPRITE_CORNERS].draw(sg);
            }
            // Tile 10 also gets `images[6]` centred on it.
            if (i == 10) {
                sg.setClip(0, 0, cellWidth * 11, cellHeight);
                int centerX = (cellWidth - this.images[6].getWidth()) / 2;
                int centerY = (cellHeight - this.images[6].getHeight()) / 2;
                sg.drawImage(this.images[6], x + centerX, centerY, Graphics.TOP | Graphics.LEFT);
            }
            ++i;
        }
        this.cellSprite = createSprite(this.tileStrip, 11, 1);
        this.sprites[SPRITE_COIN] = createSprite(this.images[SPRITE_COIN], 1, 1);
        coinWidth = this.sprites[SPRITE_COIN].width;
        coinHeight = this.sprites[SPRITE_COIN].height;
    }

    /**
     * The cell height is 80% of one twelfth of the space below the HUD, in fixed point. For
     * example, `hudHeight` 14 gives 114 / 12 = 9, then 9 << 8 = 2304, / 10 = 230, * 8 = 1840, and
     * >> 8 = 7. Every row is emptied.
     */
    private static void initBoard() {
        cellWidth = 16;
        cellHeight = ((((128 - hudHeight) / 12) << 8) / 10 * 8) >> 8;
        boardX = (128 - cellWidth * 8) / 2;
        for (int i = 0; i < 12; ++i) {
            clearSlots(board[i]);
        }
    }

    /**
     * 4 types up to level 4, one more at levels 5, 10, 15, 20 and 25, reaching 9 from level 25 on.
     */
    private static int getBlockTypeCount() {
        int types = 4;
        if (level >= 5) {
            ++types;
        }
        if (level >= 10) {
            ++types;
        }
        if (level >= 15) {
            ++types;
        }
        if (level >= 20) {
            ++types;
        }
        if (level >= 25) {
            ++types;
        }
        return types;
    }

    /**
     * Fills all 8 cells with random types from 0 up to the type count. A roll below 8 out of 60,
     * or out of 30 after level 10, turns that column into special block 10.
     */
    private void fillRow(int row) {
        clearSlots(board[row]);
        for (int i = 0; i < 8; ++i) {
            int type = randomPositive(getBlockTypeCount());
            addSlot(board[row], type);
        }
        int specialChance = (level > 10) ? 30 : 60;
        int col = randomPositive(specialChance);
        if (col < 8) {
            board[row][col] = 10;
        }
    }

    /**
     * Examples: level 0 needs 50, level 4 needs 90, level 5 needs 100 - 50 = 50, level 10 needs
     * 150 - 100 = 50, and level 22 needs 50 + 220 - 200 + 20 = 90.
     */
    private static int getTargetBlocks() {
        int target = 50 + level * 10;
        target -= (level / 5) * 50;
        if (level - 20 > 0) {
            target += (level - 20) * 10;
        }
        return target;
    }

    /**
     * Also increments `dropCounter`, so each call shortens later delays by 50 ms. At level 0 with
     * `dropCounter` 0: 6000 - 5 * 300 = 4500, minus 50 gives 4450, above the 3500 floor. From
     * level 5 on, the floor is 250 for each type beyond 4.
     */
    private int getDropDelay() {
        int delay = 6000 - (9 - getBlockTypeCount()) * 300;
        delay -= (level / 10) * 250;
        delay -= (level / 5 % 5) * 100;
        ++dropCounter;
        delay -= dropCounter * 50;
        int floor = 3500;
        if (getBlockTypeCount() - 4 > 0) {
            floor = (getBlockTypeCount() - 4) * 250;
        }
        if (delay < floor) {
            delay = floor;
        }
        return delay;
    }

    /**
     * Order matters: the HUD size comes from the digit strip, `initBoard` uses `hudHeight`, and
     * `loadSprites` uses the cell size. Four starting rows are used from level index 24.
     */
    private void startLevel() {
        digitWidth = this.images[0].getWidth() / 10;
        digitHeight = this.images[0].getHeight();
        hudHeight = digitHeight + 6;
        initBoard();
        fillRow(0);
        fillRow(1);
        fillRow(2);
        if (level >= 24) {
            fillRow(3);
        }
        clearSlots(heldBlocks);
        dropCounter = 0;
        dropDelay = getDropDelay();
        targetBlocks = getTargetBlocks();
        loadSprites();
        coinX = 0;
        coinY = 128 - coinHeight;
        combo = 0;
        bonusTimer = 0;
        redrawNeeded = true;
    }

    private static void addScore(int points) {
        score += points;
        redrawNeeded = true;
    }

    /**
     * Checks whether the encoded cell is already in the list.
     */
    private static boolean containsCell(int[] arr, int row, int col) {
        return containsSlot(arr, row * board[0].length + col);
    }

    /**
     * A recursive four-way fill over cells equal to the start cell. Cells already in `target` are
     * skipped, so each cell is visited once, and the recursion is at most 96 deep. An empty start
     * cell adds nothing.
     */
    private void floodFillCells(int[] target, int row, int col) {
        int val = board[row][col];
        if (val == -1979) {
            return;
        }
        addUniqueSlot(target, row * board[0].length + col);
        if (row > 0 && board[row - 1][col] == val && !containsCell(target, row - 1, col)) {
            floodFillCells(target, row - 1, col);
        }
        if (row < 11 && board[row + 1][col] == val && !containsCell(target, row + 1, col)) {
            floodFillCells(target, row + 1, col);
        }
        if (col > 0 && board[row][col - 1] == val && !containsCell(target, row, col - 1)) {
            floodFillCells(target, row, col - 1);
        }
        if (col < 7 && board[row][col + 1] == val && !containsCell(target, row, col + 1)) {
            floodFillCells(target, row, col + 1);
        }
    }

    /**
     * Ten particles, each with velocity a multiple of 8 from -24 to 24 per axis. The acceleration
     * sign follows the velocity, and zero velocity gets -1.
     */
    private void spawnBurst(int cx, int cy) {
        for (int i = 0; i < 10; ++i) {
            int vx = randomInt(4) * 8;
            int vy = randomInt(4) * 8;
            int signX = vx <= 0 ? -1 : 1;
            int signY = vy <= 0 ? -1 : 1;
            addParticle(cx, cy, vx, vy, signX, signY, 2 + randomPositive(3), 15987852);
        }
    }

    /**
     * Skips cells already empty, so repeated entries are not counted. Points per block grow with
     * the group size: 4 blocks score 40, 7 score 7 * 15 = 105, and 10 score 300. Each removed
     * block lowers `targetBlocks` by one.
     */
    private void clearMatchedCells() {
        int destroyed = 0;
        int total = countSlots(clearCells);
        for (int i = 0; i < total; ++i) {
            int idx = getSlot(clearCells, i);
            int row = idx / board[0].length;
            int col = idx % board[0].length;
            if (board[row][col] == -1979) {
                continue;
            }
            board[row][col] = -1979;
            spawnBurst(col * cellWidth + cellWidth / 2, row * cellHeight + cellHeight / 2);
            --targetBlocks;
            ++destroyed;
        }
        int points = 10;
        if (destroyed >= 10) {
            points = 30;
            vibrate(300);
        } else if (destroyed >= 8) {
            points = 20;
            vibrate(200);
        } else if (destroyed >= 6) {
            points = 15;
            vibrate(150);
        } else {
            vibrate(100);
        }
        addScore(destroyed * points);
        playSound(1);
    }

    private static int countColumnBlocks(int row, int col) {
        int count = 0;
        // With row 12 the loop never runs and the result is 0, so the bottom row never triggers a
        // shift.
        for (int r = 11; r >= row; --r) {
            if (board[row][col] != -1979) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Scans column by column from row 0. On an empty cell where `countColumnBlocks` for the next
     * row is non-zero, it records the cell in `fallCells`, shifts the rest of the column one row
     * toward row 0, and restarts the scan. It finishes when a full pass finds nothing to shift.
     */
    private void applyGravity() {
        clearSlots(fallCells);
        int col = 0;
        int row = 0;
        while (col < 8) {
            if (board[row][col] == -1979 && countColumnBlocks(row + 1, col) > 0) {
                addUniqueSlot(fallCells, row * board[0].length + col);
                for (int r = row + 1; r < 12; ++r) {
                    try {
                        board[r - 1][col] = board[r][col];
                        board[r][col] = -1979;
                    } catch (Exception e) {
                    }
                }
                row = 0;
                col = 0;
            }
            ++row;
            if (row >= 12) {
                ++col;
                row = 0;
            }
        }
    }

    private void updatePlayer() {
        if (screen != SCREEN_GAME) {
            return;
        }
        // The sway bounces between -2 and 2, one pixel per tick.
        if (swayDirection == 2) {
            if (swayOffset < 2) {
                ++swayOffset;
            } else {
                swayDirection = 3;
            }
        } else if (swayOffset > -2) {
            --swayOffset;
        } else {
            swayDirection = 2;
        }
        leftHeld = (inputFlags & FLAG_LEFT) != 0;
        rightHeld = (inputFlags & FLAG_RIGHT) != 0;
        upHeld = (inputFlags & FLAG_UP) != 0;
        downHeld = (inputFlags & FLAG_DOWN) != 0;
        fireHeld = (inputFlags & FLAG_FIRE) != 0;
        // Bits are cleared after reading, so a press acts on one tick only.
        inputFlags = 0;
        // Moving past either edge wraps to the other, so 0 and 7 are neighbours.
        if (leftHeld) {
            if (column > 0) {
                --column;
            } else {
                column = 7;
            }
        }
        if (rightHeld) {
            if (column < 7) {
                ++column;
            } else {
                column = 0;
            }
        }
        if (fireHeld) {
            boolean placed;
            if (countSlots(heldBlocks) == 0) {
                // pick up the lowest run of equal blocks in the column
                placed = false;
                int row = 11;
                while (row >= 0 && !placed) {
                    int cell = board[row][column];
                    if (cell != -1979) {
                        if (countSlots(heldBlocks) == 0) {
                            addSlot(heldBlocks, cell);
                            board[row][column] = -1979;
                        } else if (containsSlot(heldBlocks, 10)) {
                            --row;
                            continue;
                        } else if (containsSlot(heldBlocks, cell)) {
                            addSlot(heldBlocks, cell);
                            board[row][column] = -1979;
                        } else {
                            // A block of another type ends the pickup.
                            placed = true;
                        }
                        playSound(0);
                    }
                    --row;
                }
            } else {
                // put the held blocks back below the lowest block of the column
                placed = false;
                int targetRow = -1979;
                int rowScan = 11;
                while (rowScan >= 0 && !placed) {
                    int cell = board[rowScan][column];
                    // The first occupied cell from the bottom, or row 0 when the column is empty.
                    if (cell != -1979 || (rowScan == 0 && cell == -1979)) {
                        int piece = getSlot(heldBlocks, 0);
                        // The special block clears every cell from that row up to row 0 in the
                        // column, scored by `clearMatchedCells`.
                        if (piece == 10) {
                            clearSlots(clearCells);
                            for (int r = rowScan; r >= 0; --r) {
                                addUniqueSlot(clearCells, r * board[0].length + column);
                            }
                            clearMatchedCells();
                            clearSlots(heldBlocks);
                            return;
                        }
                        int avail = countSlots(heldBlocks);
                        // Blocks go into the rows below the found block. For example, found row 8
                        // with 3 held passes both checks and fills rows 9 to 11. Found row 9 with
                        // 3 held fails the second check, and the blocks stay held.
                        if (rowScan + avail > 12) {
                            return;
                        }
                        int drop = 1;
                        targetRow = rowScan;
                        if (rowScan == 0 && cell == -1979) {
                            drop = 0;
                            --targetRow;
                        }
                        if (targetRow + avail >= 12) {
                            return;
                        }
                        for (int i = 0; i < avail; ++i) {
                            // Every held block is the same type, so `heldBlocks[0]` serves for all
                            // of them.
                            board[rowScan + i + drop][column] = heldBlocks[0];
                        }
                        clearSlots(heldBlocks);
                        placed = true;
                    }
                    --rowScan;
                }
                if (targetRow != -1979) {
                    clearSlots(clearCells);
                    // `targetRow + 1` is the first placed cell, which is also row 0 for an empty
                    // column. Four or more connected equal blocks clear.
                    floodFillCells(clearCells, targetRow + 1, column);
                    int matched = countSlots(clearCells);
                    if (matched > 3) {
                        clearMatchedCells();
                        int moved;
                        // Chain loop: after gravity, each moved cell is checked for a group of
                        // four or more. Each chain step raises `combo`, scores `combo * 500`,
                        // takes `combo * 5` off the target and shows the coin. The loop ends when
                        // gravity moves nothing.
                        do {
                            applyGravity();
                            clearSlots(clearCells);
                            moved = countSlots(fallCells);
                            for (int i = 0; i < moved; ++i) {
                                int idx = getSlot(fallCells, i);
                                int r = idx / board[0].length;
                                int c = idx % board[0].length;
                                clearSlots(checkCells);
                                floodFillCells(checkCells, r, c);
                                if (countSlots(checkCells) > 3) {
                                    floodFillCells(clearCells, r, c);
                                }
                            }
                            matched = countSlots(clearCells);
                            if (matched > 3) {
                                clearMatchedCells();
                                ++combo;
                                addScore(combo * 500);
                                playSound(2);
                                targetBlocks -= combo * 5;
                                bonusTimer = 2000;
                                applyGravity();
                            }
                        } while (moved > 0);
                        // Each chain step then shifts the whole board one row toward row 0,
                        // dropping row 0's contents and emptying row 11.
                        for (int i = 0; i < combo; ++i) {
                            for (int r = 1; r < 12; ++r) {
                                for (int c = 0; c < 8; ++c) {
                                    board[r - 1][c] = board[r][c];
                                    board[r][c] = -1979;
                                }
                            }
                        }
                    } else {
                        playSound(0);
                    }
                }
            }
        }
    }

    private void updateFrame() {
        // Zeroed every tick, so `combo` only counts the chain steps of the current placement.
        combo = 0;
        if (bonusTimer > 0) {
            bonusTimer -= 40;
        } else {
            combo = 0;
        }
        // When the delay runs out, the next delay is taken and every row shifts one step toward
        // row 11. Any block already in row 11 ends the game instead and deletes the save.
        if (dropDelay > 0) {
            dropDelay -= 40;
        } else {
            dropDelay = getDropDelay();
            // Copies from the bottom up, so each row is read before it is overwritten.
            for (int row = 11; row >= 1; --row) {
                for (int col = 0; col < 8; ++col) {
                    if (row == 11 && board[row][col] != -1979) {
                        screen = SCREEN_GAME_OVER;
                        deleteSaveGame();
                        repaintNow();
                        return;
                    }
                    board[row][col] = board[row - 1][col];
                }
            }
            fillRow(0);
        }
        if (targetBlocks <= 0) {
            // The level ends only after the bursts have faded. After every second level the next
            // picture unlocks; for example, finishing level index 1 loads "/b0.jpg" and raises
            // `unlockedPictures` to 1.
            if (countParticles() > 0) {
                return;
            }
            levelCompleteShown = false;
            if ((level + 1) % 2 == 0) {
                try {
                    int pageNum = level / 2;
                    levelImage = Image.createImage("/b" + pageNum + ".jpg");
                } catch (Exception e) {
                    levelImage = null;
                }
                if (level / 2 + 1 > unlockedPictures) {
                    unlockedPictures = level / 2 + 1;
                    saveSettings();
                }
            }
            ++level;
            screen = SCREEN_LEVEL_COMPLETE;
            return;
        }
    }

    private void updateGame() {
        // Input first, then particles, then timers, so blocks cleared this tick count toward the
        // level-end check in the same tick.
        updatePlayer();
        updateParticles();
        updateFrame();
    }
}
