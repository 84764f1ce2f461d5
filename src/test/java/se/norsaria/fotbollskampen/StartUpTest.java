/*
 * Drives the app's launch through Host and checks which screen it reaches and what it fetches.
 * Each test first logs a player in with the inherited newPlayerLoggedIn, then changes local
 * databases or GameServer state before Host.launch. Later screens and data are awaited with
 * Host.until. The databases are read through the app's ORMLite helpers on the Robolectric
 * application.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;
import se.norsaria.fotbollskampen.helpers.OrmLiteQuestionHelper;
import se.norsaria.fotbollskampen.helpers.OrmLiteStatisticsHelper;
import se.norsaria.fotbollskampen.helpers.SimpleCrypto;
import standin.GameServer;
import standin.Host;

public class StartUpTest extends AppRun {

    @Test
    public void withoutStoredTokenTheStartScreenOpens() {
        // The launched activity is checked at once with no wait, so with no stored token the start
        // screen must be the very activity Host.launch gives back.
        assertTrue(Host.launch() instanceof StartActivity);
    }

    @Test
    public void withStoredTokenTheMainScreenOpens() {
        // The login leaves a token stored. The main screen may open only after launch returns,
        // hence the wait below.
        newPlayerLoggedIn(unique("start"));
        Host.launch();
        assertTrue(Host.until(() -> Host.current instanceof MainActivity));
    }

    /** trivia.db is unchanged (304, kept), lb.db changed (sent again); teams, levels and the profile are fetched anew. */
    @Test
    public void startUpFetchesChangedFilesMissingTeamsAndTheProfile() throws Exception {
        // The player's id, checked later against the refetched account row.
        int me = newPlayerLoggedIn(unique("etag"));
        Context app = RuntimeEnvironment.getApplication();
        OrmLiteQuestionHelper trivia = OrmLiteQuestionHelper.getHelper(app);
        // Removing one question shows whether trivia.db gets replaced: a fresh download brings the
        // row back, while a kept file leaves it missing.
        int removed = trivia.getSimpleDataDao().queryForAll().get(0).getId();
        trivia.getSimpleDataDao().deleteById(removed);
        trivia.close();
        ORMLiteHelper db = OpenHelperManager.getHelper(app, ORMLiteHelper.class);
        // With these tables emptied, rows found in them after launch can only come from fetching
        // them again.
        for (Class<?> table : new Class<?>[] {Team.class, Level.class, Account.class}) {
            TableUtils.clearTable(db.getConnectionSource(), table);
        }
        // A player added on the server after login changes lb.db. A leaderboard row for this id
        // therefore appears only if the changed file is fetched.
        int newcomer = GameServer.addPlayer(unique("lb"), "password", "Newcomer", 2);

        Host.launch();
        assertTrue(Host.until(() -> Host.current instanceof MainActivity));
        trivia = OrmLiteQuestionHelper.getHelper(app);
        assertNull("unchanged trivia.db sent again", trivia.getSimpleDataDao().queryForId(removed));
        trivia.close();
        OrmLiteStatisticsHelper lb = OrmLiteStatisticsHelper.getHelper(app);
        assertFalse("changed lb.db not fetched", lb.getPlayerLeaderboardDao().queryForEq("user_id", newcomer).isEmpty());
        lb.close();
        assertEquals(6, db.getDao(Team.class).countOf());
        assertEquals(5, db.getDao(Level.class).countOf());
        Dao<Account, Long> accounts = db.getDao(Account.class);
        // The account table is keyed by Long, so the int id is widened for the lookup.
        assertEquals(me, accounts.queryForId((long) me).getId());
        // Pairs with the getHelper call above on the same helper.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void maintenanceAndOtherFailuresShowTheirDialogs() {
        newPlayerLoggedIn(unique("fail"));
        // Maintenance is switched on before launch so the splash screen reports it.
        GameServer.setMaintenance(true);
        Activity splash = Host.launch();
        assertTrue(Host.until(() -> Host.texts(splash).contains(splash.getString(R.string.ROUTER_SERVER_MAINTENANCE_ERROR))));
        GameServer.setMaintenance(false);
        // Stores an encrypted token the server does not know. The next launch must show the
        // connection error and stay on the launched activity rather than leave it.
        new FKPreferences_(splash).token().put(SimpleCrypto.encrypt("token unknown"));
        Activity again = Host.launch();
        assertTrue(Host.until(() -> Host.texts(again).contains(again.getString(R.string.ROUTER_INTERNET_CONNECTION_ERROR))));
        assertTrue(Host.current == again);
    }
}
