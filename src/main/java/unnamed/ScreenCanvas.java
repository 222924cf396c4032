/*
 * Presents the current Screen full-screen, forwarding it paint, key, pointer and size-change
 * events, each skipped while no screen is set. After the screen paints, the clock field from
 * WidgetController.clockLabel is painted over it when it is visible. A Screen that also implements
 * Runnable gets its thread started once, on its first setScreen; started records which screens
 * have had one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.obrora.app.WidgetController;

/**
 * The full-screen canvas that shows the current screen, paints it with the clock over it, and
 * hands it keys and pointer events.
 */
public final class ScreenCanvas extends Canvas {

    private Screen screen;
    /**
     * Every Runnable screen ever shown stays in this Vector, so showing it again does not start a
     * second thread.
     */
    private final Vector started = new Vector();

    public ScreenCanvas(Screen screen) {
        setFullScreenMode(true);
        setScreen(screen);
    }

    public Screen getScreen() {
        return screen;
    }

    /** Shows the screen; a screen that is Runnable has its thread started the first time. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen instanceof Runnable && !started.contains(screen)) {
            started.addElement(screen);
            new Thread((Runnable) screen).start();
        }
        repaint();
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (screen != null) {
            screen.paint(g);
        }
        FormField clock = WidgetController.clockLabel;
        if (clock != null && clock.visible) {
            // The clip is reset after the screen paints, so a clip the screen left set cannot cut
            // off the clock.
            g.setClip(0, 0, getWidth(), getHeight());
            clock.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        if (screen != null) {
            screen.handleKey(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        if (screen != null) {
            screen.releaseKey(keyCode);
        }
    }

    protected void pointerPressed(int x, int y) {
        if (screen != null) {
            screen.pointerPressed(x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        if (screen != null) {
            screen.pointerReleased(x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        if (screen != null) {
            screen.pointerDragged(x, y);
        }
    }

    protected void sizeChanged(int width, int height) {
        if (screen != null) {
            // 1 means landscape (width greater than height); 0 covers portrait and square sizes.
            screen.onResize(width > height ? 1 : 0);
        }
    }
}
