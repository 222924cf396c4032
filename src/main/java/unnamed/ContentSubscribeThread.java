package unnamed;

import java.util.Hashtable;

import com.obrora.app.WidgetController;

/**
 * Subscribes the shown item as a home-screen widget. It refuses if a widget screen already has
 * this name. Otherwise it builds a WidgetInfo from the page, stores it in the first-page map while
 * that has room, or else in the overflow map, and adds its button to Home. On running out of
 * memory it removes what was stored under the widget's label.
 */
final class ContentSubscribeThread
extends Thread
{
	private final ContentPage owner;
	
	ContentSubscribeThread(ContentPage owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		owner.setLoading(true);
		owner.setBusy(true);
		
		// A widget of the same name ends the run with a notice and closes this page by name.
		for (int i = 0; i < BaseScreen.controller.getWidgets().size(); i++)
		{
			if((((Screen)BaseScreen.controller.getWidgets().elementAt(i)).getName()).equals(owner.name))
			{
				owner.setLoading(false);
				owner.setBusy(false);
				BaseScreen.controller.showInfo(
						owner.name + " has already been subscribed to.");
				
				BaseScreen.controller.removeScreen(owner.name);
				
				return;
			}
		}
		
		owner.setLoading(true);
		owner.setBusy(true);
		
		WidgetInfo widgetInfo = new WidgetInfo();
		
		widgetInfo.setName(owner.name);
		widgetInfo.setDescription(ContentPage.getDescription(owner));
		// The label is the title's last word: "Daily News Feed" gives "Feed"; a title with no
		// space after its first character is kept whole.
		widgetInfo.setLabel(
				(ContentPage.getTitleText(owner).lastIndexOf(' ') > 0) ?
						ContentPage.getTitleText(owner).substring(
								ContentPage.getTitleText(owner).lastIndexOf(' ') + 1, ContentPage.getTitleText(owner).length()) : ContentPage.getTitleText(owner));
		
		// Makes the icon URL absolute the same way ContentPage does, prefixing the base URL to
		// relative paths.
		widgetInfo.setIconUrl((!StringUtil.isWebUrl(ContentPage.getImageUrl(owner)) &&
				!ContentPage.getImageUrl(owner).startsWith("/")) ?
						WidgetController.baseUrl +  ContentPage.getImageUrl(owner) : ContentPage.getImageUrl(owner));
		
		try
		{
			owner.setLoading(true);
			owner.setBusy(true);
			
			// Both maps are read from storage each time, so their sizes reflect what is saved now.
			Hashtable firstPageItems = ContentPage.getStore(owner).loadWidgets("~F4");
			Hashtable overflowItems = ContentPage.getStore(owner).loadWidgets("~M4");
			
			try
			{
				// New widgets go on the first page until it holds pageSize entries; later ones go
				// to the overflow map.
				if(firstPageItems.size() < WidgetController.pageSize)
				{
					ContentPage.getStore(owner).loadImage("~F4", widgetInfo);
					widgetInfo.setIcon(ImageLoader.loadImage(widgetInfo.getIconUrl(), false));
					
					// The key is the map's size before insertion: a map of 3 entries gives key 3.
					firstPageItems.put(new Integer(firstPageItems.size()), widgetInfo);
					BaseScreen.controller.setFirstPageItems(firstPageItems);
				}
				else
				{
					ContentPage.getStore(owner).loadImage("~M4", widgetInfo);
					widgetInfo.setIcon(ImageLoader.loadImage(widgetInfo.getIconUrl(), false));
					
					overflowItems.put(new Integer(overflowItems.size()), widgetInfo);
					BaseScreen.controller.setOverflowItems(overflowItems);
				}
			}
			catch(Exception ex)
			{
				Event.log(ex.toString());
				owner.setLoading(false);
				owner.setBusy(false);
				// A storage or icon failure stops the run here, before Home is touched.
				BaseScreen.controller.showInfo("Sorry. Could not add the widget. Please try again later.");
				return;
			}
			
			try
			{
				owner.setLoading(true);
				owner.setBusy(true);
				
				// Home is shown before the button is added; a failure in this step is only logged.
				HomeScreen home = (HomeScreen)BaseScreen.controller.findScreen("Home");
				BaseScreen.controller.showScreen(home, true);
				home.addButton(widgetInfo);
				owner.setLoading(true);
				owner.setBusy(false);
			}
			catch(Exception ex)
			{
				Event.log(ex.toString());
			}
		}
		catch(OutOfMemoryError ex)
		{
			owner.setBusy(false);
			owner.setLoading(false);
			BaseScreen.controller.showInfo(
				"Sorry. There is not enough memory to add the widget. Please try again later.");
			
			// Memory ran out somewhere after the widget was built, so its records are cleared from
			// both maps and its own "<label>Widgets" store is deleted.
			RecordStorage.clear("~M4", widgetInfo.getLabel());
			RecordStorage.clear("~F4", widgetInfo.getLabel());
			
			try
			{
				AppConfig.deleteStore(widgetInfo.getLabel() + "Widgets");
			}
			catch(Exception ex1)
			{
			}
			
			System.gc();
			System.gc();
			
			return;
		}
		owner.setLoading(false);
		owner.setBusy(false);
	}
}
