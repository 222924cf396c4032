/*
 * Integration tests for the Home screen. They cover turning the tile pager by key and by drag,
 * opening pages from tiles and coming back, the special routes some tiles take, the search header,
 * the bottom-bar menu, exit and restart, info alerts, and a fault in the controller's run loop.
 * setUp clears the stored user names, turns the pager to its first page and focuses it, so each
 * test starts from the same view. Some tests build a new WidgetController with App.Host, which
 * counts exits, so exiting can be checked without ending the emulator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

import com.obrora.app.WidgetController;

public class HomeTest {

    @Before
    public void setUp() throws Exception {
        App.start();
        RecordStoreUtil.writeRecord("Twitter_Username", "");
        RecordStoreUtil.writeRecord("Profile_Username", "");
        // Resetting the pager index undoes page turns and restarts left over from other tests.
        App.pager().setCurrentIndex(0);
        App.homeScreen().focus(App.pager());
    }

    @Test
    public void leftAndRightTurnThePagesByKeyAndByDrag() {
        App.action(Canvas.RIGHT);
        assertEquals(1, App.pager().getCurrentIndex());
        // Page 1 is the last page, so a second RIGHT leaves the index there.
        App.action(Canvas.RIGHT);
        assertEquals(1, App.pager().getCurrentIndex());
        App.action(Canvas.LEFT);
        assertEquals(0, App.pager().getCurrentIndex());

        // A drag from x=200 to x=60, 140 pixels to the left, turns to the next page just as RIGHT
        // does.
        App.canvas().pointerPressed(200, 150);
        App.canvas().pointerDragged(60, 150);
        App.canvas().pointerReleased(60, 150);
        assertEquals(1, App.pager().getCurrentIndex());
        assertEquals("Photos", App.tiles(1).elementAt(0));
    }

    @Test
    public void selectingATileOpensItsPageAndBackReturnsHome() {
        // DOWN moves the selection through the tiles until News is selected, giving up after ten
        // steps.
        for (int i = 0; i < 10 && !App.pager().getSelectedItem().getText().equals("News"); i++) {
            App.action(Canvas.DOWN);
        }
        App.action(Canvas.FIRE);
        PageContainer news = App.page("News");
        assertTrue(news.getFirstTarget() instanceof TextPage);
        // Each soft key acts as back from a widget page: the left one from News, the right one
        // from Profile.
        App.key(WidgetController.leftSoftKey);
        assertTrue(App.current() instanceof HomeScreen);

        App.tapTile("Profile");
        // The Profile page's first item keeps the template token "{title}".
        assertEquals("{title}", ((FormField) App.page("Profile").items.elementAt(0)).getToken());
        App.key(WidgetController.rightSoftKey);
        assertTrue(App.current() instanceof HomeScreen);
    }

    @Test
    public void theSpecialRoutesOfATile() {
        // With no stored Twitter user, the tile opens the login page, titled Twitter. With a
        // stored user it opens Twitter itself.
        App.tapTile("Twitter");
        assertEquals("Twitter", App.page("TwitterLogin").title);
        App.home();
        RecordStoreUtil.writeRecord("Twitter_Username", "5550100");
        App.tapTile("Twitter");
        App.page("Twitter");
        App.home();

        final Vector requests = new Vector();
        // The listener collects the emulator's message texts, so the Feedback request URL can be
        // checked while Home stays shown.
        Message.addListener((level, title, text, error) -> requests.addElement(text));
        App.tapTile("Feedback");
        App.waitUntil(() -> requests.toString().contains("http://m.feedback.example/feedback"));
        assertTrue(App.current() instanceof HomeScreen);

        // Stocks needs a profile: without a user name it opens Profile, and with one it opens
        // Credits for Stocks.
        App.tapTile("Stocks");
        App.page("Profile");
        App.home();
        RecordStoreUtil.writeRecord("Profile_Username", "ann");
        App.tapTile("Stocks");
        assertEquals("Stocks", App.page("Credits").info.getName());
        App.home();

        App.tapField(WidgetController.addButton);
        PageContainer add = App.page("Add");
        // The Add page lists one row for each entry in StubServer's catalogue.
        App.waitUntil(() -> App.rows(add.getFirstTarget()).size() == stubs.StubServer.CATALOGUE.size());
    }

    @Test
    public void aTileWhoseTemplateIsMissingShowsTheConnectionMessage() {
        WidgetInfo ghost = new WidgetInfo();
        ghost.setName("Ghost");
        ghost.setUrl("http://widgets.example/m/med/res/templates/Ghost.xml");
        // A tile whose template cannot be fetched shows the connection alert as soon as it is
        // added.
        App.homeScreen().addButton(ghost);
        assertTrue(App.current() instanceof AlertScreen);
        assertEquals(" CareApp could not connect. Please check network or airtime.", App.alertText());
    }

    @Test
    public void searchTakesTheTypedTermFromTheHeader() throws Exception {
        // Header item 4 is the search term field and item 5 the search button. Cancel leaves the
        // earlier term in place.
        FormField field = (FormField) App.homeScreen().items.elementAt(4);
        App.tapField(field);
        App.textBox().setString("share prices");
        App.command("Ok");
        assertEquals("share prices", field.getText());
        App.tapField(field);
        App.textBox().setString("zzz");
        App.command("Cancel");
        assertEquals("share prices", field.getText());
        // Waits for the canvas to be shown again before the next tap.
        App.waitUntil(() -> App.controller().getDisplay().getCurrent() == App.canvas());

        App.tapField((FormField) App.homeScreen().items.elementAt(5));
        PageContainer search = App.page("Search");
        // The space in the term is sent as %20 in the concept URL.
        assertEquals("http://demo.api.concepts.example/concept/share%20prices", search.getDataSource().getUrl());
        assertEquals(Arrays.asList("Stocks"), App.rows(search.getFirstTarget()));
    }

    @Test
    public void anEmptySearchTermSearchesForSearchAndShowsNoResults() {
        ((FormField) App.homeScreen().items.elementAt(4)).setText("");
        App.tapField((FormField) App.homeScreen().items.elementAt(5));
        PageContainer search = App.page("Search");
        assertTrue(search.getDataSource().getUrl().endsWith("/concept/search"));
        assertEquals(0, App.rows(search.getFirstTarget()).size());
        assertEquals("No results", search.message);
    }

    @Test
    public void theGridButtonAndLeftSoftKeyOpenAndCloseTheMenu() {
        MenuPage menu = App.homeScreen().menuPanel;
        // The left soft key toggles the menu panel: the first press shows and expands it, and the
        // second hides and collapses it.
        App.key(WidgetController.leftSoftKey);
        assertTrue(menu.visible && menu.expanded);
        App.key(WidgetController.leftSoftKey);
        assertFalse(menu.visible || menu.expanded);

        // The menu items in order. Each one opens its page, and the menu is then closed if going
        // home left it expanded.
        String[] pages = {"Help", "About", "Settings", "Add", "Wallpaper"};
        for (int i = 0; i < pages.length; i++) {
            App.tapField(bottomButton(true));
            assertTrue(menu.expanded);
            assertEquals(pages[i], menu.itemAt(i).getText());
            App.tapField(menu.itemAt(i));
            App.page(pages[i]);
            App.home();
            if (menu.expanded) {
                App.key(WidgetController.leftSoftKey);
            }
        }
    }

    @Test
    public void exitStoresThePageAndTheNextStartOpensOnIt() {
        App.Host host = new App.Host();
        new WidgetController(host);
        App.homeScreen().focus(App.pager());
        App.action(Canvas.RIGHT);
        // The right soft key on Home exits through the host and stores the pager index under
        // homeCursor.
        App.key(WidgetController.rightSoftKey);
        assertEquals(1, host.exits);
        assertEquals("1", RecordStoreUtil.readRecord("homeCursor"));

        // A new controller reads homeCursor back and opens on page 1. The right button in the
        // bottom bar exits as well.
        new WidgetController(host);
        assertEquals(1, App.pager().getCurrentIndex());
        App.tapField(bottomButton(false));
        assertEquals(2, host.exits);
    }

    @Test
    public void infoAlertsShowOverTheScreenAndAKeyReturns() {
        // Two info alerts leave a single AlertScreen on the stack, showing the later text, and
        // FIRE dismisses it.
        App.controller().showInfo("one");
        App.controller().showInfo("two");
        assertEquals("two", App.alertText());
        int alerts = 0;
        for (int i = 0; i < App.controller().getScreenStack().size(); i++) {
            alerts += App.controller().getScreenStack().elementAt(i) instanceof AlertScreen ? 1 : 0;
        }
        assertEquals(1, alerts);
        App.action(Canvas.FIRE);
        assertTrue(App.current() instanceof HomeScreen);
    }

    @Test
    public void aFaultInTheRunLoopShowsTheErrorAlertAndExits() throws Exception {
        App.Host host = new App.Host();
        WidgetController controller = new WidgetController(host);
        // Replaces the controller's private task queue with one whose isEmpty throws, so the run
        // loop on its own thread meets an exception. That ends in one exit and an alert named
        // Error.
        Field tasks = WidgetController.class.getDeclaredField("pendingTasks");
        tasks.setAccessible(true);
        tasks.set(controller, new Vector() {
            public synchronized boolean isEmpty() {
                throw new IllegalStateException("fault");
            }
        });
        new Thread(controller).start();
        App.waitUntil(() -> host.exits == 1);
        assertEquals("Error", App.current().getName());
        assertEquals("Application has encountered an unexpected problem and needs to close.", App.alertText());
    }

    /** Home's grid button (left) or exit button (right) in the bottom bar. */
    private static FormField bottomButton(boolean left) {
        Vector fields = App.homeScreen().components;
        for (int i = 0; i < fields.size(); i++) {
            FormField field = (FormField) fields.elementAt(i);
            // Buttons are picked by position. An image sprite below y=280 on the 320-pixel-high
            // screen is the left button when its x is under 120, and the right one otherwise.
            if (field instanceof ImageSprite && field.getImage() != null && field.getY() > 280
                    && (field.getX() < 120) == left) {
                return field;
            }
        }
        throw new AssertionError("No button");
    }
}
