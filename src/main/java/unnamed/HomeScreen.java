/*
 * Builds a launcher home screen: a header row with logo, title panels and a search field and
 * button, a paged icon grid, grid and exit buttons, and an overflow menu panel. The constructor
 * lays out the fixed widgets from the screen size and then calls rebuildMenu. rebuildMenu reads
 * the favourite and overflow widget sets from the controller, or from the stored "~F4" and "~M4"
 * records, registers each widget and builds one button per item into the pages of an ImagePage.
 * addButton and removeItem later change those pages, and handleCommand routes selections to other
 * screens. The grid geometry that buildMenuPages computes is shared state that addButton reuses,
 * so addButton relies on rebuildMenu having created homeMenu and mainMenu.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.obrora.app.WidgetController;

/**
 * Registers itself as screen and listener on most of the widgets it creates, so their events come
 * back to handleCommand.
 */
public final class HomeScreen extends PageContainer implements ItemMatcher
{
	/**
	 * Page 0 of homeMenu. It holds the header container and the favourite buttons, and its height
	 * drives the row spacing of the overflow grid.
	 */
	private MenuPage mainMenu;

	/**
	 * Pager whose page 0 is mainMenu and whose later pages come from buildMenuPages. It stays null
	 * until a rebuild finds at least one favourite.
	 */
	private ImagePage homeMenu;

	/**
	 * Favourite buttons created by the last rebuild, kept so the next rebuild can remove them
	 * before making new ones.
	 */
	private Vector favourites = new Vector();

	/**
	 * Favourite widgets keyed by Integer slot. A slot with no key leaves an empty cell in the
	 * grid.
	 */
	private Hashtable favouriteItems = new Hashtable();

	/**
	 * Overflow widgets keyed by a global Integer slot across all overflow pages. addButton writes
	 * into this map and saves it back through the controller.
	 */
	private Hashtable menuItems = new Hashtable();

	/**
	 * Overflow pages in order. Index i of this vector becomes page i + 1 of homeMenu.
	 */
	private Vector menuPages = new Vector();
	
	private FormField
	headerPanel,
	gridButton,
	exitButton;

	private Image
	gridImage,
	exitImage;

	/**
	 * Source of the stored widget sets "~F4" and "~M4", and the target of deletions in removeItem.
	 */
	private WidgetStorage pageStore = new WidgetStorage();

	private ImageSprite
	logoPanel,
	subtitlePanel,
	titlePanel,
	subtitleLabel,
	divider;

	private EditableField searchField;

	private ImageTextButton searchButton;

	/**
	 * Overflow grid geometry. columns is 4 in landscape and 3 in portrait, rows is the number of
	 * rows that fit on a page, and gridLeft and gridTop are the pixel origin of cell 0.
	 * buildMenuPages sets these values and addButton reuses them.
	 */
	private int
	gridLeft,
	gridTop,
	menuCellWidth,
	cellSpacing,
	cellWidth,
	rowSpacing,
	columns,
	rows;

	private ImageLoader imageLoader;

	public static void placeholder()
	{
	}

	/**
	 * Every offset here is derived from the screen size, so each widget lines up with the header
	 * row whose height is defaultIcon height + screenHeight / 20 + 5.
	 */
	public HomeScreen(final WidgetController controller, String name, 
			String templateUrl)
	{
		super(controller, name, templateUrl, null, new String[0], new String[0], 0, 0, controller);

		setTitle("");
		setSubtitle("");
		addCommand(backCommand);
		this.imageLoader = new ImageLoader();
		this.headerPanel = new ImageSprite("", false);
		this.headerPanel.setBackgroundColor(7581928);
		this.headerPanel.setFocusedBackgroundColor(this.headerPanel.getBackgroundColor());
		this.headerPanel.setGradientColor(11855608);
		this.headerPanel.setBorderColor(7315658);
		this.headerPanel.setBorderVisible(true);
		this.headerPanel.setFilled(true);
		this.headerPanel.setShaded(true);
		// The header height is displayHeight / 25 + 15. A 320-pixel display gives 12 + 15 = 27.
		this.headerPanel.setSize(getDisplayWidth(), getDisplayHeight() / 25 + 15);
		this.headerPanel.setPosition(0, 0);
		addComponent(this.headerPanel);
		// The shared add button reports to this screen, so its presses reach handleCommand.
		WidgetController.addButton.setScreen(HomeScreen.this);
		WidgetController.addButton.setListener(HomeScreen.this);
		this.logoPanel = new ImageSprite("", false);
		this.logoPanel.setTextColor(5263440);
		this.logoPanel.setFocusedTextColor(3158064);
		this.logoPanel.setImage(ImageLoader.loadImage("/res/logo_small.png", WidgetController.loadSettings().visible));
		this.logoPanel.setCenteredHorizontally(true);
		this.logoPanel.setCenteredVertically(true);
		// The y offset is screenHeight / 25 + 21 minus the header height. When screenHeight equals
		// the display height, this works out to 6 pixels.
		this.logoPanel.setPosition(16, screenHeight / 25 + 21 - this.headerPanel.getHeight());
		this.logoPanel.setSize(defaultIcon.getHeight()
				+ screenHeight / 20 + 2, defaultIcon.getHeight()
				+ screenHeight / 20 + 5);
		this.subtitlePanel = new ImageSprite("", false);
		this.subtitlePanel.setBackgroundColor(13816530);
		this.subtitlePanel.setFocusedBackgroundColor(this.subtitlePanel.getBackgroundColor());
		this.subtitlePanel.setGradientColor(15724527);
		this.subtitlePanel.setRounded(true);
		this.subtitlePanel.setCornerRadius(screenWidth / 30);
		this.subtitlePanel.setBorderColor(12763842);
		this.subtitlePanel.setBorderVisible(true);
		this.subtitlePanel.setFilled(true);
		this.subtitlePanel.setShaded(true);
		this.subtitlePanel.setCenteredHorizontally(true);
		this.subtitlePanel.setCenteredVertically(true);
		// The subtitle panel starts 4 pixels higher and is 8 pixels taller than the header row, so
		// it frames the logo, title and search widgets.
		this.subtitlePanel.setPosition(12, screenHeight / 25 + 21
				- 4 - this.headerPanel.getHeight());
		this.subtitlePanel.setSize(screenWidth - 12 * 2,
				defaultIcon.getHeight() + screenHeight / 20 + 5 + 8);
		this.titlePanel = new ImageSprite("", false);
		this.titlePanel.setBackgroundColor(16645629);
		this.titlePanel.setFocusedBackgroundColor(this.titlePanel.getBackgroundColor());
		this.titlePanel.setGradientColor(13487565);
		this.titlePanel.setBorderColor(12303291);
		this.titlePanel.setRounded(true);
		this.titlePanel.setCornerRadius(screenWidth / 30);
		this.titlePanel.setBorderVisible(true);
		this.titlePanel.setFilled(true);
		this.titlePanel.setShaded(true);
		this.titlePanel.setCenteredHorizontally(true);
		this.titlePanel.setCenteredVertically(true);
		// The x offset is 16 + defaultIcon height + screenHeight / 20 + 5. That is the logo's
		// right edge (16 + defaultIcon height + screenHeight / 20 + 2) plus a 3-pixel gap.
		this.titlePanel.setPosition(16 + defaultIcon.getHeight()
				+ screenHeight / 20 + 3 + 2, screenHeight
				/ 25 + 21 - this.headerPanel.getHeight());
		// The screenWidth / 4 terms cancel, so the width is screenWidth - 44 - 2 * B, where B =
		// defaultIcon height + screenHeight / 20. With screenWidth 240 and B 30, the width is 136
		// and the panel spans x 51 to 187.
		this.titlePanel.setSize(screenWidth
				- 44
				- screenWidth / 4
				+ 10
				- (defaultIcon.getHeight()
						+ screenHeight / 20 + 3 + 2)
						+ (screenWidth / 4 - (defaultIcon.getHeight()
								+ screenHeight / 20 + 5)),
						defaultIcon.getHeight()
						+ screenHeight / 20 + 5);
		// The label uses the same width as the title panel, sits 1 pixel lower, and is
		// screenHeight / 50 tall.
		this.subtitleLabel = new ImageSprite("", false);
		this.subtitleLabel.setBackgroundColor(14935011);
		this.subtitleLabel.setFocusedBackgroundColor(this.subtitleLabel.getBackgroundColor());
		this.subtitleLabel.setGradientColor(8224125);
		this.subtitleLabel.setRounded(true);
		this.subtitleLabel.setCornerRadius(screenWidth / 30);
		this.subtitleLabel.setFilled(true);
		this.subtitleLabel.setShaded(true);
		this.subtitleLabel.setCenteredHorizontally(true);
		this.subtitleLabel.setCenteredVertically(true);
		this.subtitleLabel.setPosition(16 + defaultIcon.getHeight()
				+ screenHeight / 20 + 3 + 2, screenHeight
				/ 25 + 21 + 1 - this.headerPanel.getHeight());
		this.subtitleLabel.setSize(screenWidth
				- 44
				- screenWidth / 4
				+ 10
				- (defaultIcon.getHeight()
						+ screenHeight / 20 + 3 + 2)
						+ (screenWidth / 4 - (defaultIcon.getHeight()
								+ screenHeight / 20 + 5)),
								screenHeight / 50);
		this.divider = new ImageSprite("", false);
		this.divider.setBackgroundColor(8224125);
		// The divider is a 1-pixel line, 2 pixels right of the title panel and 4 pixels narrower.
		this.divider.setPosition(16
				+ defaultIcon.getHeight()
				+ screenHeight / 20 + 3 + 2 + 2,
				screenHeight / 25 + 21 + 1
				- this.headerPanel.getHeight());
		this.divider.setSize(screenWidth
				- 44
				- screenWidth / 4
				+ 10
				- (defaultIcon.getHeight()
						+ screenHeight / 20 + 3 + 2)
						+ (screenWidth / 4 - (defaultIcon.getHeight()
								+ screenHeight / 20 + 5)) - 4, 1);
		this.searchField = new EditableField(255);
		// handleCommand finds this field by the name "Search", compared without regard to case, to
		// read the search term.
		this.searchField.setName("Search");
		this.searchField.setTextColor(10526880);
		this.searchField.setFocusedTextColor(7368816);
		this.searchField.setCenteredHorizontally(true);
		this.searchField.setCenteredVertically(true);
		this.searchField.setFramed(true);
		this.searchField.setRounded(true);
		this.searchField.setCornerRadius(screenWidth / 30);
		this.searchField.setVisible(true);
		this.searchField.setCommand(selectCommand);
		this.searchField.setScreen(HomeScreen.this);
		this.searchField.setListener(HomeScreen.this);
		// The field covers the same box as the title panel and subtitle label, 1 pixel shorter
		// than the header row.
		this.searchField.setPosition(16 + defaultIcon.getHeight()
				+ screenHeight / 20 + 3 + 2, screenHeight
				/ 25 + 21 + 1 - this.headerPanel.getHeight());
		this.searchField.setSize(screenWidth
				- 44
				- screenWidth / 4
				+ 10
				- (defaultIcon.getHeight()
						+ screenHeight / 20 + 3 + 2)
						+ (screenWidth / 4 - (defaultIcon.getHeight()
								+ screenHeight / 20 + 5)),
								defaultIcon.getHeight()
								+ screenHeight / 20 + 5 - 1);
		this.searchButton = new ImageTextButton("");
		// The {Search} placeholder is replaced in handleCommand with the URL-encoded term typed
		// into the field.
		this.searchButton
		.setUrl("http://demo.api.concepts.example/concept/{Search}");
		this.searchButton.setTextColor(5263440);
		this.searchButton.setFocusedTextColor(3158064);
		this.searchButton.setBackgroundColor(14013909);
		this.searchButton.setFocusedBackgroundColor(5275808);
		this.searchButton.setGradientColor(15790320);
		this.searchButton.setBorderColor(12566463);
		this.searchButton.setRounded(true);
		this.searchButton.setCornerRadius(screenWidth / 30);
		this.searchButton.setBorderVisible(true);
		this.searchButton.setFilled(true);
		this.searchButton.setShaded(true);
		this.searchButton.setCommand(selectCommand);
		this.searchButton.setScreen(HomeScreen.this);
		this.searchButton.setListener(HomeScreen.this);
		this.searchButton.setImage(ImageLoader.loadImage("/res/ic_menu_search.png", WidgetController.loadSettings().visible));
		// The button's x offset is 14 + screenWidth - (B + 5) - 30. With screenWidth 240 and B 30
		// it lands at 189, 2 pixels past the title panel's right edge at 187.
		this.searchButton.setPosition(14
				+ screenWidth
				- (defaultIcon.getHeight()
						+ screenHeight / 20 + 5)
						- 30, screenHeight
						/ 25 + 21 - this.headerPanel.getHeight());
		this.searchButton.setSize(defaultIcon.getHeight()
				+ screenHeight / 20 + 5, defaultIcon.getHeight()
				+ screenHeight / 20 + 5);

		// Each header widget goes into container, which draws and lays it out, and into items,
		// which handleCommand scans to read the search text.
		this.container.add(this.subtitlePanel);
		this.items.addElement(this.subtitlePanel);
		this.container.add(this.titlePanel);
		this.items.addElement(this.titlePanel);
		this.container.add(this.subtitleLabel);
		this.items.addElement(this.subtitleLabel);
		this.container.add(this.divider);
		this.items.addElement(this.divider);
		this.container.add(this.searchField);
		this.items.addElement(this.searchField);
		this.container.add(this.searchButton);
		this.items.addElement(this.searchButton);
		this.container.add(this.logoPanel);
		this.items.addElement(this.logoPanel);
		if (getDisplayWidth() < 220)
		{
			// narrow screens drop the logo and widen the header fields instead
			this.container.remove(this.logoPanel);
			this.items.removeElement(this.logoPanel);

			// The logo is only detached, so its image can still be read. Each field grows by the
			// logo image width minus 1 and moves to 5 pixels inside the subtitle panel.
			this.titlePanel.setSize(this.titlePanel.getWidth()
					+ this.logoPanel.getImage().getWidth() - 1,
					this.titlePanel.getHeight());
			this.titlePanel.setPosition(this.subtitlePanel.getX() + 5,
					this.titlePanel.getY());
			this.subtitleLabel.setSize(this.subtitleLabel.getWidth()
					+ this.logoPanel.getImage().getWidth() - 1,
					this.subtitleLabel.getHeight());
			this.subtitleLabel.setPosition(this.subtitlePanel.getX() + 5,
					this.subtitleLabel.getY());
			this.divider.setSize(this.divider.getWidth()
					+ this.logoPanel.getImage().getWidth() - 1,
					this.divider.getHeight());
			this.divider.setPosition(this.subtitlePanel.getX() + 5 + 2,
					this.divider.getY());
			this.searchField.setSize(this.searchField.getWidth()
					+ this.logoPanel.getImage().getWidth() - 1,
					this.searchField.getHeight());
			this.searchField.setPosition(this.subtitlePanel.getX() + 5,
					this.searchField.getY());
		}

		this.container.setVisible(true);
		// The container's height is screenHeight / 10 + B + 18, enough to hold the framed header
		// row.
		this.container.setSize(screenWidth, screenHeight
				/ 10
				+ defaultIcon.getHeight()
				+ screenHeight / 20 + 5 + 8 + 5);
		this.container.setPosition(0, 0);
		this.container.setScreen(HomeScreen.this);
		this.container.setListener(HomeScreen.this);

		try
		{
			// The overflow menu lists help, about, settings, add and wallpaper, in the order they
			// are added below.
			this.overflowCommands = new Vector();

			final CachedItem
			addItem = new CachedItem();
			addItem.setName("Add");
			addItem.setIconUrl("/res/ic_menu_add.png");
			final CachedItem
			wallpaperItem = new CachedItem();
			wallpaperItem.setName("Wallpaper");
			wallpaperItem.setIconUrl("/res/ic_menu_picture.png");
			final CachedItem
			aboutItem = new CachedItem();
			aboutItem.setName("About");
			aboutItem.setIconUrl("/res/ic_menu_view.png");
			final CachedItem	  
			helpItem = new CachedItem();
			helpItem.setName("Help");
			helpItem.setIconUrl("/res/ic_menu_help.png");
			final CachedItem	  
			settingsItem = new CachedItem();
			settingsItem.setName("Settings");
			settingsItem.setIconUrl("/res/ic_menu_preferences.png");

			this.overflowCommands.addElement(helpItem);
			this.overflowCommands.addElement(aboutItem);
			this.overflowCommands.addElement(settingsItem); 
			this.overflowCommands.addElement(addItem);
			this.overflowCommands.addElement(wallpaperItem);

			// The grid image variant depends on screenWidth above 330. Its height + 10 is passed
			// to setOverflowMenu together with the items.
			setOverflowMenu(this.overflowCommands, ImageLoader.loadImage(screenWidth > 330 ? "/res/images/grid_l.png" : "/res/images/grid.png", WidgetController.loadSettings().visible).getHeight() + 10);

			this.menuPanel.setPosition(0, 0);
			ImageLoader.loadImage("/res/scroll_up.png", WidgetController.loadSettings().visible);
			// The indicator's lower limit is displayHeight - displayHeight / 12 - grid image
			// height - 10, which keeps it above the bottom buttons.
			this.scrollBar.setScrollIndicator(true, 10, getDisplayHeight()
					- getDisplayHeight()
					/ 12
					- ImageLoader.loadImage(screenWidth > 330 ? "/res/images/grid_l.png" : "/res/images/grid.png", WidgetController.loadSettings().visible).getHeight()
					- 10);

			addComponent(this.menuPanel);
		}
		catch (final Exception e)
		{
			// A failure here is only logged. Construction continues, and menuPanel may then not be
			// added.
			Event.error(e.toString());
		}

		// The exit button sits at the bottom right: x = width - button width - width / 25 + 2, and
		// y = height - button height - 2.
		this.exitImage = ImageLoader.loadImage(screenWidth > 330 ? "/res/images/exit_l.png" : "/res/images/exit.png", WidgetController.loadSettings().visible); 
		this.exitButton = new ImageSprite("", false); 
		this.exitButton.setImage(this.exitImage);
		this.exitButton.setSize(this.exitImage.getWidth(),
				this.exitImage.getHeight());
		this.exitButton.setPosition(getDisplayWidth() - this.exitButton.getWidth() - getDisplayWidth()
				/ 25 + 2, getDisplayHeight() - this.exitButton.getHeight() - 2);
		addComponent(this.exitButton);

		this.gridImage = ImageLoader.loadImage(screenWidth > 330 ? "/res/images/grid_l.png" : "/res/images/grid.png", WidgetController.loadSettings().visible); 
		this.gridButton = new ImageSprite("", false);
		this.gridButton.setImage(this.gridImage);
		this.gridButton.setSize(this.gridImage.getWidth(),
				this.gridImage.getHeight());
		// The grid button mirrors the exit button at the bottom left, width / 25 from the edge and
		// 3 pixels up.
		this.gridButton.setPosition(getDisplayWidth() / 25, getDisplayHeight() - this.gridButton.getHeight() - 3);
		addComponent(this.gridButton);

		addComponent(WidgetController.headerBar);
		this.items.addElement(WidgetController.headerBar);
		// The bottom bar is 3 pixels wider than the display and placed at x -2, so it overhangs
		// both edges.
		this.bottomBar.setSize(getDisplayWidth() + 3, getDisplayHeight() / 13 + 1);
		this.bottomBar.setPosition(-2, getDisplayHeight() - this.bottomBar.getHeight() + 1);
		// rebuildMenu reads searchField, container, headerPanel, subtitlePanel, gridButton and
		// bottomBar, so it must run after all of them are set up.
		this.rebuildMenu();
		removeCommand(menuCommand);
		removeCommand(optionsCommand);
		removeCommand(aboutCommand);
		removeCommand(helpCommand);
		removeCommand(wallpaperCommand);
	}

	/**
	 * Discards the previous grid and builds a new one. It reads the favourites and overflow sets,
	 * registers each widget with the controller, lays the buttons out by slot, and installs a new
	 * homeMenu. When no favourites are found, it stops after removing the old grid and leaves the
	 * grid button visible.
	 */
	public final void rebuildMenu()
	{
		this.searchField.setScreen(HomeScreen.this);
		this.searchField.setListener(HomeScreen.this);
		this.searchButton.setScreen(HomeScreen.this);
		this.searchButton.setListener(HomeScreen.this);
		this.container.setScreen(HomeScreen.this);
		this.container.setListener(HomeScreen.this);

		try
		{
			// The old pager is detached and the grid button is shown and focused. The button is
			// hidden again only if a new pager gets built below.
			if (this.homeMenu != null)
			{
				this.gridButton.setVisible(true);
				focus(this.gridButton);
				removeComponent(this.homeMenu);
			}

			if (!this.favourites.isEmpty())
			{
				for (int i = 0; i < this.favourites.size(); i++)
					removeComponent((ImageTextButton) this.favourites
							.elementAt(i));
				this.favourites.removeAllElements();
			}

			// The favourites currently held by controller take priority, and the stored "~F4"
			// record is used only when that set is empty.
			this.favouriteItems = controller
					.getFirstPageItems();
			if (this.favouriteItems.isEmpty())
				this.favouriteItems = this.pageStore
				.loadWidgets("~F4");

			if (!this.favouriteItems.isEmpty())
			{
				// Landscape uses cells of width / 14 in 4 columns. Portrait uses width / 9 + 1 in
				// 3 columns, so a 240-wide portrait screen gets 27-pixel cells.
				this.menuCellWidth = (getDisplayWidth() > getDisplayHeight() ? getDisplayWidth() / 14 : getDisplayWidth() / 9 + 1);
				this.cellSpacing = getDisplayHeight() / 25 + 3;
				this.columns = (getDisplayWidth() > getDisplayHeight() ? 4 : 3);
				// Centres the block of columns: half the width minus half of columns * (tileMargin
				// + cell), nudged right by 5 in landscape or 6 in portrait.
				int x = getDisplayWidth() / 2 - this.columns
						* (WidgetController.tileMargin + this.menuCellWidth)
						/ 2 + (getDisplayWidth() > getDisplayHeight() ? 5 : 6);
				// Favourite rows start 18 pixels above the bottom of the subtitle panel, on top of
				// the per-row offsets below.
				final int y = this.subtitlePanel.getY()
						+ this.subtitlePanel.getHeight() - 18;
				this.mainMenu = new MenuPage("Menu1");
				this.mainMenu.setSize(getDisplayWidth(), getDisplayHeight()
						- this.headerPanel.getHeight());
				this.mainMenu.setPosition(0, this.headerPanel.getHeight());
				this.mainMenu.setVisible(true);
				this.mainMenu.setListener(HomeScreen.this);
				this.mainMenu.add(this.container);
				// Slots run from 0 to pageSize - 1. A missing key is logged and skipped, and the
				// cell stays empty because each button's position comes from its slot, not from a
				// running count.
				for (int index = 0; index < WidgetController.pageSize; index++)
					if (!this.favouriteItems.containsKey(new Integer(index)))
					{
						System.out.println(this.title
								+ " : Found blank at index " + index
								+ " when loading  favourites..");
						continue;
					}
					else
					{
						try
						{
							final WidgetInfo info = (WidgetInfo) this.favouriteItems
									.get(new Integer(index));
							// The widget is registered before its button is made. A missing icon
							// falls back to point.png, and "Stocks" gets 4 as the last argument
							// where every other widget gets 1.
							controller.addWidget(info.getName(), info.getUrl(),
									info, new String[0],
									new String[0], info.getIcon() == null ? 
											ImageLoader.loadImage("/res/point.png", WidgetController.loadSettings().visible)
											: info.getIcon(), 9423091, info.getName()
											.equals("Stocks") ? 4 : 1);
							{
								final ImageTextButton option = new ImageTextButton(
										info.getName());
								option.setFramed(false);
								option.setFocusedTextColor(9423091);
								option.setTextColor(2105376);
								option.setGradientColor(9423091);
								option.setBorderColor(4214896);
								option.setBorderVisible(false);
								option.setLabelVisible(true);
								option.setIconLayout(true, false);
								option.setMarquee(false);
								option.setImage(info.getIcon());
								option.setPlaceholderImage(WidgetController.blankIcon);
								option.setFont(defaultIcon);
								option.setListener(HomeScreen.this);
								option
								.setSize(WidgetController.tileMargin
										+ getDisplayWidth()
										/ 20, WidgetController.tileMargin
										+ defaultIcon
										.getHeight()
										+ getDisplayHeight()
										/ 40);
								// Column is index % columns and row is index / columns. With 3
								// columns, slot 4 is column 1, row 1, so x moves by tileMargin +
								// cell and y moves by tileMargin + cellSpacing + height / 25, plus
								// height / 20.
								option.setPosition(x
										+ WidgetController.tileMargin
										* (index % this.columns)
										+ this.menuCellWidth
										* (index % this.columns),
										y
										+ WidgetController.tileMargin
										* (index / this.columns)
										+ (this.cellSpacing + getDisplayHeight() / 25)
										* (index / this.columns)
										+ getDisplayHeight() / 20);
								this.favourites.addElement(option);
								this.mainMenu
								.add(option);
							}
						}
						catch (final Exception e)
						{
							// A failing favourite is logged and skipped, and the remaining slots
							// still load.
							Event.error(e.toString());
						}
					}

				try
				{
					this.menuPages = buildMenuPages();
				}
				catch (final Exception e)
				{
					Event.error(e.toString());
					// If the overflow pages fail to build, the rebuild stops here. No pager is
					// installed and the grid button stays visible.
					return;
				}

				// Page 0 is mainMenu, and page i is overflow page i - 1, placed i display widths
				// to the right and hidden. Two overflow pages sit at x = width and x = 2 * width.
				final MenuPage[] pages = new MenuPage[this.menuPages.size() + 1];
				final String[] titles = new String[pages.length];
				pages[0] = this.mainMenu;
				titles[0] = "";
				for (int i = 1; i < pages.length; i++)
				{
					pages[i] = (MenuPage) this.menuPages
							.elementAt(i - 1);
					pages[i].setPosition(getDisplayWidth() * (i), pages[i].getY());
					pages[i].setVisible(false);
					titles[i] = "";
				}

				this.homeMenu = new ImagePage("Home");
				this.homeMenu.setVisible(true);
				this.homeMenu.setListener(HomeScreen.this);
				this.homeMenu.setSize(getDisplayWidth(), getDisplayHeight()
						- this.bottomBar.getHeight()
						/ 4 + 2);
				this.homeMenu.setPosition(0, 0);
				// The shared add button and toolbar are carried by the pager, so they move with it
				// rather than with any one page.
				this.homeMenu
				.add(WidgetController.addButton);
				this.homeMenu
				.add(WidgetController.toolbar);
				this.homeMenu.setPages(titles, pages);
				// Restores the page index that saveHomeCursor stored as text on exit. An empty
				// record leaves the pager on its default page.
				if (!RecordStoreUtil.readRecord("homeCursor").equals(""))
					this.homeMenu
					.setCurrentIndex(Integer
							.parseInt(RecordStoreUtil.readRecord("homeCursor")));

				addComponent(this.homeMenu);
				if (this.gridButton != null)
					this.gridButton.setVisible(false);
				// With no stored favourites yet, the current in-memory sets are saved on a
				// background thread at minimum priority, so the save yields to the UI.
				if (this.pageStore.loadWidgets("~F4")
						.isEmpty())
				{
					// The thread receives the controller's current favourite and overflow sets.
					final Thread thread = new WidgetSaveThread(HomeScreen.this,
							controller,
							controller
							.getFirstPageItems(),
							controller
							.getOverflowItems());
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
				}
				// Final state: pager and header shown, menu panel and scroll bar hidden, and focus
				// on the pager.
				this.homeMenu.setVisible(true);
				this.container.setVisible(true);
				this.menuPanel.setVisible(false);
				this.scrollBar.setVisible(false);
				focus(this.homeMenu);
				this.gridButton.setVisible(false);
			}
		}
		catch (final Exception e)
		{
			Event.error(e.toString());
		}
	}

	/**
	 * Calls the superclass but discards its result, returning null for every index.
	 */
	public final Object getItem(final int index)
	{
		super.getItem(index);
		return null;
	}

	/**
	 * Builds the overflow pages from the controller's overflow set, or from the "~M4" record when
	 * that set is empty. Along the way it fixes the grid geometry that addButton reuses. It reads
	 * mainMenu's size, so it must be called after mainMenu exists.
	 */
	private Vector buildMenuPages()
	{
		MenuPage page;

		this.menuPages = new Vector();
		this.menuItems = controller.getOverflowItems();
		if (this.menuItems.isEmpty())
			this.menuItems = this.pageStore.loadWidgets("~M4");

		if (this.menuItems.isEmpty())
		{
			// With no overflow items there is one empty page, one screen width to the right, and
			// the geometry fields keep their old values.
			page = new MenuPage("c" + 1);
			page.setListener(HomeScreen.this);
			page.setPosition(screenWidth, 0);
			page.setSize(screenWidth, screenHeight);
			this.menuPages.addElement(page);
			return this.menuPages;
		}
		else
		{
			int y = this.headerPanel.getY() + this.headerPanel.getHeight();
			this.cellWidth = (getDisplayWidth() > getDisplayHeight() ? getDisplayWidth() / 14
					: getDisplayWidth() / 9 + 1);
			// In portrait the row spacing is cellWidth - height / 50. Otherwise it is mainMenu
			// height / 25 + 2.
			this.rowSpacing = (screenWidth < getDisplayHeight() ? this.cellWidth
					- getDisplayHeight() / 50 : this.mainMenu.getHeight() / 25 + 2);
			this.columns = (getDisplayWidth() > getDisplayHeight() ? 4 : 3);
			this.rows = 1;
			// count how many rows of icons fit on a page
			int slot = 0;
			while (true)
			{
				// At the start of each row, y grows by one row height. When it passes mainMenu's
				// height the loop stops, with slot equal to the full rows that fit times columns.
				// For example, starting at 27 with 60-pixel rows and a height of 300, y reaches
				// 87, 147, 207 and 267, then 327 breaks with 4 rows.
				if (slot % this.columns == 0
						&& (y += WidgetController.tileMargin
								+ defaultIcon.getHeight()
								+ this.mainMenu.getHeight() / 40
								+ this.rowSpacing) > this.mainMenu.getHeight())
					break;
				slot++;
			}
			this.rows = slot / this.columns;
			// Same centring as the favourites, except the nudge is +2, plus 5 in portrait.
			final int x = getDisplayWidth() / 2 - this.columns
					* (WidgetController.tileMargin + this.cellWidth)
					/ 2 + 2 + (getDisplayWidth() > getDisplayHeight() ? 0 : 5);
			// gridTop centres the block of rows between the header bottom and the bottom bar top:
			// the midpoint minus half of rows * row height.
			y = this.headerPanel.getHeight()
					+ (this.bottomBar.getY()
							- this.headerPanel.getHeight()) / 2
							- (WidgetController.tileMargin
									+ defaultIcon.getHeight()
									+ getDisplayHeight() / 25 + this.gridButton.getHeight() / 20 + this.rowSpacing)
									* this.rows / 2;
			this.gridLeft = x;
			this.gridTop = y;
			// Slots up to the highest stored key, gaps included.
			int slots = WidgetStorage.slotCount(this.menuItems);
			// Number of overflow pages, rounded up: 13 slots with 12 per page give 2 pages,
			// and exactly 12 give 1.
			int pageCount = slots
					% (this.columns * this.rows) != 0 ? slots
							/ (this.columns * this.rows) + 1 : slots
							/ (this.columns * this.rows);
			// Each page gets width screenWidth * n as its x. rebuildMenu later moves it by display
			// width and hides it, so the visible flag set here is overridden.
			for (int n = 0; n < pageCount; n++)
			{
				page = new MenuPage("c" + n);
				if (n == 0)
					page.setVisible(true);
				page.setListener(HomeScreen.this);
				page
				.setSize(this.mainMenu.getWidth(), this.mainMenu.getHeight()
						- getDisplayHeight() / 20 - 5 - getDisplayHeight() / 11);
				page.setPosition(n * (screenWidth), 0);
				// The loop is bounded by both the per-page count and the total slot count. Global
				// key n * perPage + index maps this cell to menuItems, and a missing key leaves an
				// empty cell.
				for (int index = 0; index < this.columns * this.rows
						&& n * (this.columns * this.rows) + index < slots; index++)
				{
					if (!this.menuItems.containsKey(new Integer(n
							* (this.columns * this.rows) + index)))
					{
						continue;
					}
					else
					{
						final WidgetInfo info = (WidgetInfo) this.menuItems
								.get(new Integer(n
										* (this.columns * this.rows) + index));
						final Image icon = info.getIcon();
						controller.addWidget(info.getName(),
								info.getUrl(), info, new String[0],
								new String[0], icon == null ? 
										ImageLoader.loadImage("/res/point.png", WidgetController.loadSettings().visible)
										: icon, 9423091,
										info.getName().equals("Stocks") ? 4 : 1);
						{
							final ImageTextButton button = new ImageTextButton(
									info.getName());
							button.setFramed(false);
							button.setFocusedTextColor(9423091);
							button.setTextColor(2105376);
							button.setBackgroundColor(-1);
							button.setFocusedBackgroundColor(-1);
							button.setGradientColor(9423091);
							button.setBorderColor(4214896);
							button.setBorderVisible(false);
							button.setLabelVisible(true);
							button.setIconLayout(true, false);
							button.setMarquee(false);
							button.setListener(HomeScreen.this);
							button.setImage(icon);
							button.setFont(defaultIcon);
							button.setPlaceholderImage(WidgetController.blankIcon);
							button
							.setSize(WidgetController.tileMargin
									+ getDisplayWidth()
									/ 20, WidgetController.tileMargin
									+ defaultIcon
									.getHeight()
									+ this.mainMenu
									.getHeight() / 40);
							// Same cell formula as the favourites, but based on the centred
							// gridTop, rowSpacing and mainMenu height / 20. addButton uses the
							// same formula to place new buttons.
							button.setPosition(x
									+ WidgetController.tileMargin
									* (index % this.columns)
									+ this.cellWidth
									* (index % this.columns),
									y
									+ WidgetController.tileMargin
									* (index / this.columns)
									+ (this.rowSpacing + getDisplayHeight() / 25)
									* (index / this.columns)
									+ this.mainMenu.getHeight()
									/ 20);
							page.add(button);
						}
					}
				}

				this.menuPages.addElement(page);
			}
		}
		
		return this.menuPages;
	}

	/**
	 * Adds one overflow widget. It goes into the first free slot among the stored keys, or after
	 * the last item of the last page, or onto a new page when the target page is full. The widget
	 * is re-registered with the controller, and the updated map is saved through it.
	 */
	public final void addButton(final WidgetInfo information)
	{
		int lastPage = this.homeMenu.getPageCount() - 1;

		// A gridTop above the header bottom means buildMenuPages never computed the geometry, as
		// with an empty overflow set. The geometry is then recomputed with gridTop at the header
		// bottom, not centred.
		if (this.gridTop < this.headerPanel.getHeight())
		{
			int y = this.headerPanel.getY() + this.headerPanel.getHeight();
			this.cellWidth = (getDisplayWidth() > getDisplayHeight() ? getDisplayWidth() / 14
					: getDisplayWidth() / 9 + 1);
			this.rowSpacing = (screenWidth < getDisplayHeight() ? this.cellWidth
					- getDisplayHeight() / 50 : this.mainMenu.getHeight() / 25 + 2);
			this.columns = (getDisplayWidth() > getDisplayHeight() ? 4 : 3);
			this.gridLeft = (getDisplayWidth() / 2 - this.columns
					* (WidgetController.tileMargin + this.cellWidth)
					/ 2 + 2 + (getDisplayWidth() > getDisplayHeight() ? 0 : 5));
			this.gridTop = y;
			int slot = 0;
			while (true)
			{
				if (slot % this.columns == 0
						&& (y += WidgetController.tileMargin
								+ defaultIcon
								.getHeight()
								+ this.mainMenu
								.getHeight()
								/ 40
								+ this.rowSpacing) > this.mainMenu.getHeight())
				{
					this.rows = slot / this.columns;
					break;
				}
				slot++;
			}
		}

		// With rows at 0, itemsPerPage is 0.
		final int itemsPerPage = this.columns * this.rows;

		final Image icon = information.getIcon();
		// Any widget already registered under this name is removed before it is added again with
		// the new info.
		controller.removeWidget(information.getName());
		controller.addWidget(information.getName(),
				information.getUrl(), information, new String[0],
				new String[0],
				icon == null ? ImageLoader.loadImage("/res/point.png", WidgetController.loadSettings().visible)
						: icon, 9423091, 1);
		final ImageTextButton button = new ImageTextButton(information
				.getName());
		button.setFramed(false);
		button.setFocusedTextColor(9423091);
		button.setTextColor(2105376);
		button.setBackgroundColor(-1);
		button.setFocusedBackgroundColor(-1);
		button.setGradientColor(9423091);
		button.setBorderColor(4214896);
		button.setBorderVisible(false);
		button.setLabelVisible(true);
		button.setIconLayout(true, false);
		button.setMarquee(false);
		button.setListener(HomeScreen.this);
		button.setImage(icon);
		button.setFont(defaultIcon);
		button.setPlaceholderImage(WidgetController.blankIcon);
		button.setSize(WidgetController.tileMargin + getDisplayWidth() / 20,
				WidgetController.tileMargin
				+ defaultIcon.getHeight()
				+ this.mainMenu.getHeight() / 40);
		try
		{
			// The default target is the next cell of the last page. Its key is (lastPage - 1) *
			// perPage + count, so with 12 per page and page 2 holding 5 buttons, the key is 17.
			int positionIndex = this.homeMenu.getPages()[lastPage]
					.getItemCount();
			// the stored key of that cell: pages[1] holds the keys from 0
			int slot = (lastPage - 1) * itemsPerPage + positionIndex;

			// look for the first free slot among the stored indexes
			int maxIndex = 0;
			for (Enumeration e = this.menuItems.keys(); e
					.hasMoreElements();)
			{
				// The cast relies on auto-unboxing of the Integer key.
				final int key = (Integer) e.nextElement();
				if (maxIndex < key)
					maxIndex = key;
			}
			// The first gap from 0 to the highest key overrides the default. With an empty map,
			// key 0 is the gap, giving page 1, cell 0.
			for (int index = 0; index < maxIndex + 1; index++)
			{
				if (!this.menuItems.containsKey(new Integer(index)))
				{
					lastPage = index / itemsPerPage + 1;
					// Keys are global slot numbers and pages[0] holds the favourites, hence the
					// +1: with 12 slots per page and keys {0, 1, 3, 12, 14}, the gap at 2 gives
					// lastPage 1 and positionIndex 2, the gap at 13 lastPage 2 and positionIndex 1.
					positionIndex = index % itemsPerPage;
					slot = index;
					break;
				}
			}

			// page full - start a new one
			if (this.homeMenu.getPages()[lastPage].getItemCount() == itemsPerPage)
			{
				positionIndex = 0;
				slot = lastPage * itemsPerPage;
				final int x = (this.gridLeft + WidgetController.tileMargin
						* (positionIndex % this.columns) + this.cellWidth * (positionIndex % this.columns));
				final int y = (this.gridTop + WidgetController.tileMargin
						* (positionIndex / this.columns) + (this.rowSpacing + getDisplayHeight() / 25)
						* (positionIndex / this.columns) + this.mainMenu
						.getHeight()
						/ 20);
				final MenuPage page = new MenuPage("c"
						+ (lastPage));
				page
				.setSize(this.mainMenu.getWidth(), this.mainMenu.getHeight()
						- getDisplayHeight() / 20 - 5 - getDisplayHeight() / 11);
				page.setPosition((lastPage + 1)
						* (screenWidth), 0);
				page.setVisible(true);
				page.setListener(HomeScreen.this);

				this.homeMenu.setCaption("");
				this.homeMenu.addPage(page);
				// The new page is appended before the slide, and the button is then added to it at
				// index lastPage + 1.
				this.homeMenu.slide(1, 1);
				button.setPosition(x, y);
				this.homeMenu.getPages()[lastPage + 1].add(button);
			}
			else
			{
				final int x = this.gridLeft + WidgetController.tileMargin
						* (positionIndex % this.columns) + this.cellWidth
						* (positionIndex % this.columns);
				final int y = this.gridTop + WidgetController.tileMargin
						* (positionIndex / this.columns) + (this.rowSpacing + getDisplayHeight() / 25)
						* (positionIndex / this.columns) + this.mainMenu.getHeight()
						/ 20;
				button.setPosition(x, y);
				// The step 1 - currentIndex is relative to the current page. From page 3 it is -2.
				this.homeMenu.slide(1
						- this.homeMenu.getCurrentIndex(), 1);
				this.homeMenu.getPages()[lastPage]
				                      .setListener(HomeScreen.this);
				this.homeMenu.getPages()[lastPage]
				                      .add(button);
				this.homeMenu.getPages()[lastPage]
				                      .setVisible(true);
			}
			// The info is stored under the chosen key and the whole overflow map is saved through
			// the controller.
			this.menuItems.put(new Integer(slot),
					information);
			controller.saveOverflowItems(this.menuItems);
		}
		catch (final Exception e)
		{
			// Any failure is logged with this method's name. If it happens before the put,
			// menuItems is unchanged.
			Event.error("@addButton: " + e.toString());
		}
	}

	/**
	 * Removes the first button whose text equals label. Favourites on mainMenu are checked first
	 * and cleared from "~F4" and the controller's first-page set. Overflow pages from index 1 are
	 * checked next and cleared from "~M4" and the overflow set. Other buttons are not shifted, so
	 * a gap is left.
	 */
	public final void removeItem(final String label)
	{
		final int pageCount = this.homeMenu.getPageCount();
		// The count is taken before the loop. The method returns right after a removal, so the
		// shrunken page is never read past its end.
		final int pageSize = this.mainMenu.getItemCount();
		for (int index = 0; index < pageSize; index++)
		{
			// The header container and other non-button items on mainMenu are compared by text
			// too.
			final FormField item = this.mainMenu.itemAt(index);
			if (item.getText().equals(label))
			{
				this.mainMenu.remove(item);
				controller.removeWidget(label);
				this.pageStore.deleteRecord("~F4", label);
				controller.removeFirstPageItem(label);
				return;
			}
		}
		for (int pageIndex = 1; pageIndex < pageCount; pageIndex++)
		{
			final int pageLength = this.homeMenu.getPages()[pageIndex]
					.getItemCount();
			for (int index = 0; index < pageLength; index++)
			{
				final FormField item = this.homeMenu
						.getPages()[pageIndex]
								.itemAt(index);
				if (item.getText().equals(label))
				{
					this.homeMenu.getPages()[pageIndex]
					                      .remove(item);
					controller.removeWidget(label);
					this.pageStore.deleteRecord("~M4", label);
					controller.removeOverflowItem(label);
					return;
				}
			}
		}
	}

	/**
	 * The left soft key acts as the grid button and the right soft key as the exit button.
	 */
	public final void onKey(final int keyCode)
	{
		// Both buttons are built with empty text, which goBack and saveHomeCursor need in order to
		// act.
		if (keyCode == WidgetController.leftSoftKey)
			goBack(this.gridButton.getText());
		else if (keyCode == WidgetController.rightSoftKey)
			saveHomeCursor(this.exitButton.getText());
	}

	/**
	 * Presses on the grid and exit buttons act as those buttons; others go to the fields. Always
	 * reports the press as handled, whatever the superclass does.
	 */
	public final boolean pointerPressed(int x, int y)
	{
		if (this.gridButton.contains(x, y))
			goBack(this.gridButton.getText());
		else if (this.exitButton.contains(x, y))
			saveHomeCursor(this.exitButton.getText());
		else
			super.pointerPressed(x, y);
		return true;
	}

	/**
	 * Forwards the release and reports it as handled whatever the superclass returns.
	 */
	public final boolean pointerReleased(int x, int y)
	{
			super.pointerReleased(x, y);
		return true;
	}

	/**
	 * Type 1 events act on the focused item: a selected page entry opens Add, Search, Profile or
	 * the named widget screen, and then a menu panel toggle runs. Type 5 events forward pager
	 * events to the superclass or open a text editor for an editable field. Every event is
	 * reported as handled.
	 */
	public final boolean handleCommand(final Event event)
	{
		if (event.getType() == 1)
		{
			if (this.focusedItem instanceof MenuPage)
			{
				MenuPage page = (MenuPage) this.focusedItem;
				// The Add screen is created once, on first use, and is given both caches with key
				// "0".
				if (page.getSelectedItem().getUrl().indexOf("Add") >= 0)
				{
					PageContainer searchPage = (PageContainer) controller
							.findScreen("Add");
					if (searchPage == null)
					{
						controller.addWidget("Add",
								"http://widgets.example/m/med/res/templates/AddMe.xml",
								null, new String[0], new String[0], null,
								9423091, 1);
						searchPage = (PageContainer) controller
								.findScreen("Add");
						WidgetController.imageCache.attach(searchPage, null,
								null);
						WidgetController.dataCache.attach(searchPage, "0",
								null);
					}
					controller.showScreen(searchPage, true);
					return true;
				}
				else if (page.getSelectedItem().getUrl().indexOf("Search") >= 0)
				{
					// The Search screen is created on first use and marked not cacheable, so each
					// search loads fresh.
					PageContainer searchPage = (PageContainer) controller
							.findScreen("Search");
					if (searchPage == null)
					{
						controller.addWidget("Search",
								"http://widgets.example/m/med/res/templates/SearchMe.xml",
								null, new String[0], new String[0], null,
								9423091, 1);
						searchPage = (PageContainer) controller
								.findScreen("Search");
						searchPage.setCacheable(false);
					}
					if (searchPage.getDataSource() != null)
					{
						// Takes the text of the last item named "search" among the header items.
						// An empty term becomes the literal "search".
						String searchTerm = "";
						for (int i = 0; i < this.items.size(); i++)
						{
							if (((FormField) this.items
									.elementAt(i)).getName()
									.equalsIgnoreCase("search"))
								searchTerm = ((FormField) this.items
										.elementAt(i)).getText();
						}
						if (searchTerm.length() == 0)
							searchTerm = "search";
						// Marks the screen refreshing, points its data source at the filled-in
						// URL, loads it, shows the screen, and then reloads it. Failures from
						// reload are ignored.
						searchPage.setRefreshing(true);
						// The term is URL-encoded before it replaces the {Search}
						// placeholder in the button's URL.
						searchPage.getDataSource()
						.setUrl(StringUtil.replace(
								this.searchButton.getUrl(),
								"{Search}", StringUtil.encode(
										searchTerm)));
						Event.log("HOME DS: "
								+ searchPage.getDataSource()
								.getUrl());

						searchPage.getDataSource().load();

						controller.showScreen(searchPage, true);
						searchPage.setLoading(true);
						try
						{
							searchPage.reload();
						}
						catch (final Exception e)
						{
						}
					}
					// Returns true even when the screen has no data source and nothing was loaded.
					return true;
				}
				else if (page.getSelectedItem().getUrl()
						.equalsIgnoreCase("profile"))
				{
					final String title = "Profile";
					Screen searchScreen = controller
							.findScreen(title);
					if (searchScreen == null)
					{
						controller.addWidget(title,
								"http://widgets.example/m/med/res/templates/"
								+ title + ".xml", null, new String[0],
								new String[0], null, 9423091, title
								.equals("Add") ? 0 : 1);
						searchScreen = controller.findScreen(title);
					}
					if (searchScreen != null)
					{
						WidgetController.imageCache.attach(searchScreen,
								null, null);
						controller.showScreen(searchScreen, true);
						((PageContainer) searchScreen)
						.setWidget(null);
						WidgetController.dataCache.attach(searchScreen, "9",
								null);
					}
					return true;
				}
				else if (this.focusedItem == this.menuPanel
						|| this.focusedItem == this.container
						|| !this.homeMenu.getSelectedItem().getText()
						.equals("Options"))
				{
					String title = page.getSelectedItem().getText();
					if (title.indexOf("Feedback") >= 0)
					{
						System.out
						.println("Opening request http://m.feedback.example/feedback");
						controller.openUrl(
								"http://m.feedback.example/feedback",
								false);
						return true;
					}
					else if ((title.equals("Twitter") || title
							.equals("Chat"))
							&& RecordStoreUtil.readRecord((title) + "_Username")
							.equals(""))
					{
						title = title + "Login";
					}
					else if (title.indexOf("~") >= 0)
					{
						title = title + "Login";
					}
					Screen searchScreen = controller
							.findScreen(title);
					if (title.indexOf("Login") >= 0)
					{
						// Login screens are registered again on every selection. They are looked
						// up again only when the pager is focused and its selection is not
						// "Options".
						controller.addWidget(title,
								"http://widgets.example/m/med/res/templates/"
								+ title + ".xml", null, new String[0],
								new String[0], null, 9423091, 1);
						if (this.focusedItem == this.homeMenu
								&& !this.homeMenu.getSelectedItem().getText()
								.equals("Options"))
							searchScreen = controller
							.findScreen(title);
					}
					final String original = title;
					if (searchScreen instanceof PageContainer
							&& ((PageContainer) searchScreen)
							.getCreditsField() != null)
					{
						// Reads the number after the first space of the target screen's credits
						// text, so "Credits: 5" gives 5. A parse failure leaves 0, and nothing is
						// redirected.
						int credits = 0;
						String creditsString = ((PageContainer) searchScreen)
								.getCreditsField().getText();
						try
						{
							if (creditsString.indexOf(" ") >= 0)
								creditsString = creditsString
								.substring(creditsString
										.indexOf(" ") + 1);
							credits = Integer.parseInt(creditsString);
						}
						catch (final Exception e)
						{
						}
						if (credits > 0)
						{
							// With credits, the user goes to "Credits" when the profile has a user
							// id, otherwise to "Profile". The original title travels in a
							// WidgetInfo.
							if (controller.createProfile()
									.getUserId().length() > 0)
								title = "Credits";
							else
								title = "Profile";
							if ((searchScreen = controller
									.findScreen(title)) != null)
							{
								final WidgetInfo creditsInfo = new WidgetInfo();
								creditsInfo.setName(original);
								searchScreen.getItem(1);
								((PageContainer) searchScreen)
								.setWidget(creditsInfo);
							}
						}
					}
					if (searchScreen == null)
					{
						// If the screen still does not exist, it is created. Only "Credits" gets
						// the remote base in front of its template path, and every other title
						// uses the local template path.
						controller
						.addWidget(title,
								(title.equals("Credits") ? "http://widgets.example/m/med"
										: "")
										+ "/res/templates/"
										+ title
										+ ".xml",
										null,
										new String[0],
										new String[0],
										null,
										9423091, title.equals("Add") ? 0
												: 1);
						searchScreen = controller.findScreen(title);
					}
					if (searchScreen != null)
					{
						WidgetController.imageCache.attach(searchScreen,
								null, null);
						// For login screens, home is shown first and the login screen is shown on
						// top with false as the flag.
						if (title.indexOf("Login") >= 0)
							controller.showScreen(HomeScreen.this, true);
						controller.showScreen(searchScreen,
								!(title.indexOf("Login") >= 0));
						((PageContainer) searchScreen)
						.setWidget(null);
						WidgetController.dataCache.attach(searchScreen, "9",
								null);
						if (title.equals("Credits"))
						{
							final WidgetInfo creditsInfo = new WidgetInfo();
							creditsInfo.setName(original);
							searchScreen.getItem(1);
							((PageContainer) searchScreen)
							.setWidget(creditsInfo);
						}
					}
				}
				if (this.focusedItem == this.menuPanel)
				{
					// If the panel's handle sits below mid-screen and is taller than 5 pixels, the
					// menu panel expands and takes focus. Otherwise it collapses, and focus moves
					// to the next field or, failing that, to the shared clock label.
					if (this.menuPanel.getHandle()
							.getY() > getDisplayHeight() / 2
							&& this.menuPanel
							.getHandle().getHeight() > 5)
					{
						this.menuPanel.setVisible(true);
						this.scrollBar.setVisible(true);
						this.menuPanel.setExpanded(true);
						focus(this.menuPanel);
						this.menuPanel.slide(1, 0);
						this.homeMenu.setVisible(false);
					}
					else
					{
						this.homeMenu.setVisible(true);
						this.menuPanel.setVisible(false);
						this.scrollBar.setVisible(false);
						final FormField field = findNextFocus(this.menuPanel);
						if (field == null)
						{
							WidgetController.clockLabel.setVisible(true);
							focus(WidgetController.clockLabel);
						}
						else
							focus(field);
						this.menuPanel.slide(-1, 0);
					}
				}
			}
			else if (this.focusedItem instanceof ImageTextButton)
			{
				// "Settings" and "Options" toggle the menu panel through goBack. Other button
				// titles open their screen with the same login redirect as above, but without the
				// credits check or creation of a missing screen.
				if (this.focusedItem.getText().equals("Settings")
						|| this.focusedItem.getText().equals("Options"))
				{
					goBack("");
				}
				else if (this.focusedItem.getText()
						.length() > 0)
				{
					String title = this.focusedItem.getText();
					if (title.indexOf("Feedback") >= 0)
					{
						System.out
						.println("Opening request http://m.feedback.example");
						controller.openUrl(
								"http://m.feedback.example", false);
						return true;
					}
					else if ((this.focusedItem.getText()
							.equals("Twitter") || this.focusedItem.getText()
							.equals("Chat"))
							&& RecordStoreUtil
							.readRecord((this.focusedItem.getText())
									+ "_Username").equals(""))
					{
						title = this.focusedItem.getText()
								+ "Login";
					}
					else if (this.focusedItem.getText()
							.indexOf("~") >= 0)
					{
						title = this.focusedItem.getText()
								+ "Login";
					}
					Screen searchScreen = controller
							.findScreen(title);
					if (title.indexOf("Login") >= 0)
					{
						controller.addWidget(title,
								"http://widgets.example/m/med/res/templates/"
								+ title + ".xml", null, new String[0],
								new String[0], null, 9423091, 1);
						searchScreen = controller.findScreen(title);
					}
					if (searchScreen != null)
					{
						WidgetController.imageCache.attach(searchScreen,
								null, null);
						if (title.indexOf("Login") >= 0)
							controller.showScreen(HomeScreen.this, true);
						controller.showScreen(searchScreen,
								!(title.indexOf("Login") >= 0));
						WidgetController.dataCache.attach(searchScreen, "9",
								null);
					}
				}
			}
		}
		if (event.getType() == 5)
		{
			// Pager events are forwarded to the superclass as a fresh type 5 event with empty
			// text.
			if (event.getSource() instanceof ImagePage)
				super.handleCommand(new Event(
						event.getSource(), 5, ""));
			else if (event.getSource() instanceof EditableField)
			{
				final EditableField field = (EditableField) event.getSource();
				// Edits go through a native TextBox that holds the field's text and max length.
				// The listener is given the field it edits.
				this.textBox = new TextBox("", field.getText(), field
						.getMaxLength(), TextField.ANY);
				final Command okCommand = new Command("Ok",
						Command.OK, 1);
				final Command cancelCommand = new Command("Cancel",
						Command.CANCEL, 0);
				this.textBox.addCommand(okCommand);
				this.textBox.addCommand(cancelCommand);
				this.textBox.setCommandListener(new TextInputListener(
						this, field));
				controller.getDisplay().setCurrent(this.textBox);
				return true;
			}
		}
		return true;
	}

	/**
	 * Acts only for empty text, and only once the pager, menu panel and scroll bar all exist. The
	 * scroll bar's position decides the state: below mid-screen and taller than 5 pixels shows the
	 * menu panel, and anything else returns to the pager.
	 */
	public final void goBack(String title)
	{
		if (title.equals("") && this.homeMenu != null
				&& this.menuPanel != null && this.scrollBar != null)
		{
			if (this.scrollBar.getY() > getDisplayHeight() / 2
					&& this.scrollBar.getHeight() > 5)
			{
				this.homeMenu.setVisible(false);
				this.menuPanel.setVisible(true);
				this.scrollBar.setVisible(true);
				focus(this.menuPanel);
				this.menuPanel.slide(1, 0);
			}
			else
			{
				this.homeMenu.setVisible(true);
				this.container.setVisible(true);
				this.menuPanel.setVisible(false);
				this.scrollBar.setVisible(false);
				this.menuPanel.slide(-1, 0);
				focus(this.homeMenu);
			}
		}
	}

	/**
	 * Only empty text exits. It first stores the pager's current index as text, which rebuildMenu
	 * reads back on the next start.
	 */
	public final void saveHomeCursor(final String title)
	{
		if (title.equals(""))
		{
			if (this.homeMenu != null)
				RecordStoreUtil.writeRecord("homeCursor",
						this.homeMenu.getCurrentIndex() + "");
			controller.exitApp();
		}
	}

	public final void pointerDragged(final int x, final int y)
	{
			super.pointerDragged(x, y);
	}

	public final void paint(final Graphics graphics)
	{
		// The pager, menu panel and the two bottom buttons are painted after the superclass, in
		// this order, so the buttons end up on top of the pages.
		super.paint(graphics);
		if (isShown(this.homeMenu))
			this.homeMenu.paint(graphics);
		if (isShown(this.menuPanel))
			this.menuPanel.paint(graphics);
		if (isShown(this.exitButton))
			this.exitButton.paint(graphics);
		if (isShown(this.gridButton))
			this.gridButton.paint(graphics);
	}
}
