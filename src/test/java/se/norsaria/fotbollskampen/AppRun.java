package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import se.norsaria.fotbollskampen.helpers.OrmLiteQuestionHelper;
import se.norsaria.fotbollskampen.helpers.OrmLiteStatisticsHelper;
import standin.GameServer;
import standin.Host;

/** Runs the app under Robolectric against the stand-in game server, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    private static int count;

    @Before
    public void startServer() {
        GameServer.start();
        GameServer.setMaintenance(false);
        FKApplication.TOKEN = "";
        LoginManager.getInstance().logOut();
        GraphRequest.clearFriends();
        // A new app process: no database helper of an earlier run is open.
        OrmLiteQuestionHelper.getHelper(RuntimeEnvironment.getApplication()).close();
        OrmLiteStatisticsHelper.getHelper(RuntimeEnvironment.getApplication()).close();
        OpenHelperManager.setHelper(null);
    }

    @After
    public void endApp() {
        Host.end();
    }

    /** A username no other test has used. */
    protected static String unique(String prefix) {
        return prefix + System.nanoTime() % 100000000 + "x" + (++count);
    }

    /** Starts an activity of the app and follows it until it is quiet. */
    protected static Activity open(Class<? extends Activity> type) {
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Logs in on the login screen, as a user does, and waits for the main screen. */
    protected static MainActivity login(String username, String password) {
        Activity screen = open(LoginActivity_.class);
        type(screen, R.id.username, username);
        type(screen, R.id.password, password);
        screen.findViewById(R.id.button2).performClick();
        assertTrue("main screen", Host.until(() -> Host.current instanceof MainActivity));
        return (MainActivity) Host.current;
    }

    /** A new player on the server, in team 1, logged in through the app; returns its account id. */
    protected static int newPlayerLoggedIn(String username) {
        int id = GameServer.addPlayer(username, "password", username, 1);
        login(username, "password");
        return id;
    }

    /** Plays a whole match between two accounts on the server: a gets correctA of 3 right a round, b correctB. */
    protected static void playMatch(int a, int b, int correctA, int correctB) {
        String match = GameServer.challenge(a, b);
        GameServer.respond(match, b, true);
        while (GameServer.playTurn(match, a, correctA) | GameServer.playTurn(match, b, correctB)) {
        }
    }

    /** The class name of the screen the app asked for last, taken so that Host does not open it. */
    protected static String nextScreen() {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        Shadows.shadowOf(Looper.getMainLooper()).idle(); // the screen's checks on the edit run before the next tap
    }

    protected static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
    }

    /** Opens the main screen's drawer, as a swipe does, and waits until it is open. */
    protected static DrawerLayout openDrawer(MainActivity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        assertTrue("drawer open", Host.until(() -> drawer.isDrawerOpen(GravityCompat.START)));
        return drawer;
    }

    /** Picks a row of the drawer's list and waits until the drawer has closed on its section. */
    protected static Fragment openSection(MainActivity main, int row) {
        DrawerLayout drawer = openDrawer(main);
        ListView rows = (ListView) main.findViewById(R.id.listview);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        assertTrue("drawer closed", Host.until(() -> !drawer.isDrawerVisible(GravityCompat.START)));
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
