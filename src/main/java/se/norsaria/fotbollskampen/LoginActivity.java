/*
 * Runs the sign-in screen. It enables the login button once both fields hold at least three
 * characters, sends the trimmed credentials as JSON, keeps the returned token, and on a status
 * containing "200" fetches and saves the user's profile. After that it stores the encrypted token,
 * refreshes the trivia and leaderboard databases and the statistics, then opens MainActivity_ and
 * closes itself. Network steps expect to run off the main thread and the dialog and toast steps on
 * it; LoginActivity_ sends each call to its thread. The progress field is shared: login() and
 * startDownloadSpinner() replace it, and removeSpinner() and stopDownloadSpinner() dismiss it.
 */
package se.norsaria.fotbollskampen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.comscore.analytics.comScore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.SimpleCrypto;
import se.norsaria.fotbollskampen.helpers.TrackingHelper;

public class LoginActivity extends BaseABActivity {
    FKPreferences_ prefs;

    /**
     * Profile from getAccountDetails; downloadDatabase later reads its team id, so it must be set
     * before the download runs.
     */
    Account account;

    ProgressDialog progress;

    EditText username;

    EditText password;

    ImageView cmore;

    Button login;

    /**
     * Set by LoginActivity_.init_; each stays null if its DAO could not be created.
     */
    protected Dao<Account,Long> accountDao = null;
    protected Dao<FKBackground, Long> backgroundDao = null;
    protected Dao<Team, Long> teamDao = null;

    /**
     * Called once the views are bound. checkIfReady runs before the watcher is attached, so the
     * button already matches any text the fields hold.
     */
    protected void afterViews() {
        enableHomeAsUp();

        // The cmore image is shown only in the Fotbollskampen flavor.
        if (!BuildConfig.FLAVOR.equals("Fotbollskampen")) {
            cmore.setVisibility(View.GONE);
        }
        checkIfReady();

        username.addTextChangedListener(textWatcher);
        password.addTextChangedListener(textWatcher);
    }

    /**
     * Handler for the login button. The fields are trimmed here but not in checkIfReady, so "   "
     * enables the button yet is empty here and gives the unknown-error toast without any request.
     */
    public void login() {
        String uname = username.getText().toString().trim();
        String pw = password.getText().toString().trim();
        if (!uname.isEmpty() && !pw.isEmpty()) {
            // Kept in progress so failed() or removeSpinner() can dismiss it later.
            progress = ProgressDialog.show(this, getString(R.string.LOGIN_LOGGING_IN_TOAST), getString(R.string.PLEASE_WAIT), true);

            initAuth();
        } else {
            failed(2);
        }
    }

    /**
     * Runs on a background task through LoginActivity_. Failure codes: 0 for a 4xx response, 1 for
     * no connection, 2 for a 5xx response or a body without a token.
     */
    public void initAuth() {
        // Reads and trims the fields again into user and pass instead of taking login()'s values.
        user = username.getText().toString().trim();
        pass = password.getText().toString().trim();
        ResponseEntity<String> response = null;
        try {
            JSONObject credentials = new JSONObject();
            credentials.put("username", user);
            credentials.put("password", pass);
            String json = credentials.toString();
            response = api.login(json);
            JSONObject object = new JSONObject(response.getBody());

            // Stored with a "token " prefix: a body {"token":"abc"} gives "token abc", and
            // success() encrypts this whole string into prefs.
            FKApplication.TOKEN = "token " + object.getString("token");

            // HttpStatus.toString starts with the numeric code, so OK becomes "200 OK".
            if (!response.getStatusCode().toString().isEmpty()) {
                Log.d("","inne i httpcode!=null");
                httpcode = response.getStatusCode().toString();
            }
        } catch (ResourceAccessException e) {
            // No response at all, for example no network, maps to the connection message.
            e.printStackTrace();
            failed(1);
        } catch (HttpClientErrorException e) {
            failed(0);
            e.printStackTrace();
        } catch (JSONException e) {
            // Raised when the body is not JSON or lacks "token"; this happens before httpcode is
            // set.
            e.printStackTrace();
            failed(2);
        } catch (HttpServerErrorException e) {
            e.printStackTrace();
            failed(2);
        }

        // Only a stored status containing "200" goes on. For example, "201 CREATED" does not
        // match, so the token is kept but the profile is not fetched.
        if (httpcode.contains("200")) {
            getAccountDetails();
        }
    }
    /**
     * Status text of the last login response, such as "200 OK". It is a field, so it keeps its
     * value between attempts; it starts as "0", which never matches.
     */
    String httpcode = "0";
    /**
     * Last step of a login. If encrypting or storing the token throws, downloadDatabase is skipped
     * and only the spinner is removed.
     */
    public void success() {
        Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("Normal")
        );
        try {
            prefs.refresh().put(true);
            prefs.token().put(SimpleCrypto.encrypt(FKApplication.TOKEN));
            downloadDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        removeSpinner();
    }

    /**
     * Any code other than 0, 1 or 2 returns before removeSpinner, so the dialog stays and no toast
     * appears.
     */
    public void failed(int response) {
        String temp = "";
        switch (response) {
            case 0:
                temp = getString(R.string.LOGIN_WRONG_USERNAME_PASSWORD_ERROR);
                break;
            case 1:
                temp = getString(R.string.ROUTER_INTERNET_CONNECTION_ERROR);
                break;
            case 2:
                temp = getString(R.string.LOGIN_UNKNOWN_ERROR);
                break;
            default:
                return;
        }
        removeSpinner();

        Toast toast = Toast.makeText(getApplicationContext(), temp, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Order after a 200 login: store the user id, save the account, fetch the essential data, then
     * success(). A failed profile fetch or save shows the unknown-error message instead. This must
     * run on a background thread, because downloadEssentialData checks for one.
     */
    public void getAccountDetails() {
        try {
            account = api.getMyProfile();
            // The user id is stored before the save, so it stays in prefs even when the save
            // throws.
            prefs.userId().put(account.getId());
            Account.save(account, accountDao, backgroundDao);
        } catch (Exception e) {
            e.printStackTrace();
            failed(2);
            return;
        }
        // Extra tracking only in the Trivia40 flavor: a comScore label, app measurement setup,
        // then a logon event with the username.
        if (BuildConfig.FLAVOR.equals("Trivia40")) {
            comScore.setAutoStartLabel("Login","Classic");
            TrackingHelper.configureAppMeasurement(LoginActivity.this);
            TrackingHelper.trackLogonEvent(account.getUsername(),"clasico");
        }
        // Called directly, so it runs on this method's thread; success() follows only after it
        // returns.
        downloadEssentialData();
        success();
    }

    public void removeSpinner() {
        // progress is null until a dialog has been shown. For example, a first tap with empty
        // fields reaches failed(2) with no dialog.
        if (progress != null) {
            progress.dismiss();
        }
    }

    String user;
    String pass;
    /**
     * Called by LoginActivity_'s local broadcast receiver. Because the comparison starts from the
     * literal, a missing "data" extra (null) does nothing.
     */
    public void killswitchReceiver(Intent intent) {
        String killswitch = intent.getStringExtra("data");
        if ("KILLSWITCH_LOGIN".equals(killswitch))
            finish();
    }
    public void forgotpassword() {
        // Drops one counted reference to the shared ORMLite helper before opening the
        // forgot-password screen; this activity is not finished.
        OpenHelperManager.releaseHelper();
        ForgotPasswordActivity_.intent(this).start();
    }

    /**
     * Created with the activity on the main thread, so runnables posted from the background
     * download run on the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Fetches the trivia and leaderboard databases with ETag checks, then the statistics. It
     * always ends by opening MainActivity_ and finishing, even after an HTTP error or a lost
     * connection.
     */
    public void downloadDatabase(){
        Log.e("", "downloading DB");
        try{
            final Runnable r = new Runnable() {
                public void run() {
                    startDownloadSpinner();
                }
            };
            // Posted instead of called, so the dialog is created on the main thread;
            // stopDownloadSpinner is posted the same way at the end.
            handler.post(r);
            Config config = apiServer.getConfig();

            // Only replace the local trivia database when the server has a newer one
            apiDB.setHeader("If-None-Match", prefs.etag().get());
            ResponseEntity<byte[]> result = apiDB.downloadDatabase(config.getTrivia_db_url());
            Log.d("download", "response: " + result.getStatusCode());

            // Any other status, such as 304 Not Modified, leaves the stored file and ETag as they
            // are.
            if (result.getStatusCode() == HttpStatus.OK) {
                Log.e("", "Response OK!1" + prefs.etag().get()+"");
                File dir = getDir("databases", MODE_PRIVATE);
                // getDir("databases") returns the app_databases folder. Its parent is the app data
                // folder, so the file ends up at <data>/databases/trivia.db.
                File file =  new File(dir.getParentFile().getAbsolutePath() + "/databases/", "trivia.db");

                BufferedOutputStream bout = null;
                try {
                    // mkdirs on the file path creates the parent folders plus an empty folder
                    // named trivia.db. The exists/delete step removes that folder, or an older
                    // database file, so FileOutputStream can create the file.
                    file.mkdirs();
                    if (file.exists())
                        file.delete();
                    FileOutputStream fos = new FileOutputStream(file);
                    bout = new BufferedOutputStream(fos);
                    bout.write(result.getBody());
                    bout.flush();
                    // The ETag is saved only after the bytes are written and flushed. An
                    // IOException skips it, so the next login asks for the file again.
                    prefs.etag().put(result.getHeaders().getETag());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (bout != null) {
                        try {
                            bout.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                progress.setProgress(50);
            }

            // Same steps for the leaderboard, with its own ETag and file lb.db. This runs even
            // when the trivia database was unchanged.
            apiDB.setHeader("If-None-Match", prefs.LeaderBoardetag().get());
            ResponseEntity<byte[]> leaderboardResult = apiDB.downloadLeaderBoard(config.getLeaderboard_db_url());

            if (leaderboardResult.getStatusCode() == HttpStatus.OK) {
                Log.e("", "Response OK!" + prefs.LeaderBoardetag().get()+"");
                File dir = getDir("databases", MODE_PRIVATE);
                File file =  new File(dir.getParentFile().getAbsolutePath() + "/databases/", "lb.db");

                BufferedOutputStream bout = null;
                try {
                    file.mkdirs();
                    if (file.exists())
                        file.delete();
                    FileOutputStream fos = new FileOutputStream(file);
                    bout = new BufferedOutputStream(fos);
                    bout.write(leaderboardResult.getBody());
                    bout.flush();
                    prefs.LeaderBoardetag().put(leaderboardResult.getHeaders().getETag());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (bout != null) {
                        try {
                            bout.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            try {
                // Statistics errors are caught here, so the spinner is still stopped. Team
                // statistics are fetched only for a non-zero team id.
                initJson(config.getStatistics_url(), prefs.userId().get());
                if (account.getTeam() != 0)
                    initTeamJson(config.getTeam_statistics_url(), account.getTeam());
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Runnable r1 = new Runnable() {
                public void run() {
                    stopDownloadSpinner();
                }
            };
            handler.post(r1);
        } catch (HttpClientErrorException | HttpServerErrorException e) {
            e.printStackTrace();
        } catch (ResourceAccessException e1){
            e1.printStackTrace();
        }
        // Reached on success and after each caught network error, so the app opens with whatever
        // databases are on disk.
        MainActivity_.intent(this).start();
        finish();
    }
    public void stopDownloadSpinner() {
        progress.dismiss();
    }
    public void startDownloadSpinner() {
        // Replaces progress with a new dialog, so later dismiss calls act on this one.
        progress = ProgressDialog.show(this, getString(R.string.ROUTER_READING_DATA), getString(R.string.PLEASE_WAIT), true);
    }

    /**
     * beforeTextChanged sees the old text and onTextChanged the new text; because onTextChanged
     * runs last, the button ends up matching the text after each edit.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            checkIfReady();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkIfReady();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public void checkIfReady() {
        // Lengths are not trimmed, and each field needs at least 3 characters. For example, "ab"
        // keeps the button unclickable at 70% alpha, while "abc" enables it.
        if (username.getText().toString().length() > 2 && password.getText().length() > 2) {
            login.setClickable(true);
            login.setAlpha(1.0F);
        } else {
            login.setClickable(false);
            login.setAlpha(0.7F);
        }
    }
}
