package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A text field; selecting it raises an edit event (type 5), for which the screen opens a native
 * TextBox. An empty field shows its name as a hint.
 */
public class EditableField extends FormField {

    private final int maxLength;

    public EditableField(int maxLength) {
        this.maxLength = maxLength;
        backgroundColor = 0xFFFFFF;
        filled = true;
        framed = true;
    }

    /** A changed value is kept in its page's form store. */
    public void setText(String text) {
        super.setText(text);
        if (screen instanceof PageContainer) {
            ((PageContainer) screen).storeForm();
        }
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean handlePress(int keyCode, int gameAction) {
        return isFire(keyCode, gameAction);
    }

    public boolean handleRelease(int keyCode, int gameAction) {
        if (isFire(keyCode, gameAction)) {
            handleEvent(new Event(this, 5, getText()));
            return true;
        }
        return false;
    }

    public boolean onSelectPress(int x, int y) {
        return true;
    }

    public boolean onSelectRelease(int x, int y) {
        return handleRelease(8, Screen.FIRE);
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (focused) {
            drawFocus(g);
        }
        String text = getText().length() > 0 ? getText() : getName();
        g.setFont(font);
        g.setColor(getText().length() > 0 ? (focused && focusedTextColor != -1 ? focusedTextColor : textColor) : 0xA0A0A0);
        while (text.length() > 1 && font.stringWidth(text) > width - 8) {
            text = text.substring(1);
        }
        g.drawString(text, left + 4, top + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }
}
