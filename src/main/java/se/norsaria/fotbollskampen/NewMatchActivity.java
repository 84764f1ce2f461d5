/*
 * Drives the new-match screen. After its views are set, it restyles the random-opponent button
 * based on how many unfinished matches the signed-in account has. It also shows a premium team's
 * chosen background, preferring a cached image file. Other actions open the search, loading-match
 * or invite screens. For Facebook friends it loads the account profile into acc and starts a
 * Facebook login when no profile is current; on success it sends the token to the server, stores
 * the returned social auth on acc and opens the friends list.
 */
package se.norsaria.fotbollskampen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;

import org.json.JSONObject;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.adapters.FBFriendsAdapter;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

public class NewMatchActivity
    extends BaseABActivity
{

    FKPreferences_ prefs;
    ImageView background;
    Button randomButton;
    Button fbFriends;
    protected Dao<Session, Long> sessionDao;
    protected Dao<Account, Long> accountDao;
    protected Dao<Team, Long> teamDao;
    Account acc;
    Handler handler = new Handler();
    FBFriendsAdapter adapter;
    CallbackManager callbackManager;

    protected void afterViews() {
        try {
            // userId is stored as an Integer and widened to the long DAO key. A missing account row
            // (null) leaves the button as it is.
            Account acc = this.accountDao.queryForId(((long) this.prefs.userId().get().intValue()));
            int maxMatches;
            // The two literals never match, so the else branches give maxMatches 5 and
            // premiumMatches 30.
            if ("Fotbollskampen".equals("Trivia40")) {
                maxMatches = 10;
            } else {
                maxMatches = (5);
            }
            int premiumMatches;
            if ("Fotbollskampen".equals("Trivia40")) {
                premiumMatches = 30;
            } else {
                premiumMatches = (30);
            }
            // Counts this user's sessions whose state_context is anything but ENDED. For example,
            // 5 such sessions on an account with no badge image reach maxMatches and the button
            // turns gold, while a badged account keeps its style until 30.
            int numberOfMatches = ((int) this.sessionDao.queryBuilder().where().eq("account_id", this.prefs.userId().get()).and().ne("state_context", "ENDED").countOf());
            if (acc.getBadge_image_name() == null) {
                if (numberOfMatches >= maxMatches) {
                    randomButton.setBackgroundResource(R.drawable.goldbutton_rounded);
                }
            } else {
                if (numberOfMatches >= premiumMatches) {
                    randomButton.setBackgroundResource(R.drawable.graybutton);
                }
            }
        } catch (SQLException | NullPointerException e) {
            e.printStackTrace();
        }
        enableHomeAsUp();
        try {
            Account acc = this.accountDao.queryForId(((long) this.prefs.userId().get().intValue()));
            // The background applies only to premium accounts whose team id is not 0.
            if (((acc.is_premium()&&(acc.getTeam()!= 0)))) {
                Team t = this.teamDao.queryForId(((long) acc.getTeam()));
                String filename = "";
                try {
                    // Takes the text after the last '/' of the image path as the cache file name,
                    // e.g. "img/stadium.png" gives "stadium.png"; on error, filename stays empty.
                    filename = t.getSelected_background().getImage().substring((t.getSelected_background().getImage().lastIndexOf('/')+ 1), t.getSelected_background().getImage().length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                File cacheFile = getCacheImageFile(filename);
                // A cached copy is loaded from disk; otherwise Picasso fetches the remote image.
                // The default background drawable shows while loading and on failure.
                if (cacheFile.exists()) {
                    Picasso.with(this).load(cacheFile).placeholder(R.drawable.background).error(R.drawable.background).into(background);
                } else {
                    Picasso.with(this).load(t.getSelected_background().getImage()).placeholder(R.drawable.background).error(R.drawable.background).into(background);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps the soft keyboard hidden when this screen is shown.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    protected void searchOpponentClicked() {
        SearchPlayerActivity_.intent(this).start();
    }

    public void RandomOpponent() {
        LoadingMatchActivity_.intent(this).start();
        // Finishing removes this screen from the back stack, so returning from the match skips it.
        this.finish();
    }

    public void invite() {
        InviteActivity_.intent(this).start();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The SDK is initialised before the CallbackManager is created and the login callback is
        // registered on it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // The access token string goes to fbConnect, which relies on acc having been
                // loaded by friends().
                fbConnect(loginResult.getAccessToken().getToken());
                Log.e("", "success");
            }

            @Override
            public void onCancel() {
                Log.e("", "cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                exception.printStackTrace();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("debug", "newmatch onActivityResult!");
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result to callbackManager is what triggers the onSuccess, onCancel or
        // onError callbacks registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    protected void friends() {
        try {
            // Network and HTTP errors are only printed, which leaves acc at its previous value,
            // possibly null.
            acc = api.getMyProfile();
        } catch (ResourceAccessException | HttpServerErrorException | HttpClientErrorException e) {
            e.printStackTrace();
        }
        // With no current Facebook profile the login flow starts instead; its result returns
        // through onActivityResult, and on success fbConnect opens the friends list.
        if (Profile.getCurrentProfile() == null) {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
        } else {
            FbFriendsActivity_.intent(this).start();
        }
    }

    public void fbConnect(String token) {
        try {
            // The body sent is {"access_token": token}.
            JSONObject json = new JSONObject();
            json.put("access_token", token);
            Account a = api.facebookConnect(json.toString());
            // Only social_auth is copied from the server's reply onto the locally held account
            // before it is saved.
            acc.setSocial_auth(a.getSocial_auth());
            accountDao.createOrUpdate(acc);
            Log.e("", ("acc: "+ acc.getSocial_auth().size()));
            FbFriendsActivity_.intent(this).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
