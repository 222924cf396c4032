/*
 * A text panel for alerts and captions, drawn over a filled, bordered background that stretches to
 * its size. paint wraps the text to the panel width on each call, so new text needs no relayout.
 * When scrollable, handlePress moves the first drawn line and asks for a repaint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text area over a stretched background image: alert messages and captions. Its text wraps to
 * its width; when scrollable, up and down scroll it by a line.
 */
public class AlertBuilder extends FormField {

    private boolean scrollable;
    private int scrollLine;

    public AlertBuilder() {
        // Not focusable, so pressing or tabbing does not land on the panel; AlertScreen passes
        // keys to it directly.
        focusable = false;
        stretch = true;
        borderVisible = true;
        backgroundColor = 0x000000;
        filled = true;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
        // Turning scrolling on or off always returns to the first line.
        scrollLine = 0;
    }

    public boolean handlePress(int keyCode, int gameAction) {
        if (scrollable && (gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
            scrollLine = Math.max(0, scrollLine + (gameAction == Canvas.UP ? -1 : 1));
            refresh();
            return true;
        }
        return false;
    }

    public void paint(Graphics g) {
        super.paint(g);
        // The wrap width leaves 4 pixels each side, matching the x = left + 4 used for
        // left-aligned lines.
        String[] lines = wrap(getText(), font, width - 8);
        g.setFont(font);
        g.setColor(textColor);
        g.setClip(left, top, width, height);
        int y = top + 4;
        // Centres vertically only when all lines fit: height 60 and three 12-pixel lines give y =
        // top + (60 - 36) / 2 = top + 12.
        if (centered && lines.length * font.getHeight() < height) {
            y = top + (height - lines.length * font.getHeight()) / 2;
        }
        // The start is capped at the line count, so a scrollLine past the end draws no lines and
        // never indexes out of range.
        for (int i = Math.min(scrollLine, lines.length); i < lines.length; i++) {
            int x = centered ? left + (width - font.stringWidth(lines[i])) / 2 : left + 4;
            g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }

    /** The text broken into lines no wider than width, at spaces where it can be. */
    static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        String rest = text == null ? "" : text.trim();
        while (rest.length() > 0) {
            int end = rest.length();
            // Shrinks end to the last space before it, or by one character when there is none; end
            // > 1 keeps at least one character per line, so a single glyph wider than width still
            // ends the loop.
            while (end > 1 && font.stringWidth(rest.substring(0, end)) > width) {
                int space = rest.lastIndexOf(' ', end - 1);
                end = space > 0 ? space : end - 1;
            }
            lines.addElement(rest.substring(0, end));
            // Trimming drops the space the line broke at; "ab cd" too wide becomes "ab", then
            // "cd".
            rest = rest.substring(end).trim();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
