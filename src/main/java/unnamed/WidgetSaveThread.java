/*
 * Writes two widget tables to storage on a background thread: the first-page items under "~F4",
 * then the overflow items under "~M4".
 */
package unnamed;

import java.util.Hashtable;

import com.obrora.app.WidgetController;

/**
 * Saves the first-page and overflow widgets ("~F4" and "~M4") in the background.
 */
final class WidgetSaveThread extends Thread {

    private final Hashtable firstPageItems;
    private final Hashtable overflowItems;

    WidgetSaveThread(HomeScreen home, WidgetController controller, Hashtable firstPageItems, Hashtable overflowItems) {
        this.firstPageItems = firstPageItems;
        this.overflowItems = overflowItems;
    }

    /**
     * Both saves share one WidgetStorage and run in order. Calling start() instead of run() keeps
     * them off the caller's thread.
     */
    public void run() {
        WidgetStorage storage = new WidgetStorage();
        storage.saveWidgets("~F4", firstPageItems);
        storage.saveWidgets("~M4", overflowItems);
    }
}
