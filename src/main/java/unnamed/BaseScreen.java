package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import com.obrora.app.WidgetController;

/**
 * A screen made of fields: it paints them, keeps one focused, and hands it keys and pointer
 * presses. The soft keys go back.
 */
public abstract class BaseScreen extends Screen {

    public static WidgetController controller;

    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /** Set while the busy (fast) or loading (slow) spinner runs; one of each at a time. */
    public static boolean fastRunning;
    public static boolean slowRunning;
    public static int fastFrame;
    public static int slowFrame;

    public Font font = smallFont;
    public Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    public FormField headerBar;
    public FormField bottomBar;
    public FormField overlay;
    public FormField focusedItem;
    public ScrollBar scrollBar;

    /** The native list a choice field opens. */
    public List list;

    /** A one-line text strip; its height is the height of a line of text on the screen. */
    public FormField canvas = new FormField();

    public int screenWidth;
    public int screenHeight;
    public int spinnerY;
    public int slowY;

    protected final Vector components = new Vector();

    private int backgroundColor = 0xFFFFFF;
    private String mode = "";
    String message = "";
    private final int[] spinnerFrames = new int[2];
    private FormField pressedItem;
    private int pressX;
    private int dragX;

    public BaseScreen(WidgetController controller, String name) {
        BaseScreen.controller = controller;
        this.name = name;
        canvas.setSize(getDisplayWidth(), font.getHeight() + 4);
        screenWidth = getDisplayWidth();
        screenHeight = getDisplayHeight();
        spinnerY = screenHeight / 2;
        slowY = screenHeight - screenHeight / 13 - 12;
        bottomBar = new ImageSprite("", false);
        bottomBar.setBackgroundColor(0x202830);
        bottomBar.setFilled(true);
        bottomBar.setSize(screenWidth, screenHeight / 13);
        bottomBar.setPosition(0, screenHeight - screenHeight / 13);
        headerBar = new ImageSprite(name, false, true);
        headerBar.setTextColor(0xFFFFFF);
        headerBar.setSize(screenWidth, screenHeight / 20 + 5);
        headerBar.setPosition(0, bottomBar.getY() - headerBar.getHeight());
    }

    /** Records the frame a spinner thread has reached; kind 0 is the busy, 1 the loading spinner. */
    public static void drawSpinner(BaseScreen host, int kind, int y, int frame) {
        host.spinnerFrames[kind] = frame;
        if (kind == 0) {
            host.spinnerY = y;
        } else {
            host.slowY = y;
        }
    }

    /** Whether the field is one of this screen's components. */
    public boolean isShown(FormField field) {
        return field != null && components.contains(field);
    }

    /** Adds the field on top of the others; one already there moves to the top. */
    public void addComponent(FormField field) {
        if (field != null) {
            components.removeElement(field);
            components.addElement(field);
        }
        refresh();
    }

    public void removeComponent(FormField field) {
        components.removeElement(field);
        if (focusedItem == field) {
            focus(null);
        }
        refresh();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /** The screen's mode, shown at the left of its bottom bar. */
    public void setMode(String mode) {
        this.mode = mode;
        refresh();
    }

    public void setMessage(String message) {
        this.message = message;
        refresh();
    }

    public void setScrollBar(ScrollBar scrollBar) {
        this.scrollBar = scrollBar;
    }

    public void setBusy(boolean busy) {
        if (busy && !fastRunning) {
            fastRunning = true;
            new FastSpinnerThread(this).start();
        }
        fastRunning = busy;
        refresh();
    }

    public void setLoading(boolean loading) {
        if (loading && !slowRunning) {
            slowRunning = true;
            new SlowSpinnerThread(this).start();
        }
        slowRunning = loading;
        refresh();
    }

    public void focus(FormField field) {
        if (focusedItem != null) {
            focusedItem.focused = false;
        }
        focusedItem = field;
        if (field != null) {
            field.focused = true;
        }
        refresh();
    }

    /** The next focusable component after the given one, wrapping round; null when there is none. */
    public FormField findNextFocus(FormField field) {
        return nextFocus(field, 1);
    }

    private FormField nextFocus(FormField field, int step) {
        int count = components.size();
        int start = components.indexOf(field);
        for (int i = 1; i <= count; i++) {
            FormField next = (FormField) components.elementAt(((start < 0 ? (step > 0 ? -1 : count) : start) + step * i + count * 2) % count);
            if (next != field && next.isFocusable()) {
                return next;
            }
        }
        return null;
    }

    /** Selects the focusable field at index in the focused page, or among the components. */
    public void selectItem(int index) {
        MenuPage page = focusedItem instanceof MenuPage ? (MenuPage) focusedItem : null;
        Vector fields = page != null ? page.children() : components;
        for (int i = 0, found = 0; i < fields.size(); i++) {
            FormField next = (FormField) fields.elementAt(i);
            if (next.isFocusable() && found++ == index) {
                if (page != null) {
                    page.select(i, 1);
                } else {
                    focus(next);
                }
                return;
            }
        }
    }

    public void refresh() {
        if (controller != null) {
            controller.getMainCanvas().repaint();
        }
    }

    public void paint(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        paintBackground(g);
        for (int i = 0; i < components.size(); i++) {
            FormField field = (FormField) components.elementAt(i);
            if (field.visible) {
                g.setClip(0, 0, screenWidth, screenHeight);
                field.paint(g);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (scrollBar != null && scrollBar.visible && !components.contains(scrollBar)) {
            scrollBar.paint(g);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        if (mode.length() > 0 && components.contains(bottomBar)) {
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.drawString(mode, 4, bottomBar.getY() + (bottomBar.getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
        if (message.length() > 0) {
            g.setFont(font);
            g.setColor(0x000000);
            g.fillRect(0, screenHeight / 2 - font.getHeight(), screenWidth, font.getHeight() * 2);
            g.setColor(0xFFFFFF);
            g.drawString(message, screenWidth / 2, screenHeight / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (fastRunning) {
            paintSpinner(g, spinnerY, spinnerFrames[0]);
        }
        if (slowRunning) {
            paintSpinner(g, slowY, spinnerFrames[1]);
        }
    }

    /** Paints what lies under the components; a plain colour by default. */
    protected void paintBackground(Graphics g) {
    }

    /** Eight dots in a ring; the frame picks the bright one. */
    private void paintSpinner(Graphics g, int y, int frame) {
        int[] dx = {0, 5, 7, 5, 0, -5, -7, -5};
        int[] dy = {-7, -5, 0, 5, 7, 5, 0, -5};
        for (int i = 0; i < 8; i++) {
            g.setColor(i == frame ? 0xFFFFFF : 0x6080A0);
            g.fillArc(screenWidth / 2 + dx[i] - 2, y + dy[i] - 2, 5, 5, 0, 360);
        }
    }

    public void handleKey(int keyCode) {
        onKey(keyCode);
        dispatchKey(keyCode);
    }

    /** Screen-wide keys: the left soft key gives the command "clear", the right one "back". */
    public void onKey(int keyCode) {
        if (keyCode == WidgetController.leftSoftKey) {
            onCommand("clear");
        } else if (keyCode == WidgetController.rightSoftKey) {
            onCommand("back");
        }
    }

    /** A soft key's command; every command goes back unless the screen says otherwise. */
    public void onCommand(String command) {
        controller.navigate("back");
    }

    /** Hands the key to the focused field; up and down it leaves move the focus. */
    public void dispatchKey(int keyCode) {
        int action = gameAction(keyCode);
        if (focusedItem != null && focusedItem.handlePress(keyCode, action)) {
            return;
        }
        if (action == Canvas.UP || action == Canvas.DOWN) {
            FormField next = nextFocus(focusedItem, action == Canvas.UP ? -1 : 1);
            if (next != null) {
                focus(next);
            }
        }
    }

    public void releaseKey(int keyCode) {
        if (focusedItem != null) {
            focusedItem.handleRelease(keyCode, gameAction(keyCode));
        }
    }

    protected int gameAction(int keyCode) {
        if (keyCode == WidgetController.selectKey) {
            return Canvas.FIRE;
        }
        try {
            return controller.getMainCanvas().getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Focuses the top component under the pointer and presses it. */
    public boolean pointerPressed(int x, int y) {
        pressedItem = null;
        pressX = x;
        dragX = x;
        for (int i = components.size() - 1; i >= 0 && pressedItem == null; i--) {
            FormField field = (FormField) components.elementAt(i);
            if (field.isFocusable() && (field.hits(x, y) || field.contains(x, y))) {
                pressedItem = field;
            }
        }
        if (pressedItem == null) {
            return false;
        }
        focus(pressedItem);
        return pressedItem.onSelectPress(x, y);
    }

    public void pointerDragged(int x, int y) {
        dragX = x;
    }

    /** Releases the pressed component; a long sideways drag on a pager turns its page instead. */
    public boolean pointerReleased(int x, int y) {
        FormField field = pressedItem;
        pressedItem = null;
        if (field instanceof ImagePage && Math.abs(dragX - pressX) > screenWidth / 5) {
            ((ImagePage) field).slide(dragX < pressX ? 1 : -1, 1);
            refresh();
            return true;
        }
        return field != null && field.onSelectRelease(x, y);
    }

    public void onResize(int orientation) {
        screenWidth = getDisplayWidth();
        screenHeight = getDisplayHeight();
        refresh();
    }
}
