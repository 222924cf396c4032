package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the application's resources ("/res/...") or from http URLs.
 */
public final class ImageLoader {

    private static final Hashtable cache = new Hashtable();

    public static Image loadImage(String path) {
        return loadImage(path, false);
    }

    /**
     * Returns the image, or null when the path is empty or nothing is there; an image that fails
     * to load throws. With keep set, the image is kept and later calls for the same path return
     * it.
     */
    public static Image loadImage(String path, boolean keep) {
        if (path == null || path.length() == 0) {
            return null;
        }
        Image image = (Image) cache.get(path);
        if (image != null) {
            return image;
        }
        try {
            InputStream in = HttpClient.openStream(path);
            if (in == null) {
                Event.log("@loadImage " + path + ": not found");
                return null;
            }
            try {
                image = Image.createImage(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load " + path + ": " + e.toString());
        }
        if (keep) {
            cache.put(path, image);
        }
        return image;
    }
}
