/*
 * Tests the leaderboard tab of MainActivity. They check rows in the tableList ListView and their
 * order by points, and the player, team and own-team filters. They also check that clicking a row
 * opens a profile or team page, and how lb.db team statistics are restored after a second login.
 * The helpers below read rows by building each row view through the list's adapter, so they see
 * what the adapter would show at that moment.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import se.norsaria.fotbollskampen.helpers.OrmLiteStatisticsHelper;

import standin.GameServer;
import standin.Host;

public class TableTest extends AppRun {

    /** The rows the leaderboard holds, each as "place name points". */
    private static List<String> rows(ListView list) {
        // Each row view is built afresh with getView and no convertView. A null adapter gives an
        // empty list. A row reads like "1 Name 34".
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.position)).getText() + " " + ((TextView) row.findViewById(R.id.name)).getText()
                    + " " + ((TextView) row.findViewById(R.id.points)).getText());
        }
        return rows;
    }

    private static int points(String row) {
        // Takes the text after the last space, so names with spaces still work: "3 IF Elfsborg 34"
        // gives 34. A last field that is not an integer throws NumberFormatException.
        return Integer.parseInt(row.substring(row.lastIndexOf(' ') + 1));
    }

    private static void clickRow(ListView list, String name) {
        // Matches the name view exactly and clicks only the first match, passing the adapter's
        // item id so the list's item click listener runs. If no row matches, the assertion error
        // lists every row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError(name + " not in " + rows(list));
    }

    /** lb.db is kept (unchanged, 304) on the second login; the team's row it lacks is made from the team's statistics. */
    @Test
    public void ownTeamMissingFromTheStoredLeaderboardIsAddedUnderItsId() throws Exception {
        String name = unique("lag");
        GameServer.addPlayer(name, "password", name, 1);
        login(name, "password");
        OrmLiteStatisticsHelper lb = OrmLiteStatisticsHelper.getHelper(RuntimeEnvironment.getApplication());
        // Deletes the statistics row with id 1, the id passed to addPlayer as the fourth argument.
        lb.getTeamStatissDao().deleteById(1);
        lb.close();
        login(name, "password");
        lb = OrmLiteStatisticsHelper.getHelper(RuntimeEnvironment.getApplication());
        // The row is present again under id 1, so the second login rebuilt it.
        assertNotNull(lb.getTeamStatissDao().queryForId(1));
        lb.close();
    }

    @Test
    public void playersTeamsAndOwnTeamForThePeriodOpenProfilesAndTeamPages() {
        String name = unique("tab");
        String opponent = unique("Opponent ");
        int me = GameServer.addPlayer(name, "password", name, 5);
        int other = GameServer.addPlayer(unique("opp"), "password", opponent, 6);
        playMatch(me, other, 2, 1);
        MainActivity main = login(name, "password");
        // Position 1 of the main list opens the table tab. The wait also requires the list to be
        // filled, since tableList appears and fills after the click.
        Shadows.shadowOf((ListView) main.findViewById(R.id.listview)).performItemClick(1);
        assertTrue(Host.until(() -> main.findViewById(R.id.tableList) != null
                && rows((ListView) main.findViewById(R.id.tableList)).toString().contains(opponent)));
        ListView list = (ListView) main.findViewById(R.id.tableList);

        List<String> players = rows(list);
        int mine = -1;
        int theirs = -1;
        for (int i = 0; i < players.size(); i++) {
            // A row counts only if its place equals its position plus one. After the match, the
            // player must show 34 points and the opponent 12. Each index keeps the last row that
            // matched.
            mine = players.get(i).equals((i + 1) + " " + name + " 34") ? i : mine;
            theirs = players.get(i).equals((i + 1) + " " + opponent + " 12") ? i : theirs;
            // Points must never rise down the list.
            assertTrue(i == 0 || points(players.get(i - 1)) >= points(players.get(i)));
        }
        // Both players must be found, and the player must be ranked above the opponent, as 34
        // beats 12.
        assertTrue(players.toString(), mine >= 0 && theirs > mine);

        // Choosing the week period opens PremiumActivity_ instead of switching, and month stays
        // the checked period.
        click(main, R.id.radioWeek);
        assertEquals(PremiumActivity_.class.getName(), nextScreen());
        assertTrue(((RadioButton) main.findViewById(R.id.radioMonth)).isChecked());

        click(main, R.id.bTeam);
        assertTrue(Host.until(() -> rows(list).toString().contains("Djurgårdens IF")));
        List<String> teams = rows(list);
        assertTrue(teams.toString(), teams.toString().contains("IF Elfsborg"));
        for (int i = 1; i < teams.size(); i++) {
            assertTrue(points(teams.get(i - 1)) >= points(teams.get(i)));
        }

        // The own-team filter must drop the team rows and the opponent, who was added with a
        // different fourth argument, while still showing the player.
        click(main, R.id.bTeamName);
        assertTrue(rows(list).toString(), Host.until(() -> !rows(list).toString().contains("Djurgårdens IF") && rows(list).toString().contains(name)));
        assertFalse(rows(list).toString().contains(opponent));
        assertFalse(rows(list).toString().contains("Anna Svensson"));

        click(main, R.id.bPlayer);
        assertTrue(Host.until(() -> rows(list).toString().contains(opponent)));
        // The profile is matched by its action bar title, which must equal the opponent's display
        // name.
        clickRow(list, opponent);
        assertTrue(Host.until(() -> Host.current instanceof ProfileActivity
                && opponent.equals(String.valueOf(((ProfileActivity) Host.current).getSupportActionBar().getTitle()))));

        click(main, R.id.bTeam);
        assertTrue(Host.until(() -> rows(list).toString().contains("IF Elfsborg")));
        // The team row opens TeamActivity titled with the team's name.
        clickRow(list, "IF Elfsborg");
        assertTrue(Host.until(() -> Host.current instanceof TeamActivity
                && "IF Elfsborg".equals(String.valueOf(((TeamActivity) Host.current).getSupportActionBar().getTitle()))));
    }
}
