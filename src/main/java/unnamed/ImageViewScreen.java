/*
 * Shows a downloaded map image full-screen, with a title bar, a scrollable caption and three
 * buttons that fetch the image again at another zoom. The constructor builds and positions every
 * component. showMap then fills in the title and caption, attaches the button listeners and starts
 * an ImageRequestThread to fetch the images. The address of the current image is kept in url,
 * which the static helpers at the end let other classes set and read. handleCommand rewrites the
 * zoom value in that address, downloads the new image on the calling thread and keeps the new
 * address only after a successful load, while run repaints the screen every 100 ms until an
 * exception ends the loop.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obrora.app.WidgetController;

public final class ImageViewScreen extends BaseScreen
		implements ItemMatcher, Runnable
{
	/**
	 * Value handed back by showMap; it starts empty and changes only through setResult.
	 */
	private String result = "";
	
	private ScrollBar scrollBar;
	private AlertBuilder textLabel;
	
	private EditableField field;
	private FormField titleItem;
	private ImageSprite imageView;
	
	private ImageTextButton centerButton;
	private ImageTextButton zoomInButton;
	private ImageTextButton zoomOutButton;
	
	/**
	 * Selects the name of the zoom parameter in url: 2 means "z", and any other value means
	 * "zoom". It is set from showMap's zoom argument.
	 */
	private int zoomStyle = 2;
	/**
	 * Address of the image currently shown; it stays empty until setUrl is called, and while it is
	 * empty the zoom buttons do nothing.
	 */
	private String url = "";
	
	private int viewMode = 0;

	public ImageViewScreen(
			WidgetController controller, String title,
			ItemMatcher screenCallback,
			int commandId)
	{
		super(controller, title);

		setBackgroundColor(0x101010);
		
		setMode("");
		setMessage("");

		this.field = null;
		
		this.imageView = new ImageSprite("", true);
		// Placed at x = -3 with width display + 3, the image spans the full width with 3 pixels
		// off the left edge, and reaches down to the top of headerBar.
		this.imageView.setSize(getDisplayWidth() + 3, headerBar.getY());
		this.imageView.setPosition(-3, 0);
		
		textLabel = new AlertBuilder();
		this.textLabel.setText("...");
		
		this.textLabel.setTextColor(0xf0f0f0);
		this.textLabel.setBackgroundImage(ImageLoader.loadImage("/res/images/black.png", true));
		this.textLabel.setStretch(true);
		
		scrollBar = new ScrollBar("",
				ImageLoader.loadImage(
					"/res/scroll_up.png", true),
					ImageLoader.loadImage(
						"/res/scroll_down.png", true),
						this.textLabel);
		// Height is three and a half times canvas.getHeight(). The next call places the bar so
		// that its bottom edge overlaps headerBar by one pixel.
		scrollBar.setSize(
				getDisplayWidth(),
				canvas.getHeight() * 3 + canvas.getHeight()/2);
		scrollBar.setPosition(
				0, headerBar.getY() - scrollBar.getHeight() + 1);

		
		centerButton = new ImageTextButton("");
		centerButton.setBackgroundColor(0x8FC8F3);
		centerButton.setImage(ImageLoader.loadImage("/res/images/center.png", true));
		centerButton.setSize(
				ImageLoader.loadImage("/res/images/center.png", true).getWidth(),
				ImageLoader.loadImage("/res/images/center.png", true).getHeight());
		// Sits just below the title bar, whose height is getDisplayHeight()/20 + 5, with a gap of
		// getDisplayHeight()/60. For a 320-pixel display: 16 + 5 + 5 = 26.
		centerButton.setPosition(5, getDisplayHeight()/20 + 5 + getDisplayHeight()/60);
		
		zoomOutButton = new ImageTextButton("");
		zoomOutButton.setBackgroundColor(0x8FC8F3);
		zoomOutButton.setImage(ImageLoader.loadImage("/res/images/zoomout.png", true));
		zoomOutButton.setSize(
				ImageLoader.loadImage("/res/images/zoomout.png", true).getWidth(),
				ImageLoader.loadImage("/res/images/zoomout.png", true).getHeight());
		// Placed above the scroll bar with a gap of screenHeight/60. zoomInButton is then stacked
		// directly on top of it, so this button must be sized and positioned first.
		zoomOutButton.setPosition(5, scrollBar.getY() - zoomOutButton.getHeight() - (screenHeight)/60);
		
		zoomInButton = new ImageTextButton("");
		zoomInButton.setBackgroundColor(0x8FC8F3);
		zoomInButton.setImage(ImageLoader.loadImage("/res/images/zoomin.png", true));
		zoomInButton.setSize(
				ImageLoader.loadImage("/res/images/zoomin.png", true).getWidth(),
				ImageLoader.loadImage("/res/images/zoomin.png", true).getHeight());
		zoomInButton.setPosition(5, zoomOutButton.getY() - zoomInButton.getHeight());
		
		// A placeholder frame is shown until a map image replaces it.
		this.imageView.setFrames(new Image[] {
			ImageLoader.loadImage("/res/downloading.png", true)
		});
		this.imageView.setStretch(true);
		
		addComponent(imageView);
		addComponent(centerButton);
		addComponent(zoomInButton);
		addComponent(zoomOutButton);
		addComponent(scrollBar);
		
		scrollBar.setVisible(true);
		setScrollBar(scrollBar);
		
		this.titleItem = new ImageSprite(title, false);
		
		// Here settings.visible is passed as the second loadImage argument, where the other loads
		// pass true.
		LayoutParams settings = WidgetController.loadSettings();
		this.titleItem.setBackgroundImage(ImageLoader.loadImage("/res/images/black.png", settings.visible));
		this.titleItem.setStretch(true);

		this.titleItem.setTextColor(0xeeeeee);
		this.titleItem.setWrapped(true);
		
		this.titleItem.setFocusable(true);
		this.titleItem.setSize(
				getDisplayWidth(), getDisplayHeight()/20 + 5);
		this.titleItem.setPosition(0, 0);

		addComponent(this.titleItem);
		addComponent(headerBar);
		addComponent(bottomBar);
	}

	/**
	 * Only the first entries of h1s and h2s are used, so both must hold at least one element.
	 * Listeners are attached here, so the buttons raise no events before this call. The images are
	 * fetched on a new thread, so the returned result is its value at call time, not the thread's
	 * outcome.
	 */
	public final Object showMap(
			final String[] h1s,
			final String[] h2s,
			final String[] images,
			final int zoom)
	{
		this.zoomStyle = zoom;
		
		this.centerButton.setListener(this);
		this.zoomOutButton.setListener(this);
		this.zoomInButton.setListener(this);
		
		this.titleItem.setText(h1s[0]);
		this.textLabel.setText(h2s[0]);

		(new ImageRequestThread(this, images, zoom, controller)).start();
		
		return result;
	}

	public final void onResize(int orientation)
	{
		super.onResize(orientation);
	}
	
	public final boolean handleCommand(Event event)
	{
		// Only type-1 events from an image button count, and only once url holds an address. Each
		// branch reads the current zoom as the digits between "<param>=" and "&size", e.g.
		// "...z=5&size..." gives 5.
		if(event.getType() == 1 &&
		   (event.getSource() instanceof ImageTextButton) && url.length() > 0)
		{
			ImageTextButton button = ((ImageTextButton)event.getSource());
			
			String param = (zoomStyle == 2) ? "z" : "zoom";
			
			if(button == this.centerButton)
			{
				int zoom = Integer.parseInt(
					url.substring(
						url.indexOf(param + "=") +
						(param.length() + 1),
							url.indexOf("&size")));
				
				// The center button sets a fixed zoom of param.length() + 9: 10 for "z", 13 for
				// "zoom".
				String next = StringUtil.replace(
						url, param + "=" + zoom,
						param + "=" + (param.length() + 9));

				try
				{
					InputStream stream =
						HttpClient.openStream(next);
					// Runs on the calling thread. url is updated only when an image was created,
					// so a failed load keeps the previous address and zoom.
					Image image = Image.createImage(stream);
					stream.close();
					
					if(image != null)
					{
						imageView.setFrames(new Image[] { image });
						url = next;
					}
				}
				catch(Exception ex)
				{
					controller.showInfo("Sorry. Could not load the map.");
				}
			}
			if(button == this.zoomInButton)
			{
				int zoom = Integer.parseInt(
					url.substring(
						url.indexOf(param + "=") +
						(param.length() + 1),
							url.indexOf("&size")));
				
				// Zoom in adds one to the parsed value, e.g. z=5 becomes z=6.
				String next = StringUtil.replace(
						url, param + "=" + zoom,
						param + "=" + (zoom + 1));

				try
				{
					InputStream stream =
						HttpClient.openStream(next);
					Image image = Image.createImage(stream);
					stream.close();
					
					if(image != null)
					{
						imageView.setFrames(new Image[] { image });
						url = next;
					}
				}
				catch(Exception ex)
				{
					controller.showInfo("Sorry. Could not load the map.");
				}
			}
			if(button == this.zoomOutButton)
			{
				int zoom = Integer.parseInt(
					url.substring(
						url.indexOf(param + "=") +
						(param.length() + 1),
							url.indexOf("&size")));

				
				// Zoom out subtracts one, e.g. z=5 becomes z=4.
				String next = StringUtil.replace(
						url, param + "=" + zoom,
						param + "=" + (zoom - 1));
				
				try
				{
					InputStream stream =
						HttpClient.openStream(next);
					Image image = Image.createImage(stream);
					stream.close();
					
					if(image != null)
					{
						imageView.setFrames(new Image[] { image });
						url = next;
					}
				}
				catch(Exception ex)
				{
					controller.showInfo("Sorry. Could not load the map.");
				}
			}
		}
		
		// Returns false in every case, including after a handled button press.
		return false;
	}
	
	public final void onCommand(String command)
	{
		// The image is released before any command is handled. "cancel" and "clear" both return to
		// menu mode with nothing focused; any other command navigates back.
		imageView.setFrames((Image)null);
		
		if(command.equals("cancel"))
		{
			setMode("menu");
			setMessage("");
			
			focus(null);
		}
		else
		{
			if(command.equals("clear"))
			{
				setMode("menu");
				setMessage("");
				
				focus(null);
      		}
			else
			{
				controller.navigate("back");
			}
		}
	}

	/**
	 * Repaints every 100 ms while waiting on this object's monitor, so a notify on the screen
	 * wakes it early. Any exception, including an interrupt, ends the loop and is logged.
	 */
	public final void run()
	{
		try
		{
			while (true)
			{
				refresh();
				synchronized (this)
				{
					this.wait(100);
				}
			}
		}
		catch (Exception ex)
		{
			Event.log(ex.toString());
		}
	}
	
	public final void paint(Graphics g)
	{
		// The overlay and bottomBar are drawn after the base paint so they appear over the other
		// components, each only when shown.
		super.paint(g);
		
		if (isShown(overlay))
		{
			overlay.paint(g);
		}
		
		if (isShown(bottomBar))
		{
			bottomBar.paint(g);
		} 
	}

	/**
	 * Static accessors that give other classes in the package access to the private url, imageView
	 * and result; the setters return the value they store.
	 */
	static String setUrl(ImageViewScreen screen, String url)
	{
		screen.url = url;
		return url;
	}

	static ImageSprite getImageView(ImageViewScreen screen)
	{
		return screen.imageView;
	}

	static String getUrl(ImageViewScreen screen)
	{
		return screen.url;
	}

	static String setResult(ImageViewScreen screen, String result)
	{
		screen.result = result;
		return result;
	}

	static String getResult(ImageViewScreen screen)
	{
		return screen.result;
	}
}
