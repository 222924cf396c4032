/*
 * Performs an action on a post for the owning ContentPage on a background thread. The "reply"
 * category only opens a text box for the reply text and hands it to a ReplyCommandListener. Any
 * other category is posted with the stored Twitter credentials. The returned items are then loaded
 * into the Twitter screen's first available target, and that screen is shown.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final class RetweetThread
extends Thread
{
	private final ContentPage owner;
	private final String category;
	
	RetweetThread(ContentPage owner, String category)
	{
		this.owner = owner;
		this.category = category;
	}

	public final void run()
	{
		try
		{
			if(this.category.equals("reply"))
			{
				// Input is capped at 255 characters. The loading flag is not set on this path.
				TextBox box = new TextBox("", "", 255, TextField.ANY);
				Command okCommand = new Command("Ok", Command.OK, 1);
				Command cancelCommand = new Command("Cancel", Command.BACK, 1);
		
				box.addCommand(okCommand);
				box.addCommand(cancelCommand);
		
				box.setCommandListener(new ReplyCommandListener(this, box));
				BaseScreen.controller.getDisplay().setCurrent(box);
				
				return;
			}
			else
			{
					owner.setLoading(true);
					
					PageContainer tweetScreen =
							(PageContainer)BaseScreen.controller.findScreen("Twitter");
					
					// The q and z parameters carry the Twitter screen's stored username and
					// password. The HTTP credentials below come from the owner's own stored
					// records.
					String requestUrl = "http://widgets.example:8080/data?type=post&widget=Twitter&id=" + ContentPage.getId(owner) + "&category=" +
										StringUtil.encode(category) + "&response=xml";
					requestUrl += "&q=" + StringUtil.encode(RecordStoreUtil.readRecord(tweetScreen.getName() + "_Username"));
					requestUrl += "&z=" + StringUtil.encode(RecordStoreUtil.readRecord(tweetScreen.getName() + "_Password"));
					
					// the password part is left out of the log
					System.out.println(requestUrl.substring(0, requestUrl.lastIndexOf("&z=")));
					
					XmlItemReader parser =
							new XmlItemReader("item", true);
					HttpClient client = new HttpClient();
					client.setCredentials(RecordStoreUtil.readRecord(owner.name + "_Username"), RecordStoreUtil.readRecord(owner.name + "_Password"));
					client.request(
							requestUrl, parser);
		
					Vector newItems = null;
					if ((newItems = parser.getItems()) != null &&
							!newItems.isEmpty())
					{
						// Targets are tried in order: the first and second are populated, the
						// third is appended to and the fourth is replaced. With no target, the
						// screen shows no results.
						if(tweetScreen.getFirstTarget() != null)
						{
							tweetScreen.populate(tweetScreen.getFirstTarget(), newItems);
						}
						else
						{
							if(tweetScreen.getSecondTarget() != null)
							{
								tweetScreen.populate(tweetScreen.getSecondTarget(), newItems);
		        			}
							else
							{
								if(tweetScreen.getThirdTarget() != null)
								{
									tweetScreen.populateAppend(tweetScreen.getThirdTarget(), newItems);
			        			}
								else
								{
									if(tweetScreen.getFourthTarget() != null)
									{
										tweetScreen.populateReplace(tweetScreen.getFourthTarget(), newItems);
				        			}
									else
									{
										tweetScreen.showNoResults();
									}
								}
							}
						}
						
						// The screen and the confirmation appear only when at least one item came
						// back; an empty or missing list just clears the loading flag.
						BaseScreen.controller.showScreen(tweetScreen, false);
						BaseScreen.controller.showInfo("Retweeted successfully!");
					}
					owner.setLoading(false);
				}
			}
		catch (Exception ex)
		{
			owner.setLoading(false);
			BaseScreen.controller.showInfo("Sorry. Could not retweet: " + ex.getMessage());
			return;
		}
	}

	/**
	 * Static accessors that expose the private fields to other classes in the package.
	 */
	static ContentPage getOwner(RetweetThread thread)
	{
		return thread.owner;
	}

	static String getCategory(RetweetThread thread)
	{
		return thread.category;
	}
}
