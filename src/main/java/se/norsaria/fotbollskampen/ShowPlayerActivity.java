/*
 * Shows the player named in the launching intent and sends a challenge to that player when the
 * button is clicked. sendChallenge loads the current account by the stored user id, builds a JSON
 * body with the player id and the account's settings, posts it through apiServer, logs an Answers
 * event, and then replaces this screen with MainActivity_.
 */
package se.norsaria.fotbollskampen;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

public class ShowPlayerActivity extends BaseABActivity {

    protected Dao<Account, Long> accountDao;

    Button challenge;

    TextView name;

    FKPreferences_ prefs;

    long playerId;

    public void afterViews() {
        Intent intent = getIntent();
        // A missing "playerId" extra yields 0, and a challenge would then be sent for id 0.
        playerId = intent.getLongExtra("playerId", 0);
        name.setText(intent.getStringExtra("display_name"));
        challenge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChallenge(playerId);
            }
        });
    }

    public void sendChallenge(Long playerId) {
        try {
            Account user;
            user = accountDao.queryForId((long) prefs.userId().get());
            // With playerId 42 the body is
            // {"players":[42],"settings":{"comments_enabled":1,"display_name":...}}.
            JSONObject jsonBody = new JSONObject();
            JSONObject settings = new JSONObject();
            // The boolean is sent as 1 or 0, not as a JSON boolean.
            settings.put("comments_enabled", user.is_comments_enabled()?1:0);
            settings.put("display_name", user.getDisplay_name());
            JSONArray array = new JSONArray();
            array.put(playerId);
            jsonBody.put("players", array);
            jsonBody.put("settings", settings);
            ResponseEntity<String> answer =
                    apiServer.challengePlayer(jsonBody.toString());
            Answers.getInstance().logCustom(new CustomEvent("Challenge player"));
            Log.d("", "answer: " + answer.getStatusCode().toString());
            Intent gameIntent = new Intent(getApplicationContext(), MainActivity_.class);
            // finish comes before startActivity, so Back from the game screen does not return to
            // this player.
            finish();
            startActivity(gameIntent);
        } catch (JSONException | SQLException e) {
            e.printStackTrace();
        }
    }
}
