/*
 * Checks the main screen's drawer. It covers the header built from the player's level and team
 * points, the row list and the fragment each row opens, and a premium account's shorter list. It
 * also covers a team missing from the local Team table and a row picked just as the activity saves
 * its state. rows() collects the text shown in each row view so that whole lists can be compared.
 */
package se.norsaria.fotbollskampen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.robolectric.Shadows;

import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.fragment.AboutFragment;
import se.norsaria.fotbollskampen.fragment.ContactFragment;
import se.norsaria.fotbollskampen.fragment.MatchesFragment;
import se.norsaria.fotbollskampen.fragment.PremiumFragment;
import se.norsaria.fotbollskampen.fragment.ProfileFragment;
import se.norsaria.fotbollskampen.fragment.QuestionFragment;
import se.norsaria.fotbollskampen.fragment.SettingsFragment;
import se.norsaria.fotbollskampen.fragment.TableFragment;
import se.norsaria.fotbollskampen.fragment.TeamFragment;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;
import standin.GameServer;
import standin.Host;

public class MainScreenTest extends AppRun {

    private static List<String> rows(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built through getView and its R.id.text read, so the check sees
            // the shown text, not the adapter's items.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    @Test
    public void drawerShowsLevelAndTeamOfThePlayerAndOpensEachSection() {
        String name = unique("dora");
        int me = GameServer.addPlayer(name, "password", name, 6);
        int opponent = GameServer.addPlayer(unique("olle"), "password", "Olle", 5);
        // Team 6's points are read before the matches, so the later check adds only what these
        // matches earn.
        int teamBefore = GameServer.teamPoints(6);
        for (int match = 0; match < 3; match++) {
            String id = GameServer.challenge(opponent, me);
            GameServer.respond(id, me, true);
            // Each turn the player answers all QUESTIONS right and the opponent none, which wins
            // every match with full points.
            for (int turn = 0; turn < 2 * GameServer.ROUNDS; turn++) {
                GameServer.playTurn(id, me, GameServer.QUESTIONS);
                GameServer.playTurn(id, opponent, 0);
            }
        }
        // Three won matches, every answer right: 3 * (2 * 18 + 10) = 138 points, level Reserve (100-249).
        MainActivity main = login(name, "password");
        openDrawer(main);
        // The drawer shows the username with its first letter in upper case.
        String capitalised = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        assertTrue(Host.until(() -> text(main, R.id.username).equals(capitalised + " - Reserve")));
        // 138 points is 38 into Reserve, whose range 100-249 spans 150, giving "38/150" and a
        // progress of 38.
        assertEquals("38/150", text(main, R.id.progressTextProfile));
        assertEquals(38, ((ProgressBar) main.findViewById(R.id.progressBarProfile)).getProgress());
        // The team's table position depends on other tests' points, so only the pattern is
        // checked.
        assertTrue(text(main, R.id.teamName), text(main, R.id.teamName).matches("IF Elfsborg - \\d+ plats"));
        // The team's points grew by exactly the 138 the player earned.
        assertEquals((teamBefore + 138) + " poäng", text(main, R.id.progressTextTeam));
        assertEquals(Arrays.asList("Spela", "Topplistor", "Skicka in en fråga", "Bli premium", "Inställningar", "Kontakt",
                "Om Fotbollskampen", "Logga ut"), rows(main));

        // The sections are indexed by drawer row. The logout row, 7, is left out, and the loop
        // ends on row 0 so the match list is showing again.
        Class<?>[] sections = {MatchesFragment.class, TableFragment.class, QuestionFragment.class, PremiumFragment.class,
                SettingsFragment.class, ContactFragment.class, AboutFragment.class};
        for (int row : new int[] {1, 2, 3, 4, 5, 6, 0}) {
            assertTrue("row " + row, sections[row].isInstance(openSection(main, row)));
        }
        DrawerLayout drawer = openDrawer(main);
        // The team and profile entries in the drawer header open their own fragments and close the
        // drawer.
        click(main, R.id.team_list_item);
        assertTrue(Host.until(() -> !drawer.isDrawerVisible(GravityCompat.START)));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TeamFragment);
        openDrawer(main);
        click(main, R.id.profile_list_item);
        assertTrue(Host.until(() -> !drawer.isDrawerVisible(GravityCompat.START)));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileFragment);
    }

    @Test
    public void drawerAsksForATeamWhoseRowTheTeamsDownloadLeftOut() throws Exception {
        newPlayerLoggedIn(unique("tove"));
        MainActivity main = (MainActivity) Host.current;
        Dao<Team, Long> teams = OpenHelperManager.getHelper(main, ORMLiteHelper.class).getDao(Team.class);
        // The player's team, 1 from newPlayerLoggedIn, is deleted from the local table only, and
        // the helper reference is then given back.
        teams.deleteById(1L);
        OpenHelperManager.releaseHelper();
        // A match has ended: the match list refreshes the drawer when it shows again.
        new FKPreferences_(main).updateDrawer().put(true);
        // Opening another section and then the match list again makes the list show anew and
        // refresh the drawer. Without its team row, the header falls back to the select-team
        // title.
        openSection(main, 1);
        openSection(main, 0);
        assertTrue(Host.until(() -> text(main, R.id.teamName).equals(main.getString(R.string.MENU_SELECT_TEAM_TITLE))));
    }

    @Test
    public void sectionPickedJustBeforeTheAppIsLeftStillOpens() {
        String name = unique("lea");
        GameServer.addPlayer(name, "password", name, 1);
        MainActivity main = login(name, "password");
        // The shadow clicks the row directly, without waiting for the drawer to close, so the
        // state is saved while the section change is still pending.
        Shadows.shadowOf((ListView) main.findViewById(R.id.listview)).performItemClick(1);
        new Instrumentation().callActivityOnSaveInstanceState(main, new Bundle()); // home pressed within 250 ms
        // The chosen section must still open after the state was saved.
        assertTrue(Host.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TableFragment));
    }

    @Test
    public void premiumAccountHasNoUpgradeRowAndTheRowsAfterItMoveUp() {
        String name = unique("pia");
        GameServer.setPremium(GameServer.addPlayer(name, "password", name, 1));
        MainActivity main = login(name, "password");
        // A premium account has no upgrade row, so Settings moves up from row 4 to row 3, and each
        // row after it moves up one.
        assertEquals(Arrays.asList("Spela", "Topplistor", "Skicka in en fråga", "Inställningar", "Kontakt",
                "Om Fotbollskampen", "Logga ut"), rows(main));
        assertTrue(openSection(main, 3) instanceof SettingsFragment);
        assertTrue(Host.until(() -> "Inställningar".equals(main.getSupportActionBar().getTitle())));
    }
}
