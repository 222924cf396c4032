package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture with optional text: panels, labels, the clock and image views. It takes no focus
 * unless told to.
 */
public class ImageSprite extends FormField {

    private int offsetX;
    private int offsetY;

    public ImageSprite(String text, boolean stretch) {
        this(text, stretch, false);
    }

    /**
     * @param stretch whether the image is resized to the sprite
     * @param centered whether image and text are centred
     */
    public ImageSprite(String text, boolean stretch, boolean centered) {
        caption = text;
        this.stretch = stretch;
        centeredHorizontally = centered;
        centeredVertically = centered;
        focusable = false;
    }

    /** The frames to show; the sprite shows the first, and none clears it. */
    public void setFrames(Image[] frames) {
        setImage(frames == null || frames.length == 0 ? null : frames[0]);
    }

    public void setFrames(Image frame) {
        setImage(frame);
    }

    /** Moves the image by the given offsets from where it would be drawn. */
    public void setLayout(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (focused) {
            drawFocus(g);
        }
        if (image != null) {
            Image shown = stretch ? fit(image) : image;
            int x = centeredHorizontally ? left + (width - shown.getWidth()) / 2 : left;
            int y = centeredVertically ? top + (height - shown.getHeight()) / 2 : top;
            g.drawImage(shown, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
        }
        String text = getText();
        if (text.length() > 0) {
            g.setFont(font);
            g.setColor(textColor);
            String[] lines = wrapped ? AlertBuilder.wrap(text, font, width - 4) : new String[] {text};
            int y = centeredVertically ? top + (height - lines.length * font.getHeight()) / 2 : top + 2;
            for (int i = 0; i < lines.length; i++) {
                int x = centeredHorizontally ? left + (width - font.stringWidth(lines[i])) / 2 : left + 2;
                g.drawString(lines[i], x, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
