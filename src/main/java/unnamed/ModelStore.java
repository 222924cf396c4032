package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Keeps a page field's models (key, value and link) in the record store
 * "<templateName>_<fieldName>".
 */
public final class ModelStore {

    /**
     * The stored models in record order; a store that does not exist throws.
     */
    public Vector loadModels(String name) throws RecordStoreException {
        Vector records = RecordStorage.readAll(name, false);
        Vector models = new Vector();
        for (int i = 0; i < records.size(); i++) {
            models.addElement(((Object[]) records.elementAt(i))[1]);
        }
        return models;
    }
}
