package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A picture inside a page; it is as wide as its picture, and a width of 0 hides it.
 */
public class ImageBlock extends ImageSprite {

    public ImageBlock() {
        super("", false);
    }

    public void setWidth(int width) {
        setSize(width, height);
    }

    /** The block takes its picture's width; none leaves it as wide as it is. */
    public void setImage(Image image) {
        super.setImage(image);
        if (image != null) {
            setWidth(image.getWidth());
        }
    }
}
