package unnamed;

import javax.microedition.lcdui.Image;

import com.obrora.app.WidgetController;

/**
 * Load the home image in a separate thread
 * 
 *
 */
final class HomeImageThread extends Thread {
    
    private final String url;
    private final PageContainer container;
    
    HomeImageThread(PageContainer container, String url) {
        this.container = container;
        this.url = url;
    }
   
    
    /**
     * Run the thread
     */
    public final void run() {
        container.setLoading(true);
        
        // An empty url gives a null image. That null still replaces the wallpaper and its cached
        // copy.
        try {
            /* Load the image */
            Image img = url.equals("") ? null : ImageLoader.loadImage(url, (WidgetController.loadSettings().visible || container.settings.getRetryCount() < 30) && container.settings.getMode().equals("-2"));
            
            /* Add the image to the wallpaper */
            WidgetController.wallpaper = img;
            HomeScreen homeScreen = (HomeScreen) BaseScreen.controller.findScreen("Home");
            homeScreen.addImage(img);
            
            /* Make sure that the wallpaper gets cached */
            RecordStorage.clear("wallpaper", "");
            // Stored right after the clear, so only this image is kept under "wallpaper".
            RecordStorage.store("wallpaper", new WidgetInfo(), img);
            
            /* Display the new page */
            BaseScreen.controller.showScreen(homeScreen, true);
        } catch (Exception e) {
            Event.log("Error @ContentPage-Thread-createImage: " + e.toString());
        }
        
        // Reached after the catch, so the loading flag is reset whether or not an Exception
        // occurred.
        container.setLoading(false);
    }
}
