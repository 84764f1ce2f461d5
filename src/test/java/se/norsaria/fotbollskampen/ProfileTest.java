/*
 * Drives the profile screens against GameServer. One test plays a match, opens the signed-in
 * player's profile from the drawer, and checks its statistics, level text and ranking rows. It
 * then taps the week, season and more-statistics controls, each expected to lead to
 * PremiumActivity_, and opens an opponent's profile from the ranking to challenge them. The other
 * test makes the player premium, after which the week filter and the extra statistics screen open
 * without that redirect. ownProfile is the shared entry point and returns only once the statistics
 * and at least one ranking row are present.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;

import standin.GameServer;
import standin.Host;

public class ProfileTest extends AppRun {

    /** Opens the signed-in player's profile from the drawer and waits for its statistics. */
    private static MainActivity ownProfile(MainActivity main) {
        click(main, R.id.profile_list_item);
        // Requires both the score text and at least one ranking row, so the row loop in the test
        // always has rows to search.
        assertTrue(Host.until(() -> main.findViewById(R.id.maxScore) != null && text(main, R.id.maxScore).length() > 0
                && ((ViewGroup) main.findViewById(R.id.scoreHolder)).getChildCount() > 0));
        return main;
    }

    @Test
    public void ownProfileShowsStatisticsLevelPlacementAndLocksPremiumPeriods() {
        String name = unique("prof");
        int me = GameServer.addPlayer(name, "password", name, 1);
        playMatch(me, GameServer.addPlayer(unique("opp"), "password", "Opponent", 2), 2, 1);
        MainActivity main = ownProfile(login(name, "password"));

        // 12 of 18 right and a win: 2 * 12 + 10 points
        assertEquals("34", text(main, R.id.maxScore));
        assertEquals("12", text(main, R.id.maxCorrect));
        assertEquals("0", text(main, R.id.perfectGames));
        assertEquals("1", text(main, R.id.victorybarpos));
        assertTrue(text(main, R.id.levelProgressText).startsWith("34/100"));
        assertTrue(text(main, R.id.currentLevelText).endsWith(": Junior"));

        ViewGroup rows = (ViewGroup) main.findViewById(R.id.scoreHolder);
        View mine = null;
        View other = null;
        // Every row whose name is not the player's is stored in other, so with several opponents
        // other ends as the last such row.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                mine = row;
            } else {
                other = row;
            }
        }
        assertEquals("34", ((TextView) mine.findViewById(R.id.points)).getText().toString());
        // The full placement line must end with the same position shown in the player's own
        // ranking row.
        assertTrue(text(main, R.id.myFullPosition).endsWith(": "
                + ((TextView) mine.findViewById(R.id.position)).getText()));

        click(main, R.id.weekRadio);
        // A non-premium account that taps the week filter is sent to PremiumActivity_ instead, and
        // the month radio stays checked.
        assertEquals(PremiumActivity_.class.getName(), nextScreen());
        assertTrue(((RadioButton) main.findViewById(R.id.monthRadio)).isChecked());
        click(main, R.id.seasonRadio);
        assertEquals(PremiumActivity_.class.getName(), nextScreen());
        click(main, R.id.moreStatistics);
        assertEquals(PremiumActivity_.class.getName(), nextScreen());

        // another player's profile, from the ranking rows, and a challenge from it
        String otherName = ((TextView) other.findViewById(R.id.name)).getText().toString();
        // Counted before the tap so the wait can require exactly one new match from the challenge.
        int matches = GameServer.matchesOf(me).size();
        other.performClick();
        assertTrue(Host.until(() -> Host.current instanceof ProfileActivity
                && Host.current.findViewById(R.id.challengeButton).getVisibility() == View.VISIBLE));
        assertEquals(otherName, ((ProfileActivity) Host.current).getSupportActionBar().getTitle().toString());
        click(Host.current, R.id.challengeButton);
        assertTrue(Host.until(() -> GameServer.matchesOf(me).size() == matches + 1 && Host.current instanceof MainActivity));
    }

    @Test
    public void premiumAccountSeesWeekAndMoreStatistics() {
        String name = unique("prem");
        int me = GameServer.addPlayer(name, "password", name, 1);
        int other = GameServer.addPlayer(unique("opp"), "password", "Opponent", 2);
        playMatch(me, other, 3, 1);
        playMatch(me, other, 0, 1);
        GameServer.setPremium(me);
        MainActivity main = ownProfile(login(name, "password"));

        // Host.follow settles the click before nextScreen is checked. Null means the week filter
        // opened no other screen for a premium account.
        click(main, R.id.weekRadio);
        Host.follow();
        assertEquals(null, nextScreen());
        assertEquals("1", text(main, R.id.perfectGames));
        click(main, R.id.moreStatistics);
        assertTrue(Host.until(() -> Host.current instanceof MoreStatisticsActivity));
        assertEquals("1", text(Host.current, R.id.longestWinningStreak));
        assertEquals("0", text(Host.current, R.id.currentWinningStreak));
        assertEquals("1", text(Host.current, R.id.currentLosingStreak));
        // By the scoring in the other test, 46 is 2 * 18 + 10: a won match with all 18 right,
        // which is the one perfect game counted above.
        assertEquals("46", text(Host.current, R.id.highestPoints));
        assertTrue(((ViewGroup) Host.current.findViewById(R.id.categoryHolder)).getChildCount() > 0);
    }
}
