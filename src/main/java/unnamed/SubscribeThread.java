/*
 * Adds the widget described by the container's info to the home screen as a new icon, on a
 * background thread. It refuses a widget whose name is already subscribed and builds a fresh
 * WidgetInfo. The widget goes on the first page when that page has room and otherwise on the
 * overflow page, and then the home screen is shown with the new button. Running out of memory
 * clears the records written under both page keys.
 */
package unnamed;

import java.util.Hashtable;

import com.obrora.app.WidgetController;

/**
 * The thread which attempts to subscribe to a new widget
 * 
 *
 */
final class SubscribeThread extends Thread {
    
    private final PageContainer container;
    
    SubscribeThread(PageContainer container) {
        this.container = container;
    }
    
    
    /**
     * Run the thread
     */
    public final void run() {
        container.setLoading(true);
        WidgetStorage storage = new WidgetStorage();
        String id = container.info.getName();
        String name = container.info.getDescription();
        String label = container.info.getLabel();
        String iconUrl = container.info.getIconUrl();
        
        /* If already subscribed to this widget */
        for (int i = 0; i < BaseScreen.controller.getWidgets().size(); i++) {
            // A name match ends the run: the container is deactivated, the user is told, and the
            // screen with that id is removed.
            if (((Screen) BaseScreen.controller.getWidgets().elementAt(i)).getName().equals(id)) { 
                container.setActive(false);
                container.setLoading(false);
                BaseScreen.controller.showInfo(id + " has already been subscribed to.");
                BaseScreen.controller.removeScreen(id);
                return;
            }
        }        
       
        container.setLoading(true);
        
        /* Create widget to store */
        WidgetInfo info = new WidgetInfo();
        info.setId(id);
        info.setName(id);
        info.setDescription(name);
        // Keeps only the last word of the label, so "My News" becomes "News". A label whose only
        // space is at index 0 is kept whole, because lastIndexOf must be above 0.
        info.setLabel(label.lastIndexOf(' ') > 0 ? label.substring(label.lastIndexOf(' ') + 1, label.length()) : label);
        // Icon URLs that are empty or start with "/" are kept. Others, such as "icons/a.png",
        // become baseUrl + "icons/a.png".
        info.setIconUrl(StringUtil.isEmpty(iconUrl) || iconUrl.startsWith("/") ? iconUrl : WidgetController.baseUrl + iconUrl);
        
        /* Try to add the new icon */
        try {
            container.setLoading(true);
            Hashtable firstPage = storage.loadWidgets("~F4");
            Hashtable overflow = storage.loadWidgets("~M4");
            
            try {
                /* Add the new icon */
                if (firstPage.size() < WidgetController.pageSize) {
                    // The new entry's key is the page's current size, so a page holding keys 0..2
                    // gets key 3. storage.loadImage fetches the icon and stores it under the page
                    // key before the icon is loaded again for display.
                    storage.loadImage("~F4", info);
                    info.setIcon(ImageLoader.loadImage(info.getIconUrl(), false));
                    firstPage.put(new Integer(firstPage.size()), info);
                    BaseScreen.controller.setFirstPageItems(firstPage);
                } else {
                    storage.loadImage("~M4", info);
                    info.setIcon(ImageLoader.loadImage(info.getIconUrl(), false));
                    overflow.put(new Integer(overflow.size()), info);
                    BaseScreen.controller.setOverflowItems(overflow);
                }
            } catch (Exception e) {
                Event.log("@Add1 " + e.toString());
                container.setLoading(false);
                container.setActive(false);
                BaseScreen.controller.showInfo("Sorry. Could not add the widget. Please try again later.");
                return;
            }
            
            /* Make sure that the new icon is added to homescreen */
            try {
                container.setLoading(true);
                HomeScreen homeScreen = (HomeScreen) BaseScreen.controller.findScreen("Home");
                BaseScreen.controller.showScreen(homeScreen, true);            
                homeScreen.addButton(info);
                
                // Success returns here. If showing the home screen or adding the button throws,
                // the error is logged and control falls to the end, where the container is left
                // inactive.
                container.setActive(true);
                container.setLoading(false);
                return;
            } catch (Exception e) {
                Event.log("@Add3 " + e.toString());
            }
        } catch (OutOfMemoryError e) {
            container.setLoading(false);
            container.setActive(false);
            BaseScreen.controller.showInfo("Sorry. There is not enough memory to add the widget. Please try again later.");
            
            /* Cleanup */
            RecordStorage.clear("~M4", info.getId());
            RecordStorage.clear("~F4", info.getId());
            try {AppConfig.deleteStore(info.getId() + "Widgets");} catch (Exception ex) {}
            System.gc();
            System.gc();
            return;
        }
        
        container.setActive(false);
        container.setLoading(false);
    }
}
