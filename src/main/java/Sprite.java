/*
 * Draws one frame of a sprite sheet whose frames are numbered row by row, cropping the whole sheet
 * to a single frame cell at the sprite's set position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int frame = 0;

    public int width;

    public int height;

    private Image image;

    private int columns;

    private int x = 0;

    private int y = 0;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.width = frameWidth;
        this.height = frameHeight;
        // Integer division drops any partial column; a 64-wide sheet of 16-wide frames gives 4
        // columns, so frame 5 sits at column 1, row 1.
        this.columns = image.getWidth() / frameWidth;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void draw(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int frameX = (this.frame % this.columns) * this.width;
        int frameY = (this.frame / this.columns) * this.height;
        // Narrows the caller's clip to the frame cell so only that frame shows.
        g.clipRect(this.x, this.y, this.width, this.height);
        g.drawImage(this.image, this.x - frameX, this.y - frameY, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip afterwards.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
