/*
 * Restores a page's saved models in the background from record stores named templateName + "_" +
 * field name. It does any work only when nothing is loaded yet, when refresh is positive, or when
 * the mode is "3" or "7". For each field outside /res/ that is a TextPage, FormPage, ImagePage or
 * MediaPage, it loads that field's list and merges the saved values into the page's live models by
 * key. It then appends the field and its list to loadedItems and modelLists and attaches the list
 * to the field according to its type.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

final class ModelLoader extends Thread
{
    final private int refresh;
    final private PageContainer page;

    ModelLoader(PageContainer page, int refresh)
    {
        this.page = page;
        this.refresh = refresh;
    }

    public final void run()
    {
        // In every other case the thread ends at once, so an already loaded page is not read again
        // unless refresh or the mode forces it.
        if (page.loadedItems.isEmpty() || refresh > 0 || page.settings.getMode().equals("3") || page.settings.getMode().equals("7"))
        {
            Vector tempModels = new Vector();
            int pageCount = page.pages.size();
            for (int i = 0; i < pageCount; ++i)
            {
                final FormField field = (FormField) page.pages.elementAt(i);
                if (!field.getPath().startsWith("/res/"))
                {
                    if (field instanceof TextPage || field instanceof FormPage || field instanceof ImagePage || field instanceof MediaPage)
                    {
                        try
                        {
                            ModelStore modelStore = new ModelStore();
                            tempModels = modelStore.loadModels(page.templateName + "_" + field.getName());
                            // An empty result leaves loadedItems and modelLists untouched, so such
                            // a field is not counted as loaded.
                            if (tempModels.size() > 0)
                            {
                                String debugMessage = page.templateName + "_" + field.getName() + " - Loaded models: " + tempModels.size();
                                System.out.println(debugMessage);
                                // Only the first non-empty vector among pageModels, mediaModels,
                                // textModels and formModels is merged, in that order, whatever the
                                // field's type. For example, when pageModels holds two items, a
                                // TextPage's saved list is still matched against pageModels and
                                // never against textModels.
                                if (page.pageModels != null && page.pageModels.size() > 0)
                                {
                                    for (int k = 0; k < tempModels.size(); ++k)
                                    {
                                        CachedItem tempLoadedModel = (CachedItem) tempModels.elementAt(k);
                                        // Matching is a nested scan costing one key comparison for
                                        // each pair of loaded and live models.
                                        for (int m = 0; m < page.pageModels.size(); ++m)
                                        {
                                            CachedItem currentModel = (CachedItem) page.pageModels.elementAt(m);
                                            // Each live model whose key matches takes the loaded
                                            // value and replaces slot k, so the field shares the
                                            // page's object rather than the loaded copy. If keys
                                            // repeat in the live vector, every match gets the
                                            // value and the last match ends up in the list.
                                            if (!tempLoadedModel.getKey().equals(currentModel.getKey()))
                                                continue;

                                            currentModel.setValue(tempLoadedModel.getValue());
                                            tempModels.setElementAt(currentModel, k);
                                        }
                                    }
                                }
                                else if (page.mediaModels != null && page.mediaModels.size() > 0)
                                {
                                    for (int k = 0; k < tempModels.size(); ++k)
                                    {
                                        CachedItem tempLoadedModel = (CachedItem) tempModels.elementAt(k);
                                        for (int m = 0; m < page.mediaModels.size(); ++m)
                                        {
                                            CachedItem currentModel = (CachedItem) page.mediaModels.elementAt(m);
                                            if (!tempLoadedModel.getKey().equals(currentModel.getKey()))
                                                continue;

                                            currentModel.setValue(tempLoadedModel.getValue());
                                            tempModels.setElementAt(currentModel, k);
                                        }
                                    }
                                }
                                else if (page.textModels != null && page.textModels.size() > 0)
                                {
                                    for (int k = 0; k < tempModels.size(); ++k)
                                    {
                                        CachedItem tempLoadedModel = (CachedItem) tempModels.elementAt(k);
                                        for (int m = 0; m < page.textModels.size(); ++m)
                                        {
                                            CachedItem currentModel = (CachedItem) page.textModels.elementAt(m);
                                            if (!tempLoadedModel.getKey().equals(currentModel.getKey()))
                                                continue;

                                            currentModel.setValue(tempLoadedModel.getValue());
                                            tempModels.setElementAt(currentModel, k);
                                        }
                                    }
                                }
                                else if (page.formModels != null && page.formModels.size() > 0)
                                {
                                    for (int k = 0; k < tempModels.size(); ++k)
                                    {
                                        CachedItem tempLoadedModel = (CachedItem) tempModels.elementAt(k);
                                        for (int m = 0; m < page.formModels.size(); ++m)
                                        {
                                            CachedItem currentModel = (CachedItem) page.formModels.elementAt(m);
                                            if (!tempLoadedModel.getKey().equals(currentModel.getKey()))
                                                continue;

                                            currentModel.setValue(tempLoadedModel.getValue());
                                            tempModels.setElementAt(currentModel, k);
                                        }
                                    }
                                }
                                // The field and its list are appended together, so index i in
                                // loadedItems always matches index i in modelLists.
                                page.loadedItems.addElement(field);
                                page.modelLists.addElement(tempModels);
                                if (field instanceof TextPage)
                                {
                                    page.attachTextModels(field, tempModels);
                                }
                                else if (field instanceof FormPage)
                                {
                                    page.attachFormModels(field, tempModels);
                                }
                                else if (field instanceof ImagePage && ((ImagePage) field).isAutoLoad())
                                {
                                    page.attachImageModels(field, tempModels);
                                }
                                else if (field instanceof MediaPage)
                                {
                                    page.attachImageModels(field, tempModels);
                                }
                            }
                            continue;
                        }
                        catch (Exception e)
                        {
                            try
                            {
                                // After a failed load the store is created and closed again, so it
                                // exists for the next run. A failure here is ignored and the first
                                // error is logged.
                                RecordStore.openRecordStore(page.templateName + "_" + field.getName(), true).closeRecordStore();
                            }
                            catch (Exception e1)
                            {
                            }
                            Event.log("@loadModels: " + e.toString());
                            continue;
                        }
                    }
                    continue;
                }
            }
        }
    }
}
