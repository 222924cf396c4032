package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Record Store Utilities
 *
 */
public class RecordStoreUtil {
    
    /**
     * Close the device's Record Store
     */
	public static void closeStore(RecordStore store) {
		try {
			if(store != null)
				store.closeRecordStore();
		} catch(Exception e) {
		    Event.log(e.toString());
		}
	}
	

  	/**
	 * Read a single record from the device persistant storage based on the specified key 
	 *
	 * @param 	key The key corresponding to the specific record
	 * @return The String-representation of the record stored at that key
	 */
	public static String readRecord(String key) {
	    String data = "";

	    try {
	        // The store is created if absent. Record 1 holds the single value for the key.
	        RecordStore store = RecordStore.openRecordStore(key, true);

	        // An empty store, a null record or any failure all yield "".
	        if (store.getNumRecords() > 0) {
	            byte[] record = store.getRecord(1);
	            data = (record == null ? "" : new String(record));
	        }

	        store.closeRecordStore();
	    } catch (Exception e) {
	        Event.log(e.toString());
	    }

	    return data;
	}


    /**
     * Write a record to the device persistent storage based on the specified key
     *
     * @param key The key corresponding to the specific record
     * @param value The String-representation of the record stored at that key
     */
	public static void writeRecord(String key, String value) {
	    RecordStore store = null;
	    try {
	        store = RecordStore.openRecordStore(key, true);
	        // getBytes and new String both use the platform default charset, so reads match
	        // writes.
	        byte[] bytes = value.getBytes();

	        // Overwrites record 1 when present; otherwise the first addRecord becomes record 1.
	        if (store.getNumRecords() > 0) {
	            store.setRecord(1, bytes, 0, bytes.length);
	        } else {
	            store.addRecord(bytes, 0, bytes.length);
	        }
	    } catch (Exception e) {
	        Event.log(e.toString());
	    }
	    closeStore(store);
	}
}
