package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Keeps a page field's models (key, value, name and link) in the record store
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

    /** Replaces the stored models with the given ones. */
    public void saveModels(String name, Vector models) {
        WidgetInfo[] items = new WidgetInfo[models.size()];
        for (int i = 0; i < items.length; i++) {
            CachedItem model = (CachedItem) models.elementAt(i);
            if (model instanceof WidgetInfo) {
                items[i] = (WidgetInfo) model;
            } else {
                items[i] = new WidgetInfo();
                items[i].setKey(model.getKey());
                items[i].setValue(model.getValue());
                items[i].setUrl(model.getUrl());
                items[i].setName(model.getName());
            }
        }
        RecordStorage.store(name, items);
    }
}
