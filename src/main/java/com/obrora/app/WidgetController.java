/*
 * Starts and runs the MIDlet's screen system. The constructor detects the handset family and its
 * soft and select key codes, sizes the home grid from the display, and loads or creates layout
 * settings, widget item maps and wallpaper from record stores. It then builds the shared header
 * and toolbar sprites, creates the fixed screens and starts background workers. Navigation goes
 * through findScreen, navigate and showScreen, which share screenStack as a history whose last
 * entry is the screen last shown on the one ScreenCanvas. The run loop waits on this object's
 * monitor for pendingTasks and ends the app through exitApp.
 */
package com.obrora.app;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BackgroundWorker;
import unnamed.XmlItemReader;
import unnamed.ImageLoader;
import unnamed.ProfileForm;
import unnamed.WidgetInfo;
import unnamed.ScreenCanvas;
import unnamed.StateCache;
import unnamed.StringUtil;
import unnamed.HttpListener;
import unnamed.ContentPage;
import unnamed.AlertBuilder;
import unnamed.ImageSprite;
import unnamed.HttpClient;
import unnamed.RecordStorage;
import unnamed.SplashScreen;
import unnamed.WidgetStorage;
import unnamed.HomeScreen;
import unnamed.RecordStoreUtil;
import unnamed.PageContainer;
import unnamed.CachedItem;
import unnamed.ItemMatcher;
import unnamed.LayoutParams;
import unnamed.ImageTextButton;
import unnamed.BaseScreen;
import unnamed.Screen;
import unnamed.ImageViewScreen;
import unnamed.AlertScreen;
import unnamed.SettingsStore;
import unnamed.Event;

/**
 * Central controller class that contols all processing for the MIDlet.
 *
 */
public final class WidgetController implements ItemMatcher, Runnable {

    /**
     * Handset family tag set by detectPlatform. The key-code detectors branch on it, so it must be
     * set before they run. It is computed only while null, so later controllers reuse it.
     */
    private static String platformName = null;
    
    //plug in key detection
    public static int leftSoftKey = 0;
    /**
     * Soft and select key codes stay 0 until the constructor detects them. Zero means not yet
     * detected, so detection runs only once per class load.
     */
    public static int rightSoftKey = 0;
    public static int selectKey = 0; // Guesstimate the menu/select/fire keyCode 

    // Wallpaper
    public static Image wallpaper = null;
    /**
     * Bundled wallpaper, used only when the record store holds no saved wallpaper. It is reloaded
     * again for displays 300 or more wide in portrait and for displays 480 or more wide.
     */
    private static Image defaultWallpaper = null;

    public static Image pointIcon = null;
    public static Image blankIcon = null;

    /** Page and tile sizes */
    public static int pageSize = 9;
    /**
     * Both values are recomputed from the display width in the constructor. Below 200 pixels,
     * pageSize becomes 6. Otherwise tileMargin is width / 6 + 5, so a width of 240 gives 45. A
     * width of 300 or more in landscape gives pageSize 8, and 480 or more gives 12.
     */
    public static int tileMargin = 50;

    /**
     * Queue drained by run. It is guarded by this object's monitor, which run waits on while the
     * queue is empty.
     */
    private Vector pendingTasks;

    /**
     * Navigation history: the last element is the screen most recently pushed, and "back" pops it.
     * Every access is synchronized on the vector itself.
     */
    private Vector screenStack;
    /**
     * Screens added through addWidget. findScreenInStacks searches them after the history.
     */
    private Vector widgets;
    /**
     * Last list that findScreenInStacks searches; like the other lists, it is synchronized on
     * itself.
     */
    private Vector reservedScreens;
    private Screen loadingScreen;
    private Screen homeScreen;
    private Screen textPageScreen;
    private Screen mapsScreen;

    private static MidletHost midletHost = null;

    /**
     * Set by exitApp under this object's lock. run checks it between tasks.
     */
    private boolean stopped = false;

    private Display display;
    private MIDlet midlet;

    // Content caches
    public static StateCache imageCache = null;
    public static StateCache textCache = null;
    public static StateCache dataCache = null;

    /**
     * Manages persistence of state information to the record store
     */
    private RecordStorage storage = new RecordStorage();

    private ProfileForm profile;

    private static LayoutParams settings = null;
    /**
     * Record-store access for the layout settings kept under the "~S4" key.
     */
    private static SettingsStore settingsStore = new SettingsStore();

    private ImageLoader imageLoader;

    /**
     * Items for the home grid's first page. When built from the default list they are keyed by
     * Integer position from 0 to pageSize - 1. overflowItems holds the rest, keyed from 0 again.
     */
    private Hashtable firstPageItems = new Hashtable();
    private Hashtable overflowItems = new Hashtable();

    public static String baseUrl = "http://app.example/m/med/";

    /**
     * Started in the constructor together with clockLabel; it is static, so one worker is shared
     * by the class.
     */
    private static BackgroundWorker clockThread = null;

    public static ImageSprite clockLabel = null;
    public static ImageSprite headerBar = null;
    public static ImageSprite toolbar = null;
    public static ImageTextButton addButton = null;

    /**
     * Single canvas on which every screen is drawn. showScreen swaps the canvas's current screen
     * instead of changing the Display.
     */
    private static ScreenCanvas mainCanvas;

    /**
     * Order matters here. The loading screen and canvas must exist before display metrics are
     * read. pageSize must be settled before the default items are split into pages.
     */
    public WidgetController(MidletHost host) {
        midletHost = host;

        pendingTasks = new Vector();
        screenStack = new Vector();
        widgets = new Vector();
        reservedScreens = new Vector();

        midlet = host.getMIDlet();
        display = Display.getDisplay(midlet);

        // Runs before the key detectors, because they read platformName.
        if (platformName == null) {
            platformName = detectPlatform();
        }

        // Each code is detected only while it is still 0, so a value set earlier is kept.
        if (leftSoftKey == 0) {
            leftSoftKey = detectLeftSoftKeyCode();
        }

        if (rightSoftKey == 0) {
            rightSoftKey = detectRightSoftKeyCode();
        }

        if (selectKey == 0) {
            selectKey = detectSelectKeyCode();
        }

        imageLoader = new ImageLoader();
        // Loaded before the display size is known; the size checks below may load it again.
        defaultWallpaper = ImageLoader.loadImage("/res/wallpapers/nexus.png", false);

        ImageLoader.loadImage("/res/logo.png", false);
        pointIcon = ImageLoader.loadImage("/res/point.png", false);
        blankIcon = ImageLoader.loadImage("/res/icons/blank.png", false);

        ImageLoader.loadImage("/res/capsule.png", false);

        // Nothing is on the stack yet, so findScreen falls through to creating the splash screen.
        // The splash screen is shown on the canvas but not pushed onto the history.
        loadingScreen = findScreen(" Loading");
        mainCanvas = new ScreenCanvas(loadingScreen);
        display.setCurrent(mainCanvas);

        // The three caches are static, so each construction replaces them with freshly initialised
        // ones.
        imageCache = new StateCache();
        imageCache.init();
        textCache = new StateCache();
        textCache.init();
        dataCache = new StateCache();
        dataCache.init();

        loadingScreen.setStatusText("  Loading  ");
        System.out.println(" Loading  ");

        // Worked cases: a 176-wide screen gets 6 tiles per page and keeps margin 50. A 360x640
        // screen gets margin 65, keeps 9 tiles and loads blank_l. A 400x240 screen gets margin 71
        // and 8 tiles.
        if (loadingScreen.getDisplayWidth() < 200) {
            pageSize = 6;
        } else {
            tileMargin = (loadingScreen.getDisplayWidth() / 6 + 5);
            if (loadingScreen.getDisplayWidth() >= 300) {
                if (loadingScreen.getDisplayWidth() > loadingScreen.getDisplayHeight()) {
                    pageSize = 8;
                } else {
                    defaultWallpaper = ImageLoader.loadImage("/res/wallpapers/nexus.png", false);
                    blankIcon = ImageLoader.loadImage("/res/icons/blank_l.png", false);
                }
            }

            // Checked after the 300 rule, so any width of 480 or more ends at 12 tiles, landscape
            // or not.
            if (loadingScreen.getDisplayWidth() >= 480) {
                pageSize = 12;
                defaultWallpaper = ImageLoader.loadImage("/res/wallpapers/nexus.png", false);
                blankIcon = ImageLoader.loadImage("/res/icons/blank_l.png", false);
            }
        }

        //if settings are empty
        settings = loadSettings();
        // No stored settings were found, so defaults are built and written back. A failed save is
        // ignored, and the defaults stay in memory.
        if (settings == null) {
            settings = new LayoutParams();
            settings.visible = false;
            settings.alignment = 20;
            settings.indent = 1000;
            settings.height = 60;
            settings.enabled = true;
            settings.selected = true;

            //Save settings
            try {
                saveSettings(settings);
            } catch (Exception ex) {
            }
        }

        // Item configuration
        WidgetStorage widgetStore = new WidgetStorage();

        // Item maps are read under separate keys. An empty first page is taken to mean no layout
        // was ever saved.
        firstPageItems = widgetStore.loadWidgets("~F4");
        overflowItems = widgetStore.loadWidgets("~M4");

        boolean initReader = false;

        if (firstPageItems.size() == 0) {
            loadingScreen.setStatusText("Initial setup");
            System.out.println("Initial setup");
            initReader = true;
        } else {
            loadingScreen.setStatusText("  Loading  ");
        }

        try {
            // First run: the bundled default list is parsed and split by position. With 9 tiles
            // per page, item 10 goes into overflowItems under key 1. The split maps are not
            // written to storage here.
            if (initReader) {
                String source = "/res/data/default.xml";
                XmlItemReader reader = new XmlItemReader("item", false);
                HttpClient client = new HttpClient();
                client.request(source, reader);
                Vector items = reader.getItems();
                for (int i = 0, iCount = items.size(); i < iCount; i++) {
                    WidgetInfo item = (WidgetInfo) items.elementAt(i);
                    Image image = ImageLoader.loadImage(item.getIconUrl(), false);
                    item.setIcon(image);

                    if (i < pageSize) {
                        firstPageItems.put(new Integer(i), item);

                    } else {
                        overflowItems.put(new Integer((i - pageSize)), item);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure while reading the defaults is only logged, and the maps are left as they
            // are, possibly empty.
            Event.log("" + e.toString());
        }

        //define labels, banners, controls, overlay and placeholders
        clockLabel = new ImageSprite("", false, true);
        clockLabel.setTextColor(0xC0C0C0);
        clockLabel.setFont(BaseScreen.smallFont);
        clockLabel.setSize(BaseScreen.smallFont.stringWidth(" 88:88  PM"), BaseScreen.smallFont.getHeight() + 2);
        // Right-aligned with a 2-pixel gap and centred vertically in the header band, whose height
        // is canvas height / 25 + 15. A 320-high canvas gives a 27-pixel band.
        clockLabel.setPosition(loadingScreen.getDisplayWidth() - clockLabel.getWidth() - 2, (mainCanvas.getHeight() / 25 + 15) / 2 - (clockLabel.getHeight() / 2));
        // Started at once with this controller and the label, before the home screen exists.
        clockThread = new BackgroundWorker(this, clockLabel, 8);
        clockThread.start();

        addButton = new ImageTextButton("");
        addButton.setLabel("Add");
        addButton.setImage(ImageLoader.loadImage("/res/add_button.png", false));
        addButton.setFillColor(0x405070);
        addButton.setHighlightColor(0x5080A0);
        addButton.setBackgroundVisible(true);
        // Sizes follow the header band. On a 320-high display the button is 34 by 27 and sits 32
        // pixels from the right edge.
        addButton.setSize(loadingScreen.getDisplayHeight() / 13 + 10, loadingScreen.getDisplayHeight() / 25 + 15);
        addButton.setPosition(loadingScreen.getDisplayWidth() - (loadingScreen.getDisplayHeight() / 25 + 20), 0);

        toolbar = new ImageSprite("", false);
        toolbar.setBackgroundColor(0x88CAFA);
        toolbar.setFillColor(toolbar.getBackgroundColor());
        toolbar.setHighlightColor(0xF8FCFF);
        toolbar.setBackgroundVisible(true);
        toolbar.setBorderVisible(true);
        // A 1-pixel-wide strip one pixel left of the add button, starting at y 1 and 2 pixels
        // shorter than the band.
        toolbar.setSize(1, loadingScreen.getDisplayHeight() / 25 + 15 - 2);
        toolbar.setPosition(loadingScreen.getDisplayWidth() - (loadingScreen.getDisplayHeight() / 25 + 20) - 1, 1);

        // define header sprite
        headerBar = new ImageSprite("", false, true);
        headerBar.setTextColor(0xFFFFFF);
        headerBar.setImage(ImageLoader.loadImage("/res/header.png", false));

        headerBar.setFont(BaseScreen.titleFont);
        // Spans the full display width and uses the same band height as the button and toolbar.
        headerBar.setSize(loadingScreen.getDisplayWidth(), loadingScreen.getDisplayHeight() / 25 + 15);
        headerBar.setPosition(2, 0);

        // A saved wallpaper is used only when it is stored under key 0. If the store is empty, the
        // bundled default is saved so later starts find it there.
        Hashtable table = storage.load("wallpaper");
        if (!table.isEmpty()) {
            if (table.containsKey(new Integer(0))) {
                CachedItem cachedItem = (CachedItem) table.get(new Integer(0));
                wallpaper = cachedItem.getImage();
            }
        } else {
            // Keeps the current static wallpaper when no default image was loaded; nothing is
            // stored if both are null.
            wallpaper = (defaultWallpaper == null) ? wallpaper : defaultWallpaper;
            if (wallpaper != null) {
                try {
                    RecordStorage.store("wallpaper", new WidgetInfo(), wallpaper);
                } catch (Exception ex) {
                }
            }
        }

        // Home template
        homeScreen = new HomeScreen(this, "Home", "/res/templates/Home.xml");
        
        // Item 0 on the home screen is selected before the splash moves on.
        homeScreen.selectItem(0);        
        textPageScreen = new ContentPage(this, "TextPage");
       
        mapsScreen = new ImageViewScreen(this, "Google Maps", this, 2);

        // The status text is set before the splash is told to continue to the home screen.
        loadingScreen.setStatusText("Opening..");
        ((SplashScreen) loadingScreen).continueToHome();

        // A second worker is bound to the home screen and runs at minimum thread priority.
        BackgroundWorker imageWorker = new BackgroundWorker(this, homeScreen, 2);
        imageWorker.setPriority(Thread.MIN_PRIORITY);
        imageWorker.start();

        // Shared screen resources are initialised only after the fixed screens have been created.
        Screen.initResources();
        BaseScreen.initResources();
        HomeScreen.placeholder();
        AlertScreen.initResources();
        ContentPage.initResources();

        // Started last, after all the screens and resources above exist.
        BackgroundWorker t = new BackgroundWorker(this, 5);
        t.start();

    }

    public Hashtable getFirstPageItems() {
        return firstPageItems;
    }

    public void setFirstPageItems(Hashtable firstPageItems) {
        this.firstPageItems = firstPageItems;
    }

    public Hashtable getOverflowItems() {
        return overflowItems;
    }

    public void setOverflowItems(Hashtable overflowItems) {
        this.overflowItems = overflowItems;
    }

    /**
     * Takes the overflow map and stores it under "~M4".
     */
    public void saveOverflowItems(Hashtable overflowItems) {
        // Replaces the in-memory map as well, so later reads see the map that was saved.
        this.overflowItems = overflowItems;
        new WidgetStorage().saveWidgets("~M4", overflowItems);
    }

    /**
     * Removes every entry whose name equals title. The comparison calls title.equals, so a null
     * title throws. The remaining entries keep their keys, which leaves a gap in the positions.
     * Nothing is persisted here.
     */
    public void removeFirstPageItem(String title) {
        Enumeration e = firstPageItems.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            CachedItem item = (CachedItem) firstPageItems.get(key);
            if (title.equals(item.getName())) {
                firstPageItems.remove(key);
            }
        }
    }

    /**
     * Same name match as removeFirstPageItem, applied to the overflow map; nothing is persisted
     * here.
     */
    public void removeOverflowItem(String title) {
        Enumeration e = overflowItems.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            CachedItem item = (CachedItem) overflowItems.get(key);
            if (title.equals(item.getName())) {
                overflowItems.remove(key);
            }
        }
    }

    /**
     * Wraps the details in a PageContainer screen and appends it to widgets, where
     * findScreenInStacks can find it by name. The screen is neither shown nor pushed.
     */
    public void addWidget(String name, String templateUrl, WidgetInfo info,
            String[] actions, String[] labels, Image icon, int color, int level) {

        PageContainer widget = new PageContainer(this, name, templateUrl, info, actions, labels, 0x8FC8F3, level, this);

        widgets.addElement(widget);
    }

    public Vector getWidgets() {
        return widgets;
    }

    /**
     * Walks backwards so that removing an element does not skip the next one. Every widget with
     * that name is removed.
     */
    public void removeWidget(String id) {
        synchronized (widgets) {
            for (int i = widgets.size() - 1; i >= 0; --i) {
                Screen screen = (Screen) widgets.elementAt(i);
                if (id.equals(screen.getName())) {
                    widgets.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Adds to the history without changing what the canvas shows, unlike showScreen.
     */
    public void pushScreen(Screen screen) {
        synchronized (screenStack) {
            screenStack.addElement(screen);
        }
    }

    /**
     * Retrieves a screen with the specified id. The id "back" pops the
     * current screen and returns the one below it.
     *
     * @param id Identifier of the screen to find
     * @return Screen instance
     */
    public Screen findScreen(String id) {
        Screen screen = null;

        synchronized (screenStack) {
            // With history [splash, Home, alert], "back" removes the alert and returns Home, which
            // stays on top. With one entry or none, "back" is looked up as an ordinary name.
            if (screenStack.size() > 1 && id.equals("back")) {
                screenStack.removeElementAt(screenStack.size() - 1);
                return (Screen) screenStack.elementAt(screenStack.size() - 1);
            }
        }

        // An existing screen with that name takes priority over the fixed names below.
        screen = findScreenInStacks(id);
        if (screen != null) {
            return screen;
        }

        // Only the first call creates the splash screen; after that the stored loadingScreen is
        // returned.
        if (id.equals(" Loading")) {
            if (loadingScreen != null) {
                screen = loadingScreen;
            } else {
                screen = new SplashScreen(this, " Loading", this, ImageLoader.loadImage("/res/splash.png", false), "Home", 1000);
            }
        }

        if (id.equals("Home")) {
            screen = homeScreen;
        }
        if (id.equals("TextPage")) {
            screen = textPageScreen;
        }
        if (id.equals("Google Maps")) {
            screen = mapsScreen;
        }
        // Yields no screen, so navigate does nothing for this id.
        if (id.equals("About Us")) {
            screen = null;
        }

        return screen;
    }

    public Vector getScreenStack() {
        return screenStack;
    }

    /**
     * Nothing changes when findScreen returns null. For "back" the screen is shown without being
     * pushed again, because findScreen already left it on top.
     */
    public void navigate(String id) {
        Screen screen = findScreen(id);
        if (screen == null) {
            return;
        }
        showScreen(screen, !id.equals("back"));
    }

    /**
     * Only a true add pushes. The canvas switch happens before the push and outside the stack
     * lock.
     */
    public void showScreen(Screen screen, boolean add) {

        if (screen == null) {
            return;
        }

        mainCanvas.setScreen(screen);
        synchronized (screenStack) {
            if (add) {
                screenStack.addElement(screen);
            }
        }
    }

    /**
     * Searches newest first within each list, in this order: the history, then widgets, then
     * reserved screens. The first name match is returned.
     */
    private Screen findScreenInStacks(String id) {
        Screen screen;
        synchronized (screenStack) {
            for (int i = screenStack.size() - 1; i >= 0; --i) {
                screen = (Screen) screenStack.elementAt(i);
                if (id.equals(screen.getName())) {
                    return screen;
                }
            }
        }

        synchronized (widgets) {
            for (int i = widgets.size() - 1; i >= 0; --i) {
                screen = (Screen) widgets.elementAt(i);
                if (id.equals(screen.getName())) {
                    return screen;
                }
            }
        }

        synchronized (reservedScreens) {
            for (int i = reservedScreens.size() - 1; i >= 0; --i) {
                screen = (Screen) reservedScreens.elementAt(i);
                if (id.equals(screen.getName())) {
                    return screen;
                }
            }
        }

        return null;
    }

    /**
     * Only the history changes. A name found only in widgets or reserved screens leaves the stack
     * as it was, and at most one entry is removed. The nested lock in findScreenInStacks is the
     * same reentrant monitor, so it does not block.
     */
    public void removeScreen(String id) {
        Screen screen;

        synchronized (screenStack) {
            screen = findScreenInStacks(id);
            if (screen != null) {
                screenStack.removeElement(screen);
            }
        }
    }

    /**
     * An alert already on the canvas is popped first, so alerts do not pile up in the history.
     */
    public void showInfo(String message) {
        if (mainCanvas != null && mainCanvas.getScreen() instanceof AlertScreen) {
            navigate("back");
        }
        showAlert("Info", message, null, false);
    }

    /**
     * Builds an alert box a third of the canvas height and 6 pixels narrower than the canvas, then
     * pushes a new AlertScreen on every call.
     */
    private void showAlert(String title, String message, Object data, boolean error) {
        AlertBuilder alert = new AlertBuilder();
        alert.setText(message);
        alert.setTextColor(0xF0F0F0);
        alert.setBorderColor(0xF0F0F0);
        alert.setBackgroundImage(ImageLoader.loadImage("/res/images/black.png", true));
        alert.setCentered(true);
        alert.setScrollable(false);
        alert.setSize(mainCanvas.getWidth() - 6, mainCanvas.getHeight() / 3);

        AlertScreen alertScreen = new AlertScreen(this, title,
                this, alert, null, 2);

        showScreen(alertScreen, true);
    }

    /**
     * Reads the version attribute from the MIDlet descriptor through the host. midletHost stays
     * null until a controller has been constructed.
     */
    public static String getAppVersion() {
        return midletHost.getProperty("MIDlet-Version");
    }

    /**
     * Builds a fresh form on each call and keeps it in profile. Only the username read is applied
     * to the form.
     */
    public ProfileForm createProfile() {
        profile = new ProfileForm();
        profile.setUsername(RecordStoreUtil.readRecord("Profile_Username"));
        RecordStoreUtil.readRecord("Profile_Password");
        RecordStoreUtil.readRecord("Profile_Gender");
        RecordStoreUtil.readRecord("Profile_Age");
        RecordStoreUtil.readRecord("Profile_Location");
        RecordStoreUtil.readRecord("Profile_Phone");

        return profile;
    }

    /**
     * Returns the cached settings when present. Otherwise it returns the first stored record under
     * "~S4", or null if the store is missing, empty or fails.
     */
    public static LayoutParams loadSettings() {
        if (settings == null) {
            try {
                Vector table = settingsStore.loadRecords("~S4");
                if (table != null && !table.isEmpty()) {
                    // The loaded value is returned but not cached in settings.
                    return (LayoutParams) table.firstElement();
                }
            } catch (RecordStoreNotFoundException e) {
            } catch (RecordStoreException e) {
            }
        }

        return settings;
    }

    /**
     * Caches the object and writes the id returned by the store onto it, so params itself is
     * modified.
     */
    public static void saveSettings(LayoutParams params) {
        settings = params;
        settings.id = settingsStore.saveRecord("~S4", params);
    }

    /**
     * I/O failures are reported to the user instead of being thrown. When a listener is given,
     * listener.onComplete runs in every case, on success or error.
     */
    public void loadContent(HttpListener listener, String url) {
        try {
            HttpClient client = new HttpClient();
            client.request(url, listener);
        } catch (IOException e) {

            Event.log("" + e.toString());

            String message;
            // Only a reset connection gets its own message; every other I/O error gets the generic
            // network message.
            if (e.toString().indexOf("Connection reset") >= 0) {
                message = "Oops, connection has reset..";
            } else {
                message = " CareApp could not connect. Please check network or airtime.";
            }

            // Goes Home first, drops any "Info" screen from the history, then shows the message as
            // a fresh alert.
            navigate("Home");
            removeScreen("Info");
            showInfo(message);
        } catch (OutOfMemoryError e) {
            // The user is told first, collection is requested twice, and the error is then
            // rethrown to the caller.
            showInfo("Sorry. There is not enough memory to load the widget. ");
            System.gc();
            System.gc();
            throw e;
        } catch (Exception e) {
            showInfo("Sorry. Could not load the widget currently.");
            throw e;
        } finally {
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    /**
     * Always returns false. Its only action is to go back when the event comes from the splash
     * screen.
     */
    public boolean handleCommand(Event ev) {
        if (ev.getSource() instanceof Screen) {
            Screen screen = (Screen) ev.getSource();

            if (screen instanceof SplashScreen) {
                navigate("back"); // Trigger transition
            }
        }

        return false;
    }

    /**
     * Plays the information sound
     * @param type unused; the info sound is always played
     */
    public void playInfoSound(int type) {
        AlertType.INFO.playSound(display);
    }

    /**
     * Creates the canvas lazily on the loading screen if it does not exist yet.
     */
    public ScreenCanvas getMainCanvas() {
        if (mainCanvas == null) {
            mainCanvas = new ScreenCanvas(loadingScreen);
        }
        return mainCanvas;
    }

    public Display getDisplay() {
        // Fetched lazily from the host's MIDlet when the constructor has not set it.
        if (display == null) {
            display = Display.getDisplay(midletHost.getMIDlet());
        }

        return display;
    }

    /**
     * Clears queued tasks and sets the stop flag under the same lock run uses, then asks the host
     * to exit.
     */
    public void exitApp() {
        synchronized (this) {
            pendingTasks.removeAllElements();
            stopped = true;
        }

        midletHost.exit();
    }

    public static String getProperty(String name) {
        return midletHost.getProperty(name);
    }

    /**
     * Hands the URL to the platform. Only a missing connection is caught, and it is shown as an
     * alert.
     */
    public void requestPlatform(String url) {
        try {
            midletHost.getMIDlet().platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            showInfo("Sorry. Could not find connection.");
        }
    }

    public void openUrl(String url, boolean suppress) {
        try {
            // Route web links through the Google mobile transcoder when requested
            if (StringUtil.isWebUrl(url) && !url.startsWith("http://www.google.com/gwt/x?u=") && suppress) {
                url = "http://www.google.com/gwt/x?u=" + url;
            }
            // Under MIDP, a true result means the request can proceed only after the MIDlet exits,
            // so the app exits.
            if (midletHost.getMIDlet().platformRequest(url)) {
                exitApp();
            }
        } catch (ConnectionNotFoundException e) {
            showInfo("Sorry. Could not find connection.");
        }
    }

    /**
     * The first check that succeeds decides the tag. Each probe catches every Throwable, so a
     * missing class, property or key name just moves on to the next check, ending at "NA".
     */
    private static String detectPlatform() {
        String platform = "";

        try {
            platform = System.getProperty("microedition.platform");
            // A null property makes indexOf throw; the catch then moves on to the class probes.
            if (platform.indexOf("Nokia") != -1) {
                return "nokia";
            } else if (platform.indexOf("SonyEricsson") != -1) {
                return "SE";
            }
        } catch (Throwable t) {
        }

        try {
            Class.forName("com.samsung.util.Vibration"); //$NON-NLS-1$
            return "samsung";
        } catch (Throwable t) {
        }

        try {
            Class.forName("com.motorola.multimedia.Vibrator"); //$NON-NLS-1$
            return "motorola";
        } catch (Throwable t) {
        }

        try {
            Class.forName("com.motorola.graphics.j3d.Effect3D"); //$NON-NLS-1$
            return "motorola";
        } catch (Throwable t) {
        }

        try {
            Class.forName("com.motorola.multimedia.Lighting"); //$NON-NLS-1$
            return "motorola";
        } catch (Throwable t) {
        }

        try {
            Class.forName("com.motorola.multimedia.FunLight"); //$NON-NLS-1$
            return "motorola";
        } catch (Throwable t) {
        }

        // Each further key code is only probed when the previous lookup failed
        try {
            if (mainCanvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                return "motorola";
            }
        } catch (Throwable t) {
            try {
                if (mainCanvas.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) { //$NON-NLS-1$
                    return "motorola";
                }
            } catch (Throwable t2) {
                try {
                    if (mainCanvas.getKeyName(-20).toUpperCase().indexOf("SOFT") >= 0) { //$NON-NLS-1$
                        return "motorola";
                    }
                } catch (Throwable t3) {
                }
            }
        }

        // Later probes are reached only when no earlier check returned.
        try {
            Class.forName("com.siemens.mp.io.File"); //$NON-NLS-1$
            return "siemens";
        } catch (Throwable t) {
        }

        try {
            Class.forName("mmpp.media.MediaPlayer"); //$NON-NLS-1$
            return "LG";
        } catch (Throwable t) {
        }

        try {
            Class.forName("mmpp.phone.Phone"); //$NON-NLS-1$
            return "LG";
        } catch (Throwable t) {
        }

        try {
            Class.forName("mmpp.lang.MathFP"); //$NON-NLS-1$
            return "LG";
        } catch (Throwable t) {
        }

        try {
            Class.forName("mmpp.media.BackLight"); //$NON-NLS-1$
            return "LG";
        } catch (Throwable t) {
        }

        return "NA";
    }

    /**
     * The result depends on platformName, so detectPlatform must run first. Any failure ends at
     * -6.
     */
    private static int detectLeftSoftKeyCode() {
        try {
            // A key name that can't be looked up stays empty and never matches. Names containing
            // "1" are preferred over names containing "LEFT", and keys are tried in the order -21,
            // 21, -20.
            if (platformName.equals("motorola")) {
                String keyName1 = "";
                try {
                    keyName1 = mainCanvas.getKeyName(-21).toUpperCase();
                } catch (IllegalArgumentException e) {
                }
                String keyName2 = "";
                try {
                    keyName2 = mainCanvas.getKeyName(21).toUpperCase();
                } catch (IllegalArgumentException e) {
                }
                String keyName3 = "";
                try {
                    keyName3 = mainCanvas.getKeyName(-20).toUpperCase();
                } catch (IllegalArgumentException e) {
                }
                if ((keyName1.indexOf("SOFT") >= 0) && (keyName1.indexOf("1") >= 0)) {
                    return -21;
                } else if ((keyName2.indexOf("SOFT") >= 0) && (keyName2.indexOf("1") >= 0)) {
                    return 21;
                } else if ((keyName3.indexOf("SOFT") >= 0) && (keyName3.indexOf("1") >= 0)) {
                    return -20;
                } else if ((keyName1.indexOf("SOFT") >= 0) && (keyName1.indexOf("LEFT") >= 0)) {
                    return -21;
                } else if ((keyName2.indexOf("SOFT") >= 0) && (keyName2.indexOf("LEFT") >= 0)) {
                    return 21;
                } else if ((keyName3.indexOf("SOFT") >= 0) && (keyName3.indexOf("LEFT") >= 0)) {
                    return -20;
                }
                return -6;
            } else if (platformName.equals("nokia")) {
                return -6;
            } else if (platformName.equals("samsung")) {
                return -6;
            } else if (platformName.equals("siemens")) {
                // If key -1 is not a matching soft key, control falls past the chain to the -6
                // default.
                String keyName;
                if ((keyName = mainCanvas.getKeyName(-1).toUpperCase()).indexOf("SOFT") >= 0) {
                    if (keyName.indexOf("1") >= 0) {
                        return -1;
                    }
                    if (keyName.indexOf("LEFT") >= 0) {
                        return -1;
                    }
                }
            } else if (platformName.equals("SE")) {
                return -6;
            } else if (platformName.equals("NA")) {
                return -6;
            }
        } catch (Throwable t) {
        }

        return -6;
    }

    /**
     * Mirrors the left-key detection, with "2" and "RIGHT" as markers and -7 as the fallback.
     */
    private static int detectRightSoftKeyCode() {
        try {
            if (platformName.equals("motorola")) {
                String keyName1 = "";
                try {
                    keyName1 = mainCanvas.getKeyName(21).toUpperCase();
                } catch (IllegalArgumentException e) {
                }
                String keyName2 = "";
                try {
                    keyName2 = mainCanvas.getKeyName(-22).toUpperCase();
                } catch (IllegalArgumentException e) {
                }
                String keyName3 = "";
                try {
                    keyName3 = mainCanvas.getKeyName(22).toUpperCase();
                } catch (IllegalArgumentException e) {
                }
                // Names are checked in this order: key -22's name, then key 21's, then key 22's.
                // Each branch returns the code written in it, so if only key 22's name has SOFT
                // and 2, the result is 22.
                if ((keyName2.indexOf("SOFT") >= 0) && (keyName2.indexOf("2") >= 0)) {
                    return -22;
                } else if ((keyName1.indexOf("SOFT") >= 0) && (keyName1.indexOf("2") >= 0)) {
                    return -22;
                } else if ((keyName3.indexOf("SOFT") >= 0) && (keyName3.indexOf("2") >= 0)) {
                    return 22;
                } else if ((keyName2.indexOf("SOFT") >= 0) && (keyName2.indexOf("RIGHT") >= 0)) {
                    return -21;
                } else if ((keyName1.indexOf("SOFT") >= 0) && (keyName1.indexOf("RIGHT") >= 0)) {
                    return 22;
                } else if ((keyName3.indexOf("SOFT") >= 0) && (keyName3.indexOf("RIGHT") >= 0)) {
                    return -22;
                }
                return -7;
            } else if (platformName.equals("nokia")) {
                return -7;
            } else if (platformName.equals("samsung")) {
                return -7;
            } else if (platformName.equals("siemens")) {
                // If key -4 is not a matching soft key, control falls through to the -7 default.
                String keyName;
                if ((keyName = mainCanvas.getKeyName(-4).toUpperCase()).indexOf("SOFT") >= 0) {
                    if (keyName.indexOf("4") >= 0) {
                        return -4;
                    }
                    if (keyName.indexOf("RIGHT") >= 0) {
                        return -4;
                    }
                }
            } else if (platformName.equals("SE")) {
                return -7;
            } else if (platformName.equals("NA")) {
                return -7;
            }
        } catch (Throwable t) {
        }

        return -7;
    }

    /**
     * Gives -5 except -10 for the "SE" tag. For "motorola", -23 is used only when its key name
     * contains SOFT. Any failure gives -5.
     */
    private static int detectSelectKeyCode() {
        int keyCode = 0;

        try {
            if (platformName.equals("motorola")) {
                if (mainCanvas.getKeyName(-23).toUpperCase().indexOf("SOFT") >= 0) {
                    return -23;
                }

                keyCode = -5;
            } else if (platformName.equals("nokia")) {
                if (mainCanvas.getKeyName(-5).toUpperCase().indexOf("SOFT") >= 0) {
                    return -5;
                }

                return -5;
            } else if (platformName.equals("samsung")) {
                keyCode = -5;
            } else if (platformName.equals("siemens")) {
                keyCode = -5;
            } else if (platformName.equals("SE")) {
                keyCode = -10;
            } else {
                keyCode = -5;
            }
        } catch (Throwable t) {
            keyCode = -5;
        }

        return keyCode;
    }

    /**
     * Blocks on this object's monitor until a task is queued, removes the oldest, and repeats
     * until stopped. The stop flag is read only between tasks.
     */
    public void run() {

        String message = "";

        try {

            while (!stopped) {
                synchronized(this) {
                    while (pendingTasks.isEmpty()) {
                        try {
                            // wait releases the lock so exitApp can take it. Interruptions are
                            // ignored, and the queue is checked again.
                            wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                   pendingTasks.removeElementAt(0);
                }
            }
        } catch (Exception ex) {
            // An unexpected exception ends the loop. A fatal alert is shown unless an alert is
            // already on the canvas.
            message = "Application has encountered an unexpected problem and needs to close.";
            if (mainCanvas == null || !(mainCanvas.getScreen() instanceof AlertScreen)) {
                AlertBuilder alert = new AlertBuilder();
                alert.setText(message);
                alert.setTextColor(0xF0F0F0);
                alert.setBorderColor(0xF0F0F0);
                alert.setBackgroundImage(ImageLoader.loadImage("/res/images/black.png", true));
                alert.setCentered(true);
                alert.setScrollable(false);
                alert.setSize(mainCanvas.getWidth() - 6, mainCanvas.getHeight() / 3);
                showScreen(new AlertScreen(this, "Error", this, alert, message, 0), true);
            }
        }
        
        // Reached both after a normal stop and after an error.
        exitApp();
    }
}
