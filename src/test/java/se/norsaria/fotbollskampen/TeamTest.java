/*
 * Opens the player's own team page from MainActivity after two played matches. It checks the match
 * counts, the win, draw and loss figures and the contribution text. It also checks the
 * per-opponent rows in scoreHolder2, the consecutive places of the scoreHolder ranking, and that
 * the week period leads to PremiumActivity_.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.GameServer;
import standin.Host;

public class TeamTest extends AppRun {

    /** The texts of each row in a holder, joined by spaces. */
    private static List<String> rows(View holder) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) holder).getChildCount(); i++) {
            // Each child of the holder is one row, its texts joined by single spaces, for example
            // "IF Elfsborg 34p Vinster 1".
            rows.add(String.join(" ", Host.texts(((ViewGroup) holder).getChildAt(i))));
        }
        return rows;
    }

    @Test
    public void ownTeamPageShowsStatisticsVersusContributionAndRanking() {
        String name = unique("team");
        int me = GameServer.addPlayer(name, "password", name, 4);
        // One win of 2 to 1 and one loss of 0 to 1 give two matches played, one win, no draw and
        // one loss, as asserted below.
        playMatch(me, GameServer.addPlayer(unique("opp"), "password", "Opp", 6), 2, 1);
        playMatch(me, GameServer.addPlayer(unique("opp"), "password", "Opp", 3), 0, 1);
        MainActivity main = login(name, "password");
        click(main, R.id.team_list_item);
        // Waits until scoreHolder2 holds one row per opponent and the ranking has at least one
        // row.
        assertTrue(Host.until(() -> main.findViewById(R.id.scoreHolder2) != null
                && rows(main.findViewById(R.id.scoreHolder2)).size() == 2 && rows(main.findViewById(R.id.scoreHolder)).size() > 0));
        Host.follow();

        assertEquals("2", text(main, R.id.matchesPlayed));
        assertEquals("1", text(main, R.id.victorybarpos));
        assertEquals("0", text(main, R.id.drawbarpos));
        assertEquals("1", text(main, R.id.lossbarpos));
        assertTrue(text(main, R.id.completiontext).contains(" 34 "));
        // The won match gave 34 points and the lost one gave none.
        assertEquals("[IF Elfsborg 34p Vinster 1, IFK Göteborg 0p Förluster 1]", rows(main.findViewById(R.id.scoreHolder2)).toString());
        List<String> ranking = rows(main.findViewById(R.id.scoreHolder));
        // The ranking may start at any place, but its places must follow on one by one from the
        // first row shown.
        int first = Integer.parseInt(ranking.get(0).split(" ")[0]);
        for (int i = 0; i < ranking.size(); i++) {
            assertTrue(ranking.toString(), ranking.get(i).startsWith((first + i) + " "));
        }
        // The 34 points won must show on a ranking row for Hammarby IF.
        assertTrue(ranking.toString(), ranking.stream().anyMatch(r -> r.endsWith(" Hammarby IF 34")));

        click(main, R.id.radioWeek);
        assertEquals(PremiumActivity_.class.getName(), nextScreen());
        assertTrue(((RadioButton) main.findViewById(R.id.radioMonth)).isChecked());

    }
}
