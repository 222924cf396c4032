package unnamed;

import java.util.Vector;
import java.util.concurrent.Callable;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.obrora.app.MidletHost;
import com.obrora.app.WidgetController;
import com.sun.net.httpserver.HttpServer;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.StubServer;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator, with the stub server on a free
 * loopback port as the app's HTTP proxy, and drives it through its canvas.
 */
final class App {

    static HttpServer server;

    static synchronized void start() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "com.obrora.app.AppMidlet", "--propertiesjad", "app.jad"});
            waitUntil(() -> current() instanceof HomeScreen && new RecordStorage().load("~M4").size() > 0);
        }
        home();
    }

    /** A first run again: every record store deleted (emptied while held open) and a new
     * controller started. */
    static void fresh() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (RecordStoreException open) {
                RecordStorage.clear(stores[i], "");
            }
        }
        new WidgetController(new Host());
        waitUntil(() -> new RecordStorage().load("~M4").size() > 0);
    }

    static WidgetController controller() {
        return BaseScreen.controller;
    }

    static ScreenCanvas canvas() {
        return controller().getMainCanvas();
    }

    static Screen current() {
        return canvas().getScreen();
    }

    static HomeScreen homeScreen() {
        return (HomeScreen) controller().findScreen("Home");
    }

    /** Back to Home with nothing stacked above it. */
    static void home() {
        Vector stack = controller().getScreenStack();
        while (stack.size() > 1) {
            controller().navigate("back");
        }
        controller().getDisplay().setCurrent(canvas());
        waitUntil(() -> current() instanceof HomeScreen);
    }

    /** Presses and releases the key for a game action, e.g. Canvas.FIRE. */
    static void action(int gameAction) {
        key(canvas().getKeyCode(gameAction));
    }

    static void key(int keyCode) {
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
    }

    /** Turns the pager to the page with the tile with this caption and taps the tile. */
    static void tapTile(String caption) {
        homeScreen().focus(pager());
        for (int p = 0; p < pager().getPageCount(); p++) {
            MenuPage page = pager().getPages()[p];
            for (int i = 0; i < page.getItemCount(); i++) {
                FormField tile = page.itemAt(i);
                if (tile.getText().equals(caption)) {
                    while (pager().getCurrentIndex() != p) {
                        action(pager().getCurrentIndex() < p ? Canvas.RIGHT : Canvas.LEFT);
                    }
                    tapField(tile);
                    return;
                }
            }
        }
        throw new AssertionError("No tile " + caption);
    }

    static void tapField(FormField field) {
        tap(field.getX() + field.getWidth() / 2, field.getY() + field.getHeight() / 2);
    }

    /** The native TextBox, once it is shown. */
    static TextBox textBox() {
        waitUntil(() -> controller().getDisplay().getCurrent() instanceof TextBox);
        return (TextBox) controller().getDisplay().getCurrent();
    }

    /** Gives the soft command with this label on the current native screen (TextBox or List), and
     * waits until that screen has gone. */
    static void command(String label) throws Exception {
        Displayable screen = controller().getDisplay().getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(screen);
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            if (command.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
                waitUntil(() -> controller().getDisplay().getCurrent() != screen);
                return;
            }
        }
        throw new AssertionError("No command " + label);
    }

    /** The page shown, once it is the named one. */
    static PageContainer page(String name) {
        waitUntil(() -> current() instanceof PageContainer && current().getName().equals(name));
        return (PageContainer) current();
    }

    /** A host for a restarted controller: the running MIDlet, with exits counted, not done. */
    static final class Host implements MidletHost {

        int exits;

        public MIDlet getMIDlet() {
            return MIDletBridge.getCurrentMIDlet();
        }

        public String getProperty(String name) {
            return getMIDlet().getAppProperty(name);
        }

        public void exit() {
            exits++;
        }
    }

    static void tap(int x, int y) {
        canvas().pointerPressed(x, y);
        canvas().pointerReleased(x, y);
    }

    /** The text of the alert shown, once one is. */
    static String alertText() {
        waitUntil(() -> current() instanceof AlertScreen);
        return ((FormField) ((AlertScreen) current()).components.elementAt(0)).getText();
    }

    /** Types the text into the field through its TextBox. */
    static void type(FormField field, String text) throws Exception {
        tapField(field);
        textBox().setString(text);
        command("Ok");
    }

    /** The pager on Home. */
    static ImagePage pager() {
        Vector fields = homeScreen().components;
        for (int i = 0; i < fields.size(); i++) {
            if (fields.elementAt(i) instanceof ImagePage) {
                return (ImagePage) fields.elementAt(i);
            }
        }
        return null;
    }

    /** The captions of a pager page's tiles. */
    static Vector tiles(int page) {
        return rows(pager().getPages()[page]);
    }

    /** The captions of a page's buttons: its tiles or its rows. */
    static Vector rows(FormField page) {
        Vector names = new Vector();
        MenuPage menu = (MenuPage) page;
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.itemAt(i) instanceof ImageTextButton) {
                names.addElement(menu.itemAt(i).getText());
            }
        }
        return names;
    }

    static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting");
                }
                Thread.sleep(50);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e.toString());
        }
    }
}
