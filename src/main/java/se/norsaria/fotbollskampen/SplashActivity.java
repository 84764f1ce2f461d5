/*
 * Runs the app's launch screen: with no saved token it opens the login screen, otherwise it
 * restores the token and refreshes local data before entering the main screen. goToLogin decides
 * the route and starts downloadDatabase on a background thread. That method fetches the server
 * config, then the trivia and leaderboard database files, each sent with its stored ETag and
 * written to disk only on a 200 reply. It then loads teams if none are stored, and fetches the
 * profile, which opens MainActivity on success or shows a dialog whose OK button runs goToLogin
 * again.
 */
package se.norsaria.fotbollskampen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.j256.ormlite.dao.Dao;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.OrmLiteQuestionHelper;
import se.norsaria.fotbollskampen.helpers.OrmLiteStatisticsHelper;
import se.norsaria.fotbollskampen.helpers.SimpleCrypto;

@EActivity(R.layout.activity_splash)
public class SplashActivity extends BaseABActivity {

    @ViewById
    ImageView banner;

    @ViewById
    ProgressBar progress;

    @ViewById
    LinearLayout small_images;

    @ViewById
    TextView loadingText;

    @Pref
    FKPreferences_ prefs;

    /**
     * Built while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread, which the background download relies on to touch the progress bar.
     */
    Handler handler = new Handler();

    protected Dao<FKBackground, Long> backgroundDao;
    protected Dao<Account, Long> accountDao;
    protected Dao<Category, Long> categoryDao;

    @AfterViews
    protected void afterViews() {
        // Runs first, so both helpers are closed before downloadDatabase can delete and rewrite
        // trivia.db or lb.db.
        closeDatabaseHelpers();

        // Any flavor other than "Fotbollskampen" hides the banner and small images; GONE frees the
        // banner's space, while INVISIBLE keeps the row's space in the layout.
        if (!BuildConfig.FLAVOR.equals("Fotbollskampen")) {
            banner.setVisibility(View.GONE);
            small_images.setVisibility(View.INVISIBLE);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        goToLogin();
    }


    /**
     * Runs on a background thread; isFinishing is checked first, so a download queued just after
     * startLogin has called finish does nothing.
     */
    @Background
    public void downloadDatabase() {
        if (!isFinishing()) {
            try {
                Config config = apiServer.getConfig();
                // Only download when the ETag has changed
                apiDB.setHeader("If-None-Match", prefs.etag().get());

                // With If-None-Match set, only a 200 reply carries a new file; any other status
                // skips the write and leaves the stored ETag unchanged.
                ResponseEntity<byte[]> response = apiDB.downloadDatabase(config.getTrivia_db_url());

                Log.d("download", "response: " + response.getStatusCode());

                if (response.getStatusCode() == HttpStatus.OK) {
                    Log.e("", "Response OK!1" + prefs.etag().get());
                    showProgressBar(true);

                    // getDir creates "app_databases" inside the app data directory, so its parent
                    // is that data directory and the target becomes <dataDir>/databases/trivia.db.
                    File dbDir = getDir("databases", MODE_PRIVATE);
                    String dbPath = dbDir.getParentFile().getAbsolutePath();
                    File file = new File(dbPath + "/databases/", "trivia.db");
                    BufferedOutputStream stream = null;
                    try {
                        // mkdirs creates the databases directory and also a directory at the file
                        // path itself; the exists/delete step removes whatever is at that path so
                        // FileOutputStream can create a new file.
                        file.mkdirs();
                        if (file.exists())
                            file.delete();
                        stream = new BufferedOutputStream(new FileOutputStream(file));
                        stream.write(response.getBody());
                        stream.flush();
                        // The ETag is stored only after the write and flush succeed; on an
                        // IOException the old tag stays, so the next launch asks for the file
                        // again.
                        prefs.etag().put(response.getHeaders().getETag());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.setProgress(50);
                        }
                    });
                    releaseHelper();
                }
                // The leaderboard repeats the trivia steps with its own stored ETag, so each file
                // is refreshed independently.
                apiDB.setHeader("If-None-Match", prefs.LeaderBoardetag().get());
                ResponseEntity<byte[]> LeaderboardBytes;
                LeaderboardBytes = apiDB.downloadLeaderBoard(config.getLeaderboard_db_url());

                if (LeaderboardBytes.getStatusCode() == HttpStatus.OK) {
                    try {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showProgressBar(true);
                                progress.setProgress(50);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("", "Response OK!" + prefs.LeaderBoardetag().get());


                    File dbDir = getDir("databases", MODE_PRIVATE);
                    String dbPath = dbDir.getParentFile().getAbsolutePath();
                    File file = new File(dbPath + "/databases/", "lb.db");


                    BufferedOutputStream stream = null;
                    try {
                        file.mkdirs();
                        if (file.exists())
                            file.delete();

                        stream = new BufferedOutputStream(new FileOutputStream(file));
                        stream.write(LeaderboardBytes.getBody());
                        stream.flush();
                        prefs.LeaderBoardetag().put(LeaderboardBytes.getHeaders().getETag());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    releaseHelper();
                    initJson(config.getStatistics_url(), prefs.userId().get().intValue());
                    showProgressBar(false);
                }
            } catch (RestClientException e) {
                showProgressBar(false);
                e.printStackTrace();
            }


            // If stored teams exist only the profile is fetched; an empty table first runs
            // fetchTeams, and a query failure falls back to the profile alone.
            try {
                if (baseTeamDao.queryForAll().size() != 0)
                {
                    fetchProfile();
                } else {
                    fetchTeams();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                fetchProfile();
            }
        }
    }

    public void getStatistics() {
    }

    /**
     * Called from the background thread in downloadDatabase, so downloadEssentialData runs there,
     * and fetchProfile is queued as its own background task.
     */
    public void fetchTeams() {
        downloadEssentialData();
        fetchProfile();
    }

    /**
     * Entry point from afterViews and from the OK buttons of both error dialogs, so pressing OK
     * retries the whole startup sequence.
     */
    public void goToLogin() {
        if (prefs.token().get().isEmpty()) {
            if (!isFinishing()) {
                startLogin();
            }
        } else {
            // The token is stored encrypted and decrypted into the shared static field used by
            // later requests.
            FKApplication.TOKEN = SimpleCrypto.decrypt(prefs.token().get());
            prefs.refresh().put(true);

            //Check if we can see any questions
            if (isQuestionDBEmpty())
            {
                prefs.etag().put("");
            }

            if (isStatsEmpty()) {
                prefs.LeaderBoardetag().put("");
            }

            // When both local stores are empty the saved login is wiped, including the Facebook
            // session, and the login screen opens; startLogin calls finish, so the
            // downloadDatabase call below then returns at its isFinishing check.
            if (isQuestionDBEmpty() && isStatsEmpty()) {
                prefs.token().put("");
                FKApplication.TOKEN = "";
                prefs.userId().put(0);
                try {
                    FacebookSdk.sdkInitialize(getApplicationContext());
                    LoginManager.getInstance().logOut();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startLogin();
            }

            downloadDatabase();
        }
    }

    @Background
    protected void fetchProfile() {
        try {
            Account account = api.getMyProfile();
            String jsonAccount = api.getMyProfileString();
            Log.e("", "account: " + jsonAccount);
            // A stored account with the same id keeps its sound and update-team flags, so the
            // server copy does not overwrite these local settings.
            Account oldAccount = accountDao.queryForId((long) account.getId());
            if (oldAccount != null) {
                account.setIs_sound_disabled(oldAccount.isIs_sound_disabled());
                account.setUpdate_team(oldAccount.isUpdate_team());
            }

            Account.save(account, accountDao, backgroundDao);

        } catch (ResourceAccessException | HttpClientErrorException | HttpServerErrorException e) {
            // A network error whose message contains "503" shows the maintenance dialog, any other
            // shows the connection dialog; both return without opening MainActivity.
            if (e.getMessage().contains("503")) {
                //router server maintenance
                e.printStackTrace();
                alertMaintenance();
            } else {
                e.printStackTrace();
                alert();
            }
            return;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        proceedToMain();
    }

    @UiThread
    protected void proceedToMain() {
        if (!isFinishing()) {
            MainActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
            Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod("Autologin"));
            finish();
        }
    }

    public void startLogin() {
        if (!isFinishing()) {
            StartActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
            finish();
        }
    }

    @UiThread
    public void alert() {
        if (!isFinishing()) {
            AlertDialog.Builder d = new AlertDialog.Builder(this);
            d.setMessage(getString(R.string.ROUTER_INTERNET_CONNECTION_ERROR));
            d.setPositiveButton(getString(R.string.OK_BUTTON_TITLE),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToLogin();
                        }
                    });

            final AlertDialog alertDialog = d.create();
            alertDialog.show();
        }
    }

    @UiThread
    @Override
    public void showGoToPlay() {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setMessage(getString(R.string.UPGRADE_ERROR_TITLE_ANDROID));
        d.setPositiveButton(getString(R.string.OK_BUTTON_TITLE),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String appName = "se.norsaria.fotbollskampen";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + appName));
                        startActivity(intent);
                    }
                });

        final AlertDialog alertDialog = d.create();
        alertDialog.show();

    }

    @UiThread
    public void showProgressBar(boolean isShow) {
        if (!isFinishing()) {
            if (isShow) {
                progress.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
            }
        }
    }

    @UiThread
    public void alertMaintenance() {
        if (!isFinishing()) {
            AlertDialog.Builder d = new AlertDialog.Builder(this);
            d.setMessage(getString(R.string.ROUTER_SERVER_MAINTENANCE_ERROR));
            d.setPositiveButton(getString(R.string.OK_BUTTON_TITLE),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToLogin();
                        }
                    });

            final AlertDialog alertDialog = d.create();
            alertDialog.show();
        }
    }

    // Closes the question and statistics database helpers
    public void closeDatabaseHelpers() {

        Log.e("", "ondestroy");
        OrmLiteQuestionHelper.getHelper(getApplicationContext()).close();
        OrmLiteStatisticsHelper.getHelper(getApplicationContext()).close();

    }

}
