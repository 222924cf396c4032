package unnamed;

import java.util.Vector;

import com.obrora.app.AppController;

final class SubmitThread
extends Thread
{
	private final PageContainer widget;
	private final String template;
	private final String action;
	
	SubmitThread(PageContainer widget, String template, String action)
	{
		this.widget = widget;
		this.template = template;
		this.action = action;
	}

	public final void run()
	{
		widget.setBusy(true);

		String url = this.template;

		for (int i = 0; i < widget.items.size(); i++)
		{
			if (((FormField)widget.items.elementAt(i)) instanceof EditableField || ((FormField)widget.items.elementAt(i)) instanceof HiddenField)
			{
				if (url.indexOf(((FormField)widget.items.elementAt(i)).getToken()) >= 0)
				{
					
					if (((FormField)widget.items.elementAt(i)).getToken().length() > 0)
					{
						url = StringUtil.replace(url, ((FormField)widget.items.elementAt(i)).getToken(), ((FormField)widget.items.elementAt(i)).getValue());
						
						if(widget.name.equals("Profile"))
						{
							url = StringUtil.replace(url, "{isnew}", (RecordStoreUtil.readRecord(widget.name + "_Username").equals("")) ? "1" : "0");
						}
						else
						{
							if(widget.items.elementAt(i) instanceof EditableField)
							{
								((FormField)widget.items.elementAt(i)).setValue("");
							}
						}
					}
				}
			}
		}

		String requestUrl = widget.resolveTemplate(url, widget.baseQuery);
		requestUrl += "&q=" + RecordStoreUtil.readRecord(widget.name + "_Username");
		requestUrl += "&z=" + RecordStoreUtil.readRecord(widget.name + "_Password");
		
		// the password part is left out of the log
		System.out.println(requestUrl.substring(0, requestUrl.lastIndexOf("&z=")));
		
		try
		{
			XmlItemReader parser =
					new XmlItemReader("item", true);
			HttpClient client = new HttpClient();
			client.setCredentials(RecordStoreUtil.readRecord(widget.name + "_Username"), RecordStoreUtil.readRecord(widget.name + "_Password"));
			
			String reply = "";
			if (requestUrl.indexOf("response=xml") >= 0)
			{
				client.requestXml(
						requestUrl, parser);

				Vector newItems = null;
				if ((newItems = parser.getItems()) != null &&
						!newItems.isEmpty())
				{
					if(PageContainer.getPrimaryTarget(widget) != null && PageContainer.getPrimaryTarget(widget).isReplace())
					{
						widget.populate(PageContainer.getPrimaryTarget(widget), newItems);
					}
					else
					{
						if(PageContainer.getPrimarySource(widget) != null)
						{
							widget.populate(PageContainer.getSecondarySource(widget), PageContainer.getPrimarySource(widget));
						}
						else
						{
							if(PageContainer.getTertiarySource(widget) != null)
							{
								widget.populateAppend(PageContainer.getTertiarySource(widget), newItems);
							}
							else
							{
								if(PageContainer.getSecondarySource(widget) != null)
								{
									widget.populateReplace(PageContainer.getSecondarySource(widget), newItems);
								}
								else
								{
									widget.showNoResults();
								}
							}
						}
					}
				}
			}
			else
			{
				if(requestUrl.indexOf(",") >= 0)
				{
					reply = client.requestXml(
							requestUrl, null);

					BaseScreen.controller.showInfo(reply);
				}
				else
				{
					reply = client.request(
							requestUrl, (HttpListener)null);
					
					if(this.action.equalsIgnoreCase("Subscribe"))
					{
						String widgetName = widget.widgetInfo.getLabel();
						Screen screen = null;
						if((screen = BaseScreen.controller.findScreen(widgetName)) == null)
						{
							BaseScreen.controller.addWidget(widgetName,
									"/res/" + "templates/" +
									widgetName + ".xml", null, new String[] {},
									new String[] {}, null, 0x8FC8F3, (widgetName.equals("Add")) ? 0 : 1);
							screen = BaseScreen.controller.findScreen(widgetName);
						}
						
						if(screen != null)
						{
							AppController.imageCache.cache(screen, null, null);
							BaseScreen.controller.showScreen(screen, true);
							AppController.dataCache.record(screen, "9", null);
						}
					}
					else
					{
						BaseScreen.controller.showInfo(reply);
					}
				}
			}
			
			if(widget.name.equals("Profile") && reply.toLowerCase().indexOf("success") >= 0)
			{
				for(int i=0 ; i < widget.items.size() ; i++)
				{
					if(((FormField)widget.items.elementAt(i)).getToken().equals("{ProfileImage}") && PageContainer.getProfileImage(widget) != null)
					{
						(new RecordStorage()).saveString("ProfileImage", "");
						(new RecordStorage()).saveImage("ProfileImage", new WidgetInfo(), ((FormField)widget.items.elementAt(i)).getImage());
					}
			
					RecordStoreUtil.writeRecord(
							StringUtil.replace(
									StringUtil.replace(((FormField)widget.items.elementAt(i)).getToken(), "{", ""), "}", ""),
									((FormField)widget.items.elementAt(i)).getValue());
			
					if(((FormField)widget.items.elementAt(i)).getToken().equals("{title}"))
					{
						RecordStoreUtil.writeRecord(
								widget.name + "_Username",
								((FormField)widget.items.elementAt(i)).getValue());
			
						RecordStoreUtil.writeRecord(
								"Credits_Username",
								((FormField)widget.items.elementAt(i)).getValue());
					}
			
				}
			
				BaseScreen.controller.findScreen("Home").selectItem(0);
			}
		}
		catch (Exception ex)
		{
			widget.setBusy(false);
			BaseScreen.controller.showInfo("Sorry. A problem occured while sending information. ");
		}
		
		widget.setBusy(false);
	}
}
