/*
 * Fetches images for a container's image items in the background, taking each item's URL from the
 * cached item at the same index in the container's item keys. Each item that still lacks a real
 * image gets loaded, given an image and a width, and the container is refreshed. A failure on one
 * item is logged and the loop moves on to the next.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.obrora.app.WidgetController;

/**
 * The thread used to parse images in the background from the main UI thread
 * 
 *
 */
final class ItemImageThread extends Thread {
    
    private final PageContainer container;
    
    ItemImageThread(PageContainer container) {
        this.container = container;
    }
    
    
    /**
     * Run the thread
     */
    public final void run() {
        Vector itemList = container.itemKeys;
        Vector imageItemList = container.imageItems;
        String url = null;
        
        int size = imageItemList.size();
        for (int i = 0; i < size; i++) {
            try {
                String itemUrl = ((CachedItem) itemList.elementAt(i)).getUrl();
                url = (itemUrl.startsWith("http") || itemUrl.startsWith("/")) ? itemUrl : 
                    (itemUrl.length() > 0 ? WidgetController.baseUrl + itemUrl : "");
                    
                /* Make sure the image has not already been loaded */
                ImageItem item = (ImageItem) imageItemList.elementAt(i);
                // An item with no image is processed even when its URL is empty; then no fetch
                // happens and its width becomes zero.
                if (((!url.equals("") && item.getImage() == WidgetController.pointIcon)) || item.getImage() == null) {
                    Image img = null;
                    
                    /* Get the image item */
                    if (!url.equals("") && !url.equals(WidgetController.baseUrl)) {
                        // The second argument is true only when the mode setting equals "-2" and
                        // either the loaded settings are visible or the retry count is below 30.
                        img = ImageLoader.loadImage(url, (WidgetController.loadSettings().visible || container.settings.getRetryCount() < 30) && container.settings.getMode().equals("-2"));
                    }
                    
                    /* If image could not be located */
                    if (img == null) {
                        item.setWidth(0);
                    } else {
                        item.setImage(img);
                        
                        // Mode 1 items get a fixed width of 2 rather than the image's pixel width.
                        if (item.getMode() == 1) {
                            item.setWidth(2);
                        } else {
                            item.setWidth(img.getWidth());
                        }
                    }
                    
                    container.refresh();
                }
            } catch (Exception e) {
                Event.log("Error @ContentPage-Thread-createImage: " + url + "   -   " + e.toString());
            }
        }
    }
}
