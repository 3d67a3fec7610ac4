import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static GameMidlet midlet;

    private static final int SCREEN_TITLE = 19;

    private GameCanvas canvas = null;

    public GameMidlet() {
        midlet = this;
    }

    public final void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            GameCanvas.screen = SCREEN_TITLE;
            // the canvas repaints in showNotify(), which must not come on the first screen;
            // a full-screen one leaves the canvas' first paint the same 128x128 clip
            Display.getDisplay(this).setCurrent(new FullCanvas() {
                protected void paint(Graphics g) {
                }
            });
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public static void exitGame() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
