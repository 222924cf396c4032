/*
 * Tests subscribing, uninstalling and wallpaper changes by driving the app through Home, the Add
 * catalogue, the text page and widget pages. Each test checks both what Home shows and what the
 * record stores hold. Each test begins with App.start and App.fresh in setUp. The helpers open
 * pages, seed overflow slots in storage and restart by building a new WidgetController, so the
 * checks made after a restart read state back from storage. Subscribing tests wait for the Home
 * tile and for BaseScreen.fastRunning to clear before going on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import com.obrora.app.WidgetController;

public class ManageTest {

    @Before
    public void setUp() throws Exception {
        App.start();
        App.fresh();
    }

    /**
     * Captures the alert text before App.home leaves the alert, so the message is read while it
     * still shows; the caller then carries on from Home.
     */
    private static String info() {
        String text = App.alertText();
        App.home();
        return text;
    }

    /**
     * Collects the names of the WidgetInfo entries loaded for the key, in enumeration order, so
     * persisted tiles under ~M4 or ~F4 can be checked without the UI.
     */
    private static Vector stored(String key) {
        Vector names = new Vector();
        for (Enumeration e = new RecordStorage().load(key).elements(); e.hasMoreElements();) {
            names.addElement(((WidgetInfo) e.nextElement()).getName());
        }
        return names;
    }

    /**
     * A new controller on a new host stands for a second start, so later assertions check what is
     * read back rather than what the old controller held.
     */
    private static void restart() {
        new WidgetController(new App.Host());
    }

    /** Opens the catalogue item on the text page and subscribes to it there. */
    private static void subscribeOnTheTextPage(String name) {
        App.home();
        App.tapField(WidgetController.addButton);
        final PageContainer add = App.page("Add");
        // Catalogue rows arrive asynchronously; without this wait the loop below could find no row
        // with the name and tap nothing.
        App.waitUntil(() -> App.rows(add.getFirstTarget()).contains(name));
        MenuPage list = (MenuPage) add.getFirstTarget();
        // Taps each row whose text equals the name; with distinct catalogue names that is one tap,
        // which leaves the item's text page current.
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.itemAt(i).getText().equals(name)) {
                App.tapField(list.itemAt(i));
            }
        }
        ContentPage item = (ContentPage) App.current();
        // Component 3 of the text page holds its actions, and action 0 is the one tapped to
        // subscribe.
        MenuPage actions = (MenuPage) item.components.elementAt(3);
        App.tapField(actions.itemAt(0));
    }

    /** Stores overflow widgets named W<slot> in the given slots, then restarts. */
    private static void storeOverflow(int[] slots) {
        // The array is sized by the last slot, so slots must be ascending and non-empty; gaps stay
        // null, e.g. {0..8, 10, 11, 12, 14} gives 15 entries with nulls at 9 and 13.
        WidgetInfo[] items = new WidgetInfo[slots[slots.length - 1] + 1];
        for (int i = 0; i < slots.length; i++) {
            items[slots[i]] = new WidgetInfo();
            items[slots[i]].setName("W" + slots[i]);
            items[slots[i]].setUrl("/res/templates/Help.xml");
        }
        // Writes straight to ~M4 and restarts so Home is rebuilt from the stored slots.
        RecordStorage.store("~M4", items);
        restart();
    }

    /** Waits until Home shows the subscribed tile on the page and its subscription has ended. */
    private static FormField subscribed(final int page, final String name) {
        // Requires Home current, enough pager pages, the tile present and fastRunning false, so
        // one subscription has finished before the tile is returned or the next one starts.
        App.waitUntil(() -> App.current() instanceof HomeScreen && App.pager().getPageCount() > page
                && App.tiles(page).contains(name) && !BaseScreen.fastRunning);
        // The tile's index among the page's tile names is also its item index on that pager page.
        return App.pager().getPages()[page].itemAt(App.tiles(page).indexOf(name));
    }

    @Test
    public void aFullOverflowPageGetsANewPageAndItsTilesTheNextSlots() {
        // Slots 0 to 8 fill overflow page 1, so both new subscriptions land on page 2, in the
        // order made.
        storeOverflow(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8});
        subscribeOnTheTextPage("Jokes");
        subscribed(2, "Jokes");
        subscribeOnTheTextPage("Horoscope");
        subscribed(2, "Horoscope");
        restart();
        assertEquals(Arrays.asList("W0", "W1", "W2", "W3", "W4", "W5", "W6", "W7", "W8"), App.tiles(1));
        assertEquals(Arrays.asList("Jokes", "Horoscope"), App.tiles(2));
    }

    @Test
    public void freeOverflowSlotsAreShownKeptAndFilledInPlace() {
        // Slots 9 and 13 are free; nine tiles per page puts 10, 11, 12 and 14 on page 2, and the
        // gaps are kept rather than closed up.
        storeOverflow(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 14});
        assertEquals(Arrays.asList("W10", "W11", "W12", "W14"), App.tiles(2));
        subscribeOnTheTextPage("Jokes");
        // Jokes takes free slot 9, the first position on page 2: it shares the x of page 1's first
        // tile and starts above the bottom of page 2's item 0.
        FormField jokes = subscribed(2, "Jokes");
        FormField first = App.pager().getPages()[2].itemAt(0);
        assertEquals(App.pager().getPages()[1].itemAt(0).getX(), jokes.getX());
        assertTrue(jokes.getY() < first.getY() + first.getHeight());
        restart();
        // Order after restart follows slots, so Jokes at slot 9 comes before W10.
        assertEquals(Arrays.asList("Jokes", "W10", "W11", "W12", "W14"), App.tiles(2));
    }

    /**
     * Reads the top-left pixel as ARGB and masks off alpha so it compares with a plain 0xRRGGBB
     * value such as 0x307040.
     */
    private static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void subscribingOnTheCatalogPageAddsATileThatStays() {
        App.tapField(WidgetController.addButton);
        // Taps item 1 of the Add page's own container, not a catalogue row, and expects a Jokes
        // tile on overflow page 1.
        App.tapField(App.page("Add").container.itemAt(1));
        App.waitUntil(() -> App.current() instanceof HomeScreen && App.tiles(1).contains("Jokes"));
        MenuPage overflow = App.pager().getPages()[1];
        // The new tile is last on overflow page 1 and must have its icon loaded.
        assertNotNull(overflow.itemAt(overflow.getItemCount() - 1).getImage());
        assertTrue(stored("~M4").contains("Jokes"));

        restart();
        assertTrue(App.tiles(1).contains("Jokes"));
        App.tapTile("Jokes");
        assertEquals("Jokes", App.page("Jokes").title);

        App.home();
        App.tapField(WidgetController.addButton);
        // The same tap after a restart must be refused, since the subscription was persisted under
        // ~M4.
        App.tapField(App.page("Add").container.itemAt(1));
        assertEquals("Jokes has already been subscribed to.", info());
    }

    @Test
    public void subscribingOnTheTextPageAddsATileOnceOnly() {
        subscribeOnTheTextPage("Horoscope");
        App.waitUntil(() -> App.current() instanceof HomeScreen && App.tiles(1).contains("Horoscope"));
        assertTrue(stored("~M4").contains("Horoscope"));

        // Stocks is already a Home tile, so subscribing to it again gives the already-subscribed
        // alert instead of a second tile.
        subscribeOnTheTextPage("Stocks");
        assertEquals("Stocks has already been subscribed to.", info());

        // A hand-made item named Ghost with icon URL nothing.png is put on the text page; its
        // subscribe action fails with the sorry alert and adds no tile.
        WidgetInfo ghost = new WidgetInfo();
        ghost.setName("Ghost");
        ghost.setIconUrl("nothing.png");
        ContentPage item = (ContentPage) App.controller().findScreen("TextPage");
        item.setItem((PageContainer) App.controller().findScreen("Add"), ghost);
        App.controller().showScreen(item, true);
        App.tapField(((MenuPage) item.components.elementAt(3)).itemAt(0));
        assertEquals("Sorry. Could not add the widget. Please try again later.", info());
        assertFalse(App.tiles(1).contains("Ghost"));
    }

    @Test
    public void uninstallingRemovesTheTileAndSubscribingFillsTheFreeFirstPageSlot() {
        App.tapTile("Weather");
        PageContainer weather = App.page("Weather");
        FormField remove = weather.container.itemAt(1);
        // Moves focus down at most four times until the remove field is focused; the bound stops
        // the loop if focus never reaches it.
        for (int i = 0; i < 4 && !remove.focused; i++) {
            App.action(Canvas.DOWN);
        }
        // Turns the field's content y into screen y by subtracting the container's scroll, then
        // checks the field lies fully inside the container before tapping its centre.
        int shownY = remove.getY() - weather.container.scroll;
        assertTrue(shownY + remove.getHeight() <= weather.container.getY() + weather.container.getHeight());
        App.tap(remove.getX() + remove.getWidth() / 2, shownY + remove.getHeight() / 2);
        App.waitUntil(() -> App.current() instanceof HomeScreen && !App.tiles(0).contains("Weather"));
        assertFalse(stored("~F4").contains("Weather"));
        assertNull(App.controller().findScreen("Weather"));

        subscribeOnTheTextPage("Cricket");
        // Waits until ~F4 holds Cricket, so the slot freed on the first page is taken before the
        // restart.
        App.waitUntil(() -> stored("~F4").contains("Cricket"));
        restart();
        assertTrue(App.tiles(0).contains("Cricket"));
        assertFalse(App.tiles(0).contains("Weather"));
    }

    @Test
    public void uninstallingFromALoginPageRemovesTheWidgetWithoutLogin() {
        App.tapTile("Twitter");
        // Item 4 of the login page uninstalls Twitter without any log-in.
        App.tapField(App.page("TwitterLogin").container.itemAt(4));
        App.waitUntil(() -> App.current() instanceof HomeScreen && !App.tiles(0).contains("Twitter"));
        assertFalse(stored("~F4").contains("Twitter"));
        restart();
        assertFalse(App.tiles(0).contains("Twitter"));
    }

    @Test
    public void theWallpaperPageSetsOrClearsTheWallpaper() {
        App.tapTile("Wallpaper");
        // Item 2 sets a wallpaper whose top-left pixel is 0x307040; item 3, below, clears it to
        // null.
        App.tapField(App.page("Wallpaper").container.itemAt(2));
        App.waitUntil(() -> App.current() instanceof HomeScreen && WidgetController.wallpaper != null
                && pixel(WidgetController.wallpaper) == 0x307040);
        restart();
        assertEquals(0x307040, pixel(WidgetController.wallpaper));

        App.tapTile("Wallpaper");
        App.tapField(App.page("Wallpaper").container.itemAt(3));
        App.waitUntil(() -> App.current() instanceof HomeScreen && WidgetController.wallpaper == null);
        restart();
        assertNull(WidgetController.wallpaper);

        // A widget from BadWallpaper.xml has a wallpaper action that fails with the sorry alert.
        App.controller().addWidget("BadWallpaper", "/res/templates/BadWallpaper.xml", null, new String[0], new String[0], null, 0, 1);
        App.controller().navigate("BadWallpaper");
        App.tapField(App.page("BadWallpaper").container.itemAt(0));
        assertEquals("Sorry. Could not set wallpaper. Please try again later.", info());
    }

    @Test
    public void aHomeImageAndAPictureOnTheTextPageBecomeTheWallpaper() {
        App.tapTile("Photos");
        PageContainer photos = App.page("Photos");
        // Item 0 of the Photos page sets a home image as wallpaper, 50 pixels wide.
        App.tapField(photos.container.itemAt(0));
        App.waitUntil(() -> App.current() instanceof HomeScreen && WidgetController.wallpaper != null
                && WidgetController.wallpaper.getWidth() == 50);

        App.tapTile("Photos");
        final MenuPage gallery = (MenuPage) App.page("Photos").getFirstTarget();
        // The gallery fills asynchronously; once it has four rows, picture 1's first action is
        // Wallpaper, and the stub's width 20 + id * 10 gives 30.
        App.waitUntil(() -> gallery.getItemCount() == 4);
        App.tapField(gallery.itemAt(0));
        ContentPage item = (ContentPage) App.current();
        MenuPage actions = (MenuPage) item.components.elementAt(3);
        assertEquals("Wallpaper", actions.itemAt(0).getText());
        App.tapField(actions.itemAt(0));
        App.waitUntil(() -> App.current() instanceof HomeScreen && WidgetController.wallpaper.getWidth() == 30);
    }
}
