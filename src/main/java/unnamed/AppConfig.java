/*
 * Deletes the named record store; any failure, such as a missing store, is logged rather than
 * thrown.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Removes a widget's own record store, "<name>Widgets".
 */
public final class AppConfig {

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            Event.log("@deleteStore " + name + ": " + e.toString());
        }
    }
}
