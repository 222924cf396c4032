/*
 * Checks a first start and a second start of the app. The first test expects Home with nine seeded
 * tiles on page 0, Photos on page 1, the clock label and a wallpaper. The second waits until the
 * tiles, one settings record and the wallpaper icon are stored. It then builds a new
 * WidgetController with System.out captured, and expects Loading rather than Initial setup and the
 * same tiles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.obrora.app.MidletHost;
import com.obrora.app.WidgetController;

public class StartTest {

    @Before
    public void setUp() throws Exception {
        App.start();
    }

    @Test
    public void startShowsHomeWithTheSeededTiles() {
        assertTrue(App.current() instanceof HomeScreen);
        assertEquals(Arrays.asList("Twitter", "Profile", "News", "Wallpaper", "Maps", "Feedback", "Chat", "Weather", "Stocks"), App.tiles(0));
        assertEquals(Arrays.asList("Photos"), App.tiles(1));
        assertEquals(BackgroundWorker.time(Calendar.getInstance()), WidgetController.clockLabel.getText());
        assertNotNull(WidgetController.wallpaper);
    }

    @Test
    public void aSecondStartReadsTilesSettingsAndWallpaperBack() throws Exception {
        // Storage is written asynchronously: nine entries under ~F4 and one under ~M4 must be
        // there before the second start.
        App.waitUntil(() -> new RecordStorage().load("~F4").size() == 9 && new RecordStorage().load("~M4").size() == 1);
        assertEquals(1, new SettingsStore().loadRecords("~S4").size());
        assertNotNull(((WidgetInfo) new RecordStorage().load("wallpaper").get(new Integer(0))).getIcon());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is put back in finally, so a failing constructor does not leave output
        // redirected for later tests.
        System.setOut(new PrintStream(printed, true));
        try {
            new WidgetController((MidletHost) MIDletBridge.getCurrentMIDlet());
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString().contains("Initial setup"));
        assertTrue(printed.toString().contains("Loading"));
        assertTrue(App.current() instanceof HomeScreen);
        assertEquals(Arrays.asList("Twitter", "Profile", "News", "Wallpaper", "Maps", "Feedback", "Chat", "Weather", "Stocks"), App.tiles(0));
        assertEquals(Arrays.asList("Photos"), App.tiles(1));
        assertEquals(9, App.controller().getFirstPageItems().size());
        assertNotNull(WidgetController.wallpaper);
    }
}
