/*
 * Integration tests for the actions on an opened item: the retweet and reply buttons on a Twitter
 * item's text page, and the zoom, clear, cancel and back controls of the map viewer. setUp
 * restarts the controller on emptied record stores, logs in as bob, and seeds StubServer with one
 * post. openTweet and openMap go from Home to the item, waiting on the asynchronous list and image
 * loads, and return the controls each test presses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import com.obrora.app.WidgetController;

import stubs.StubServer;

public class ActionTest {

    @Before
    public void setUp() throws Exception {
        App.start();
        // fresh deletes or empties every record store and starts a new controller, so no stored
        // state from other test classes carries over.
        App.fresh();
        RecordStoreUtil.writeRecord("Twitter_Username", "bob");
        List<String[]> posts = new ArrayList<String[]>();
        posts.add(new String[] {"1", "Morning all", "tweet"});
        // The seeded post has id 1. StubServer adds new posts at the front of this list, as the
        // reply test reads them back from index 0.
        StubServer.POSTS.put("Twitter", posts);
    }

    /** Opens the first timeline item of Twitter on the text page; returns its action buttons. */
    private static MenuPage openTweet() {
        App.home();
        App.tapTile("Twitter");
        final PageContainer twitter = App.page("Twitter");
        App.waitUntil(() -> App.rows(twitter.getFirstTarget()).contains("Morning all"));
        MenuPage timeline = (MenuPage) twitter.getFirstTarget();
        App.tapField(timeline.itemAt(App.rows(timeline).indexOf("Morning all")));
        // Item 0 of this menu retweets and item 1 opens the reply text box.
        return (MenuPage) ((ContentPage) App.current()).components.elementAt(3);
    }

    @Test
    public void retweetPostsTheItemAndShowsTheTimeline() {
        // The space and the '%' in the user name must not break the retweet request.
        RecordStoreUtil.writeRecord("Twitter_Username", "bob 100%");
        App.tapField(openTweet().itemAt(0));
        assertEquals("Retweeted successfully!", App.alertText());
        PageContainer twitter = (PageContainer) App.controller().findScreen("Twitter");
        assertEquals("retweet of 1", App.rows(twitter.getFirstTarget()).elementAt(0));
    }

    @Test
    public void replySendsTheTypedTextAndCancelSendsNothing() throws Exception {
        App.tapField(openTweet().itemAt(1));
        App.textBox().setString("see you");
        // Cancel returns to the text page and posts nothing, so the list still holds only the
        // seeded post.
        App.command("Cancel");
        assertTrue(App.current() instanceof ContentPage);
        assertEquals(1, StubServer.POSTS.get("Twitter").size());

        App.tapField(openTweet().itemAt(1));
        // The '&' must survive the request, and StubServer records the reply as the text followed
        // by " of 1".
        App.textBox().setString("see you & bye");
        App.command("Ok");
        assertEquals("Retweeted successfully!", App.alertText());
        assertEquals("see you & bye of 1", StubServer.POSTS.get("Twitter").get(0)[1]);
    }

    @Test
    public void aRetweetOfAnUnknownItemFailsAndAPageWithoutListsShowsNoResults() {
        MenuPage actions = openTweet();
        // Emptying the server's posts after the item is open makes its id unknown, so the retweet
        // gets a 404, and afterwards no slow background job is left running.
        StubServer.POSTS.get("Twitter").clear();
        App.tapField(actions.itemAt(0));
        assertEquals("Sorry. Could not retweet: 404 Not Found", App.alertText());
        assertFalse(BaseScreen.slowRunning);

        App.home();
        // Twitter is reinstalled with a template that has no target lists, and the text page is
        // pointed at it directly. After the retweet there is no list to show the timeline in, so
        // the page reports "No results".
        App.controller().removeWidget("Twitter");
        App.controller().addWidget("Twitter", "/res/templates/Plain.xml", null, new String[0], new String[0], null, 0, 1);
        PageContainer plain = (PageContainer) App.controller().findScreen("Twitter");
        StubServer.POSTS.get("Twitter").add(new String[] {"1", "Morning all", "tweet"});
        WidgetInfo item = new WidgetInfo();
        item.setId("1");
        item.setName("Morning all");
        ContentPage content = (ContentPage) App.controller().findScreen("TextPage");
        content.setItem(plain, item);
        App.controller().showScreen(content, true);
        App.tapField(((MenuPage) content.components.elementAt(3)).itemAt(0));
        assertEquals("Retweeted successfully!", App.alertText());
        assertEquals("No results", plain.message);
    }

    /**
     * Reads the top-left pixel as an ARGB int, which is enough to tell two loaded images apart.
     */
    private static int pixel(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    /** Opens the map item of the Maps page on the map viewer, once its image has loaded. */
    private static ImageViewScreen openMap(String place) {
        App.home();
        App.tapTile("Maps");
        final PageContainer maps = App.page("Maps");
        App.waitUntil(() -> App.rows(maps.getFirstTarget()).contains(place));
        MenuPage list = (MenuPage) maps.getFirstTarget();
        App.tapField(list.itemAt(App.rows(list).indexOf(place)));
        final ImageViewScreen map = (ImageViewScreen) App.current();
        // Only an image more than 100 pixels wide counts as the map having loaded.
        App.waitUntil(() -> ImageViewScreen.getImageView(map).getImage() != null
                && ImageViewScreen.getImageView(map).getImage().getWidth() > 100);
        return map;
    }

    /**
     * In the Harbour run, button 2 raises z by one and button 3 lowers it by one. From 11, button
     * 1 lowered it to 10.
     */
    private static void press(ImageViewScreen map, int button) {
        App.tapField((FormField) map.components.elementAt(button));
    }

    @Test
    public void zoomInAndOutChangeTheZoomByOneAndLoadTheImage() {
        final ImageViewScreen map = openMap("Harbour");
        assertEquals("Google Maps", map.getName());
        // Only the zoom value in the URL changes, and the size parameter is kept as it is.
        assertEquals("http://widgets.example:8080/maps?z=12&size=240x200", ImageViewScreen.getUrl(map));
        int before = pixel(ImageViewScreen.getImageView(map).getImage());
        press(map, 2);
        assertEquals("http://widgets.example:8080/maps?z=13&size=240x200", ImageViewScreen.getUrl(map));
        // A different first pixel shows that zooming fetched a new image, not just a new URL.
        assertTrue(before != pixel(ImageViewScreen.getImageView(map).getImage()));
        press(map, 3);
        press(map, 3);
        assertEquals("http://widgets.example:8080/maps?z=11&size=240x200", ImageViewScreen.getUrl(map));
        press(map, 1);
        assertEquals("http://widgets.example:8080/maps?z=10&size=240x200", ImageViewScreen.getUrl(map));

        // An item without a map URL: the zoom buttons do nothing.
        map.showMap(new String[] {"Nowhere"}, new String[] {""}, new String[] {""}, 2);
        assertEquals("Sorry. Could not load the map.", App.alertText());
        // FIRE dismisses the load-failure alert before the button is pressed, and the URL then
        // stays empty.
        App.action(Canvas.FIRE);
        press(map, 2);
        assertEquals("", ImageViewScreen.getUrl(map));
    }

    @Test
    public void aZoomParameterCalledZoomChangesTheSameWay() {
        // Airport's URL names its parameter "zoom" instead of "z", and the buttons rewrite that
        // parameter in place.
        ImageViewScreen map = openMap("Airport");
        press(map, 2);
        assertEquals("http://widgets.example:8080/maps?zoom=6&size=200x150", ImageViewScreen.getUrl(map));
        press(map, 1);
        assertEquals("http://widgets.example:8080/maps?zoom=13&size=200x150", ImageViewScreen.getUrl(map));
    }

    @Test
    public void clearAndCancelEmptyTheViewAndBackReturns() {
        ImageViewScreen map = openMap("Harbour");
        // The left soft key empties the image but keeps the viewer shown. The cancel command
        // empties it too, and the right soft key then goes back to Maps.
        App.key(WidgetController.leftSoftKey);
        assertNull(ImageViewScreen.getImageView(map).getImage());
        assertTrue(App.current() == map);
        map = openMap("Harbour");
        map.onCommand("cancel");
        assertNull(ImageViewScreen.getImageView(map).getImage());
        App.key(WidgetController.rightSoftKey);
        App.page("Maps");
    }
}
