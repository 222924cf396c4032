package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * An augmented record storage instance, for managing page storage
 *
 * 
 */
public final class WidgetStorage {
    
    private RecordStorage storage;
    
    
    /**
     * Create a new <code>WidgetStorage</code> Instance
     */
    public WidgetStorage() {
        storage = new RecordStorage();
    }
    
    
    /**
     * Load the page image
     * 
     * @return The image object
     */
    public final Image loadImage(String key, WidgetInfo pageInfo) {
        try {
            // The stream is closed in finally on every path. The image is cached under key only
            // once it has been created.
            InputStream in = null;
            Image img = null;
            
            try {
               in = HttpClient.openStream(pageInfo.getIconUrl());
               img = Image.createImage(in);
               
               if (img != null) {
                   RecordStorage.store(key, pageInfo, img);
               }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            
            return img;
        } catch (Throwable t) {
            // Any Throwable, checked ones included, leaves this method unchanged. The throw
            // keyword only satisfies the compiler, since rethrow never returns.
            throw WidgetStorage.<RuntimeException>rethrow(t);
        }
    }
    
    
    /**
     * Save the page information
     */
    public final void saveWidgets(String key, Hashtable list) {
        int size = slotCount(list);
        WidgetInfo[] savedList = new WidgetInfo[size];
        // Reads keys 0..size-1, up to the highest key, in order. A missing index leaves null
        // in that slot.
        for (int i = 0; i < size; i++) {
            savedList[i] = (WidgetInfo) list.get(new Integer(i));
        }
        
        RecordStorage.store(key, savedList);
    }
    
    
    /**
     * The number of slots up to the highest key of a list, gaps included
     */
    static int slotCount(Hashtable list) {
        int count = 0;
        for (java.util.Enumeration e = list.keys(); e.hasMoreElements();) {
            count = Math.max(count, ((Integer) e.nextElement()).intValue() + 1);
        }
        return count;
    }
    
    
    /**
     * Load the saved pages
     * 
     * @return List of re-created pages
     */
    public final Hashtable loadWidgets(String key) {
        return storage.load(key);
    }
    
    
    /**
     * Remove a page from a saved list
     */
    public final void deleteRecord(String key, String label) {
        RecordStorage.clear(key, label);
    }
    
    
    /* Rethrows any exception, checked or not, without declaring it */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time and the original throwable escapes
        // without a throws clause.
        throw (T) thrown;
    }
}
