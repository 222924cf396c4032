/*
 * Integration tests that drive the running app through its canvas against StubServer. They cover
 * profile registration and update, the Twitter login and posting, the branches of a submit, access
 * to a paid widget, and image upload. Fields are filled through their text boxes and buttons are
 * tapped by position. Results are read from alerts, record-store entries and StubServer's maps.
 * The helpers chain the routes: info reads and dismisses an alert, logIn goes through the login
 * page, and widget installs a test template the first time it is needed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import stubs.StubServer;

public class AccountTest {

    /**
     * After its first call App.start only returns to Home, and the emulator runs once per JVM.
     * Blanking both user names therefore undoes logins left over from earlier tests.
     */
    @Before
    public void setUp() throws Exception {
        App.start();
        RecordStoreUtil.writeRecord("Twitter_Username", "");
        RecordStoreUtil.writeRecord("Profile_Username", "");
    }

    /**
     * The alert text is read before going home, because home() unstacks the alert.
     */
    private static String info() {
        String text = App.alertText();
        App.home();
        return text;
    }

    /** Logs in to Twitter from its login page; returns the login page. */
    private static PageContainer logIn(String user, String password) throws Exception {
        App.tapTile("Twitter");
        PageContainer login = App.page("TwitterLogin");
        // On the login page, fields 1 and 2 take the user and password, and field 3 submits.
        App.type(login.container.itemAt(1), user);
        App.type(login.container.itemAt(2), password);
        App.tapField(login.container.itemAt(3));
        return login;
    }

    /**
     * Installs the template from the test resources only when no screen of that name exists yet.
     * Later calls just reopen the same page.
     */
    private static PageContainer widget(String name) {
        if (App.controller().findScreen(name) == null) {
            App.controller().addWidget(name, "/res/templates/" + name + ".xml", null, new String[0], new String[0], null, 0, 1);
        }
        App.controller().navigate(name);
        return App.page(name);
    }

    @Test
    public void theProfileFormRegistersTheUserAndKeepsTheValues() throws Exception {
        App.tapTile("Profile");
        PageContainer profile = App.page("Profile");
        // Field 0 is the user, 1 the password, 3 the age and 6 the submit button. The '%' in the
        // password must reach StubServer unchanged.
        App.type(profile.container.itemAt(0), "ann");
        App.type(profile.container.itemAt(1), "50%off");
        App.type(profile.container.itemAt(3), "30");
        App.tapField(profile.container.itemAt(6));
        String reply = info();
        assertTrue(reply, reply.startsWith("Registered with success") && reply.contains("isnew=1"));
        assertEquals("50%off", StubServer.ACCOUNTS.get("ann"));
        assertEquals("ann", RecordStoreUtil.readRecord("Profile_Username"));
        assertEquals("ann", RecordStoreUtil.readRecord("Credits_Username"));
        assertEquals("50%off", RecordStoreUtil.readRecord("Profile_Password"));
        assertEquals("30", RecordStoreUtil.readRecord("Profile_Age"));
        assertEquals("ann", profile.container.itemAt(0).getText());

        // A second submit under the stored user name is an update, reported with isnew=0.
        App.controller().navigate("Profile");
        App.type(profile.container.itemAt(3), "31");
        App.tapField(profile.container.itemAt(6));
        reply = info();
        assertTrue(reply, reply.startsWith("Updated with success") && reply.contains("isnew=0"));

        // Changing the password on the server makes the next update fail. The stored age stays at
        // 31, so local values are written only when the update succeeds.
        StubServer.ACCOUNTS.put("ann", "changed");
        App.controller().navigate("Profile");
        App.type(profile.container.itemAt(3), "32");
        App.tapField(profile.container.itemAt(6));
        assertEquals("Update unsuccessful: wrong password for ann.", info());
        assertEquals("31", RecordStoreUtil.readRecord("Profile_Age"));
    }

    @Test
    public void logInToTwitterAndPostToItsTimeline() throws Exception {
        // The space and the '%' in both values must survive the login request. After login, the
        // user field on the login page is emptied.
        StubServer.ACCOUNTS.put("ann lee", "pw 7%");
        PageContainer login = logIn("ann lee", "pw 7%");
        PageContainer twitter = App.page("Twitter");
        assertEquals("ann lee", RecordStoreUtil.readRecord("Twitter_Username"));
        assertEquals("", login.container.itemAt(1).getText());

        App.type(twitter.container.itemAt(0), "hello world");
        App.tapField(twitter.container.itemAt(1));
        // Posting is asynchronous, so the test polls the timeline until the text appears and then
        // checks that the entry field was cleared.
        App.waitUntil(() -> App.rows(twitter.getFirstTarget()).contains("hello world"));
        assertEquals("", twitter.container.itemAt(0).getText());
    }

    @Test
    public void aFailedLoginShowsTheReplyOrNoResponse() throws Exception {
        StubServer.ACCOUNTS.put("bob", "pw");
        logIn("bob", "wrong");
        assertEquals("Login unsuccessful for bob: wrong user name or password.", info());
        assertEquals("", RecordStoreUtil.readRecord("Twitter_Username"));

        // A second submit straight from the reopened login page gets the generic no-response
        // alert.
        App.tapTile("Twitter");
        App.tapField(App.page("TwitterLogin").container.itemAt(3));
        assertEquals("Sorry. No response. Please try again later.", info());
    }

    @Test
    public void theBranchesOfASubmit() throws Exception {
        // Each Targets button takes one branch. Field 1 fills only the second list, field 2 shows
        // the raw reply in an alert, and field 3 reaches a failing send. Lone has a button whose
        // result ends in the "No results" message.
        PageContainer targets = widget("Targets");
        App.type(targets.container.itemAt(0), "x1");
        App.tapField(targets.container.itemAt(1));
        App.waitUntil(() -> App.rows(targets.getSecondTarget()).equals(Arrays.asList("x1")));
        assertEquals(0, App.rows(targets.getFirstTarget()).size());

        App.tapField(targets.container.itemAt(2));
        assertTrue(info().contains("<item id=\"2\""));
        // info returned to Home, so the widget is reopened before the next button is tapped.
        widget("Targets");
        App.tapField(targets.container.itemAt(3));
        assertEquals("Sorry. A problem occured while sending information. ", info());

        PageContainer lone = widget("Lone");
        App.tapField(lone.container.itemAt(0));
        App.waitUntil(() -> "No results".equals(lone.message));
    }

    @Test
    public void subscribingFromCreditsOpensThePaidWidget() {
        // With a stored profile user, the Stocks tile goes through Credits, and subscribing there
        // leads on to Stocks.
        RecordStoreUtil.writeRecord("Profile_Username", "ann");
        App.tapTile("Stocks");
        PageContainer credits = App.page("Credits");
        // Waits until the splash background has been removed before tapping field 1.
        App.waitUntil(() -> !credits.components.contains(credits.splashBackground));
        App.tapField(credits.container.itemAt(1));
        App.page("Stocks");
    }

    @Test
    public void uploadPostsTheProfileImageWithTheListedFields() throws Exception {
        App.tapTile("Profile");
        PageContainer profile = App.page("Profile");
        App.tapField(profile.container.itemAt(7));
        String reply = info();
        // The reply names a generated .png file, its size, and the posted fields. The user value
        // may be empty.
        assertTrue(reply, reply.matches("Received \\w+\\.png \\(\\d+ bytes\\) with \\{user=\\w*, widget=Profile\\}"));
        // The file name lies between "Received " and the next space. Bytes 1 to 3 of any PNG file
        // spell "PNG".
        String file = reply.substring("Received ".length(), reply.indexOf(' ', "Received ".length()));
        assertEquals("PNG", new String(StubServer.UPLOADS.get(file), 1, 3));

        // The upload count taken before BadUpload shows that the failed post stored nothing. It is
        // checked only after the background flag drops.
        int uploads = StubServer.UPLOADS.size();
        App.tapField(widget("BadUpload").container.itemAt(0));
        assertTrue(App.alertText().startsWith("Sorry could not post info"));
        App.waitUntil(() -> !BaseScreen.fastRunning);
        assertEquals(uploads, StubServer.UPLOADS.size());
    }

    @Test
    public void anEmptyUserNameRegistersNothing() {
        App.tapTile("Profile");
        PageContainer profile = App.page("Profile");
        // Submitting with the user field empty shows a prompt and stores no user name.
        App.tapField(profile.container.itemAt(6));
        assertEquals("Sorry, a user name is needed.", info());
        assertEquals("", RecordStoreUtil.readRecord("Profile_Username"));
    }
}
