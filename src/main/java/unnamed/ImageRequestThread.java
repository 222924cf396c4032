/*
 * Loads the first of the map viewer's image addresses on its own thread. ImageViewScreen.setUrl
 * turns that entry into the URL to fetch. On success the image becomes the view's only frame and
 * the URL is kept as the screen's result; any exception clears the result and shows an info
 * message instead.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import com.obrora.app.WidgetController;

/**
 * Loads the map viewer's first image and keeps its URL for zooming.
 */
final class ImageRequestThread extends Thread {

    private final ImageViewScreen screen;
    private final String[] images;
    private final WidgetController controller;

    ImageRequestThread(ImageViewScreen screen, String[] images, int zoomStyle, WidgetController controller) {
        this.screen = screen;
        this.images = images;
        this.controller = controller;
    }

    public void run() {
        // An empty list returns at once, with no result set and no refresh.
        if (images.length == 0) {
            return;
        }
        String url = ImageViewScreen.setUrl(screen, images[0]);
        try {
            InputStream stream = HttpClient.openStream(url);
            Image image = Image.createImage(stream);
            stream.close();
            ImageViewScreen.getImageView(screen).setFrames(new Image[] {image});
            ImageViewScreen.setResult(screen, url);
        } catch (Exception e) {
            ImageViewScreen.setResult(screen, "");
            controller.showInfo("Sorry. Could not load the map.");
        }
        // Runs after both success and failure, so the screen shows the new image or the cleared
        // state.
        screen.refresh();
    }
}
