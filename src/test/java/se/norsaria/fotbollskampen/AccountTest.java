/*
 * Runs the account flows through the app's own screens against GameServer, then checks the toasts,
 * the screen that follows, the stored preferences and the local Account rows. The toast helpers
 * compare the latest toast text with string resources. accounts() takes a reference to ORMLite's
 * shared helper, and each test that calls it also calls releaseHelper itself.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.facebook.login.LoginManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;
import se.norsaria.fotbollskampen.helpers.SimpleCrypto;
import standin.GameServer;
import standin.Host;

/** Accounts: create one, log in, forgotten password, Facebook, log out. */
public class AccountTest extends AppRun {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * True only when the latest toast equals this one string resource.
     */
    private static boolean toast(int message) {
        return app().getString(message).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Field errors are shown as the field's name, one space, then the message, for example
     * FIELD_USERNAME_ERROR followed by FIELD_ERROR_MUST_BE_UNIQUE.
     */
    private static boolean toast(int field, int message) {
        return (app().getString(field) + " " + app().getString(message)).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each call adds a reference to the shared helper, so the caller must call
     * OpenHelperManager.releaseHelper afterwards.
     */
    private static Dao<Account, Long> accounts() throws Exception {
        return OpenHelperManager.getHelper(app(), ORMLiteHelper.class).getDao(Account.class);
    }

    @Test
    public void newAccountWithoutPasswordPicksTeamAndOpensMainScreen() throws Exception {
        String name = unique("new");
        click(Host.launch(), R.id.createaccountbutton);
        assertTrue(Host.until(() -> Host.current instanceof NewAccountActivity));
        Activity form = Host.current;
        type(form, R.id.new_username, name);
        type(form, R.id.new_mail, name + "@example.org");
        click(form, R.id.save_user_button);
        // No password is typed. The form shows a dialog first, and the test confirms it to go on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> Host.current instanceof GridviewActivity));

        GridView grid = Host.current.findViewById(R.id.grid_teams);
        // The team id at grid position 2 is read before the click, so the checks below compare ids
        // and not positions.
        int team = ((Team) grid.getAdapter().getItem(2)).getId();
        grid.performItemClick(null, 2, 0);
        Host.follow();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> Host.current instanceof MainActivity));
        // The chosen team must be stored both in the local Account row and in the profile the
        // server returns.
        int id = GameServer.accountId(name);
        assertEquals(team, accounts().queryForId((long) id).getTeam());
        assertEquals(team, new FKInterfaces_(app()).getMyProfile().getTeam());
        // Gives back the reference that accounts() took.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void takenUsernameOrEmailShowsItsFieldError() {
        Activity form = open(NewAccountActivity_.class);
        type(form, R.id.new_username, "anna");
        type(form, R.id.new_mail, unique("free") + "@example.org");
        type(form, R.id.new_password, "secret1");
        click(form, R.id.save_user_button);
        assertTrue(Host.until(() -> toast(R.string.FIELD_USERNAME_ERROR, R.string.FIELD_ERROR_MUST_BE_UNIQUE)));
        type(form, R.id.new_username, unique("free"));
        type(form, R.id.new_mail, "anna@example.org");
        click(form, R.id.save_user_button);
        assertTrue(Host.until(() -> toast(R.string.FIELD_EMAIL_ERROR, R.string.FIELD_ERROR_MUST_BE_UNIQUE)));
        // Neither refusal leaves the form.
        assertTrue(Host.current == form);
    }

    @Test
    public void refusalNamingNeitherNameNorEmailShowsTheUnknownError() {
        Activity form = open(NewAccountActivity_.class);
        type(form, R.id.new_username, unique("blank"));
        type(form, R.id.new_mail, unique("blank") + "@example.org");
        type(form, R.id.new_password, "     "); // only spaces: the server refuses the blank password
        click(form, R.id.save_user_button);
        // The password field holds only spaces, so the form asks for confirmation, and accepting
        // it sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> toast(R.string.LOGIN_UNKNOWN_ERROR)));
        // After the refusal the progress dialog must have been dismissed.
        assertFalse(((NewAccountActivity) form).progress.isShowing());
    }

    @Test
    public void loginStoresTheTokenEncrypted() {
        newPlayerLoggedIn(unique("login"));
        String stored = new FKPreferences_(app()).token().get();
        // The token kept in memory has the "token " prefix. The stored copy differs from it and
        // decrypts back to it through SimpleCrypto.
        assertTrue(FKApplication.TOKEN.startsWith("token "));
        assertNotEquals(FKApplication.TOKEN, stored);
        assertEquals(FKApplication.TOKEN, SimpleCrypto.decrypt(stored));
    }

    @Test
    public void loginWaitsForInputAndRefusesAWrongPassword() {
        Activity screen = open(LoginActivity_.class);
        // With a two-letter username the login button stays unclickable even though a password is
        // filled in. A four-letter name makes it clickable.
        type(screen, R.id.username, "an");
        type(screen, R.id.password, "password");
        assertFalse(screen.findViewById(R.id.button2).isClickable());
        type(screen, R.id.username, "anna");
        type(screen, R.id.password, "wrong");
        assertTrue(screen.findViewById(R.id.button2).isClickable());
        click(screen, R.id.button2);
        // A wrong password gives this toast and keeps the user on the login screen.
        assertTrue(Host.until(() -> toast(R.string.LOGIN_WRONG_USERNAME_PASSWORD_ERROR)));
        assertTrue(Host.current == screen);
    }

    @Test
    public void forgotPasswordFindsKnownNamesOnly() {
        click(open(LoginActivity_.class), R.id.forgotPassword);
        assertTrue(Host.until(() -> Host.current instanceof ForgotPasswordActivity));
        Activity screen = Host.current;
        shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.userOrMail)); // the user taps the field
        type(screen, R.id.userOrMail, "erik@example.org");
        click(screen, R.id.send);
        assertTrue(Host.until(() -> toast(R.string.FORGOT_PASSWORD_SUCCESS_MESSAGE)));
        type(screen, R.id.userOrMail, unique("nobody"));
        click(screen, R.id.send);
        assertTrue(Host.until(() -> toast(R.string.FORGOT_PASSWORD_ERROR_USER_NOT_FOUND)));
    }

    @Test
    public void facebookLoginOpensTeamPickerWithoutTeamElseMainScreen() throws Exception {
        // Reads LoginManager's private static USER_ID by reflection, so that the server can be
        // given a player under that Facebook id.
        Field field = LoginManager.class.getDeclaredField("USER_ID");
        field.setAccessible(true);
        String uid = (String) field.get(null);
        // This player has no team, so the Facebook login lands on the team picker.
        GameServer.addFacebookPlayer(uid, "No Team");
        click(Host.launch(), R.id.facebook);
        assertTrue(Host.until(() -> Host.current instanceof GridviewActivity));

        // A second player, in team 2, is linked to the same Facebook id. Logging in again from the
        // start screen goes straight to the main screen, and the server's profile shows team 2.
        GameServer.linkFacebook(GameServer.addPlayer(unique("fb"), "password", "With Team", 2), uid);
        click(open(StartActivity_.class), R.id.facebook);
        assertTrue(Host.until(() -> Host.current instanceof MainActivity));
        assertEquals(2, new FKInterfaces_(app()).getMyProfile().getTeam());
    }

    @Test
    public void logoutClearsTheSessionAndTheNextStartShowsTheStartScreen() throws Exception {
        newPlayerLoggedIn(unique("logout"));
        ListView drawer = Host.current.findViewById(R.id.listview);
        int logout = 0;
        // The logout row is found by its text, since its index depends on which rows the drawer
        // shows.
        while (!app().getString(R.string.MENU_LOGOUT_TITLE).equals(drawer.getAdapter().getItem(logout))) {
            logout++;
        }
        drawer.performItemClick(null, logout, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // the drawer closes first
        assertTrue(Host.until(() -> Host.current instanceof StartActivity));
        FKPreferences_ prefs = new FKPreferences_(app());
        // Logout must clear the stored token and user id, the token in memory and every local
        // Account row.
        assertEquals("", prefs.token().get());
        assertEquals(0, (int) prefs.userId().get());
        assertEquals("", FKApplication.TOKEN);
        assertEquals(0, accounts().countOf());
        // The helper is released before relaunching. A fresh launch with no session opens the
        // start screen.
        OpenHelperManager.releaseHelper();
        assertTrue(Host.launch() instanceof StartActivity);
    }
}
