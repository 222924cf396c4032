package unnamed;

import javax.microedition.lcdui.Image;

import com.obrora.app.WidgetController;

/**
 * Load and set wallpaper in a separate thread
 * 
 *
 */
final class WallpaperThread extends Thread {
    
    private final String url;
    private final PageContainer container;
    
    WallpaperThread(PageContainer container, String url) {
        this.container = container;
        this.url = url;
    }
   
    
    /**
     * Run the thread
     */
    public final void run() {
        container.setLoading(true);
        
        // An empty url gives a null image, which still replaces the wallpaper and its cached copy.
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
            // Unlike the log, this message is shown to the user.
            BaseScreen.controller.showInfo("Sorry. Could not set wallpaper. Please try again later.");
            Event.log("Error @ContentPage-Thread-createImage: " + e.toString());
        }
        
        // Reached after the catch, so the loading flag is reset whether or not an Exception
        // occurred.
        container.setLoading(false);
    }
}
