/*
 * Shows either a name-entry form for a new high score or the five-row high-score table, as a
 * full-screen canvas that draws through its owning GameCanvas. The field newScore picks the mode:
 * recordScore puts the menu into entry mode, and saveScore puts it back into table mode. In entry
 * mode, number keys type letters by multi-tap, star deletes and the right soft key saves.
 * saveScore inserts the entry into the owner's name and value vectors, which it shares with the
 * owner, and rewrites record store "B" from them. The left soft key hands control back through
 * owner.returnToMenu in either mode.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class Menu extends FullCanvas {
    public int x;

    public int y;

    public int width;

    public int height;

    public int padLeft;

    public int padTop;

    public int padWidth;

    public int padHeight;

    public int baseY;

    public int textColor;

    public int highlightColor;

    public int fillColor;

    public int spacing;

    public int listTop;

    public int listWidth;

    /**
     * Letters for each number key, indexed by keyCode minus KEY_NUM0. A fresh press appends the
     * first character, and quick repeats cycle through the rest, so 7 cycles p, q, r, s, 7 and
     * back to p.
     */
    private static final String[] keyLetters = {" 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    private static final int NAME_LENGTH = 8;

    private GameCanvas owner;

    private Font font;

    private int leftKey;

    private int rightKey;

    /**
     * The y at which the name box is drawn, as set by setTop.
     */
    private int top;

    // the score whose name is being entered, -1 while the table is shown
    private int newScore = -1;

    // the table's row of the entry just saved, -1 for none
    private int selected = -1;

    /**
     * The name typed so far, at most NAME_LENGTH characters.
     */
    private StringBuffer name = new StringBuffer();

    /**
     * The last number key typed, used to tell a repeat from a new letter. Deleting sets it to 0,
     * which no number key equals.
     */
    private int lastKey = 0;

    private long lastKeyTime = 0;

    public Menu(String title, GameCanvas owner, Font font, int leftKey, int rightKey, int style, int x, int y, int width, int height) {
        this.owner = owner;
        this.font = font;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.padLeft = x;
        this.padTop = y;
        this.padWidth = width;
        this.padHeight = height;
    }

    public final void setContentHeight(int contentHeight) {
        // Centres content of the given height in the menu's area. For example, y 10, height 100
        // and content 40 give baseY 10 + 60 / 2 = 40.
        this.baseY = this.y + (this.height - contentHeight) / 2;
    }

    public final void setTop(int top) {
        this.top = top;
    }

    /**
     * Needs a non-empty table. The score must be strictly above the last (lowest) entry, so a tie
     * with it is no high score.
     */
    public final boolean isHighScore(int score) {
        Vector values = this.owner.highScoreValues;
        return score > ((Integer) values.lastElement()).intValue();
    }

    public final void recordScore(int score) {
        // Call this before the menu is shown to get the name form instead of the table.
        this.newScore = score;
    }

    public final void onShow() {
        repaint();
    }

    private void saveScore() {
        Vector names = this.owner.highScoreNames;
        Vector values = this.owner.highScoreValues;
        int row = 0;
        // Walks past every entry the new score does not beat, so the entry goes below equal
        // scores. For example, 12345 against 20000, 15000, 10000 stops at row 2.
        while (row < values.size() && this.newScore <= ((Integer) values.elementAt(row)).intValue()) {
            ++row;
        }
        // An empty name is saved as "player".
        names.insertElementAt(this.name.length() > 0 ? this.name.toString() : "player", row);
        values.insertElementAt(new Integer(this.newScore), row);
        // The table is cut back to five entries, dropping whatever was pushed past the end.
        while (values.size() > 5) {
            names.removeElementAt(5);
            values.removeElementAt(5);
        }
        // Any failure while writing the store is swallowed; the table in memory is already updated
        // by then.
        try {
            try {
                // Deleting first means the records added below come out in table order. A store
                // that does not exist yet throws, which is ignored.
                RecordStore.deleteRecordStore("B");
            } catch (Exception e) {
            }
            RecordStore store = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < values.size(); ++i) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // Each record holds the name as UTF followed by the score as an int.
                dos.writeUTF((String) names.elementAt(i));
                dos.writeInt(((Integer) values.elementAt(i)).intValue());
                byte[] data = bos.toByteArray();
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        // Back to table mode, highlighting the row just saved.
        this.newScore = -1;
        this.selected = row;
    }

    private void typeKey(int keyCode) {
        String letters = keyLetters[keyCode - Canvas.KEY_NUM0];
        long now = System.currentTimeMillis();
        int len = this.name.length();
        // The same key again within one second changes the last letter to the next one in its
        // cycle. For example, 2 pressed twice gives 'a' and then 'b'.
        if (keyCode == this.lastKey && now - this.lastKeyTime < 1000 && len > 0) {
            int next = (letters.indexOf(this.name.charAt(len - 1)) + 1) % letters.length();
            this.name.setCharAt(len - 1, letters.charAt(next));
        } else if (len < NAME_LENGTH) {
            this.name.append(letters.charAt(0));
        }
        this.lastKey = keyCode;
        this.lastKeyTime = now;
    }

    public final void keyPressed(int keyCode) {
        // The left key leaves in both modes, without saving a name being typed.
        if (keyCode == this.leftKey) {
            this.owner.returnToMenu();
            return;
        }
        // In table mode, every key but the left one only repaints.
        if (this.newScore >= 0) {
            if (keyCode == this.rightKey) {
                saveScore();
            } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                typeKey(keyCode);
            } else if (keyCode == Canvas.KEY_STAR && this.name.length() > 0) {
                this.name.setLength(this.name.length() - 1);
                this.lastKey = 0;
            }
        }
        repaint();
    }

    private void drawRow(Graphics g, String left, String right, int rowY, int rowHeight, boolean header, boolean highlight) {
        this.owner.drawItemBox(g, this.padLeft, rowY, this.listWidth, rowHeight, header, highlight);
        g.setColor(highlight ? this.highlightColor : this.textColor);
        int textX = this.padLeft + this.owner.getMenuPadding();
        g.drawString(left, textX, rowY, Graphics.TOP | Graphics.LEFT);
        // Right-aligns the value: its x is the row's right edge less the padding and the text
        // width.
        g.drawString(right, this.padLeft + this.listWidth - this.owner.getMenuPadding() - this.font.stringWidth(right), rowY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawTable(Graphics g) {
        Vector names = this.owner.highScoreNames;
        Vector values = this.owner.highScoreValues;
        // One header row plus one row per entry share the height. For example, 120 pixels and five
        // entries give rows of 20.
        int rowHeight = this.padHeight / (values.size() + 1);
        drawRow(g, this.owner.getMenuLabel(2), this.owner.getMenuLabel(3), this.padTop, rowHeight, true, false);
        for (int i = 0; i < values.size(); ++i) {
            int rowY = this.padTop + (i + 1) * rowHeight;
            drawRow(g, (i + 1) + "", values.elementAt(i).toString(), rowY, rowHeight, false, i == this.selected);
            // The name goes between the rank and the right-aligned score, offset from the rank by
            // spacing.
            g.drawString((String) names.elementAt(i), this.padLeft + this.owner.getMenuPadding() + this.spacing, rowY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawEntry(Graphics g) {
        g.setColor(this.fillColor);
        g.fillRect(this.padLeft, this.padTop, this.padWidth, this.padHeight);
        g.setColor(this.textColor);
        String prompt = this.owner.getMenuLabel(0);
        g.drawString(prompt, this.padLeft + (this.padWidth - this.font.stringWidth(prompt)) / 2, this.baseY, Graphics.TOP | Graphics.LEFT);
        int border = this.owner.getMenuBorder();
        // The box is one line of text tall plus a border above and below.
        this.owner.drawButton(g, this.padLeft, this.top, this.padWidth, this.font.getHeight() + 2 * border);
        g.setColor(this.highlightColor);
        // The trailing underscore marks where the next letter goes.
        g.drawString(this.name.toString() + "_", this.padLeft + this.owner.getMenuPadding(), this.top + border, Graphics.TOP | Graphics.LEFT);
        g.setColor(this.textColor);
        String line = this.owner.getMenuLabel(3) + " " + this.newScore;
        g.drawString(line, this.padLeft + (this.padWidth - this.font.stringWidth(line)) / 2, this.listTop, Graphics.TOP | Graphics.LEFT);
        this.owner.drawRightKeyLabel(g, this.owner.getMenuLabel(1));
    }

    public final void paint(Graphics g) {
        // The font is set first so the drawn text matches the widths measured with this.font.
        g.setFont(this.font);
        // The owner's menu background is drawn first; the left key label is drawn last, on top.
        this.owner.drawMenu(g);
        if (this.newScore >= 0) {
            drawEntry(g);
        } else {
            drawTable(g);
        }
        this.owner.drawLeftKeyLabel(g, this.owner.getMenuLabel(10));
    }
}
