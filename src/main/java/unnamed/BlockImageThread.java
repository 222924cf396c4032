/*
 * Loads images for a container's image blocks in the background. Each block is paired by index
 * with the cached item in the container's block keys, which supplies its URL. After each load the
 * block's width is reset, the image is stored and the container is asked to refresh.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.obrora.app.WidgetController;

/**
 * Parse block images
 * 
 *
 */
final class BlockImageThread extends Thread {
    
    private final PageContainer container;
        
    
    BlockImageThread(PageContainer container) {
        this.container = container;
    }
    
    
    /**
     * Run the block image loader
     */
    public final void run() {
        Vector itemList = container.blockKeys;
        Vector imageBlockList = container.imageBlocks;
        
        for (int i = 0; i < imageBlockList.size(); i++) {
            String url = ((CachedItem) itemList.elementAt(i)).getUrl();
            // Relative URLs get the base URL prefixed, so "img/a.png" becomes baseUrl +
            // "img/a.png". URLs starting with "http" or "/" pass unchanged, and an empty URL stays
            // empty.
            url = (url.startsWith("http") || url.startsWith("/")) ? url : 
                (url.length() > 0 ? WidgetController.baseUrl + url : "");
                
            /* Make sure the image has not already been loaded */
            ImageBlock item = (ImageBlock) imageBlockList.elementAt(i);
            // Only blocks still showing the placeholder point icon, or no image at all, are
            // fetched.
            if (!url.equals("") && (item.getImage() == WidgetController.pointIcon || item.getImage() == null)) {
                try {
                    Image img = (url.equals("") || url.equals(WidgetController.baseUrl)) ? null : ImageLoader.loadImage(url, (WidgetController.loadSettings().visible || container.settings.getRetryCount() < 30) && container.settings.getMode().equals("-2"));
                    item.setWidth(0);
                    item.setImage(img);
                    container.refresh();
                } catch (Exception e) {
                    Event.log("Error @ContentPage-Thread-createImage: " + url + "   -   " + e.toString());
                }
            }
        }
    }
}
