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
     * Returns the image, or null when the path is empty or the image cannot be had. With keep set,
     * the image is kept and later calls for the same path return it.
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
            try {
                image = Image.createImage(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Event.log("@loadImage " + path + ": " + e.toString());
            return null;
        }
        if (keep) {
            cache.put(path, image);
        }
        return image;
    }
}
