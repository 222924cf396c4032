package unnamed;

/**
 * A picture inside a page's text; a width of 0 hides it.
 */
public class ImageBlock extends ImageSprite {

    public ImageBlock() {
        super("", false);
    }

    public void setWidth(int width) {
        setSize(width, height);
    }
}
