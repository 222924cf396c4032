/*
 * Loads images for a page's models in the background and hands each one, by its index, to the
 * page's image loader for an ImagePage field or to its media loader for a MediaPage field. A
 * MediaPage field reads page.mediaModels and any other field reads page.pageModels. A null load
 * result is replaced by WidgetController.pointIcon. The page is refreshed after each loaded item.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.obrora.app.WidgetController;

final class FieldImageThread extends Thread
{
    private final PageContainer page;
    private final FormField field;

    FieldImageThread(PageContainer page, FormField field)
    {
        this.page = page;
        this.field = field;
    }

    public final void run()
    {
        Vector v = field instanceof MediaPage ? page.mediaModels : page.pageModels;
        for (int i = 0; i < v.size(); ++i)
        {
            String uri = ((CachedItem) v.elementAt(i)).getUrl();
            String url = "";
            Image image;
            if (v.elementAt(i) instanceof WidgetInfo)
            {
                // Only WidgetInfo entries get a URL. A relative URI is prefixed with
                // WidgetController.baseUrl, while an empty or slash-rooted one is kept as it is.
                // Every other entry keeps an empty url and is skipped.
                url = !StringUtil.isEmpty(uri) && !uri.startsWith("/") ? WidgetController.baseUrl + uri : uri;
            }
            if (!url.equals(""))
            {
                try
                {
                    // The flag passed to loadImage is true only when the mode is "-2" and either
                    // the loaded settings are visible or the retry count is below 30.
                    image = ImageLoader.loadImage(url, (WidgetController.loadSettings().visible || page.settings.getRetryCount() < 30) && page.settings.getMode().equals("-2"));
                    if (image != null)
                    {

                        if (field instanceof ImagePage)
                        {
                            PageContainer.getImageLoader(page).setImage(image, i);
                        }
                        if (field instanceof MediaPage)
                        {
                            PageContainer.getMediaLoader(page).setImage(image, i);
                        }
                    }
                    else
                    {
                        if (field instanceof ImagePage)
                        {
                            PageContainer.getImageLoader(page).setImage(WidgetController.pointIcon, i);
                        }
                        if (field instanceof MediaPage)
                        {
                            PageContainer.getMediaLoader(page).setImage(WidgetController.pointIcon, i);
                        }
                    }
                    page.refresh();
                }
                catch (Exception e)
                {
                    Event.log("Error @ContentPage-Thread-createImage: " + url + " - " + e.toString());
                }
            }
        }

    }
}
