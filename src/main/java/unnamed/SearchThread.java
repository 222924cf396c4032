/*
 * Runs a search off the UI thread by passing every field whose token is "search" (in any case) to
 * the widget's handleCommand as a type-1 event carrying the field's text.
 */
package unnamed;

final class SearchThread
extends Thread
{
	private final PageContainer widget;
	
	SearchThread(PageContainer widget)
	{
		this.widget = widget;
	}

	public final void run()
	{
		int itemCount = this.widget.items.size();
		for (int i = 0; i < itemCount; i++)
		{
			if (((FormField)widget.items.elementAt(i)).getToken().equalsIgnoreCase("search"))
			{
				this.widget.handleCommand(
						new Event((FormField)this.widget.items.elementAt(i),
						1,
						((FormField)this.widget.items.elementAt(i)).getText()));
			}
		}
	}
}
