/*
 * Logs a user in from a form page on a background thread. It fills the tokens in the action
 * template with the form fields' encoded values and sends the request with stored credentials. On
 * a success reply it stores the entered phone number and opens the user's page, creating it from
 * an XML file next to the form's page when needed. The widget is marked busy for the whole run,
 * and failures are shown as info messages.
 */
package unnamed;

final class LoginThread
extends Thread
{
	private final PageContainer widget;
	private final String action;
	
	LoginThread(PageContainer widget, String action)
	{
		this.widget = widget;
		this.action = action;
	}

	public final void run()
	{
		widget.setBusy(true);

		String phoneNumber = "";
		String url = this.action;
		// The target page's name is the form's name with "Login" removed, e.g. "ChatLogin" gives
		// "Chat".
		String username = StringUtil.replace(widget.name, "Login", "");

		for (int i = 0; i < widget.items.size(); i++)
		{
			if (widget.items.elementAt(i) instanceof EditableField || widget.items.elementAt(i) instanceof HiddenField)
			{
				if (url.indexOf(((FormField)widget.items.elementAt(i)).getToken()) >= 0)
				{
					
					// An empty token is found at index 0 of any string, so this check skips fields
					// without a token. Editable fields are cleared after use; hidden fields keep
					// their values.
					if (((FormField)widget.items.elementAt(i)).getToken().length() > 0)
					{
						if(((FormField)widget.items.elementAt(i)).getToken().equals("{phonenumber}"))
						{
							phoneNumber = ((FormField)widget.items.elementAt(i)).getText();
						}
						
						url = StringUtil.replace(url, ((FormField)widget.items.elementAt(i)).getToken(), StringUtil.encode(((FormField)widget.items.elementAt(i)).getText()));
						
						if(widget.items.elementAt(i) instanceof EditableField)
						{
							((FormField)widget.items.elementAt(i)).setText("");
						}
					}
				}
			}
		}

		String requestUrl = widget.resolveTemplate(url, widget.baseQuery);
		
		HttpClient client = new HttpClient();
		client.setCredentials(
				RecordStoreUtil.readRecord(widget.name + "_Username"),
				RecordStoreUtil.readRecord(widget.name + "_Password"));
		
		try
		{
			String reply = null;
			if((reply = client.request(requestUrl, null)) == null)
			{
				BaseScreen.controller.showInfo("Sorry. No response. Please try again later.");
			}
			else
			{
				// The test ignores case: the reply must contain "success" but not "unsuccess".
				if(reply.toLowerCase().indexOf("success") >= 0 && reply.toLowerCase().indexOf("unsuccess") < 0)
				{
					RecordStoreUtil.writeRecord(username + "_Username", phoneNumber);
					Screen screen = null;
					if((screen = BaseScreen.controller.findScreen(username)) == null)
					{
						// The page file sits in the same folder as the login page, e.g.
						// ".../ChatLogin.xml" gives ".../Chat.xml".
						BaseScreen.controller.addWidget(username, widget.pageUrl.substring(0,
								widget.pageUrl.lastIndexOf('/') + 1) + username + ".xml",
								null, new String[] {}, new String[] {},
								null, 0x8FC8F3, 1);
						screen = BaseScreen.controller.findScreen(username);
					}

					if(screen != null)
					{
						BaseScreen.controller.showScreen(screen, true);
						screen.selectItem(0);
					}
					else
					{
						BaseScreen.controller.showInfo("Sorry. Please try again later.");
					}
				}
				else
				{
					BaseScreen.controller.showInfo(reply);
				}
			}
		}
		catch (Exception ex)
		{
			Event.log("Sorry could not login. " + ex.toString());
			BaseScreen.controller.showInfo("Sorry. Please try again later.");
		}
		widget.setBusy(false);
	}
}
