/*
 * Sets the item's image as the home wallpaper, saves it as the single "wallpaper" record and shows
 * Home; failures are only logged.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import com.obrora.app.WidgetController;

final class ContentWallpaperThread
extends Thread
{
	private final ContentPage owner;
	private final String imageUrl;
	
	ContentWallpaperThread(ContentPage owner, String imageUrl)
	{
		 this.owner = owner;
		 this.imageUrl = imageUrl;
	}

	public final void run()
	{
		owner.setLoading(true);
		try
		{
			// An empty URL gives a null image.
			Image image = imageUrl.equals("") ? null : ImageLoader.loadImage(imageUrl, WidgetController.loadSettings().visible);
			WidgetController.wallpaper = image;
			HomeScreen home = (HomeScreen) BaseScreen.controller.findScreen("Home");
			home.addImage(image);
			// Clearing before storing leaves only one wallpaper record.
			RecordStorage.clear("wallpaper", "");
			RecordStorage.store("wallpaper", new WidgetInfo(), image);
			BaseScreen.controller.showScreen(home, true);
		}
		catch(Exception ex)
		{
			Event.log("Error @ContentPage-Thread-createImage: " + ex.toString());
		}
		owner.setLoading(false);
	}
}
