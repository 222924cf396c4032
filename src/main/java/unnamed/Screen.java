package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A screen shown on the main canvas, which hands it paint, key and pointer calls.
 */
public abstract class Screen {

    public static int FIRE = Canvas.FIRE;

    /** The screen's id, used for every controller lookup. */
    public String name = "";

    /** The status line, e.g. "Loading". */
    protected String status = "";

    /** Resets what all screens share: the busy and loading spinners. */
    public static void initResources() {
        BaseScreen.fastRunning = false;
        BaseScreen.slowRunning = false;
        BaseScreen.fastFrame = 0;
        BaseScreen.slowFrame = 0;
    }

    public String getName() {
        return name;
    }

    public Object getItem(int index) {
        return null;
    }

    public void selectItem(int index) {
    }

    public void setStatusText(String text) {
        status = text;
        refresh();
    }

    public int getDisplayWidth() {
        return BaseScreen.controller.getMainCanvas().getWidth();
    }

    public int getDisplayHeight() {
        return BaseScreen.controller.getMainCanvas().getHeight();
    }

    public abstract void paint(Graphics g);

    public abstract void refresh();

    public abstract void handleKey(int keyCode);

    public abstract void releaseKey(int keyCode);

    public abstract boolean pointerPressed(int x, int y);

    public abstract boolean pointerReleased(int x, int y);

    public abstract void pointerDragged(int x, int y);

    public abstract void onResize(int orientation);
}
