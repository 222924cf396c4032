/*
 * Tests how pages are built from templates and filled: form fields and tokens, template URL
 * resolution, data lists that are merged and kept, stored form values, picture loading, splash
 * pages, busy and loading frames, search, choice lists and the text page. setUp starts the app and
 * gives StubServer two News posts, newest first. Several tests build a new WidgetController to
 * check what a later start reads back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;


import org.junit.Before;
import org.junit.Test;

import com.obrora.app.WidgetController;

import stubs.StubServer;

public class PageTest {

    @Before
    public void setUp() throws Exception {
        App.start();
        // Each entry is {id, text, category}; the server lists them in this order, so Rain
        // tomorrow is the first row.
        List<String[]> news = new ArrayList<String[]>();
        news.add(new String[] {"2", "Rain tomorrow", "weather"});
        news.add(new String[] {"1", "Sun today", "weather"});
        StubServer.POSTS.put("News", news);
    }

    private static PageContainer open(String tile) {
        App.home();
        App.tapTile(tile);
        return App.page(tile);
    }

    @Test
    public void aPageIsBuiltFromItsTemplate() {
        PageContainer profile = open("Profile");
        Vector kinds = new Vector();
        Vector tokens = new Vector();
        for (int i = 0; i < profile.container.getItemCount(); i++) {
            kinds.addElement(profile.container.itemAt(i).getClass().getSimpleName());
            tokens.addElement(profile.container.itemAt(i).getToken());
        }
        // Profile's container holds eight fields in template order, and the first five carry these
        // tokens.
        assertEquals(Arrays.asList("EditableField", "EditableField", "HiddenField", "EditableField", "ImageSprite",
                "FormPage", "ImageTextButton", "ImageTextButton"), kinds);
        assertEquals(Arrays.asList("{title}", "{Profile_Password}", "{Profile_Gender}", "{Profile_Age}", "{ProfileImage}"),
                tokens.subList(0, 5));
        assertEquals("Profile", profile.title);

        PageContainer weather = (PageContainer) App.controller().findScreen("Weather");
        assertEquals("/res/templates/more.xml?a=1&units=metric", weather.resolveTemplate("more.xml?a=1", weather.baseQuery));
        assertEquals("http://x.example/d?units=metric", weather.resolveTemplate("http://x.example/d", weather.baseQuery));
    }

    @Test
    public void dataItemsFillTheListAndAreKeptForTheNextLoad() {
        PageContainer news = open("News");
        App.waitUntil(() -> App.rows(news.getFirstTarget()).equals(Arrays.asList("Rain tomorrow", "Sun today")));

        WidgetInfo changed = new WidgetInfo();
        changed.setKey("1");
        changed.setName("Sun all week");
        WidgetInfo added = new WidgetInfo();
        added.setKey("3");
        added.setName("Wind");
        // Items are matched by key: key 1 replaces Sun today in place, key 3 is appended and key 2
        // stays.
        news.populateReplace(news.getFirstTarget(), new Vector(Arrays.asList(changed, added)));
        assertEquals(Arrays.asList("Rain tomorrow", "Sun all week", "Wind"), App.rows(news.getFirstTarget()));

        // With the server's posts cleared, the merged rows seen after the restart cannot have come
        // from a fetch.
        StubServer.POSTS.get("News").clear();
        new WidgetController(new App.Host());
        PageContainer again = (PageContainer) App.controller().findScreen("News");
        assertEquals(Arrays.asList("Rain tomorrow", "Sun all week", "Wind"), App.rows(again.getFirstTarget()));
        App.controller().navigate("News");
        // Attaching key 9 with no data leaves the page's message at No results.
        WidgetController.dataCache.attach(again, "9", null);
        assertEquals("No results", again.message);
    }

    @Test
    public void valuesEnteredAreKeptAndPutBackByKey() throws Exception {
        PageContainer profile = open("Profile");
        // Typed text goes into the form model at the field's own index, 3.
        App.type(profile.container.itemAt(3), "42");
        CachedItem age = (CachedItem) profile.formModels.elementAt(3);
        assertEquals("42", age.getValue());

        new WidgetController(new App.Host());
        PageContainer again = (PageContainer) App.controller().findScreen("Profile");
        assertEquals("42", again.container.itemAt(3).getText());
        assertEquals("42", ((CachedItem) again.formModels.elementAt(3)).getValue());
        // The restored model is the very object in the last model list, not a copy.
        assertSame(again.formModels.elementAt(3), ((Vector) again.modelLists.lastElement()).elementAt(3));
        // Field 0 was never typed, so it comes back empty.
        assertEquals("", again.container.itemAt(0).getText());
    }

    @Test
    public void picturesLoadIntoBlocksRowsAndGalleries() {
        PageContainer about = (PageContainer) App.controller().findScreen("About");
        // About and BadWallpaper may already exist from an earlier test, so each is added only
        // when missing.
        if (about == null) {
            App.controller().addWidget("About", "/res/templates/About.xml", null, new String[0], new String[0], null, 0, 1);
            about = (PageContainer) App.controller().findScreen("About");
        }
        final Vector blocks = about.imageBlocks;
        // Block 1 starts as pointIcon until its picture loads; block 0 ends 24 wide and block 1 16
        // wide.
        App.waitUntil(() -> ((ImageBlock) blocks.elementAt(1)).getImage() != WidgetController.pointIcon);
        App.waitUntil(() -> ((ImageBlock) blocks.elementAt(0)).getWidth() == 24);
        assertEquals(16, ((ImageBlock) blocks.elementAt(1)).getWidth());
        if (App.controller().findScreen("BadWallpaper") == null) {
            App.controller().addWidget("BadWallpaper", "/res/templates/BadWallpaper.xml", null, new String[0], new String[0], null, 0, 1);
        }
        final ImageBlock broken = (ImageBlock) ((PageContainer) App.controller().findScreen("BadWallpaper")).imageBlocks.elementAt(0);
        // The broken picture on the BadWallpaper page ends with width 0.
        App.waitUntil(() -> broken.getWidth() == 0);

        PageContainer photos = open("Photos");
        final MenuPage gallery = (MenuPage) photos.getFirstTarget();
        // Picture 4's width is 60, by the stub's 20 + id * 10.
        App.waitUntil(() -> gallery.getItemCount() == 4 && gallery.itemAt(3).getImage() != null
                && gallery.itemAt(3).getImage().getWidth() == 60);

        App.home();
        App.tapField(WidgetController.addButton);
        final PageContainer add = App.page("Add");
        // The Add page gets one image item per catalogue entry, and the last one ends 2 wide.
        App.waitUntil(() -> add.imageItems.size() == StubServer.CATALOGUE.size()
                && ((ImageItem) add.imageItems.lastElement()).getWidth() == 2);
    }

    @Test
    public void aPageWithASplashShowsItThenItself() {
        // With a Profile username stored, tapping Stocks leads to Credits; the record is emptied
        // at the end so later tests do not see it.
        RecordStoreUtil.writeRecord("Profile_Username", "ann");
        App.home();
        App.tapTile("Stocks");
        final PageContainer credits = App.page("Credits");
        // While the splash shows, the title is empty and the logo and subtitle are on screen; once
        // the splash leaves, the title becomes Credits.
        App.waitUntil(() -> credits.components.contains(credits.splashBackground) && credits.title.equals(""));
        assertTrue(credits.components.contains(credits.logo));
        assertEquals("Pay for the widgets you use", credits.subtitleField.getText());
        App.waitUntil(() -> !credits.components.contains(credits.splashBackground));
        assertEquals("Credits", credits.title);
        RecordStoreUtil.writeRecord("Profile_Username", "");
    }

    @Test
    public void busyAndLoadingRunTheSpinnersAndATimerTicks() {
        PageContainer news = open("News");
        news.setBusy(true);
        // setBusy(true) advances fastFrame until it reaches 5, and setBusy(false) stops it at
        // once, so fastRunning is false right after.
        App.waitUntil(() -> BaseScreen.fastFrame == 5);
        news.setBusy(false);
        assertFalse(BaseScreen.fastRunning);
        news.setLoading(true);
        App.waitUntil(() -> BaseScreen.slowFrame == 4);
        news.setLoading(false);

        // marqueeStep moving more than two steps past the value read here shows a timer is
        // ticking.
        final int step = FormField.marqueeStep;
        App.waitUntil(() -> FormField.marqueeStep > step + 2);
    }

    @Test
    public void aSearchFieldLoadsTheDataWithItsValue() throws Exception {
        final PageContainer news = open("News");
        // The stub keeps only posts whose text holds the search term, so rain leaves Rain tomorrow
        // alone and the data URL carries search=rain.
        App.type(news.container.itemAt(0), "rain");
        App.tapField(news.container.itemAt(1));
        App.waitUntil(() -> App.rows(news.getFirstTarget()).equals(Arrays.asList("Rain tomorrow")));
        assertTrue(news.getDataSource().getUrl().contains("search=rain"));
    }

    @Test
    public void aChoiceOpensAListAndOkOrCancelSetsIt() throws Exception {
        PageContainer profile = open("Profile");
        FormField gender = profile.container.itemAt(2);
        // Tapping the choice field shows the page's list; Ok copies index 1, Male, into the field
        // and returns to the canvas.
        App.tapField(gender);
        App.waitUntil(() -> App.controller().getDisplay().getCurrent() == profile.list);
        profile.list.setSelectedIndex(1, true);
        App.command("Ok");
        assertEquals("Male", gender.getText());
        App.waitUntil(() -> App.controller().getDisplay().getCurrent() == App.canvas());
        App.tapField(gender);
        App.waitUntil(() -> App.controller().getDisplay().getCurrent() == profile.list);
        // Cancel leaves the field empty, not back at Male.
        App.command("Cancel");
        assertEquals("", gender.getText());

        // Chat_Username is stored before Chat opens; index 2 of its mood list is Away.
        RecordStoreUtil.writeRecord("Chat_Username", "5550100");
        PageContainer chat = open("Chat");
        FormField mood = chat.container.itemAt(1);
        App.tapField(mood);
        App.waitUntil(() -> App.controller().getDisplay().getCurrent() == chat.list);
        chat.list.setSelectedIndex(2, true);
        App.command("Ok");
        assertEquals("Away", mood.getText());
    }

    @Test
    public void selectingADataItemShowsItOnTheTextPage() {
        final PageContainer news = open("News");
        App.waitUntil(() -> App.rows(news.getFirstTarget()).size() == 2);
        // Row 0 is the newest post; its text page takes the post's name and shows the stub's
        // category: text description.
        App.tapField(((MenuPage) news.getFirstTarget()).itemAt(0));
        assertTrue(App.current() instanceof ContentPage);
        assertEquals("Rain tomorrow", App.current().getName());
        assertEquals("weather: Rain tomorrow", ContentPage.getDescription((ContentPage) App.current()));
        // The right soft key leaves the text page for News.
        App.key(WidgetController.rightSoftKey);
        assertEquals("News", App.current().getName());
    }
}
