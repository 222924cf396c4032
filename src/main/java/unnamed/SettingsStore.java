/*
 * Stores each LayoutParams as one RMS record: four ints (width, height, alignment, indent)
 * followed by three booleans (visible, enabled, selected). The record id is not in the bytes.
 * loadRecords sets it from the record's position as params.id, and saveRecord uses that id to
 * overwrite the same record. A loaded object passed back to saveRecord therefore updates its
 * record in place, while a new object with id 0 is appended.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps LayoutParams records in a record store ("~S4").
 */
public final class SettingsStore {

    /**
     * All records of the store, in record order. A store that does not exist throws
     * RecordStoreNotFoundException.
     */
    public Vector loadRecords(String name) throws RecordStoreException {
        Vector records = new Vector();
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            // Record ids run from 1 up to getNextRecordID; ids of deleted records throw
            // InvalidRecordIDException, which is caught and skipped.
            for (int recordId = 1; recordId < store.getNextRecordID(); recordId++) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
                    LayoutParams params = new LayoutParams();
                    // The id comes from the record's position in the store and is what saveRecord
                    // later matches.
                    params.id = recordId;
                    // These reads must follow the write order in saveRecord exactly.
                    params.width = in.readInt();
                    params.height = in.readInt();
                    params.alignment = in.readInt();
                    params.indent = in.readInt();
                    params.visible = in.readBoolean();
                    params.enabled = in.readBoolean();
                    params.selected = in.readBoolean();
                    records.addElement(params);
                } catch (javax.microedition.rms.InvalidRecordIDException e) {
                } catch (java.io.IOException e) {
                    // A record too short to parse ends the whole load, not only that record.
                    throw new RecordStoreException(e.toString());
                }
            }
        } finally {
            // The finally block closes the store even when a record fails to parse.
            store.closeRecordStore();
        }
        return records;
    }

    /**
     * Writes the record over its own id when it has one, else adds it; returns the record id, or
     * 0 when the store could not be written.
     */
    public int saveRecord(String name, LayoutParams params) {
        int id = 0;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(params.width);
            out.writeInt(params.height);
            out.writeInt(params.alignment);
            out.writeInt(params.indent);
            out.writeBoolean(params.visible);
            out.writeBoolean(params.enabled);
            out.writeBoolean(params.selected);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // An id inside the store's range is overwritten. If that record was deleted, setRecord
            // throws, the error is logged and 0 is returned.
            if (params.id > 0 && params.id < store.getNextRecordID()) {
                store.setRecord(params.id, data, 0, data.length);
                id = params.id;
            } else {
                // New entries get the id RMS assigns, which is 1 for the first record in a new
                // store.
                id = store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Event.log("@saveRecord " + name + ": " + e.toString());
        }
        return id;
    }
}
