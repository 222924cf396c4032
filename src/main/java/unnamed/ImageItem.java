package unnamed;

/**
 * An item's picture; mode 1 items are shown as a narrow marker.
 */
public class ImageItem extends ImageBlock {

    private final int mode;

    public ImageItem(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
