/*
 * Detail screen for one item. setItem fills the title, picture and wrapped description, and
 * rebuilds the action buttons the source page allows. A button press reaches handleCommand, which
 * starts a background thread for that action. The threads read the item back through the static
 * accessors, which turn nulls into empty strings, and through the screen's name, which setItem
 * sets to the item's name.
 */
package unnamed;

import com.obrora.app.WidgetController;

/**
 * The text page: one data item's title, picture and description, with the actions its page
 * offers. Its name is the item's name while it shows one.
 */
public final class ContentPage extends BaseScreen implements ItemMatcher {

    private final ImageSprite titleLabel;
    private final ImageSprite picture;
    private final AlertBuilder description;
    private final MenuPage actions;
    private final WidgetStorage store = new WidgetStorage();
    private WidgetInfo item = new WidgetInfo();

    public ContentPage(WidgetController controller, String name) {
        super(controller, name);
        setBackgroundColor(0xF0F4F8);
        titleLabel = new ImageSprite("", false, true);
        titleLabel.setFont(titleFont);
        titleLabel.setTextColor(0xFFFFFF);
        titleLabel.setBackgroundColor(0x305080);
        titleLabel.setFilled(true);
        // Fields are laid out top to bottom: title, picture (a quarter of the screen), description
        // (a third) and actions, which fill the space down to the bottom bar. A 320-pixel screen
        // gives a picture 80 pixels tall and a description 106 pixels tall.
        titleLabel.setSize(screenWidth, titleFont.getHeight() + 6);
        picture = new ImageSprite("", false, true);
        picture.setPosition(0, titleLabel.getHeight() + 2);
        picture.setSize(screenWidth, screenHeight / 4);
        description = new AlertBuilder();
        description.setBackgroundColor(0xFFFFFF);
        description.setScrollable(true);
        description.setPosition(4, picture.getY() + picture.getHeight() + 2);
        description.setSize(screenWidth - 8, screenHeight / 3);
        actions = new MenuPage("Actions");
        actions.setListener(this);
        actions.setPosition(0, description.getY() + description.getHeight() + 4);
        actions.setSize(screenWidth, bottomBar.getY() - description.getY() - description.getHeight() - 4);
        addComponent(titleLabel);
        addComponent(picture);
        addComponent(description);
        addComponent(actions);
        // Added last, so the bottom bar paints above the other components.
        addComponent(bottomBar);
    }

    /** Shows the item from the given page, with the actions that page offers for it. */
    void setItem(PageContainer source, WidgetInfo item) {
        this.item = item;
        // ContentSubscribeThread reads this name to build and identify the subscribed widget.
        name = item.getName() == null ? "" : item.getName();
        titleLabel.setText(getTitleText(this));
        description.setText(getDescription(this));
        try {
            // A picture that fails with a runtime exception simply leaves the image empty.
            picture.setImage(ImageLoader.loadImage(absolute(getImageUrl(this)), true));
        } catch (RuntimeException e) {
            picture.setImage(null);
        }
        actions.items.removeAllElements();
        // Old buttons are dropped and the selection cleared before rebuilding, so a stale index
        // cannot point past the new list.
        actions.selected = -1;
        // The source template decides the actions: "Twitter" gives Retweet and Reply, "Add" gives
        // Subscribe, and any item with an image adds Wallpaper.
        if (source.templateName.equals("Twitter")) {
            addAction("Retweet");
            addAction("Reply");
        }
        if (source.templateName.equals("Add")) {
            addAction("Subscribe");
        }
        if (getImageUrl(this).length() > 0) {
            addAction("Wallpaper");
        }
        focus(actions);
    }

    private void addAction(String label) {
        int height = font.getHeight() + 10;
        ImageTextButton button = new ImageTextButton(label);
        button.setFont(font);
        button.setBackgroundColor(0xE0E8F0);
        button.setFilled(true);
        button.setBorderVisible(true);
        button.setListener(this);
        button.setScreen(this);
        // Buttons stack by how many the page already holds; a 12-pixel font makes each 22 pixels
        // tall with a 4-pixel gap, so the third sits 52 pixels below the top.
        button.setPosition(8, actions.getY() + actions.getItemCount() * (height + 4));
        button.setSize(screenWidth - 16, height);
        actions.add(button);
    }

    private static String absolute(String url) {
        // Empty, root-relative and web URLs are kept; anything else, such as "img/a.png", gets
        // WidgetController.baseUrl prefixed.
        return url.length() == 0 || url.startsWith("/") || StringUtil.isWebUrl(url) ? url : WidgetController.baseUrl + url;
    }

    public boolean handleCommand(Event event) {
        // Only type 1 events from buttons are handled; any such event is reported handled, even
        // one with an unknown label.
        if (event.getType() != 1 || !(event.getSource() instanceof ImageTextButton)) {
            return false;
        }
        String action = ((ImageTextButton) event.getSource()).getText();
        if (action.equals("Retweet")) {
            // Each action runs on its own thread so this event handler returns at once.
            new RetweetThread(this, "retweet").start();
        } else if (action.equals("Reply")) {
            new RetweetThread(this, "reply").start();
        } else if (action.equals("Subscribe")) {
            new ContentSubscribeThread(this).start();
        } else if (action.equals("Wallpaper")) {
            new ContentWallpaperThread(this, absolute(getImageUrl(this))).start();
        }
        return true;
    }

    static String getTitleText(ContentPage page) {
        String label = page.item.getLabel();
        // Prefers the item's label and falls back to its name, then to "".
        return label != null ? label : (page.item.getName() == null ? "" : page.item.getName());
    }

    static String getDescription(ContentPage page) {
        return page.item.getDescription() == null ? "" : page.item.getDescription();
    }

    static String getImageUrl(ContentPage page) {
        return page.item.getIconUrl() == null ? "" : page.item.getIconUrl();
    }

    static String getId(ContentPage page) {
        return page.item.getId() == null ? "" : page.item.getId();
    }

    static WidgetStorage getStore(ContentPage page) {
        return page.store;
    }
}
