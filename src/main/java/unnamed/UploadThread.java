/*
 * Uploads the page's profile image as a multipart POST on a background thread. The template's
 * tokens are replaced with field values, and extra form fields are read from the part after "|".
 * The image, or a bundled placeholder when none is set, is sent with those fields, and the reply
 * is shown to the user.
 */
package unnamed;

import java.util.Hashtable;

final class UploadThread
extends Thread
{
	private final PageContainer widget;
	private final String template;
	
	UploadThread(PageContainer widget, String template)
	{
		this.widget = widget;
		this.template = template;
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
						// Unlike the other form threads, values are inserted without URL encoding.
						url = StringUtil.replace(url, ((FormField)widget.items.elementAt(i)).getToken(), ((FormField)widget.items.elementAt(i)).getText());
						if (widget.items.elementAt(i) instanceof EditableField)
						{
							((FormField)widget.items.elementAt(i)).setText("");
						}
					}
				}
			}
		}

		String requestUrl = widget.resolveTemplate(url, widget.baseQuery);
		Hashtable fields = new Hashtable();

		try
		{
			// The text after "|" is split into comma-separated key=value pairs, e.g.
			// "base|a=1,b=2" gives fields a=1 and b=2 and the request URL "base". A pair without
			// "=" fails here and ends the run.
			String[] argumentsSet = StringUtil.split(((requestUrl.indexOf("|") >= 0) ?
					requestUrl.substring(requestUrl.indexOf("|") + 1) : ""), ",");

			for (int i = 0; i < argumentsSet.length; i++)
			{
				String[] keyValuePair =
						StringUtil.split(argumentsSet[i], "=");
				fields.put(keyValuePair[0], keyValuePair[1]);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			BaseScreen.controller.showInfo("Sorry could not post info: " + ex.getMessage());
			widget.setBusy(false);
			return;
		}
		requestUrl = (requestUrl.indexOf("|") > 0) ?
				requestUrl.substring(0, requestUrl.indexOf("|")) : requestUrl;
		
		System.out.println(requestUrl);
		
		String fileName = IdGenerator.generate() + ".jpg";
		String mimeType = "image/jpg";
		
		// Without a profile image, a bundled PNG is stored as the profile image and is named and
		// typed as PNG instead of JPEG.
		if(PageContainer.getProfileImage(widget) == null)
		{
			PageContainer.setProfileImage(widget, ImageLoader.loadImage("/res/point.png"));
			fileName = IdGenerator.generate() + ".png";
			mimeType = "image/png";
		}
		try
		{
			MultipartPost request = new MultipartPost(
					requestUrl,
					fields,
					"filename",
					fileName,
					mimeType,
					PageContainer.getProfileImage(widget));
			String reply = request.send();
			BaseScreen.controller.showInfo(reply);
		}
		catch (Exception ex)
		{
			widget.setBusy(false);
			BaseScreen.controller.showInfo("Sorry. A problem occured while posting information. ");
			ex.printStackTrace();
		}
		widget.setBusy(false);
	}
}
