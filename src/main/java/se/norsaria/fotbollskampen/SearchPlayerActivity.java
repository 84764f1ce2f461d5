package se.norsaria.fotbollskampen;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.adapters.SearchPlayerAdapter;
import se.norsaria.fotbollskampen.api.FKResponse;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

/**
 * Searches players by name and challenges the player picked from the result list.
 */
public class SearchPlayerActivity extends BaseABActivity {

    FKPreferences_ prefs;

    SearchPlayerAdapter adapter;

    ListView playerlist;

    SearchView search;

    ImageView background;

    protected Dao<Account, Long> accountDao;
    protected Dao<Team, Long> teamDao;

    /**
     * Runs from SearchPlayerActivity_.onViewChanged, once the views, prefs, adapter and DAOs are
     * set. A search starts when the query is submitted; tapping a player challenges that player.
     */
    public void afterViews() {
        enableHomeAsUp();
        setTeamBackground(accountDao, teamDao, prefs, background);

        playerlist.setAdapter(adapter);
        playerlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                challenge(adapter.getItem(position));
            }
        });

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search.clearFocus();
                getQuery(query.trim());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    /**
     * Runs on a background thread. An empty result hides the list and shows the no-results toast.
     */
    public void getQuery(String query) {
        try {
            FKResponse<Player> players = api.searchPlayer(query);
            setList(players.getResults());
            if (players.getResults().length == 0) {
                setGone();
                failed(1);
            } else {
                setvisible();
            }
        } catch (ResourceAccessException | HttpClientErrorException | HttpServerErrorException e) {
            e.printStackTrace();
            failed(0);
        }
    }

    /**
     * Shows the players found, leaving out the signed-in account, which cannot challenge itself.
     */
    public void setList(Player[] list) {
        ArrayList<Player> players = new ArrayList<Player>();
        for (Player p : list) {
            if (p.getId() != prefs.userId().get())
                players.add(p);
        }
        adapter.init(players);
        adapter.notifyDataSetChanged();
    }

    public void setvisible() {
        playerlist.setVisibility(View.VISIBLE);
    }

    public void setGone() {
        playerlist.setVisibility(View.GONE);
    }

    /**
     * Runs on a background thread. The request body is the one the profile's challenge sends. On
     * status 200 the main screen comes back with its match list due for a refresh.
     */
    public void challenge(Player player) {
        try {
            Account acc = accountDao.queryForId((long) prefs.userId().get());
            JSONObject challenge = new JSONObject();
            JSONObject settings = new JSONObject();
            // The API expects the comments flag as 1 or 0, not as a boolean.
            settings.put("comments_enabled", prefs.enableComments().get() ? 1 : 0);
            settings.put("display_name", acc.getDisplay_name());
            settings.put("team_id", acc.getTeam());
            challenge.put("settings", settings);
            JSONArray players = new JSONArray();
            players.put(player.getId());
            challenge.put("players", players);
            ResponseEntity<String> answer = apiServer.challengePlayer(challenge.toString());
            Answers.getInstance().logCustom(new CustomEvent("Challenge player"));

            if (answer.getStatusCode().value() == 200) {
                prefs.lastRefresh().put(0L);
                MainActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                finish();
            }
        } catch (HttpClientErrorException e) {
            // 400 means the player is already challenged and 402 that the open-match limit is
            // reached.
            e.printStackTrace();
            if (e.getStatusCode().value() == 400) {
                failed(2);
            } else if (e.getStatusCode().value() == 402) {
                failed(3);
            } else {
                failed(0);
            }
        } catch (ResourceAccessException | HttpServerErrorException | JSONException | SQLException e) {
            e.printStackTrace();
            failed(0);
        }
    }

    /**
     * 0 is a connection error, 1 no players found, 2 already challenged, 3 the open-match limit.
     */
    public void failed(int status) {
        String message = "";
        switch (status) {
            case 0:
                message = getString(R.string.ROUTER_INTERNET_CONNECTION_ERROR);
                break;
            case 1:
                message = getString(R.string.LEADERBOARD_NO_RESULTS_TITLE);
                break;
            case 2:
                message = getString(R.string.GAME_SCOREBOARD_HAS_ALREADY_CHALLENGED_PLAYER_ERROR);
                break;
            case 3:
                message = getString(R.string.BECOME_PREMUM_BECAUSE_LIMIT_REACHED_TITLE, 20);
                break;
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
