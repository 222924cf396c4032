/*
 * Holds the state shared by every screen field (bounds, colours, flags, text, images and listener)
 * and draws the field's background layer. Setters that change what is shown (text, image,
 * visibility) call refresh, which repaints through the field's screen or, when there is none,
 * through the controller's main canvas. Subclasses override the input methods, which by default
 * use nothing, and build on paint, drawText, drawBorder and drawFocus. fit and scale resize
 * images, and fit keeps one scaled copy per field. A colour of -1 means "not set" throughout.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A field on a screen: its bounds, look, text and image, and the listener its events go to. Its
 * own paint draws the background layer; subclasses draw their content over it.
 */
public class FormField {

    /**
     * May become null through setText; getText turns that into "", so readers never see null.
     */
    protected String caption = "";
    protected Font font = BaseScreen.smallFont;
    protected Image image;
    protected int left;
    protected int top;
    protected int width;
    protected int height;

    protected boolean enabled = true;
    protected boolean visible = true;
    protected boolean focusable = true;
    protected boolean focused;
    protected boolean centered;
    protected boolean rightAligned;
    protected boolean showBorder;
    /**
     * Set from setIconLayout's iconOnTop; drawText takes its own solid argument instead.
     */
    protected boolean solid;
    protected boolean usesColors;
    protected int iconMode;
    protected int textXOffset;
    protected int textYOffset;
    protected int rightOffset;

    protected int textColor = 0x000000;
    /**
     * Like the other -1 colours, -1 makes paint, drawText or drawFocus fall back to another colour
     * or skip that layer.
     */
    protected int focusedTextColor = -1;
    protected int backgroundColor = -1;
    protected int focusedBackgroundColor = -1;
    protected int gradientColor = -1;
    protected int borderColor = 0x808080;
    protected int fillColor = -1;
    protected int highlightColor = -1;
    protected int highlightTextColor = -1;
    protected int cornerRadius;

    protected boolean backgroundVisible;
    protected boolean borderVisible;
    protected boolean framed;
    protected boolean filled;
    protected boolean shaded;
    protected boolean rounded;
    protected boolean stretch;
    protected boolean wrapped;
    protected boolean marquee;
    protected boolean labelVisible = true;
    protected boolean centeredHorizontally;
    protected boolean centeredVertically;
    protected boolean replace;

    protected Image backgroundImage;
    protected Image placeholderImage;

    protected String name = "";
    protected String token = "";
    protected String url;
    protected String path = "";

    protected Command command;
    protected Screen screen;
    protected ItemMatcher listener;

    /** How far scrolling captions have moved; a page's timer moves them on. */
    static int marqueeStep;

    /**
     * Cache for fit: the last source image and its resized copy, rebuilt when either the source or
     * the field size changes.
     */
    private Image scaledFrom;
    private Image scaled;

    // --- text, links and identity

    public String getText() {
        return caption == null ? "" : caption;
    }

    public void setText(String text) {
        caption = text;
        refresh();
    }

    public void setLabel(String label) {
        setText(label);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    /** The placeholder this field's value replaces in a URL, e.g. "{phonenumber}". */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    /** The field's link; a field without one links to its text. */
    public String getUrl() {
        // The fallback goes through getText, so a field with neither url nor caption links to "".
        return url != null ? url : getText();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Where the field's content comes from. */
    public String getPath() {
        return path;
    }

    /** Whether data loaded into this field replaces what it shows. */
    public boolean isReplace() {
        return replace;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
        refresh();
    }

    public void setPlaceholderImage(Image image) {
        placeholderImage = image;
    }

    public void setBackgroundImage(Image image) {
        backgroundImage = image;
    }

    // --- bounds and state

    public int getX() {
        return left;
    }

    public int getY() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPosition(int x, int y) {
        left = x;
        top = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean contains(int x, int y) {
        // Bounds are half-open: a field at left 10 with width 20 contains x 10 to 29, and a zero
        // width or height contains nothing.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    /** Whether a press at x, y lands on this field. */
    public boolean hits(int x, int y) {
        // Plain bounds test here; pages override it to test their fields.
        return contains(x, y);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        refresh();
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean isFocusable() {
        // All three flags must hold, so hiding or disabling a field also drops it from focus
        // moves.
        return focusable && visible && enabled;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public void setListener(ItemMatcher listener) {
        this.listener = listener;
    }

    /** The command offered while this field has the focus. */
    public void setCommand(Command command) {
        this.command = command;
    }

    // --- look

    public void setFont(Font font) {
        this.font = font;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setFocusedTextColor(int color) {
        focusedTextColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setFocusedBackgroundColor(int color) {
        focusedBackgroundColor = color;
    }

    public void setGradientColor(int color) {
        gradientColor = color;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
    }

    public void setBackgroundVisible(boolean visible) {
        backgroundVisible = visible;
    }

    public void setBorderVisible(boolean visible) {
        borderVisible = visible;
    }

    public void setFramed(boolean framed) {
        this.framed = framed;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public void setShaded(boolean shaded) {
        this.shaded = shaded;
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
    }

    public void setCornerRadius(int radius) {
        cornerRadius = radius;
    }

    public void setCenteredHorizontally(boolean centered) {
        centeredHorizontally = centered;
    }

    public void setCenteredVertically(boolean centered) {
        centeredVertically = centered;
    }

    public void setStretch(boolean stretch) {
        this.stretch = stretch;
    }

    public void setWrapped(boolean wrapped) {
        this.wrapped = wrapped;
    }

    public void setMarquee(boolean marquee) {
        this.marquee = marquee;
    }

    public void setLabelVisible(boolean visible) {
        labelVisible = visible;
    }

    /** Icon above the label, or at the left edge. */
    public void setIconLayout(boolean iconOnTop, boolean iconLeft) {
        solid = iconOnTop;
        // Any other icon mode than left is stored as 0.
        iconMode = iconLeft ? 1 : 0;
    }

    // --- input

    /** A key press while focused; true when the field used it. */
    public boolean handlePress(int keyCode, int gameAction) {
        return false;
    }

    public boolean handleRelease(int keyCode, int gameAction) {
        return false;
    }

    public boolean onSelectPress(int x, int y) {
        return false;
    }

    public boolean onSelectRelease(int x, int y) {
        return false;
    }

    protected static boolean isFire(int keyCode, int gameAction) {
        // Either key code 8 or the FIRE game action counts as fire.
        return keyCode == 8 || gameAction == Canvas.FIRE;
    }

    /** Hands the field's event to its listener. */
    public void handleEvent(Event event) {
        // With no listener set the event is dropped.
        if (listener != null) {
            listener.handleCommand(event);
        }
    }

    public void refresh() {
        // When neither screen nor controller is set, nothing is repainted.
        if (screen != null) {
            screen.refresh();
        } else if (BaseScreen.controller != null) {
            BaseScreen.controller.getMainCanvas().repaint();
        }
    }

    // --- painting

    /** The background layer: fill, shade, background image, placeholder, border and frame. */
    public void paint(Graphics g) {
        // The focused colour is used only while focused and set; otherwise backgroundColor, which
        // may itself be -1 and then skips the fill below.
        int fill = focused && focusedBackgroundColor != -1 ? focusedBackgroundColor : backgroundColor;
        // drawRoundRect and fillRoundRect take the arc's full width, hence twice the radius;
        // unrounded fields pass 0 for square corners.
        int arc = rounded ? cornerRadius * 2 : 0;
        // Bottom layer, drawn before the main fill, so a fill covers it.
        if (backgroundVisible && fillColor != -1) {
            g.setColor(fillColor);
            g.fillRoundRect(left, top, width, height, arc, arc);
        }
        if (filled && fill != -1) {
            // height > 0 also keeps blend from dividing by zero.
            if (shaded && gradientColor != -1 && height > 0) {
                for (int y = 0; y < height; y++) {
                    g.setColor(blend(fill, gradientColor, y, height));
                    // Rows inside the rounded corners are inset: with cornerRadius 4, arc is 8, so
                    // rows 0 to 3 and those after height - 4 lose 2 pixels at each end.
                    g.drawLine(left + (y < arc / 2 || y > height - arc / 2 ? arc / 4 : 0), top + y,
                            left + width - 1 - (y < arc / 2 || y > height - arc / 2 ? arc / 4 : 0), top + y);
                }
            } else {
                g.setColor(fill);
                g.fillRoundRect(left, top, width, height, arc, arc);
            }
        }
        if (backgroundImage != null) {
            // With stretch the image is resized to the field through fit; otherwise it is centred
            // at its own size and may overflow.
            Image back = stretch ? fit(backgroundImage) : backgroundImage;
            g.drawImage(back, left + width / 2, top + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The placeholder shows only until an image is set.
        if (image == null && placeholderImage != null) {
            g.drawImage(placeholderImage, left + width / 2, top + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Drawn last so the outline sits over fills and images.
        if (borderVisible || framed) {
            drawBorder(g);
        }
    }

    public void drawBorder(Graphics g) {
        int arc = rounded ? cornerRadius * 2 : 0;
        g.setColor(borderColor);
        // The size is reduced by 1 because drawRoundRect covers width + 1 pixels; this keeps the
        // outline inside the bounds.
        g.drawRoundRect(left, top, width - 1, height - 1, arc, arc);
    }

    public void drawFocus(Graphics g) {
        // Falls back from the focused background to the highlight colour and then to a fixed blue.
        g.setColor(focusedBackgroundColor != -1 ? focusedBackgroundColor : (highlightColor != -1 ? highlightColor : 0x3070C0));
        g.drawRoundRect(left, top, width - 1, height - 1, 6, 6);
        // A second outline one pixel inside the first makes the focus ring two pixels thick.
        g.drawRoundRect(left + 1, top + 1, width - 3, height - 3, 6, 6);
    }

    /**
     * Draws one line of text. Centred text is centred in the field's width from x; solid text sits
     * on the field's bottom line, or its middle when there is no image. Text wider than the field
     * scrolls when marquee is set and is cut short otherwise.
     */
    public void drawText(Graphics g, int color, String text, int x, int y, boolean centered, boolean solid) {
        // Hidden labels, null and empty text draw nothing and leave font and colour untouched.
        if (!labelVisible || text == null || text.length() == 0) {
            return;
        }
        g.setFont(font);
        g.setColor(focused && focusedTextColor != -1 ? focusedTextColor : color);
        // A width of 0 or less turns off trimming, so the text is drawn in full.
        if (font.stringWidth(text) > width && width > 0) {
            if (marquee) {
                // Rotates the text by marqueeStep: for "Hello" with marqueeStep 7, 7 % 5 = 2 gives
                // "llo   Hello".
                text = text.substring(marqueeStep % text.length()) + "   " + text;
            }
            // Drops one character at a time until the text plus ".." fits, keeping at least one
            // character even if it still overflows.
            while (text.length() > 1 && font.stringWidth(text + "..") > width) {
                text = text.substring(0, text.length() - 1);
            }
            // Marquee text is only cut, so it shows no dots; other text gets the ".." the loop
            // made room for.
            text = marquee ? text : text + "..";
        }
        // Centring is over the field's width starting from x, not from left.
        int textX = centered ? x + (width - font.stringWidth(text)) / 2 : x;
        // With height 40 and a font 10 high, solid text sits 15 below top when there is no image
        // and 30 below when there is one.
        int textY = solid ? (image == null ? top + (height - font.getHeight()) / 2 : top + height - font.getHeight()) : y;
        g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
    }

    static int blend(int from, int to, int step, int steps) {
        // Each channel is mixed linearly: from 0xFF0000 to 0x0000FF at step 1 of 4 gives red 255 ×
        // 3 / 4 = 191 and blue 255 × 1 / 4 = 63.
        int r = ((from >> 16 & 0xFF) * (steps - step) + (to >> 16 & 0xFF) * step) / steps;
        int gr = ((from >> 8 & 0xFF) * (steps - step) + (to >> 8 & 0xFF) * step) / steps;
        int b = ((from & 0xFF) * (steps - step) + (to & 0xFF) * step) / steps;
        return r << 16 | gr << 8 | b;
    }

    /** The image resized to the field, kept until the image or size changes. */
    protected Image fit(Image source) {
        // Math.max keeps a zero-sized field at 1 × 1, which scale would otherwise refuse; a new
        // source short-circuits the test before scaled is read.
        if (source != scaledFrom || scaled.getWidth() != Math.max(width, 1) || scaled.getHeight() != Math.max(height, 1)) {
            scaledFrom = source;
            scaled = scale(source, Math.max(width, 1), Math.max(height, 1));
        }
        return scaled;
    }

    /** The image resized to width x height by nearest pixel. */
    static Image scale(Image source, int width, int height) {
        // Non-positive sizes and an image already at the target size are returned as they are,
        // without copying.
        if (width <= 0 || height <= 0 || (source.getWidth() == width && source.getHeight() == height)) {
            return source;
        }
        int[] from = new int[source.getWidth() * source.getHeight()];
        source.getRGB(from, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        int[] to = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Nearest-pixel lookup: shrinking width 100 to 50 maps target x 10 to source x 10
                // × 100 / 50 = 20, and rows are mapped the same way.
                to[y * width + x] = from[(y * source.getHeight() / height) * source.getWidth() + x * source.getWidth() / width];
            }
        }
        // The alpha flag keeps the source's transparency in the copy.
        return Image.createRGBImage(to, width, height, true);
    }
}
