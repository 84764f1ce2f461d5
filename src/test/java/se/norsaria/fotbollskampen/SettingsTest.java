/*
 * Tests the settings section: the account details shown, switches stored locally and on the
 * server, Facebook connect and disconnect, the change screens for name, password and email, and
 * finally account deletion. Two helpers query GameServer directly over HTTP, so the tests check
 * what the server holds rather than only what the screen shows. server reads an authenticated GET
 * and looks for a substring; canLogIn tries a password at the token endpoint. settings opens the
 * section from drawer row 4 and waits for the display name, and change opens a row's
 * ChangeActivity and returns it.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import standin.GameServer;
import standin.Host;

public class SettingsTest extends AppRun {

    /** Whether the server's answer to the account's GET at a path holds the text. */
    private static boolean server(int account, String path, String text) {
        try {
            // Sends the account's own token so the answer holds that account's data.
            HttpURLConnection c = (HttpURLConnection) new URL(GameServer.start().rootUrl() + path).openConnection();
            c.setRequestProperty("Authorization", "Token " + GameServer.tokenFor(account));
            try (InputStream in = c.getInputStream()) {
                // A plain substring match on the body, so callers pass exact JSON fragments,
                // quotes included.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(text);
            }
        } catch (IOException e) {
            // Rethrown unchecked so server can be called inside Host.until lambdas. Because
            // HttpURLConnection's getInputStream throws IOException on an error status, a failed
            // request ends the test instead of returning false.
            throw new UncheckedIOException(e);
        }
    }

    private static MainActivity settings(String name) {
        MainActivity main = login(name, "password");
        Shadows.shadowOf((ListView) main.findViewById(R.id.listview)).performItemClick(4);
        // Waits until the display name has text, so the account has loaded before the test reads
        // any field.
        assertTrue(Host.until(() -> main.findViewById(R.id.showName) != null && text(main, R.id.showName).length() > 0));
        Host.follow();
        return main;
    }

    @Test
    public void showsAccountSendsAndStoresSwitchesAndConnectsFacebook() {
        String name = unique("set");
        int me = GameServer.addPlayer(name, "password", "Shown " + name, 1);
        MainActivity main = settings(name);
        View screen = main.findViewById(R.id.scroll);
        assertEquals("Shown " + name, text(main, R.id.showName));
        assertEquals(name, ((TextView) screen.findViewById(R.id.username)).getText().toString());
        assertEquals(name.toLowerCase() + "@example.org", text(main, R.id.mail));
        assertEquals("Malmö FF", text(main, R.id.yourTeam));
        FKPreferences_ prefs = new FKPreferences_(RuntimeEnvironment.getApplication());

        click(main, R.id.switchReminder);
        // Turning the reminder off changes only notification_reminder, to "0";
        // notification_challenge stays "1".
        assertTrue(Host.until(() -> server(me, "sessions/settings/", "\"notification_reminder\":\"0\"")));
        assertTrue(server(me, "sessions/settings/", "\"notification_challenge\":\"1\""));
        assertFalse(prefs.reminderNotification().get());
        click(main, R.id.switchSound);
        // The sound switch is checked only in preferences, with no server query.
        assertFalse(prefs.soundEnabled().get());
        click(main, R.id.switchNewsletter);
        assertTrue(Host.until(() -> server(me, "api/v1/account/", "\"subscribe_to_newsletter\":true")));

        String connect = main.getString(R.string.SETTINGS_FACEBOOK_CONNECT_BUTTON_TITLE);
        String disconnect = main.getString(R.string.SETTINGS_FACEBOOK_DISCONNECT_BUTTON_TITLE);
        assertEquals(connect, text(main, R.id.statusFB));
        click(main, R.id.relativeFB);
        assertTrue(Host.until(() -> server(me, "api/v1/account/", "\"provider\":\"facebook\"")));
        // Host.follow lets the app handle the server's answer before the label is read.
        Host.follow();
        assertEquals(disconnect, text(main, R.id.statusFB));
        click(main, R.id.relativeFB);
        assertTrue(Host.until(() -> server(me, "api/v1/account/", "\"social_auth\":[]")));
        Host.follow();
        assertEquals(connect, text(main, R.id.statusFB));
    }

    @Test
    public void facebookRowTappedBeforeTheAccountHasComeDoesNothing() {
        String name = unique("early");
        GameServer.addPlayer(name, "password", name, 1);
        MainActivity main = login(name, "password");
        // The drawer click and the Facebook tap both happen inside the held block, before showName
        // has text. Afterwards the label still reads connect, so the early tap changed nothing.
        GameServer.held(() -> {
            Shadows.shadowOf((ListView) main.findViewById(R.id.listview)).performItemClick(4);
            assertTrue(Host.until(() -> main.findViewById(R.id.relativeFB) != null));
            click(main, R.id.relativeFB);
        });
        assertTrue(Host.until(() -> text(main, R.id.showName).length() > 0));
        assertEquals(main.getString(R.string.SETTINGS_FACEBOOK_CONNECT_BUTTON_TITLE), text(main, R.id.statusFB));
    }

    /** Whether the server lets the user log in with this password. */
    private static boolean canLogIn(String name, String password) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(GameServer.start().rootUrl() + "api/token/").openConnection();
        // setDoOutput(true) makes HttpURLConnection send a POST carrying the JSON body written
        // next.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Name and password are put into the JSON unescaped, so they must contain no quote or
        // backslash.
        c.getOutputStream().write(("{\"username\":\"" + name + "\",\"password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        // Only status 200 counts as a successful login.
        return c.getResponseCode() == 200;
    }

    private static Activity change(MainActivity main, int row) {
        // Remembered so the wait requires a newly started ChangeActivity rather than one left over
        // from an earlier change.
        Activity before = Host.current;
        click(main, row);
        assertTrue(Host.until(() -> Host.current != before && Host.current instanceof ChangeActivity));
        return Host.current;
    }

    @Test
    public void saveItemSendsNoPasswordThatIsNotRepeated() throws IOException {
        String name = unique("rep");
        GameServer.addPlayer(name, "password", name, 1);
        Activity password = change(settings(name), R.id.relativePassword);
        type(password, R.id.editTextnew1, "secret99");
        type(password, R.id.editTextnew2, "secret98");
        Shadows.shadowOf(password).clickMenuItem(R.id.save);
        Host.follow();
        // Mismatched repeats keep the screen open, and the old password still logs in.
        assertFalse(password.isFinishing());
        assertTrue(canLogIn(name, "password"));
    }

    @Test
    public void refusedNameShowsTheUnknownError() {
        String name = unique("nam");
        GameServer.addPlayer(name, "password", name, 1);
        Activity change = change(settings(name), R.id.relativeShowName);
        // A whitespace-only name is refused with the unknown-error toast, and the screen stays
        // open.
        type(change, R.id.editTextnew1, "   ");
        Shadows.shadowOf(change).clickMenuItem(R.id.save);
        assertTrue(Host.until(() -> change.getString(R.string.ROUTER_UNKNOWN_ERROR).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(change.isFinishing());
    }

    @Test
    public void changesNameAndPasswordRefusesATakenEmailAndDeletesTheAccount() throws IOException {
        String name = unique("chg");
        int me = GameServer.addPlayer(name, "password", name, 1);
        MainActivity main = settings(name);

        Activity change = change(main, R.id.relativeShowName);
        // The name screen opens prefilled with the current display name.
        assertEquals(name, text(change, R.id.editTextnew1));
        type(change, R.id.editTextnew1, "Renamed " + name);
        Shadows.shadowOf(change).clickMenuItem(R.id.save);
        // The match has no closing quote, so it only checks that display_name starts with the new
        // name.
        assertTrue(Host.until(() -> change.isFinishing() && server(me, "api/v1/account/", "\"display_name\":\"Renamed " + name)));

        Activity password = change(main, R.id.relativePassword);
        type(password, R.id.editTextnew1, "secret99");
        type(password, R.id.editTextnew2, "secret99");
        Shadows.shadowOf(password).clickMenuItem(R.id.save);
        assertTrue(Host.until(password::isFinishing));
        assertTrue(canLogIn(name, "secret99"));

        Activity mail = change(main, R.id.relativeMail);
        // This address is expected to belong to another account, so the toast ends with the
        // must-be-unique message and the screen stays open.
        type(mail, R.id.editTextnew1, "anna@example.org");
        type(mail, R.id.editTextnew2, "anna@example.org");
        Shadows.shadowOf(mail).clickMenuItem(R.id.save);
        assertTrue(Host.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .endsWith(main.getString(R.string.FIELD_ERROR_MUST_BE_UNIQUE))));
        assertFalse(mail.isFinishing());
        type(mail, R.id.editTextnew1, "new." + name + "@example.org");
        type(mail, R.id.editTextnew2, "new." + name + "@example.org");
        Shadows.shadowOf(mail).clickMenuItem(R.id.save);
        assertTrue(Host.until(() -> mail.isFinishing() && server(me, "api/v1/account/", "\"email\":\"new." + name + "@example.org\"")));

        click(main, R.id.deleteButton);
        // Confirms the deletion dialog's positive button. The app then returns to StartActivity,
        // and GameServer.accountId gives 0 for the deleted name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> Host.current instanceof StartActivity));
        assertEquals(0, GameServer.accountId(name));
    }
}
