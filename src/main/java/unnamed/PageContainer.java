/*
 * Lays out a widget page from an XML template and fills its lists, galleries and forms with loaded
 * or stored items. The constructor arranges the title bar, the container and the bottom bar, then
 * asks the controller to load the template with this page as listener. onResponse then builds one
 * field per template item, stacking the fields downward through nextY, and onComplete starts the
 * splash, the timer and reload. DataSource fetches item lists into the first non-form page.
 * populate, populateAppend and populateReplace keep each page's model vector, its row buttons and
 * the rows map in step, and save models through ModelStore when caching is on. handleCommand
 * routes field and row events to text boxes, lists, viewers, action threads or the matcher.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.obrora.app.WidgetController;

/**
 * A widget page built from its XML template. The template is a list of
 * &lt;item type="..." .../&gt; elements read by XmlItemReader; see the README for the kinds.
 * Fields go into the container and, when they carry a value, into items.
 */
public class PageContainer extends BaseScreen implements ItemMatcher, HttpListener {

    /** Page-wide settings read from the template. */
    public static final class PageSettings {

        /**
         * Stays "0" unless the template has a "mode" item.
         */
        private String mode = "0";
        private int retryCount;
        /**
         * paint compares this with "splash" to hide the back label, and finishSplash sets it back
         * to "".
         */
        private String currentPage = "";

        /** The template's mode; "-2" keeps loaded images, "3" and "7" reload stored models. */
        public String getMode() {
            return mode;
        }

        /** How many loads of this page have failed. */
        public int getRetryCount() {
            return retryCount;
        }

        public void setCurrentPage(String page) {
            currentPage = page;
        }
    }

    /** Where the page's data items come from. */
    public final class DataSource implements HttpListener {

        /**
         * An empty URL makes load() do nothing. build sets it from a "data" item or from the first
         * non-form page that has a URL, and a search replaces it.
         */
        private String url = "";

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Fetches the &lt;item&gt; list and fills the page's first target with it. A {search} left
         * in the URL is an empty search.
         */
        public void load() {
            if (url.length() > 0) {
                // Any leftover {search} placeholder is removed before the URL is resolved against
                // the template and the page's query is appended.
                controller.loadContent(this, resolveTemplate(StringUtil.replace(url, "{search}", ""), baseQuery));
            }
        }

        public void onResponse(String text) {
            XmlItemReader reader = new XmlItemReader("item", true);
            reader.onResponse(text);
            // An empty reply, or a page with no list, gallery or media field, shows "No results"
            // instead of touching any models.
            if (reader.getItems().isEmpty() || getFirstTarget() == null) {
                showNoResults();
            } else if (refreshing || getFirstTarget().isReplace()) {
                populate(getFirstTarget(), reader.getItems());
            } else {
                populateAppend(getFirstTarget(), reader.getItems());
            }
        }

        public void onComplete() {
            // Loading ends even when the reply was empty.
            setLoading(false);
        }
    }

    /**
     * The constructor puts all of these except selectCommand into the commands vector.
     */
    public Command menuCommand = new Command("Menu", Command.SCREEN, 1);
    public Command optionsCommand = new Command("Options", Command.SCREEN, 2);
    public Command aboutCommand = new Command("About", Command.SCREEN, 3);
    public Command helpCommand = new Command("Help", Command.HELP, 4);
    public Command wallpaperCommand = new Command("Wallpaper", Command.SCREEN, 5);
    public Command selectCommand = new Command("Select", Command.ITEM, 1);
    public Command backCommand = new Command("Back", Command.BACK, 1);

    /** The font of tile and field labels. */
    public Font defaultIcon = smallFont;

    /**
     * Holds every template field, between the title bar and the bottom bar.
     */
    public WidgetPanel container;
    /**
     * Stays null until setOverflowMenu runs; while it is null, paint draws the back label.
     */
    public MenuPage menuPanel;
    public FormField titleField;
    public FormField subtitleField;
    public FormField footerField;
    public FormField logo;
    public FormField splashBackground;
    public TextBox textBox;
    public WidgetInfo info;
    public PageSettings settings = new PageSettings();

    public String title = "";
    /**
     * Besides locating the template, this is the base that resolveTemplate uses for relative URLs.
     */
    public String pageUrl;
    public String templateName;
    /**
     * Comes from a "query" item and is appended to data URLs by resolveTemplate.
     */
    public String baseQuery = "";

    /** The fields that carry a value: edit, choice and credits fields. */
    public Vector items = new Vector();
    /** The page fields (lists, galleries, media and forms) in template order. */
    public Vector pages = new Vector();
    /**
     * modelsOf picks one of these four vectors by field kind: galleries, media lists, text lists,
     * and form values. formModels also gets one entry per edit, choice or pick field in build.
     */
    public Vector pageModels = new Vector();
    public Vector mediaModels = new Vector();
    public Vector textModels = new Vector();
    public Vector formModels = new Vector();
    public Vector loadedItems = new Vector();
    public Vector modelLists = new Vector();
    /**
     * Kept parallel to imageItems: the entry at index k holds the icon URL for the marker at index
     * k.
     */
    public Vector itemKeys = new Vector();
    public Vector imageItems = new Vector();
    /**
     * Kept parallel to imageBlocks: the template item at index k belongs to the block at index k.
     */
    public Vector blockKeys = new Vector();
    public Vector imageBlocks = new Vector();
    public Vector overflowCommands = new Vector();

    /**
     * This page's own list of commands; addCommand adds each one at most once.
     */
    private final Vector commands = new Vector();
    private final DataSource dataSource = new DataSource();
    /**
     * Maps each choice or pick field to "type|value". For example, a choice item with value
     * "Red|Green" is stored as "choice|Red|Green", which handleCommand splits into the list kind
     * and the entries.
     */
    private final Hashtable choices = new Hashtable();
    /**
     * Maps each row button to the item it shows, so that a selected row can be opened; populate
     * drops the rows it discards.
     */
    private final Hashtable rows = new Hashtable();
    /**
     * Receives the events this page does not handle itself; it may be null.
     */
    private final ItemMatcher matcher;
    private final ImageSprite titleBar;
    private Image wallpaper;
    private Image profileImage;
    private FormField creditsField;
    private FormField picture;
    private FormPage form;
    /**
     * The template's own widget entry, which setWidget(null) restores.
     */
    private WidgetInfo ownInfo;
    /**
     * Keeps the URL with its {search} placeholder, so each search fills in the original URL rather
     * than the previous search's.
     */
    private String searchUrl = "";
    /**
     * The y position for the next field placed. It starts just below the title bar, and place
     * advances it by each height plus 4.
     */
    private int nextY;
    /**
     * -1 means the template has no splash item, and onComplete then starts no splash. A value that
     * is not a number parses as 0.
     */
    private int splashDelay = -1;
    private boolean hasTimer;
    /**
     * When true, data loaded by DataSource replaces the target's items instead of being appended.
     */
    private boolean refreshing;
    /**
     * When false, populateAppend and storeForm write nothing to the record store.
     */
    private boolean cacheable = true;

    public PageContainer(WidgetController controller, String name, String templateUrl, WidgetInfo info,
            String[] actions, String[] labels, int color, int level, ItemMatcher matcher) {
        super(controller, name);
        // Without a template URL, the name picks a bundled template; for example, "news" gives
        // "/res/templates/news.xml".
        this.pageUrl = templateUrl != null ? templateUrl : "/res/templates/" + name + ".xml";
        this.templateName = name;
        this.info = info;
        this.ownInfo = info;
        this.matcher = matcher;
        // A color of 0 means none was given, so the page gets white plus the controller's
        // wallpaper; any other color gets no wallpaper.
        setBackgroundColor(color == 0 ? 0xFFFFFF : color);
        wallpaper = color == 0 ? WidgetController.wallpaper : null;

        titleBar = new ImageSprite(name, false, true);
        titleBar.setFont(titleFont);
        titleBar.setTextColor(0xFFFFFF);
        titleBar.setBackgroundColor(0x305080);
        titleBar.setFilled(true);
        titleBar.setSize(screenWidth, titleFont.getHeight() + 6);
        splashBackground = new ImageSprite("", true);
        splashBackground.setBackgroundColor(0x305080);
        splashBackground.setFilled(true);
        splashBackground.setSize(screenWidth, screenHeight);
        // The splash parts are placed relative to the screen's middle and bottom. They are kept in
        // fields, and finishSplash removes them from the screen.
        logo = splashPart(screenHeight / 2 - 60, 40, titleFont);
        titleField = splashPart(screenHeight / 2 - 16, titleFont.getHeight() + 4, largeFont);
        subtitleField = splashPart(screenHeight / 2 + 8, smallFont.getHeight() + 4, smallFont);
        footerField = splashPart(screenHeight - smallFont.getHeight() - 8, smallFont.getHeight() + 4, smallFont);

        container = new WidgetPanel(name);
        container.setScreen(this);
        container.setListener(this);
        // The container fills exactly the space between the title bar and the bottom bar.
        container.setPosition(0, titleBar.getHeight());
        container.setSize(screenWidth, screenHeight - titleBar.getHeight() - bottomBar.getHeight());
        // This is in screen coordinates, 4 pixels below the container's top edge.
        nextY = titleBar.getHeight() + 4;
        addComponent(titleBar);
        addComponent(container);
        addComponent(bottomBar);

        commands.addElement(menuCommand);
        commands.addElement(optionsCommand);
        commands.addElement(aboutCommand);
        commands.addElement(helpCommand);
        commands.addElement(wallpaperCommand);
        commands.addElement(backCommand);

        // The template reply comes back to this page's onResponse and onComplete, which build the
        // fields.
        controller.loadContent(this, pageUrl);
        focus(container);
    }

    private ImageSprite splashPart(int y, int height, Font font) {
        ImageSprite part = new ImageSprite("", false, true);
        part.setFont(font);
        part.setTextColor(0xFFFFFF);
        part.setPosition(0, y);
        part.setSize(screenWidth, height);
        return part;
    }

    // --- template

    /** Builds the page's fields from the template's items. */
    public void onResponse(String text) {
        // Reads the template's item elements into WidgetInfo objects.
        XmlItemReader reader = new XmlItemReader("item", true);
        reader.onResponse(text);
        Vector fields = reader.getItems();
        for (int i = 0; i < fields.size(); i++) {
            // Items are built in template order, and that order sets the vertical layout because
            // each one is placed below the last.
            build((WidgetInfo) fields.elementAt(i));
        }
    }

    /** After the template: the splash, the timer, stored models and pictures. */
    public void onComplete() {
        // The splash handler starts only if a splash item gave a delay.
        if (splashDelay >= 0) {
            new SplashHandler(this, splashDelay).start();
        }
        if (hasTimer) {
            new TimerStarter(container, container).run();
        }
        // Runs after every field exists, so that stored models and pictures have targets to fill.
        reload();
    }

    private void build(WidgetInfo item) {
        // A missing type becomes "text". No branch matches "text", so such an item ends up as a
        // wrapped note in the final branch.
        String type = item.getType() == null ? "text" : item.getType();
        String text = item.getName() == null ? "" : item.getName();
        String label = item.getLabel() == null ? "" : item.getLabel();
        String value = item.getValue() == null ? "" : item.getValue();
        if (type.equals("title")) {
            setTitle(text);
            // The title goes both to the title bar and to the splash's title part.
            titleField.setText(text);
        } else if (type.equals("subtitle")) {
            setSubtitle(text);
        } else if (type.equals("footer")) {
            footerField.setText(text);
        } else if (type.equals("logo")) {
            logo.setImage(ImageLoader.loadImage(item.getIconUrl(), true));
        } else if (type.equals("splash")) {
            splashDelay = parse(value, 0);
        } else if (type.equals("timer")) {
            hasTimer = true;
        } else if (type.equals("mode")) {
            settings.mode = value;
        } else if (type.equals("query")) {
            baseQuery = value;
        } else if (type.equals("widget")) {
            // A widget item replaces both the current and the own entry, so setWidget(null) falls
            // back to it.
            info = item;
            ownInfo = item;
        } else if (type.equals("data")) {
            // A later data item overrides an earlier one, while list pages only supply a URL when
            // none is set yet.
            dataSource.setUrl(item.getUrl());
            searchUrl = item.getUrl();
        } else if (type.equals("edit") || type.equals("choice") || type.equals("pick")) {
            // Choice and pick fields use a HiddenField, which is an EditableField here, so
            // handleCommand must test for HiddenField first.
            EditableField field = type.equals("edit") ? new EditableField(255) : new HiddenField();
            field.setName(label);
            // The item's text becomes the token; storeForm and attachFormModels match it against
            // model keys.
            field.setToken(text);
            if (type.equals("edit")) {
                field.setText(value);
            } else {
                choices.put(field, type + "|" + value);
            }
            place(field, defaultIcon.getHeight() + 8);
            items.addElement(field);
            // Each field gets a form model whose key is its token and whose value is its starting
            // text.
            CachedItem model = new CachedItem();
            model.setKey(text);
            model.setValue(field.getText());
            formModels.addElement(model);
        } else if (type.equals("picture")) {
            picture = new ImageSprite("", false, true);
            picture.setToken(text);
            // The record store name is the token without braces; for example, "{photo}" gives
            // "photo".
            Hashtable stored = new RecordStorage().load(StringUtil.replace(StringUtil.replace(text, "{", ""), "}", ""));
            place(picture, screenHeight / 6);
            // The icon of the first stored entry becomes the profile image; an empty store gives
            // null, and the picture then shows the point icon.
            setProfileImage(this, stored.isEmpty() ? null : ((WidgetInfo) stored.elements().nextElement()).getIcon());
            items.addElement(picture);
        } else if (type.equals("credits")) {
            creditsField = new ImageSprite(text, false);
            // The token is fixed, whatever text the item has.
            creditsField.setToken("{credits}");
            place(creditsField, defaultIcon.getHeight() + 4);
            items.addElement(creditsField);
        } else if (type.equals("button")) {
            ImageTextButton button = new ImageTextButton(label);
            // The button's name holds the action word that runAction dispatches on.
            button.setName(value);
            button.setUrl(item.getUrl());
            button.setImage(ImageLoader.loadImage(item.getIconUrl(), true));
            button.setBackgroundColor(0xE0E8F0);
            button.setFilled(true);
            button.setBorderVisible(true);
            place(button, defaultIcon.getHeight() + 10);
        } else if (type.equals("image")) {
            ImageBlock block = new ImageBlock();
            // The block shows the point icon until a picture is set; its template item is stored
            // at the same index in blockKeys.
            place(block, screenHeight / 5);
            block.setImage(WidgetController.pointIcon);
            blockKeys.addElement(item);
            imageBlocks.addElement(block);
        } else if (type.equals("list") || type.equals("media") || type.equals("gallery") || type.equals("form")) {
            // A list item makes a TextPage, media a MediaPage, gallery an ImagePage, and form a
            // FormPage.
            MenuPage page = type.equals("list") ? (MenuPage) new TextPage(text)
                    : type.equals("media") ? (MenuPage) new MediaPage(text)
                    : type.equals("gallery") ? (MenuPage) new ImagePage(text) : new FormPage(text);
            page.path = item.getUrl() == null ? "" : item.getUrl();
            // The value "replace" makes data loads into this page replace its items; "auto" sets
            // autoLoad on a gallery.
            page.replace = value.equals("replace");
            if (page instanceof ImagePage) {
                ((ImagePage) page).autoLoad = value.equals("auto");
            }
            page.setListener(this);
            page.setScreen(this);
            page.scrolls = true;
            if (page instanceof FormPage) {
                form = (FormPage) page;
                // The form page is hidden and placed with height 0, so it only uses up the 4-pixel
                // gap in nextY.
                page.visible = false;
                place(page, 0);
            } else {
                // Fills what is left of the container below nextY, but never less than three label
                // lines. For example, a container from 20 to 280 with nextY 100 gives 280 − 100 −
                // 4 = 176.
                place(page, Math.max(container.getY() + container.getHeight() - nextY - 4, defaultIcon.getHeight() * 3));
            }
            pages.addElement(page);
            // Only the first list, media or gallery page with a URL becomes the data source, and
            // only when neither a data item nor an earlier page has set one.
            if (dataSource.getUrl().length() == 0 && item.getUrl() != null && !(page instanceof FormPage)) {
                dataSource.setUrl(item.getUrl());
                searchUrl = item.getUrl();
            }
        } else {
            ImageSprite note = new ImageSprite(text, false);
            note.setWrapped(true);
            String[] lines = AlertBuilder.wrap(text, defaultIcon, screenWidth - 20);
            // Each wrapped line takes one font height; for example, 3 lines of a 12-pixel font
            // give 40 pixels.
            place(note, lines.length * defaultIcon.getHeight() + 4);
        }
    }

    /** Puts a field below the previous one; a page whose fields pass its bottom scrolls. */
    private void place(FormField field, int height) {
        // Every placed field uses the label font and reports its events to this page.
        field.setFont(defaultIcon);
        field.setScreen(this);
        field.setListener(this);
        // The x of 8 and width of screenWidth − 16 leave equal margins on both sides.
        field.setPosition(8, nextY);
        field.setSize(screenWidth - 16, height);
        nextY += height + 4;
        // nextY only grows, so once a field passes the container's bottom, the container keeps
        // scrolling.
        container.scrolls = nextY > container.getY() + container.getHeight();
        container.add(field);
    }

    private static int parse(String text, int otherwise) {
        try {
            // Catching Exception covers both a null text and a non-number, and each gives the
            // fallback.
            return Integer.parseInt(text);
        } catch (Exception e) {
            return otherwise;
        }
    }

    public void setTitle(String title) {
        this.title = title;
        titleBar.setText(title);
    }

    public void setSubtitle(String subtitle) {
        subtitleField.setText(subtitle);
    }

    /**
     * The widget entry the page acts for, e.g. the one Credits opens once paid; null gives back
     * the page's own entry.
     */
    public void setWidget(WidgetInfo info) {
        this.info = info != null ? info : ownInfo;
    }

    public Object getItem(int index) {
        // An index out of range gives null instead of throwing.
        return index >= 0 && index < items.size() ? items.elementAt(index) : null;
    }

    public FormField getCreditsField() {
        return creditsField;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Makes a URL relative to the template absolute and adds the page's query.
     */
    public String resolveTemplate(String url, String query) {
        // Only URLs that do not start with "/" and that StringUtil.isWebUrl rejects are resolved.
        // For example, with pageUrl "/res/templates/news.xml" and query "lang=en", "items.xml"
        // becomes "/res/templates/items.xml?lang=en".
        if (!url.startsWith("/") && !StringUtil.isWebUrl(url)) {
            url = pageUrl.substring(0, pageUrl.lastIndexOf('/') + 1) + url;
        }
        if (query != null && query.length() > 0) {
            // The separator is "&" when the URL already has a query string, and "?" otherwise.
            url += (url.indexOf('?') >= 0 ? "&" : "?") + query;
        }
        return url;
    }

    // --- commands and state

    public void addCommand(Command command) {
        if (!commands.contains(command)) {
            commands.addElement(command);
        }
    }

    public void removeCommand(Command command) {
        commands.removeElement(command);
    }

    /** Whether the items the page loads are kept in the record store for its next load. */
    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /** While refreshing, loaded data replaces what the page shows instead of adding to it. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /** Shows that the page's widget has just been added to Home, or clears that note. */
    public void setActive(boolean active) {
        setMessage(active ? "Added to Home" : "");
    }

    public void setInstalling(boolean installing) {
        setMessage(installing ? "Removing " + templateName + "..." : "");
    }

    /** The page's own background picture, e.g. Home's wallpaper. */
    public void addImage(Image image) {
        wallpaper = image;
        refresh();
    }

    protected void paintBackground(Graphics g) {
        if (wallpaper != null) {
            g.drawImage(wallpaper, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** The back command's label sits at the right of the bottom bar, unless the page has its own
     * menu for the soft keys or shows its splash. */
    public void paint(Graphics g) {
        super.paint(g);
        // The label is drawn over what super.paint drew. It is right-aligned 4 pixels from the
        // edge and vertically centered in the bottom bar.
        if (commands.contains(backCommand) && menuPanel == null && !settings.currentPage.equals("splash")) {
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.drawString(backCommand.getLabel(), screenWidth - 4, bottomBar.getY() + (bottomBar.getHeight() - font.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // --- overflow menu

    /**
     * Builds the drawer of menu entries, one button per item, starting offset pixels from the top,
     * and its handle.
     */
    public void setOverflowMenu(Vector entries, int offset) {
        // Each call builds a new full-screen panel and replaces any earlier one.
        menuPanel = new MenuPage("Options");
        menuPanel.setScreen(this);
        menuPanel.setListener(this);
        menuPanel.setBackgroundColor(0x203040);
        menuPanel.setFilled(true);
        menuPanel.setPosition(0, 0);
        menuPanel.setSize(screenWidth, screenHeight);
        // For example, a 320-pixel screen with a 14-pixel font gives max(26, 32) = 32, so entry i
        // sits at offset + 32 × i.
        int rowHeight = Math.max(defaultIcon.getHeight() + 12, screenHeight / 10);
        for (int i = 0; i < entries.size(); i++) {
            CachedItem entry = (CachedItem) entries.elementAt(i);
            ImageTextButton button = new ImageTextButton(entry.getName());
            button.setImage(ImageLoader.loadImage(entry.getIconUrl(), true));
            button.setIconLayout(false, true);
            button.setTextColor(0xFFFFFF);
            button.setFont(defaultIcon);
            button.setScreen(this);
            button.setListener(this);
            button.setPosition(0, offset + i * rowHeight);
            button.setSize(screenWidth, rowHeight);
            menuPanel.add(button);
        }
        menuPanel.visible = false;
        // Replaces the screen's scrollBar with an 8-pixel strip at the bottom, which serves as the
        // hidden panel's handle.
        scrollBar = new ScrollBar("", ImageLoader.loadImage("/res/scroll_up.png", true), null, null);
        scrollBar.setSize(screenWidth, 8);
        scrollBar.setPosition(0, screenHeight - 8);
        menuPanel.handle = scrollBar;
    }

    // --- events

    /**
     * Buttons run their action and data rows open on the text page, map items (type "map") on
     * the map viewer; edit fields open a TextBox,
     * choice fields a List; a search field's value loads the data source. Other events go to the
     * page's matcher.
     */
    public boolean handleCommand(Event event) {
        Object source = event.getSource();
        // A type 5 event on a choice or pick field opens a list of its options. This test comes
        // before the EditableField branch, which would otherwise catch it.
        if (event.getType() == 5 && source instanceof HiddenField) {
            HiddenField field = (HiddenField) source;
            String[] options = StringUtil.split((String) choices.get(field), "|");
            // The first part of the split is the kind, so the list shows the rest; Math.max keeps
            // the array size from going negative.
            String[] entries = new String[Math.max(options.length - 1, 0)];
            System.arraycopy(options, 1, entries, 0, entries.length);
            list = new List(field.getName(), List.IMPLICIT, entries, null);
            list.addCommand(new Command("Ok", Command.OK, 1));
            list.addCommand(new Command("Cancel", Command.CANCEL, 2));
            // A pick field gets a listener that copies the selection; a choice field gets the
            // plain select listener.
            list.setCommandListener(options[0].equals("pick") ? (javax.microedition.lcdui.CommandListener)
                    new ListSelectCopyListener(this, field) : new ListSelectListener(this, field));
            controller.getDisplay().setCurrent(list);
        } else if (event.getType() == 5 && source instanceof EditableField) {
            EditableField field = (EditableField) source;
            // The text box starts with the field's text and its maximum length, which is 255 for
            // edit fields built from the template.
            textBox = new TextBox(field.getName(), field.getText(), field.getMaxLength(), TextField.ANY);
            textBox.addCommand(new Command("Ok", Command.OK, 1));
            textBox.addCommand(new Command("Cancel", Command.CANCEL, 0));
            textBox.setCommandListener(new TextInputListener(this, field));
            controller.getDisplay().setCurrent(textBox);
        } else if (event.getType() == 1 && source instanceof EditableField) {
            // A type 1 event from an edit field runs a search. Refreshing is turned on so the
            // results replace the list, and the event data is encoded into {search}.
            setRefreshing(true);
            dataSource.setUrl(StringUtil.replace(searchUrl, "{search}", StringUtil.encode((String) event.getData())));
            setLoading(true);
            dataSource.load();
        } else if (event.getType() == 1 && rows.containsKey(source)) {
            WidgetInfo item = (WidgetInfo) rows.get(source);
            if ("map".equals(item.getType())) {
                ImageViewScreen map = (ImageViewScreen) controller.findScreen("Google Maps");
                map.showMap(new String[] {item.getName()}, new String[] {item.getDescription() == null ? "" : item.getDescription()},
                        new String[] {item.getUrl()}, item.getUrl().indexOf("zoom=") >= 0 ? 1 : 2);
                controller.showScreen(map, true);
            } else {
                ContentPage content = (ContentPage) controller.findScreen("TextPage");
                content.setItem(this, item);
                controller.showScreen(content, true);
            }
        } else if (event.getType() == 1 && source instanceof ImageTextButton) {
            runAction((ImageTextButton) source);
        } else {
            // Unhandled events go to the matcher, and the result is false when there is none.
            return matcher != null && matcher.handleCommand(event);
        }
        return true;
    }

    private void runAction(ImageTextButton button) {
        String action = button.getName();
        String url = button.getUrl();
        // Action names with no branch below do nothing.
        if (action.equals("submit")) {
            new SubmitThread(this, url, button.getText()).start();
        } else if (action.equals("login")) {
            new LoginThread(this, url).start();
        } else if (action.equals("upload")) {
            new UploadThread(this, url).start();
        } else if (action.equals("subscribe")) {
            new SubscribeThread(this).start();
        } else if (action.equals("wallpaper")) {
            new WallpaperThread(this, url).start();
        } else if (action.equals("homeimage")) {
            new HomeImageThread(this, url).start();
        } else if (action.equals("uninstall")) {
            new TemplateInstaller(this).start();
        } else if (action.equals("search")) {
            new SearchThread(this).start();
        } else if (action.equals("back")) {
            controller.navigate("back");
        }
    }

    /**
     * Keeps the values of the page's fields, by token, in its form's store; called when one
     * changes.
     */
    void storeForm() {
        // Copies each field's text into every form model whose key equals the field's token.
        for (int i = 0; i < items.size(); i++) {
            FormField field = (FormField) items.elementAt(i);
            for (int k = 0; k < formModels.size(); k++) {
                CachedItem model = (CachedItem) formModels.elementAt(k);
                if (field.getToken().equals(model.getKey())) {
                    model.setValue(field.getText());
                }
            }
        }
        // Saves only when the template has a form field and caching is on, under
        // "<templateName>_<formName>".
        if (form != null && cacheable) {
            new ModelStore().saveModels(templateName + "_" + form.getName(), formModels);
        }
    }

    // --- targets and data

    public FormField getFirstTarget() {
        return target(0);
    }

    public FormField getSecondTarget() {
        return target(1);
    }

    public FormField getThirdTarget() {
        return target(2);
    }

    public FormField getFourthTarget() {
        return target(3);
    }

    /** The page's lists, media lists and galleries, in template order. */
    private FormField target(int index) {
        // Counts only non-form pages. For example, with pages [FormPage, TextPage, ImagePage],
        // index 0 gives the TextPage, 1 the ImagePage, and 2 null.
        for (int i = 0, found = 0; i < pages.size(); i++) {
            if (!(pages.elementAt(i) instanceof FormPage) && found++ == index) {
                return (FormField) pages.elementAt(i);
            }
        }
        return null;
    }

    private Vector modelsOf(FormField target) {
        if (target instanceof MediaPage) {
            return mediaModels;
        } else if (target instanceof ImagePage) {
            return pageModels;
        } else if (target instanceof FormPage) {
            return formModels;
        }
        // Any other field, including a TextPage, uses textModels.
        return textModels;
    }

    /** Shows exactly the given items in the target. */
    public void populate(FormField target, Vector newItems) {
        Vector models = modelsOf(target);
        MenuPage page = (MenuPage) target;
        // Discarded rows leave the rows map, so they no longer open items and are not kept alive
        // by it.
        for (int i = 0; i < page.items.size(); i++) {
            rows.remove(page.items.elementAt(i));
        }
        models.removeAllElements();
        page.items.removeAllElements();
        // No row stays selected after the items change.
        page.selected = -1;
        populateAppend(target, newItems);
    }

    /** Adds the items after those the target shows. */
    public void populateAppend(FormField target, Vector newItems) {
        MenuPage page = (MenuPage) target;
        Vector models = modelsOf(target);
        for (int i = 0; i < newItems.size(); i++) {
            WidgetInfo item = (WidgetInfo) newItems.elementAt(i);
            models.addElement(item);
            // The index is the model's position, which places the new row below the ones already
            // shown.
            addRow(page, item, models.size() - 1);
        }
        setMessage("");
        // Models are stored only for fields with a data path and only when caching is on, under
        // the same "<templateName>_<fieldName>" name that ModelStore reads.
        if (cacheable && page.getPath().length() > 0) {
            new ModelStore().saveModels(templateName + "_" + page.getName(), models);
        }
        // Each append starts a new round of picture threads.
        loadPictures();
    }

    /** Puts each item in place of the shown one with its key, or after them when none has it. */
    public void populateReplace(FormField target, Vector newItems) {
        Vector models = modelsOf(target);
        // A copy is needed because populate empties the models vector before appending, which
        // would otherwise clear the very list being shown.
        Vector kept = new Vector();
        for (int k = 0; k < models.size(); k++) {
            kept.addElement(models.elementAt(k));
        }
        for (int i = 0; i < newItems.size(); i++) {
            WidgetInfo item = (WidgetInfo) newItems.elementAt(i);
            int at = -1;
            // Finds the first shown model with the same key; null keys never match. For example,
            // shown keys [a, b] with new items [b′, c] give [a, b′, c].
            for (int k = 0; k < kept.size() && at < 0; k++) {
                String key = ((CachedItem) kept.elementAt(k)).getKey();
                if (key != null && key.equals(item.getKey())) {
                    at = k;
                }
            }
            if (at < 0) {
                kept.addElement(item);
            } else {
                kept.setElementAt(item, at);
            }
        }
        populate(target, kept);
    }

    /**
     * A selectable row for an item with its name: a gallery or media row shows the item's
     * picture (url), a list row a marker from its icon.
     */
    private void addRow(MenuPage page, WidgetInfo item, int index) {
        // A text row is one label plus 10 pixels tall, and other rows a sixth of the screen. For
        // example, with a 12-pixel font, row 3 of a list sits at page.y + 3 × 24 = 72.
        int height = page instanceof TextPage ? defaultIcon.getHeight() + 10 : screenHeight / 6;
        int y = page.getY() + index * (height + 2);
        ImageTextButton row = new ImageTextButton(item.getName() == null ? "" : item.getName());
        row.setFont(defaultIcon);
        row.setScreen(this);
        row.setListener(this);
        row.setIconLayout(page instanceof TextPage, false);
        row.setImage(page instanceof TextPage ? null : WidgetController.pointIcon);
        row.setPosition(page.getX() + 6, y);
        row.setSize(page.getWidth() - 6, height);
        row.setBackgroundColor(0xF4F8FC);
        row.setFilled(true);
        rows.put(row, item);
        page.items.addElement(row);
        // A text row with an icon URL also gets a zero-width marker at the same y, and the URL is
        // stored at the marker's index in itemKeys.
        if (page instanceof TextPage && item.getIconUrl() != null) {
            ImageItem marker = new ImageItem(1);
            marker.setPosition(page.getX(), y);
            marker.setSize(0, height);
            marker.setImage(WidgetController.pointIcon);
            CachedItem key = new CachedItem();
            key.setUrl(item.getIconUrl());
            itemKeys.addElement(key);
            imageItems.addElement(marker);
            page.items.addElement(marker);
        }
        page.refresh();
    }

    public void showNoResults() {
        setLoading(false);
        setMessage("No results");
    }

    public void attachTextModels(FormField field, Vector models) {
        populate(field, models);
    }

    public void attachImageModels(FormField field, Vector models) {
        populate(field, models);
    }

    /** Stored values go back into the fields whose token is their key. */
    public void attachFormModels(FormField field, Vector models) {
        // Every field whose token equals a model's key gets that model's value as its caption, and
        // the page is refreshed once at the end.
        for (int i = 0; i < models.size(); i++) {
            CachedItem model = (CachedItem) models.elementAt(i);
            for (int k = 0; k < items.size(); k++) {
                FormField item = (FormField) items.elementAt(k);
                if (item.getToken().equals(model.getKey())) {
                    item.caption = model.getValue();
                }
            }
        }
        refresh();
    }

    /**
     * Puts the page's stored models back, starts loading its pictures and ends the loading state.
     */
    public void reload() {
        // run() is called directly, so stored models are restored on this thread before the
        // pictures start loading.
        new ModelLoader(this, 1).run();
        loadPictures();
        setLoading(false);
    }

    private void loadPictures() {
        // Starts the item and block picture threads, plus one thread for each gallery or media
        // page.
        new ItemImageThread(this).start();
        new BlockImageThread(this).start();
        for (int i = 0; i < pages.size(); i++) {
            if (pages.elementAt(i) instanceof ImagePage || pages.elementAt(i) instanceof MediaPage) {
                new FieldImageThread(this, (FormField) pages.elementAt(i)).start();
            }
        }
    }

    // --- accessors for the page's threads

    public static Image getProfileImage(PageContainer page) {
        return page.profileImage;
    }

    /** Sets the page's profile image, which its picture field shows. */
    public static void setProfileImage(PageContainer page, Image image) {
        page.profileImage = image;
        // A template without a picture item has no picture field, so only the image is kept; a
        // null image shows the point icon.
        if (page.picture != null) {
            page.picture.setImage(image == null ? WidgetController.pointIcon : image);
        }
    }

    public static ImagePage getImageLoader(PageContainer page) {
        // Returns the first gallery page in template order, or null.
        for (int i = 0; i < page.pages.size(); i++) {
            if (page.pages.elementAt(i) instanceof ImagePage) {
                return (ImagePage) page.pages.elementAt(i);
            }
        }
        return null;
    }

    public static MediaPage getMediaLoader(PageContainer page) {
        // Returns the first media page in template order, or null.
        for (int i = 0; i < page.pages.size(); i++) {
            if (page.pages.elementAt(i) instanceof MediaPage) {
                return (MediaPage) page.pages.elementAt(i);
            }
        }
        return null;
    }

    /** Shows the page's splash or other parts once they are added: focuses the field, if any. */
    public static void show(PageContainer page, FormField field) {
        if (field != null) {
            // Focus moves only when a field is given; the page is always repainted.
            page.focus(field);
        }
        page.refresh();
    }

    /** Ends the splash: takes its parts off and shows the page under its title again. */
    public static void finishSplash(PageContainer page) {
        try {
            // Blocks the calling thread for 1.5 seconds; an interrupt ends the wait early and the
            // splash still closes.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }
        page.removeComponent(page.splashBackground);
        page.removeComponent(page.titleField);
        page.removeComponent(page.subtitleField);
        page.removeComponent(page.footerField);
        page.removeComponent(page.logo);
        // The title bar gets back the template title kept in the splash's title part.
        page.setTitle(page.titleField.getText());
        // Clearing the page name lets paint draw the back label again.
        page.settings.setCurrentPage("");
        page.focus(page.container);
    }
}
