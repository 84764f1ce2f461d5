/*
 * Drives the match list against GameServer for one new player. The first test builds one match in
 * each state the list sorts into: an incoming challenge, the player's turn, the opponent's turn, a
 * sent challenge and a finished loss. It checks that headings and rows appear in that order, then
 * exercises pull-to-refresh, the accept, decline and cancel dialogs and the clearing of a finished
 * match, checking each outcome on the server. The second test checks the text shown for a random
 * match still waiting for an opponent. The helpers read Host.current, and row and answer search
 * only the ListView's laid-out children, so every row they need must be on screen.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;
import standin.Host;

/** Job 8: the match list (MatchesFragment, MatchAdapter). A tall screen shows every row. */
@Config(qualifiers = "w400dp-h1600dp")
public class MatchListTest extends AppRun {

    @Test
    public void listShowsSectionsRefreshesAndAnswersChallenges() {
        String me = unique("me");
        int id = GameServer.addPlayer(me, "password", "Mia", 1);
        int a = player("Anders");
        int b = player("Bertil");
        int c = player("Cecilia");
        int d = player("David");
        int e = player("Eva");
        int f = player("Filip");
        // Anders challenges Mia, so his row sits under the incoming-challenges heading; withA is
        // kept to check the accept later.
        String withA = GameServer.challenge(a, id);
        // Mia challenges Bertil, which fills the sent-challenges section.
        GameServer.challenge(id, b);
        // Cecilia challenges, Mia accepts and Cecilia plays first, so the match is listed as Mia's
        // turn; David's match below is the mirror case, where Mia has played and waits.
        String withC = GameServer.challenge(c, id);
        GameServer.respond(withC, id, true);
        GameServer.playTurn(withC, c, 2);
        String withD = GameServer.challenge(id, d);
        GameServer.respond(withD, d, true);
        GameServer.playTurn(withD, id, 2);
        String withE = GameServer.challenge(e, id);
        GameServer.respond(withE, id, true);
        // The non-short-circuit | makes both players try a turn on every pass, where || would skip
        // Mia whenever Eva's call succeeded. The loop stops once neither call is accepted, which
        // here is when the match is over.
        while (GameServer.playTurn(withE, e, 3) | GameServer.playTurn(withE, id, 1)) {
            // Eva wins all six rounds.
        }
        login(me, "password");
        // The finished section is the last heading, so waiting for it waits for the whole list.
        assertTrue(Host.until(() -> texts().contains("Avslutade matcher")));
        List<String> t = texts();
        assertInOrder(t, "Utmaningar", "Anders", "Din tur", "Cecilia", "Motståndarens tur", "David",
                "Skickade utmaningar", "Bertil", "Du har utmanat", "Avslutade matcher", "Förlust", "mot Eva");
        // The text two places after a name is that row's age, for example "12 sekunder sedan".
        assertTrue("a challenge's age", t.get(t.indexOf("Anders") + 2).matches("\\d+ (sekunder|minuter) sedan"));

        // Filip's challenge is made after the list has loaded, so it can only appear if the pull
        // fetches again.
        String withF = GameServer.challenge(f, id);
        pull();
        assertTrue("a pull fetches again", Host.until(() -> texts().contains("Filip")));

        answer("Anders", DialogInterface.BUTTON_POSITIVE);
        // playTurn by Anders succeeds only once the server holds the challenge as accepted and it
        // is his turn.
        assertTrue("accepted: Anders begins", Host.until(() -> GameServer.playTurn(withA, a, 1)));
        answer("Filip", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Host.until(() -> !texts().contains("Filip")));
        // A declined challenge can no longer be accepted, so respond returns false.
        assertFalse("declined on the server", GameServer.respond(withF, id, true));
        // On a sent challenge the positive button cancels it, which leaves Bertil with no matches
        // at all.
        answer("Bertil", DialogInterface.BUTTON_POSITIVE);
        assertTrue("cancelled on the server", Host.until(() -> GameServer.matchesOf(b).isEmpty()));

        // The cross on a finished row asks for confirmation, and confirming removes the finished
        // section from the list.
        row("mot Eva").findViewById(R.id.cross).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> !texts().contains("Avslutade matcher")));
        // Fetching again after clearing shows that the match is gone on the server too, not only
        // in the local list.
        pull();
        Host.follow();
        assertFalse("cleared on the server", texts().contains("mot Eva"));
    }

    @Test
    public void randomMatchWaitingForAnOpponentSaysSo() {
        String me = unique("me");
        int id = GameServer.addPlayer(me, "password", "Mia", 1);
        while (!"waiting for players".equals(GameServer.state(GameServer.joinRandom(id)))) {
            // Joined a match another player waited in; ask again until one waits for Mia.
        }
        login(me, "password");
        try {
            assertTrue(Host.until(() -> texts().contains("Väntar på motståndaren")));
        } finally {
            GameServer.joinRandom(player("Pelle")); // leaves no random match waiting for the next test
        }
    }

    private static int player(String name) {
        return GameServer.addPlayer(unique(name.toLowerCase()), "password", name, 2);
    }

    private static List<String> texts() {
        return Host.texts(Host.current);
    }

    /**
     * Each expected string is searched for from the previous hit onward, so the strings must
     * appear in this order with anything between them. For texts [x, A, y, B] and expected A, B,
     * at goes to 1 and then to 3.
     */
    private static void assertInOrder(List<String> texts, String... expected) {
        int at = 0;
        for (String e : expected) {
            // A miss makes indexOf return -1, which puts at one below the previous hit, or at -1
            // for the first string. The assertion then requires a non-negative index that holds
            // exactly e.
            at = texts.subList(at, texts.size()).indexOf(e) + at;
            assertTrue(e + " in order in " + texts, at >= 0 && texts.get(at).equals(e));
        }
    }

    /**
     * Looks only at the ListView's current child views, not at the adapter. When no row contains
     * the text it fails and lists every text on screen.
     */
    private static View row(String text) {
        ListView list = Host.current.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts());
    }

    /** Taps a challenge's row and answers the dialog it opens. */
    private static void answer(String name, int button) {
        ListView list = Host.current.findViewById(R.id.listView);
        View row = row(name);
        // performItemClick needs the adapter position as well as the view, and getPositionForView
        // maps the child back to that position.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // An earlier dialog may still be the latest one, so the wait also requires the dialog to
        // be showing.
        assertTrue(Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.follow();
    }

    /** Pull to refresh: the refresh layout hands a pull to the listener the app registered. */
    private static void pull() {
        try {
            // Reads SwipeRefreshLayout's private listener field by reflection and calls onRefresh
            // directly, in place of a swipe gesture. Reflection failures are rethrown as an
            // AssertionError, so callers need no throws clause.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(Host.current.findViewById(R.id.swipe_container))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
