/*
 * Dialog screen that paints the screen beneath it in the controller's stack, then a coloured title
 * strip and the alert panel centred on screen. Keys go first to the panel, which may take up and
 * down to scroll. Any other key, or any pointer press, dismisses it. Dismissal sends the matcher a
 * type 1 event carrying the message, then goes back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.obrora.app.WidgetController;

/**
 * An alert shown over the screen below it. Any key, the Ok soft key or a press dismisses it and
 * returns to that screen. Type 2 is information, 0 an error.
 */
public final class AlertScreen extends BaseScreen {

    private final ItemMatcher matcher;
    private final AlertBuilder alert;
    private final String message;
    private final int type;

    public AlertScreen(WidgetController controller, String title, ItemMatcher matcher,
            AlertBuilder alert, String message, int type) {
        super(controller, title);
        this.matcher = matcher;
        this.alert = alert;
        this.message = message;
        this.type = type;
        // Centres the panel: a 240-pixel screen and a 200-pixel panel give x = 20.
        alert.setPosition((screenWidth - alert.getWidth()) / 2, (screenHeight - alert.getHeight()) / 2);
        addComponent(alert);
    }

    public void paint(Graphics g) {
        Vector stack = controller.getScreenStack();
        // If this screen is not on the stack, indexOf gives -1, so below is -2 and nothing is
        // painted beneath.
        int below = stack.indexOf(this) - 1;
        if (below >= 0) {
            ((Screen) stack.elementAt(below)).paint(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(titleFont);
        // Type 0 gets a red title strip; every other type gets blue.
        g.setColor(type == 0 ? 0xA02020 : 0x305080);
        // The strip sits directly above the panel and is the title font height plus 4 pixels tall.
        g.fillRect(alert.getX(), alert.getY() - titleFont.getHeight() - 4, alert.getWidth(), titleFont.getHeight() + 4);
        g.setColor(0xFFFFFF);
        g.drawString(name, alert.getX() + 4, alert.getY() - titleFont.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        alert.paint(g);
        // The clip is reset because the panel's paint leaves it clipped to its own bounds.
        g.setClip(0, 0, screenWidth, screenHeight);
        bottomBar.paint(g);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString("Ok", 4, bottomBar.getY() + (bottomBar.getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    public void handleKey(int keyCode) {
        // Keys the panel does not take, including up and down when it cannot scroll, close the
        // alert.
        if (!alert.handlePress(keyCode, gameAction(keyCode))) {
            dismiss();
        }
    }

    public void releaseKey(int keyCode) {
    }

    public boolean pointerPressed(int x, int y) {
        dismiss();
        return true;
    }

    public boolean pointerReleased(int x, int y) {
        // The release is consumed because the press has already dismissed the alert.
        return true;
    }

    /** Tells the matcher, then returns to the screen below. */
    private void dismiss() {
        // With no message of its own, the event carries the panel's text instead.
        matcher.handleCommand(new Event(this, 1, message == null ? alert.getText() : message));
        // Goes back only while this alert is still current, so a matcher that has already switched
        // screens is not followed by a second back.
        if (controller.getMainCanvas().getScreen() == this) {
            controller.navigate("back");
        }
    }
}
