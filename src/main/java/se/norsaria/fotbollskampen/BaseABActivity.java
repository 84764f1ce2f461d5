/*
 * Base Android activity that other screens extend to share REST clients, local ORMLite databases,
 * analytics hooks and team background images. initApi configures the injected REST clients, and
 * downloadEssentialData then copies levels and every page of teams into the Level, Team and
 * FKBackground DAOs. The question and statistics helpers are opened lazily by getHelper and
 * getStatisticsHelper; onResume and releaseHelper reset them, and every quiz and leaderboard query
 * goes through them. initJson and initTeamJson fetch statistics JSON, parse it with Jackson, and
 * write it first to the category tables and then to the leaderboard rows. setBackground looks for
 * an image in a one-entry bitmap cache held on FKApplication, then in a file in the app cache
 * directory, and finally downloads it, using initSocketFactory for HTTPS.
 */
package se.norsaria.fotbollskampen;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import com.comscore.analytics.comScore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.http.converter.StringHttpMessageConverter;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Answer;
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.CategoryData;
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.PlayerStatistics;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.Objects.Stats;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.Objects.TeamCategoryData;
import se.norsaria.fotbollskampen.Objects.TeamStatistics;
import se.norsaria.fotbollskampen.Objects.Team_stats;
import se.norsaria.fotbollskampen.api.CustomHttpRequestFactory;
import se.norsaria.fotbollskampen.api.CustomHttpRequestFactoryStats;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases;
import se.norsaria.fotbollskampen.api.FKInterfacePush;
import se.norsaria.fotbollskampen.api.FKInterfaces;
import se.norsaria.fotbollskampen.api.FKInterfacesJson;
import se.norsaria.fotbollskampen.api.FKInterfacesServer;
import se.norsaria.fotbollskampen.api.FKResponse;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;
import se.norsaria.fotbollskampen.helpers.OrmLiteQuestionHelper;
import se.norsaria.fotbollskampen.helpers.OrmLiteStatisticsHelper;
import se.norsaria.fotbollskampen.helpers.TrackingHelper;

/**
 * Base activity which sets up the REST clients and creates an SSL socket factory from the
 * bundled keystore.
 *
 */
public class BaseABActivity extends ActionBarActivity {

    /**
     * Client for levels and teams. It is not assigned here, so a subclass must set it: initApi
     * dereferences it without a null check, and downloadEssentialData only logs the failure if it
     * is unset.
     */
    protected FKInterfaces api;
    protected FKInterfacesServer apiServer;
    /**
     * These three DAOs are used only by downloadEssentialData and must be assigned by the subclass
     * before it runs.
     */
    protected Dao<Team, Long> baseTeamDao;
    protected Dao<FKBackground, Long> baseBackgroundDao;
    protected Dao<Level, Long> baseLevelDao;
    /**
     * Set only by enableHomeAsUp. It decides whether the home item finishes the activity.
     */
    private boolean homeAsUpEnabled = false;
    /**
     * Filled by initSocketFactory on success. It stays null after a failed build, so each later
     * call tries again.
     */
    private SSLSocketFactory sf = null;
    /**
     * Both helper fields are filled lazily and cleared in onResume and releaseHelper, so the next
     * query asks for a helper again.
     */
    OrmLiteQuestionHelper questionHelper;
    OrmLiteStatisticsHelper stathelper;
    ORMLiteHelper helper;
    /**
     * apijson serves initJson and initTeamJson. initApi gives apiPush a request factory but no
     * extra converter.
     */
    FKInterfacesJson apijson;
    FKInterfaceDatabases apiDB;
    FKInterfacePush apiPush;

    /**
     * Asks OpenHelperManager only the first time; later calls in this activity instance return the
     * stored helper.
     */
    public ORMLiteHelper getOrmliteHelper(){
        if (helper == null) {
            helper = OpenHelperManager.getHelper(this, ORMLiteHelper.class);
        }
        return helper;
    }

    /**
     * Shows the upgrade message with a single OK button, which opens the BuildConfig.Market
     * address through an ACTION_VIEW intent.
     */
    public void showGoToPlay() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
          alert.setMessage(getString(R.string.UPGRADE_ERROR_TITLE_ANDROID));
          alert.setPositiveButton(getString(R.string.OK_BUTTON_TITLE), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Intent in = new Intent(Intent.ACTION_VIEW);
            in.setData(Uri.parse(BuildConfig.Market));
            startActivity(in); } });
          AlertDialog alertDialog = alert.create();
          alertDialog.show();
    }

    public void sendStatistics(String userId){
        // Any failure, including an empty task list, is only logged. Example:
        // "se.norsaria.fotbollskampen.Main_Activity" becomes "MainActivity".
        try {
            // Class name of the top activity without the package prefix and without underscores
            String className = ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
                    .getRunningTasks(1).get(0).topActivity.getClassName()
                    .replace("se.norsaria.fotbollskampen.", "").replace("_", "");
            TrackingHelper.configureAppMeasurement(getParent());
            // Only the cleaned screen name and the user id are passed; the other four arguments
            // are null.
            TrackingHelper.sendStaticsWithScreen(null,null,null,null,className,userId);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Only the Trivia40 flavor reports screen statistics and marks comScore as in the foreground.
     * For every flavor, the helper fields are cleared so the next database call fetches fresh
     * helpers.
     */
    @Override
    public void onResume(){
        super.onResume();
        if(BuildConfig.FLAVOR.equals("Trivia40")) {
                sendStatistics(null);
                Log.e("comscore","onresume");
                Log.e("comscore","visitor: "+comScore.getVisitorID());
                comScore.setErrorHandlingEnabled(true);
                comScore.setDebug(true);
                comScore.onEnterForeground();
        }
        this.questionHelper = null;
        this.stathelper = null;
    }


    /**
     * The exit call pairs with onEnterForeground in onResume and runs for the same flavor only.
     */
    @Override
    public void onPause(){
        Log.e("comscore","onpause");
        super.onPause();
        if(BuildConfig.FLAVOR.equals("Trivia40"))
            comScore.onExitForeground();
    }

    protected void downloadEssentialData() {
        /**
         * Downloads essential data from backend and save it locally via ORMLite database.
         */
        try {
            // Levels are fetched before teams in the same try block, so a failure here means no
            // team page is requested.
            final FKResponse<Level> levels = api.getLevels();
            // callBatchTasks runs all createOrUpdate calls for this response as one ORMLite batch
            // rather than committing row by row.
            baseLevelDao.callBatchTasks(
                    new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Level l : levels.getResults())
                        baseLevelDao.createOrUpdate(l);
                    return null;
                }
            });

            // Paging starts at page 1 and goes on while the response has a next link. Example: if
            // page 1 and page 2 report a next link and page 3 does not, the loop requests pages 1,
            // 2 and 3, then stops.
            boolean hasNext = true;
            int page = 1;
            while (hasNext) {
                final FKResponse<Team> teams = api.getTeams(page);
                baseTeamDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (Team t : teams.getResults()) {
                            // The team's selected background is written before the team, so the
                            // background row already exists when the team row that refers to it is
                            // stored.
                            baseBackgroundDao.createOrUpdate(t.getSelected_background());
                            baseTeamDao.createOrUpdate(t);
                        }
                        return null;
                    }
                });

                // Only a null next link ends the loop; page is advanced either way.
                if (teams.getNext() != null)
                    hasNext = true;
                else
                    hasNext = false;
                page++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void initApi(){
        /*
        * Populate messageConverters with a UTF-8 StringHttpMessageConverter and set custom
        * http request factories on the REST clients.
        */
        this.api.getRestTemplate().getMessageConverters().add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));
        // api gets CustomHttpRequestFactory, while apiServer and apiPush each get a
        // CustomHttpRequestFactoryStats; all three are built with the application context.
        this.api.getRestTemplate().setRequestFactory(new CustomHttpRequestFactory(org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER, getApplicationContext()));
        this.apiServer.getRestTemplate().setRequestFactory(new CustomHttpRequestFactoryStats(org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER, getApplicationContext()));
        // Adding at index 0 puts the UTF-8 string converter ahead of the existing ones, and
        // RestTemplate uses the first converter that can handle a type. Each call adds another
        // converter, so calling initApi again stacks duplicates at the front.
        this.apiServer.getRestTemplate().getMessageConverters().add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));
        this.apiPush.getRestTemplate().setRequestFactory(new CustomHttpRequestFactoryStats(org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER, getApplicationContext()));
    }

    /**
     * Sets the flag before showing the arrow; without the flag, onOptionsItemSelected would pass
     * the home press to the superclass instead of finishing.
     */
    protected void enableHomeAsUp() {
        homeAsUpEnabled = true;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    /**
     * The home item finishes the activity only when home-as-up was enabled. Every other item, and
     * every item when the flag is off, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (homeAsUpEnabled) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * The image is looked up in three places in order: the in-memory bitmap, the file cache, and
     * the network. The cache key is the text after the last slash, so a src ending in /img/bg.png
     * gives the key bg.png.
     */
    public void setBackground(ImageView image, String src) {
        Bitmap bmp = null;
        try {
            Log.e("", "src: " + src);
            String filename = "";

            try {
                filename = src.substring(src.lastIndexOf('/')+1,src.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("debug", "filename: " + filename);

            bmp = FKApplication.teamBackgroundCache;

            // The memory cache counts as a hit only when it holds a bitmap and its name matches.
            // Otherwise the file cache is read, and its result replaces the memory entry even when
            // that result is null.
            if(bmp == null || !filename.equals(FKApplication.teamBackgroundCacheName)) {
                bmp = getCacheImage(filename);
                FKApplication.teamBackgroundCache = bmp;
                FKApplication.teamBackgroundCacheName = filename;
            }

            if (bmp == null) {
                InputStream input;

                URL url = new URL(src);

                if(src.contains("https://")) {
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setSSLSocketFactory(initSocketFactory());
                    connection.setDoInput(true);
                    connection.connect();
                    input = connection.getInputStream();
                }
                else {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    input = connection.getInputStream();
                }

                // decodeStream returns null when the data cannot be decoded, and setImage then
                // falls back to the resource.
                bmp = BitmapFactory.decodeStream(input);

                // The bitmap is cached only for a non-empty name, because an empty name would make
                // the cache File point at the cache directory itself.
                if(!filename.isEmpty()) {
                    FKApplication.teamBackgroundCache = bmp;
                    FKApplication.teamBackgroundCacheName = filename;
                    cacheImage(filename, bmp);
                }
            }

            // With no bitmap, resource 0 is passed, which sets no drawable. An IOException during
            // download is only logged, and the image view keeps whatever it showed before.
            setImage(bmp, 0, image);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as PNG into the app cache directory and replaces any file with the same
     * name. PNG is lossless, so the quality value 100 has no effect.
     */
    private void cacheImage(String name, Bitmap bitmap) {
        Log.d("debug", "starting to cache image");
        FileOutputStream out = null;
        try {
            File file = new File(getCacheDir(), name);
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.d("debug", name + " Saved to cache");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The stream is closed only if it was opened; a FileNotFoundException leaves out null.
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is missing, cannot be decoded, or any exception occurs. ARGB_8888
     * asks the decoder for full 32-bit colour.
     */
    private Bitmap getCacheImage(String name) {
        Bitmap bmp = null;
        try {
            File file = new File(getCacheDir(), name);
            if (file.exists()) {
                Log.d("debug", "Start load cached image");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                Log.d("debug", "Cached image found");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * A bitmap takes precedence over the resource id.
     */
    protected void setImage(Bitmap bmp, int resource, ImageView image) {
        if (bmp != null)
            image.setImageBitmap(bmp);
        else
            image.setImageResource(resource);
    }

    protected void setTeamBackground(Dao<Account, Long> accountDao, Dao<Team, Long> teamDao, FKPreferences_ prefs, ImageView img) {
        // The default drawable is shown first, so it stays whenever the lookup below fails or the
        // account does not qualify.
        setImage(null, R.drawable.background, img);

        try {
            // The account is looked up by the stored user id. A missing account gives null, and
            // the resulting NullPointerException is caught, which leaves the default background in
            // place.
            Account acc = accountDao.queryForId((long)prefs.userId().get());

            // Only premium accounts with a team id other than 0 get their team's selected
            // background.
            if(acc.is_premium() && acc.getTeam() != 0) {
                Team t = teamDao.queryForId((long)acc.getTeam());
                setBackground(img, t.getSelected_background().getImage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same cache-directory path that cacheImage and getCacheImage use.
     */
    protected File getCacheImageFile(String name){
        return new File(getCacheDir(), name);
    }

    /**
     * Builds the TLS socket factory once and caches it in sf. On any listed exception it returns
     * null, and the next call tries again.
     */
    public SSLSocketFactory initSocketFactory() {

        if(sf == null) {
            try {
                KeyStore ks = KeyStore.getInstance("BKS");
                KeyManagerFactory kmf;
                TrustManagerFactory tmf;
                char[] password = "KEYSTORE_PASSWORD".toCharArray();

                // The bundled BKS keystore feeds both the key managers and the trust managers. It
                // therefore supplies the client credentials and also decides which server
                // certificates are accepted.
                ks.load(getResources().openRawResource(R.raw.fk_keystore), "KEYSTORE_PASSWORD".toCharArray());

                SSLContext sc = SSLContext.getInstance("TLS");
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                kmf.init(ks, password);
                tmf.init(ks);

                // A null SecureRandom lets the SSL context use its default randomness source.
                sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

                sf = sc.getSocketFactory();

            } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException | CertificateException | KeyManagementException | IOException e) {
                e.printStackTrace();
            }
        }
        return sf;
    }

    /**
     * Caches the helper in questionHelper until onResume or releaseHelper clears it.
     */
    private OrmLiteQuestionHelper getHelper() {
        if (questionHelper == null) {
            questionHelper = OrmLiteQuestionHelper.getHelper(this);
        }
        return questionHelper;
    }

    /**
     * Same lazy pattern as getHelper, for the statistics database.
     */
    private OrmLiteStatisticsHelper getStatisticsHelper() {
        if (stathelper == null) {
            stathelper = OrmLiteStatisticsHelper.getHelper(this);
        }
        return stathelper;
    }

    /**
     * Closes the helpers obtained through the application context and clears both cached fields,
     * so later queries ask for new helpers.
     */
    public void releaseHelper() {
        OrmLiteQuestionHelper.getHelper(getApplicationContext()).close();
        this.questionHelper = null;

        OrmLiteStatisticsHelper.getHelper(getApplicationContext()).close();
        this.stathelper = null;
    }



    /**
     * Section containing the database access methods, questions, answers et.c.
     */
    @SuppressWarnings("unchecked")


    public ArrayList<Question> generateQuestions(int category, ArrayList<Integer> preQuestions) {
        // Returns up to three random questions from the given category whose ids are not in
        // preQuestions. Example: a category with 5 questions, 3 of them already used, yields 2.
        // The result is null on an SQLException.
        ArrayList<Question> questions = new ArrayList<>();
        try {
            Dao<Question, Integer> simpleDao =
                    getHelper().getSimpleDataDao();

            questions.addAll(simpleDao.query(simpleDao.queryBuilder()
                    .orderByRaw("RANDOM()")
                    .limit(3L)
                    .where()
                    .eq("category", category)
                    .and()
                    .notIn("id", preQuestions) // Removes the questions already used from this set of questions
                    .prepare()));
        } catch (SQLException e) {
            e.printStackTrace();
            questions = null;
        }
        return questions;
    }

    /**
     * Picks out 3 random categories.
     * @return an ArrayList<Category> with 3 random categories, or null on a database error
     */
    public ArrayList<Category> generateCategories() {
        ArrayList<Category> categories = new ArrayList<>();
        try {
            Dao<Category, Integer> categoryDao =
                    getHelper().getCategoryDao();

            // There is no filter, so the picks come from the whole table, and fewer than three are
            // returned when the table holds fewer rows.
            categories.addAll(categoryDao.query(categoryDao.queryBuilder()
                    .orderByRaw("RANDOM()")
                    .limit(3L)
                    .prepare()));
        } catch (SQLException e) {
            e.printStackTrace();
            categories = null;
        }
        return categories;
    }

    /**
     * Returns null when no row has this id, and also on an SQLException or NullPointerException.
     */
    public Category getCategory(int id){
        Category category;
        try{
            Dao<Category, Integer> simpleDao =
                    getHelper().getCategoryDao();
            category = simpleDao.queryForId(id);
        } catch (SQLException | NullPointerException e){
            e.printStackTrace();
            category = null;
        }
        return category;
    }

    /**
     * Generate a list of answers to a question: a random correct answer followed by
     * up to 3 random incorrect answers.
     * @param questionId - The question for which the answers should be generated
     * @return The answers to the question, or null on a database error
     */
    public ArrayList<Answer> generateAnswers(int questionId){
        ArrayList<Answer> answers = new ArrayList<>();
        try{
            // The correct answer is always at index 0, followed by up to three incorrect ones in
            // random order. If the question has no correct answer stored, queryForFirst yields
            // null and that null is still added at index 0.
            Dao<Answer, Integer> simpleDao =
                    getHelper().getAnswerDao();

            /* Correct Answer */
            answers.add(simpleDao.queryForFirst(simpleDao.queryBuilder()
                    .orderByRaw("RANDOM()")
                    .where()
                        .eq("question", questionId)
                            .and()
                        .eq("is_correct_answer", true)
                    .prepare()));

            /* Generate 3 incorrect answers */
             answers.addAll(simpleDao.query(simpleDao.queryBuilder()
                    .orderByRaw("RANDOM()")
                    .limit(3L)
                .where()
                    .eq("question", questionId)
                        .and()
                    .eq("is_correct_answer", false)
                .prepare()));
        } catch(SQLException e){
            e.printStackTrace();
            answers = null;
        }
        return answers;
    }

    /**
     * Retrieves the answers with the given ids.
     * @param answerId - The ids of the answers
     * @return An ArrayList containing the answers, or null on a database error
     */
    public ArrayList<Answer> getAnswersFromId(ArrayList<Integer> answerId) {
        ArrayList<Answer> answers = new ArrayList<>();
        try {
            Dao<Answer, Integer> simpleDao =
                    getHelper().getAnswerDao();

            // Runs one query per id, so the result follows the input order. An unknown id adds a
            // null element, and a repeated id adds the same answer twice.
            for (Integer i : answerId) {
                answers.add(simpleDao.queryForFirst(simpleDao.queryBuilder()
                        .where()
                        .eq("id", i)
                        .prepare()));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            answers = null;
        }
        return answers;

    }

    public ArrayList<Question> getQuestionFromId(ArrayList<Integer> ids){
        ArrayList<Question> q = new ArrayList<>();
        try{
            Dao<Question, Integer> simpleDao =
                    getHelper().getSimpleDataDao();

            // Same per-id lookup as getAnswersFromId: order is kept, an unknown id gives a null
            // element, and duplicates repeat.
            for(Integer i: ids){
                q.add(simpleDao.queryForFirst(simpleDao.queryBuilder()
                        .where()
                            .eq("id", i)
                        .prepare()));
            }
        } catch (SQLException e){
            e.printStackTrace();
            q = null;
        }
        return q;
    }

    public void setQuestionReported(int id) {
        try {
            Dao<Question, Integer> simpleDao = getHelper().getSimpleDataDao();
            Question q = simpleDao.queryForId(id);
            simpleDao.update(q);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs how many rows the player leaderboard table holds.
     */
    public void testStatistics() {
        try {
            Dao<Stats, Integer> simpleDao = getStatisticsHelper().getPlayerLeaderboardDao();
            Log.e("", "count for playerstats: " + simpleDao.queryForAll().size());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the top player individual stats (player vs player).
     * @param timespan The timespan of statistics.
     *                   weekScores = 0
     *                   monthScores = 1
     *                   yearScores = 2
     * @param count The amount of rows that should be fetched from the database
     * @return an ArrayList of the top stats for the timespan, or null for any other timespan
     *         or on a database error
     */
    public ArrayList<Stats> getPlayerIndividualStats(int timespan, int count) {

        try {
            Dao<Stats, Integer> simpleDao = getStatisticsHelper().getPlayerLeaderboardDao();
            ArrayList<Stats> stats = new ArrayList<>();

            // The timespan selects the column used for descending order: 0 for w_scores, 1 for
            // m_scores, 2 for y_scores. Example: timespan 1 with count 10 returns the ten highest
            // monthly scores. Any other timespan skips the switch and returns null.
            switch (timespan) {
                case 0:
                    stats.addAll(simpleDao.query(simpleDao.queryBuilder()
                            .orderBy("w_scores", false)
                            .limit((long) count)
                            .prepare()));
                    return stats;
                case 1:
                    stats.addAll(simpleDao.query(simpleDao.queryBuilder()
                            .orderBy("m_scores", false)
                            .limit((long) count)
                            .prepare()));
                    return stats;
                case 2:
                    stats.addAll(simpleDao.query(simpleDao.queryBuilder()
                            .orderBy("y_scores", false)
                            .limit((long) count)
                            .prepare()));
                    return stats;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void updatePlayerStats(int playerId, int score, String displayname){
        try{
            Log.e("","Updateplayerstats");
            Dao<Stats, Integer> simpleDao = getStatisticsHelper().getPlayerLeaderboardDao();
            Dao<CategoryData, Integer> categorydataDao = getStatisticsHelper().getCategoryDataDao();
            try {
                // If no row exists for the user, queryForFirst returns null and the next line
                // throws a NullPointerException. The catch block then creates the row instead.
                Stats player = simpleDao.queryForFirst(simpleDao.queryBuilder()
                        .where()
                            .eq("user_id", playerId)
                        .prepare());
                // Adds the score to all three periods. Example: a row with 10, 40 and 100 and a
                // score of 5 becomes 15, 45 and 105.
                player.setW_scores(player.getW_scores()+score);
                player.setM_scores(player.getM_scores()+score);
                player.setY_scores(player.getY_scores()+score);
                simpleDao.update(player);
            } catch(NullPointerException e){
                Stats s = new Stats();
                s.setW_scores(score);
                s.setM_scores(score);
                s.setY_scores(score);
                s.setUser_id(playerId);
                s.setDisplayname(displayname);
                // The new id is one above the highest stored id, so no existing row is overwritten.
                s.setId((int)(simpleDao.queryRawValue("SELECT MAX(id) FROM stats")+1));
                simpleDao.createOrUpdate(s);
            }

            try {
                // Adds the same score to the week, month, year and forever totals but not to
                // season. If the user has no category data, the NullPointerException is only
                // logged.
                CategoryData cat = categorydataDao.queryForFirst(categorydataDao.queryBuilder()
                        .where()
                            .eq("userId", playerId)
                        .prepare());
                cat.getWeek().setScores(cat.getWeek().getScores() + score);
                cat.getMonth().setScores(cat.getMonth().getScores() + score);
                cat.getYear().setScores(cat.getYear().getScores() + score);
                cat.getForever().setScores(cat.getForever().getScores() + score);
                categorydataDao.createOrUpdate(cat);
            } catch (NullPointerException e ){
                e.printStackTrace();

            }
        } catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Checks if the question database is empty.
     */
    public boolean isQuestionDBEmpty(){
        // Starts as true, so a database error also reports the table as empty.
        boolean empty = true;
        try{
        Dao<Question, Integer> simpleDao = getHelper().getSimpleDataDao();
        if(simpleDao.countOf() == 0)
            empty = true;
        else
            empty = false;
        } catch (SQLException e){
            Log.e("","something wrong in isQEMPTY");
            e.printStackTrace();
        }
        return empty;
    }

    public boolean isStatsEmpty(){
        // As in isQuestionDBEmpty, an SQLException leaves the result at true.
        boolean empty = true;
        try{
            Dao<Stats, Integer> simpleDao = getStatisticsHelper().getPlayerLeaderboardDao();
            if(simpleDao.countOf() == 0)
                empty = true;
            else
                empty = false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return empty;
    }

    /**
     * Sets the statistics of the category data
     * @param cat - The object that has the category data (week/month/year/season/forever)
     */
    public void setCategoryData(CategoryData cat) {
        try{
            Dao<CategoryData, Integer> simpleDao = getStatisticsHelper().getCategoryDataDao();
            simpleDao.createOrUpdate(cat);

            // Each of the five period objects, season included, is also stored as its own row in
            // the PlayerStatistics table.
            Dao<PlayerStatistics, Integer> psDao = getStatisticsHelper().getPlayerStatisticsDao();
            psDao.createOrUpdate(cat.getWeek());
            psDao.createOrUpdate(cat.getMonth());
            psDao.createOrUpdate(cat.getYear());
            psDao.createOrUpdate(cat.getSeason());
            psDao.createOrUpdate(cat.getForever());
        } catch (SQLException e){
            e.printStackTrace();
        }
    }

    public CategoryData getCategoryData(int userId){
        CategoryData data;
        try{
            Dao<CategoryData, Integer> simpleDao = getStatisticsHelper().getCategoryDataDao();
            // The user id is used as the primary key. A missing row gives null.
            data = simpleDao.queryForId(userId);
        } catch (SQLException | NullPointerException e){
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * The user id is set after parsing, so the stored category row and the leaderboard lookup use
     * the requested id, whatever the JSON contains. Category data is stored before the leaderboard
     * row, and any failure is only logged.
     */
    public void initJson(String url, int userId) {
        try {
            String json = apijson.getStatsJson(url, userId);
            Log.e("","url: "+url+userId);
            Log.e("","Json Player: "+json);

            ObjectMapper mapper = new ObjectMapper();
            CategoryData catData = mapper.readValue(json, CategoryData.class);
            catData.setUserId(userId);
            setCategoryData(catData);
            setPlayerStats(catData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as initJson, for a team: the parsed data is keyed by teamId, then stored as
     * category data and as a leaderboard row.
     */
    public void initTeamJson(String url, int teamId){
        try{
            String json = apijson.getStatsJson(url, teamId);
            Log.e("","url: "+url+teamId);
            Log.e("","Json Player: "+json);

            ObjectMapper mapper = new ObjectMapper();
            TeamCategoryData catTeam = mapper.readValue(json, TeamCategoryData.class);
            catTeam.setTeam_id(teamId);
            setTeamCategoryData(catTeam);
            setTeamStats(catTeam);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies the team's week, month and year scores into its leaderboard row, replacing the old
     * values rather than adding to them. A missing row triggers the NullPointerException path,
     * which creates the row.
     */
    public void setTeamStats(TeamCategoryData team){
        try{
            Dao<Team_stats, Integer> simpleDao = getStatisticsHelper().getTeamStatissDao();
            try {

                Team_stats t = simpleDao.queryForFirst(simpleDao.queryBuilder()
                        .where()
                            .eq("team_id", team.getTeam_id())
                        .prepare());
                t.setW_scores(team.getWeek().getScores());
                t.setM_scores(team.getMonth().getScores());
                t.setY_scores(team.getYear().getScores());
                simpleDao.createOrUpdate(t);

            } catch (NullPointerException e){
                Team_stats t = new Team_stats();
                t.setW_scores(team.getWeek().getScores());
                t.setM_scores(team.getMonth().getScores());
                t.setY_scores(team.getYear().getScores());
                t.setTeam_id(team.getTeam_id());
                simpleDao.create(t);
            }
        } catch (SQLException e){
            e.printStackTrace();
        }
    }

    public void setTeamCategoryData(TeamCategoryData cat){
        try{
            Dao<TeamCategoryData, Integer> simpleDao = getStatisticsHelper().getTeamCategoryDao();

            cat.setForever(cat.getForever());
            cat.setMonth(cat.getMonth());
            cat.setWeek(cat.getWeek());
            cat.setYear(cat.getYear());
            simpleDao.createOrUpdate(cat);
            // Stores four period rows, without season, unlike setCategoryData for players.
            Dao<TeamStatistics, Integer> psDao = getStatisticsHelper().getTeamStatisticsDao();
            psDao.createOrUpdate(cat.getWeek());
            psDao.createOrUpdate(cat.getMonth());
            psDao.createOrUpdate(cat.getYear());
            psDao.createOrUpdate(cat.getForever());
        } catch (SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the player's leaderboard scores with the fetched totals, while updatePlayerStats
     * adds to them. The display name is taken from the week object.
     */
    public void setPlayerStats(CategoryData user) {
        try {
            Dao<Stats, Integer> simpleDao = getStatisticsHelper().getPlayerLeaderboardDao();
            try {
                // When the user has no row, the null result makes the following setter throw, and
                // the catch block creates a new row.
                Stats player = simpleDao.queryForFirst(simpleDao.queryBuilder()
                        .where()
                            .eq("user_id", user.getUserId())
                        .prepare());
                player.setW_scores(user.getWeek().getScores());
                player.setM_scores(user.getMonth().getScores());
                player.setY_scores(user.getYear().getScores());
                player.setDisplayname(user.getWeek().getDisplayname());
                simpleDao.createOrUpdate(player);
            } catch (NullPointerException e) {
                Stats player = new Stats();
                player.setW_scores(user.getWeek().getScores());
                player.setM_scores(user.getMonth().getScores());
                player.setY_scores(user.getYear().getScores());
                player.setDisplayname(user.getWeek().getDisplayname());
                player.setUser_id(user.getUserId());
                // The new id is one above the highest stored id, as in updatePlayerStats.
                player.setId((int) (simpleDao.queryRawValue("SELECT MAX(id) FROM stats") + 1));
                simpleDao.create(player);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same timespan mapping as getPlayerIndividualStats (0 week, 1 month, 2 year) on team
     * rows. Any other value returns null.
     */
    public ArrayList<Team_stats> getTeamLeaderboard(int timespan, int count){
        try{
            Dao<Team_stats, Integer> simpleDao = getStatisticsHelper().getTeamStatissDao();
            ArrayList<Team_stats> stats = new ArrayList<Team_stats>();
            switch(timespan){
                case 0:
                    stats.addAll(simpleDao.query(simpleDao.queryBuilder()
                            .orderBy("w_scores", false)
                            .limit((long) count)
                            .prepare()));
                    return stats;
                case 1:
                    stats.addAll(simpleDao.query(simpleDao.queryBuilder()
                            .orderBy("m_scores", false)
                            .limit((long) count)
                            .prepare()));
                    return stats;
                case 2:
                    stats.addAll(simpleDao.query(simpleDao.queryBuilder()
                            .orderBy("y_scores", false)
                            .limit((long) count)
                            .prepare()));
                    return stats;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
