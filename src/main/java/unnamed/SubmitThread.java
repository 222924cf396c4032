/*
 * Submits a form page on a background thread: it substitutes tokens into the template, appends
 * stored credentials, then picks one of three reply paths from the URL. XML replies are parsed
 * into items for the page's targets. Other replies are shown, or for a Subscribe action the
 * subscribed page is opened. A successful reply to the Profile page saves each field's value to
 * the record store. The widget stays busy until the end of run, on success and failure alike.
 */
package unnamed;

import java.util.Vector;

import com.obrora.app.WidgetController;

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
			if (widget.items.elementAt(i) instanceof EditableField || widget.items.elementAt(i) instanceof HiddenField)
			{
				if (url.indexOf(((FormField)widget.items.elementAt(i)).getToken()) >= 0)
				{
					
					if (((FormField)widget.items.elementAt(i)).getToken().length() > 0)
					{
						url = StringUtil.replace(url, ((FormField)widget.items.elementAt(i)).getToken(), StringUtil.encode(((FormField)widget.items.elementAt(i)).getText()));
						
						// For the Profile page, {isnew} becomes "1" while no username is stored
						// and "0" after. Editable fields are not cleared here, since their texts
						// are saved after a success reply.
						if(widget.name.equals("Profile"))
						{
							url = StringUtil.replace(url, "{isnew}", (RecordStoreUtil.readRecord(widget.name + "_Username").equals("")) ? "1" : "0");
						}
						else
						{
							if(widget.items.elementAt(i) instanceof EditableField)
							{
								((FormField)widget.items.elementAt(i)).setText("");
							}
						}
					}
				}
			}
		}

		String requestUrl = widget.resolveTemplate(url, widget.baseQuery);
		requestUrl += "&q=" + StringUtil.encode(RecordStoreUtil.readRecord(widget.name + "_Username"));
		requestUrl += "&z=" + StringUtil.encode(RecordStoreUtil.readRecord(widget.name + "_Password"));
		
		// the password part is left out of the log
		System.out.println(requestUrl.substring(0, requestUrl.lastIndexOf("&z=")));
		
		try
		{
			XmlItemReader parser =
					new XmlItemReader("item", true);
			HttpClient client = new HttpClient();
			client.setCredentials(RecordStoreUtil.readRecord(widget.name + "_Username"), RecordStoreUtil.readRecord(widget.name + "_Password"));
			
			String reply = "";
			// Any "response=xml" in the final URL selects the parser path. reply then stays empty,
			// so the Profile save below does not run.
			if (requestUrl.indexOf("response=xml") >= 0)
			{
				client.request(
						requestUrl, parser);

				Vector newItems = null;
				if ((newItems = parser.getItems()) != null &&
						!newItems.isEmpty())
				{
					// The first target is used only when it is marked replace. Otherwise the
					// second (populated), third (appended to) and fourth (replaced) are tried in
					// turn.
					if(widget.getFirstTarget() != null && widget.getFirstTarget().isReplace())
					{
						widget.populate(widget.getFirstTarget(), newItems);
					}
					else
					{
						if(widget.getSecondTarget() != null)
						{
							widget.populate(widget.getSecondTarget(), newItems);
						}
						else
						{
							if(widget.getThirdTarget() != null)
							{
								widget.populateAppend(widget.getThirdTarget(), newItems);
							}
							else
							{
								if(widget.getFourthTarget() != null)
								{
									widget.populateReplace(widget.getFourthTarget(), newItems);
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
				// A comma anywhere in the URL means the reply is simply shown, even for a
				// Subscribe action.
				if(requestUrl.indexOf(",") >= 0)
				{
					reply = client.request(
							requestUrl, null);

					BaseScreen.controller.showInfo(reply);
				}
				else
				{
					reply = client.request(
							requestUrl, null);
					
					if(this.action.equalsIgnoreCase("Subscribe"))
					{
						String widgetName = widget.info.getLabel();
						Screen screen = null;
						if((screen = BaseScreen.controller.findScreen(widgetName)) == null)
						{
							// The page is loaded from a bundled template named after the label;
							// the last argument is 0 for "Add" and 1 for any other name.
							BaseScreen.controller.addWidget(widgetName,
									"/res/" + "templates/" +
									widgetName + ".xml", null, new String[] {},
									new String[] {}, null, 0x8FC8F3, (widgetName.equals("Add")) ? 0 : 1);
							screen = BaseScreen.controller.findScreen(widgetName);
						}
						
						if(screen != null)
						{
							WidgetController.imageCache.attach(screen, null, null);
							BaseScreen.controller.showScreen(screen, true);
							WidgetController.dataCache.attach(screen, "9", null);
						}
					}
					else
					{
						BaseScreen.controller.showInfo(reply);
					}
				}
			}
			
			// Same success test as the login: "success" present and "unsuccess" absent, ignoring
			// case.
			if(widget.name.equals("Profile") && reply.toLowerCase().indexOf("success") >= 0 && reply.toLowerCase().indexOf("unsuccess") < 0)
			{
				for(int i=0 ; i < widget.items.size() ; i++)
				{
					if(((FormField)widget.items.elementAt(i)).getToken().equals("{ProfileImage}") && PageContainer.getProfileImage(widget) != null)
					{
						RecordStorage.clear("ProfileImage", "");
						RecordStorage.store("ProfileImage", new WidgetInfo(), ((FormField)widget.items.elementAt(i)).getImage());
					}
			
					// Each field is saved under its token without braces, e.g. "{title}" is stored
					// as "title". The title is also stored as the Profile and Credits username.
					RecordStoreUtil.writeRecord(
							StringUtil.replace(
									StringUtil.replace(((FormField)widget.items.elementAt(i)).getToken(), "{", ""), "}", ""),
									((FormField)widget.items.elementAt(i)).getText());
			
					if(((FormField)widget.items.elementAt(i)).getToken().equals("{title}"))
					{
						RecordStoreUtil.writeRecord(
								widget.name + "_Username",
								((FormField)widget.items.elementAt(i)).getText());
			
						RecordStoreUtil.writeRecord(
								"Credits_Username",
								((FormField)widget.items.elementAt(i)).getText());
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
