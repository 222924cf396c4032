package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bar with up and down arrows beside the text it scrolls. As a drawer's handle it sits at its
 * bottom position while the drawer is closed and at its top position while it is open.
 */
public class ScrollBar extends FormField {

    private final Image upImage;
    private final Image downImage;
    private final AlertBuilder target;
    private int topY;
    private int bottomY;

    public ScrollBar(String name, Image upImage, Image downImage, AlertBuilder target) {
        setName(name);
        this.upImage = upImage;
        this.downImage = downImage;
        this.target = target;
        focusable = false;
        backgroundColor = 0x405070;
        filled = true;
    }

    /** Shows or hides the bar and sets its top and bottom positions; it moves to the bottom. */
    public void setScrollIndicator(boolean visible, int topY, int bottomY) {
        this.visible = visible;
        this.topY = topY;
        this.bottomY = bottomY;
        top = bottomY;
    }

    void moveTo(boolean up) {
        top = up ? topY : bottomY;
    }

    public void paint(Graphics g) {
        super.paint(g);
        int x = target == null ? left + width / 2 : left + width - 8;
        if (upImage != null) {
            g.drawImage(upImage, x, top, Graphics.TOP | Graphics.HCENTER);
        }
        if (downImage != null) {
            g.drawImage(downImage, x, top + height, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (target != null) {
            target.setPosition(left, top);
            target.setSize(width - 16, height);
            target.paint(g);
        }
    }
}
