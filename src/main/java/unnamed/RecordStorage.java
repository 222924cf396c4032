/*
 * Persists lists of WidgetInfo entries in RMS record stores, one record per entry. toBytes writes
 * each record as an int slot, nine flagged UTF strings, then an optional image as width, height
 * and ARGB ints, and the two read methods decode that layout in the same order. load and loadTable
 * turn every record into a slot-to-entry table. The single-entry store appends in the lowest slot
 * that table lacks, the array store clears the store and then writes each element under its index,
 * and clear deletes the records that match. Every public or package method locks
 * RecordStorage.class, so these reads and writes never interleave.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps lists of widgets, each with its image, in record stores ("~F4", "~M4", "wallpaper",
 * "ProfileImage"). A record holds the item's slot, its texts and its image as ARGB pixels. One
 * thread at a time reads or writes, since a store closed by one is closed for all.
 */
public final class RecordStorage {

    /**
     * Reads a list back: slot number (Integer) to WidgetInfo. A missing store gives an empty table.
     */
    public Hashtable load(String key) {
        // This locks RecordStorage.class, the lock the static synchronized methods also hold, so
        // an instance load waits for a running store or clear.
        synchronized (RecordStorage.class) {
            return loadTable(key);
        }
    }

    private static Hashtable loadTable(String key) {
        Hashtable table = new Hashtable();
        Vector records = new Vector();
        // If readAll throws, even partway through, records stays the empty Vector and the caller
        // gets an empty table, never a partial one.
        try {
            records = readAll(key, true);
        } catch (Exception e) {
            Event.log("@load " + key + ": " + e.toString());
        }
        // When two records share a slot, the later record id wins, because put replaces the
        // earlier value.
        for (int i = 0; i < records.size(); i++) {
            Object[] entry = (Object[]) records.elementAt(i);
            table.put(entry[0], entry[1]);
        }
        return table;
    }

    /**
     * Removes the entries whose name, id or label is id; an empty id removes them all. The
     * records are deleted one by one, which works while others hold the store open.
     */
    public static synchronized void clear(String key, String id) {
        // A null id or an empty id selects every record.
        boolean all = id == null || id.length() == 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(key, true);
            // RMS never reuses record ids, so deleting inside the loop does not move
            // getNextRecordID; ids of records deleted earlier make read return null and are passed
            // over.
            for (int recordId = 1; recordId < store.getNextRecordID(); recordId++) {
                WidgetInfo info = read(store, recordId);
                if (info != null && (all || id.equals(info.getName()) || id.equals(info.getId()) || id.equals(info.getLabel()))) {
                    store.deleteRecord(recordId);
                }
            }
        } catch (Exception e) {
            Event.log("@clear " + key + ": " + e.toString());
        }
        RecordStoreUtil.closeStore(store);
    }

    /**
     * Adds one entry with its image in the first free slot.
     */
    public static synchronized void store(String key, WidgetInfo info, Image image) {
        // The lowest slot not yet used is chosen: with slots 0, 1 and 3 taken, the loop stops at
        // 2. If the load fails, the table is empty and slot 0 is used.
        Hashtable taken = loadTable(key);
        int slot = 0;
        while (taken.containsKey(new Integer(slot))) {
            slot++;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(key, true);
            byte[] data = toBytes(slot, info, image);
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            Event.log("@store " + key + ": " + e.toString());
        }
        RecordStoreUtil.closeStore(store);
    }

    /**
     * Replaces the store with the given slots; null slots stay empty.
     */
    public static synchronized void store(String key, WidgetInfo[] items) {
        // Everything is removed first, so the array index becomes each record's slot: {a, null, b}
        // leaves records with slots 0 and 2 and nothing for slot 1.
        clear(key, "");
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(key, true);
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    byte[] data = toBytes(i, items[i], items[i].getIcon());
                    store.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception e) {
            Event.log("@store " + key + ": " + e.toString());
        }
        RecordStoreUtil.closeStore(store);
    }

    /** All records of a store in record order, each as {Integer slot, WidgetInfo}. */
    static synchronized Vector readAll(String key, boolean create) throws RecordStoreException {
        Vector records = new Vector();
        RecordStore store = RecordStore.openRecordStore(key, create);
        try {
            for (int recordId = 1; recordId < store.getNextRecordID(); recordId++) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
                    Integer slot = new Integer(in.readInt());
                    records.addElement(new Object[] {slot, read(in)});
                } catch (javax.microedition.rms.InvalidRecordIDException e) {
                } catch (IOException e) {
                    throw new RecordStoreException(e.toString());
                }
            }
        } finally {
            RecordStoreUtil.closeStore(store);
        }
        return records;
    }

    /**
     * A null text is written as a false flag followed by "", so read can restore null apart from
     * "". The image follows its own flag, and a 2x3 image adds 2, 3 and six pixel ints.
     */
    static byte[] toBytes(int slot, WidgetInfo info, Image image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(slot);
        String[] texts = {info.getName(), info.getUrl(), info.getIconUrl(), info.getDescription(),
                info.getLabel(), info.getId(), info.getType(), info.getKey(), info.getValue()};
        for (int i = 0; i < texts.length; i++) {
            out.writeBoolean(texts[i] != null);
            out.writeUTF(texts[i] == null ? "" : texts[i]);
        }
        out.writeBoolean(image != null);
        if (image != null) {
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            // A scan length of width makes getRGB fill pixels row by row, which is the order the
            // record stores them.
            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            out.writeInt(image.getWidth());
            out.writeInt(image.getHeight());
            for (int i = 0; i < pixels.length; i++) {
                out.writeInt(pixels[i]);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * This reads one record and skips its slot int. It returns null for a deleted id, so clear can
     * move on.
     */
    private static WidgetInfo read(RecordStore store, int recordId) throws Exception {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
            in.readInt();
            return read(in);
        } catch (javax.microedition.rms.InvalidRecordIDException e) {
            return null;
        }
    }

    private static WidgetInfo read(DataInputStream in) throws IOException {
        // The nine texts must be decoded in the order of the texts array in toBytes, or every
        // field shifts.
        String[] texts = new String[9];
        for (int i = 0; i < texts.length; i++) {
            boolean present = in.readBoolean();
            String text = in.readUTF();
            texts[i] = present ? text : null;
        }
        WidgetInfo info = new WidgetInfo();
        info.setName(texts[0]);
        info.setUrl(texts[1]);
        info.setIconUrl(texts[2]);
        info.setDescription(texts[3]);
        info.setLabel(texts[4]);
        info.setId(texts[5]);
        info.setType(texts[6]);
        info.setKey(texts[7]);
        info.setValue(texts[8]);
        if (in.readBoolean()) {
            int width = in.readInt();
            int height = in.readInt();
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = in.readInt();
            }
            // processAlpha true keeps the stored alpha channel of each pixel.
            info.setIcon(Image.createRGBImage(pixels, width, height, true));
        }
        return info;
    }
}
