/*
 * Shared base for this app's fragments: it sets up the REST clients, loads team background images
 * through a two-level cache, and reads and writes the OrmLite question and statistics databases
 * for quiz and leaderboard screens. Both database helpers are fetched lazily by getHelper and
 * getStatisticsHelper and set back to null in onResume and releaseHelper, so the next access after
 * either fetches them again. Stats JSON fetched by initJson is saved by setCategoryData and
 * mirrored by setPlayerStats into the Stats leaderboard rows that the ranking queries read back.
 * Those queries pick the weekly, monthly or yearly score column from a timeframe index of 0, 1 or
 * 2. Most failures are printed and become a null, -1 or unchanged result rather than an exception.
 * The api, apijson and apiServer fields are not assigned here and must be non-null before initApi,
 * initJson or downloadJson runs.
 */
package se.norsaria.fotbollskampen.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.ObjectMapper;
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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.http.converter.StringHttpMessageConverter;

import se.norsaria.fotbollskampen.BuildConfig;
import se.norsaria.fotbollskampen.FKApplication;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Answer;
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.CategoryData;
import se.norsaria.fotbollskampen.Objects.PlayerStatistics;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.Objects.Stats;
import se.norsaria.fotbollskampen.Objects.StatsFocused;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.Objects.TeamCategoryData;
import se.norsaria.fotbollskampen.Objects.TeamStatistics;
import se.norsaria.fotbollskampen.Objects.TeamStats;
import se.norsaria.fotbollskampen.Objects.Team_stats;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.api.CustomHttpRequestFactory;
import se.norsaria.fotbollskampen.api.CustomHttpRequestFactoryStats;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases;
import se.norsaria.fotbollskampen.api.FKInterfaces;
import se.norsaria.fotbollskampen.api.FKInterfacesJson;
import se.norsaria.fotbollskampen.api.FKInterfacesServer;
import se.norsaria.fotbollskampen.helpers.OrmLiteQuestionHelper;
import se.norsaria.fotbollskampen.helpers.OrmLiteStatisticsHelper;
import se.norsaria.fotbollskampen.helpers.TrackingHelper;

public class BaseFragment extends Fragment{

    /**
     * Set to true by setTeamBackground once a premium team background has been requested. Nothing
     * in this class sets it back to false.
     */
    boolean backgroundSet;
    /**
     * Filled lazily by getHelper. Several query methods read this field directly, so they call
     * getHelper first to make sure it is non-null.
     */
    OrmLiteQuestionHelper helper;
    /**
     * Filled lazily by getStatisticsHelper. It is set back to null in onResume and releaseHelper.
     */
    OrmLiteStatisticsHelper stathelper;
    FKInterfaces api;
    FKInterfacesJson apijson;
    FKInterfaceDatabases apiDB;
    protected FKInterfacesServer apiServer;
    /**
     * Built once by initSocketFactory and reused for every HTTPS image download. It stays null
     * after a failed build, so the next call tries again.
     */
    private SSLSocketFactory sf = null;


    /**
     * The UTF-8 string converter is inserted at index 0 so it is tried before any converter
     * already registered, and String bodies decode as UTF-8. Both templates also get request
     * factories that use the browser-compatible hostname verifier and receive the activity. The
     * fragment must therefore be attached when this runs.
     */
    protected void initApi() {
        api.getRestTemplate().getMessageConverters().add(0,
                new StringHttpMessageConverter(Charset.forName("UTF-8")));
        api.getRestTemplate().setRequestFactory(
                new CustomHttpRequestFactory(
                        org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER, getActivity()));
        apiServer.getRestTemplate().setRequestFactory(
                new CustomHttpRequestFactoryStats(
                        org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER, getActivity()));
        apiServer.getRestTemplate().getMessageConverters().add(0,
                new StringHttpMessageConverter(Charset.forName("UTF-8")));
    }

    /**
     * Only delegates to the superclass. It is kept as a hook that subclasses can override.
     */
    @Override
    public void onPause() {
        super.onPause();
    }




    /**
     * Tracking runs only in the Trivia40 build flavor, and every other flavor returns without
     * doing anything. Any exception from configuring or sending is printed and swallowed, so a
     * tracking failure never reaches the caller.
     */
    public void sendStatistics(String page, String userId) {
        if (BuildConfig.FLAVOR.equals("Trivia40")) {
            try {
                TrackingHelper.configureAppMeasurement(getActivity());
                TrackingHelper.sendStaticsWithScreen("", "", "", "", page, userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The answer table stands in for the whole question database: any answer row makes the result
     * false. An SQL error or IllegalStateException leaves the default true, so callers act as if
     * nothing is stored.
     */
    public boolean isQuestionDBEmpty() {
        boolean empty = true;
        try {
            Dao<Answer, Integer> answerDao = getHelper().getAnswerDao();
            if (answerDao.countOf() != 0)
                empty = false;

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException ile) {
            ile.printStackTrace();
        }
        return empty;
    }


    /**
     * Fetches the player's stats JSON through apijson and maps it into a CategoryData. The user id
     * is stamped from the parameter, overriding any value parsed from the JSON. The record is then
     * saved in full by setCategoryData and mirrored into the leaderboard row by setPlayerStats.
     * Any network, parse or database exception is printed and swallowed, and nothing is stored
     * when the fetch or parse fails.
     */
    public void initJson(String apiUrl, int user) {
        try {
            String socialStats = apijson.getStatsJson(apiUrl, user);
            // The logged url is apiUrl with the user id appended directly after it.
            Log.e("", "url: "+apiUrl+user);
            Log.e("", "Json Player: " + socialStats);
            ObjectMapper mapper = new ObjectMapper();
            CategoryData catData = mapper.readValue(socialStats,
                    CategoryData.class);
            catData.setUserId(user);
            setCategoryData(catData);
            setPlayerStats(catData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a TLS socket factory from the bundled BKS keystore resource. The same keystore
     * supplies the client key material and the trust anchors. The first successful result is kept
     * in sf and returned on later calls without reloading. When loading or initialising fails, the
     * exception is printed and null is returned.
     */
    public SSLSocketFactory initSocketFactory() {
        if (sf == null) {
            try {
                KeyStore ks = KeyStore.getInstance("BKS");
                char[] storePass = "KEYSTORE_PASSWORD".toCharArray();
                String storePw = "KEYSTORE_PASSWORD";
                ks.load(getActivity().getResources().openRawResource(R.raw.fk_keystore),
                        storePw.toCharArray());
                SSLContext sc = SSLContext.getInstance("TLS");
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory
                        .getDefaultAlgorithm());
                // The trust manager factory is obtained with KeyManagerFactory's default algorithm
                // name, so both factories use the same algorithm name.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory
                        .getDefaultAlgorithm());
                kmf.init(ks, storePass);
                tmf.init(ks);
                // Passing null as the SecureRandom lets the TLS provider choose its default
                // randomness source.
                sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(),
                        null);
                sf = sc.getSocketFactory();
                return sf;
            } catch (KeyStoreException | UnrecoverableKeyException
                    | NoSuchAlgorithmException | CertificateException
                    | KeyManagementException | IOException e) {
                e.printStackTrace();
            }
        }
        return sf;
    }

    /**
     * A non-null bitmap takes priority; otherwise the view is set from resource resid.
     * setBackground always passes 0 as resid.
     */
    protected void setImage(Bitmap bitmap, int resid, ImageView image) {
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setImageResource(resid);
        }
    }


    /**
     * Background lookup runs in three steps: first the static bitmap in FKApplication, which
     * counts only when it was stored under the same file name; then the file in the app cache
     * directory; then a download. The work happens only while the activity is alive and not
     * finishing. IOExceptions, including a malformed URL, are printed and leave the image
     * unchanged.
     */
    public void setBackground(ImageView image, String src) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                Log.e("", "src: " + src);
                String filename = "";

                try {
                    // The cache key is the text after the last slash, so "a/b/bg12.png" gives
                    // "bg12.png". A null src throws inside this block and leaves filename empty.
                    filename = src.substring(src.lastIndexOf('/') + 1, src.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d("debug", "filename: " + filename);
                Bitmap bmp = FKApplication.teamBackgroundCache;
                // On any miss the static cache is replaced with the disk result, even when that
                // result is null. A miss therefore also drops the previously cached bitmap.
                if (bmp == null || !filename.equals(FKApplication.teamBackgroundCacheName)) {
                    bmp = getCacheImage(filename);
                    FKApplication.teamBackgroundCache = bmp;
                    FKApplication.teamBackgroundCacheName = filename;
                }

                if (bmp == null) {
                    URL url = new URL(src);
                    InputStream in;
                    // The scheme is chosen by a substring test. HTTPS connections use the socket
                    // factory built from the bundled keystore; other URLs use a plain
                    // HttpURLConnection.
                    if (src.contains("https://")) {
                        HttpsURLConnection connection = (HttpsURLConnection) url
                                .openConnection();
                        connection.setSSLSocketFactory(initSocketFactory());
                        connection.setDoInput(true);
                        connection.connect();
                        in = connection.getInputStream();
                    } else {
                        HttpURLConnection connection = (HttpURLConnection) url
                                .openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        in = connection.getInputStream();
                    }
                    // decodeStream returns null when the downloaded bytes are not a decodable
                    // image.
                    bmp = BitmapFactory.decodeStream(in);
                    // The activity is checked again because the download takes time. If it has
                    // finished by now, the method returns without caching or touching the view,
                    // since cacheImage needs the activity for its cache directory.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        // An empty name, for example from a URL ending in '/', skips caching,
                        // because the cache file would otherwise be the cache directory itself.
                        if (!filename.isEmpty()) {
                            FKApplication.teamBackgroundCache = bmp;
                            FKApplication.teamBackgroundCacheName = filename;
                            cacheImage(filename, bmp);
                        }
                    } else
                        return;
                }
                // If decoding failed, bmp is null here, so setImage falls back to resource id 0.
                setImage(bmp, 0, image);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The default drawable is shown first, so the view has a background even if the lookup below
     * fails or the account is not premium. Only a premium account with a non-zero team gets that
     * team's selected background, loaded through setBackground. A missing account or team row
     * throws, the exception is printed, and the default stays.
     */
    protected void setTeamBackground(Dao<Account, Long> accountDao, Dao<Team, Long> teamDao, int user, final ImageView background) {
        try {
            Log.e("", "setting standard background");
            setImage(null, R.drawable.background, background);
        } catch (IllegalStateException ile) {
            ile.printStackTrace();
        }

        try {
            // The int user id is widened to long to match the DAO's Long key type.
            Account acc = accountDao.queryForId((long) user);
            if (acc.is_premium() && acc.getTeam() != 0) {
                Team t = teamDao.queryForId((long) acc.getTeam());
                setBackground(background, t.getSelected_background().getImage());
                // This is set after setBackground returns, even if the download failed, because
                // setBackground handles its own IOExceptions.
                backgroundSet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as a PNG named filename in the cache directory, replacing any file with
     * that name. The PNG format ignores the quality argument of 100. The stream is closed
     * afterwards whether or not compress succeeded. If the file cannot be opened, out stays null
     * and nothing is written.
     */
    private void cacheImage(String filename, Bitmap bmp) {
        Log.d("debug", "starting to cache image");
        FileOutputStream out = null;
        try {
            File cacheFile = new File(getActivity().getCacheDir(), filename);
            out = new FileOutputStream(cacheFile);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.d("debug", filename + " Saved to cache");
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Decodes the cached file as ARGB_8888. It returns null when no file exists or when decoding
     * fails, and any exception is printed.
     */
    private Bitmap getCacheImage(String filename) {
        Bitmap bmp = null;
        try {
            File cacheFile = new File(getActivity().getCacheDir(), filename);
            if (cacheFile.exists()) {
                Log.d("debug", "Start load cached image");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bmp = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
            }
            Log.d("debug", "Cached image found");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Only builds the path under the cache directory; the file may not exist. The fragment must be
     * attached, because getActivity is used for the cache directory.
     */
    protected File getCacheImageFile(String filename) {
        return new File(getActivity().getCacheDir(), filename);
    }

    /**
     * Reuses the helper until onResume or releaseHelper clears the field. After that, the next
     * call fetches it again from OrmLiteQuestionHelper.getHelper.
     */
    private OrmLiteQuestionHelper getHelper() {
        if (helper == null) {
            helper = OrmLiteQuestionHelper.getHelper(getActivity());
        }
        return helper;
    }

    /**
     * Returns at most three questions whose category column equals category, in whatever order the
     * database returns them. An SQL error yields null rather than an empty list, so callers must
     * check for null.
     */
    public ArrayList<Question> generateQuestions(int category) {
        ArrayList<Question> questions = new ArrayList<>();
        try {
            // The DAO returned here is discarded. The call is there so that getHelper fills
            // helper, which the next line reads directly.
            getHelper().getSimpleDataDao();
            questions.addAll(helper.createDao(Question.class).query(helper.createDao(Question.class).queryBuilder().limit(3L).where().eq("category", category).prepare()));
        } catch (SQLException e) {
            e.printStackTrace();
            questions = null;
        }
        return questions;
    }

    /**
     * Returns at most three categories with no filter, in database order. It returns null on an
     * SQL error.
     */
    public ArrayList<Category> generateCategories() {
        ArrayList<Category> categories = new ArrayList<>();
        try {
            getHelper().getCategoryDao();
            categories.addAll(helper.createDao(Category.class).query(helper.createDao(Category.class).queryBuilder().limit(3L).prepare()));
        } catch (SQLException e) {
            e.printStackTrace();
            categories = null;
        }
        return categories;
    }


    /**
     * Index 0 is always the result of the correct-answer query, which is null if the question has
     * no answer marked correct. Up to three incorrect answers follow, so a complete result has
     * four entries with the correct one first. Callers must shuffle the list themselves.
     */
    public ArrayList<Answer> generateAnswers(int questionId) {
        ArrayList<Answer> answers = new ArrayList<>();
        try {
            getHelper().getAnswerDao();
            answers.add(helper.createDao(Answer.class).queryForFirst(helper.createDao(Answer.class).queryBuilder().where().eq("question", questionId).and().eq("is_correct_answer", true).prepare()));
            answers.addAll(helper.createDao(Answer.class).query(helper.createDao(Answer.class).queryBuilder().limit(3L).where().eq("question", questionId).and().eq("is_correct_answer", false).prepare()));
        } catch (SQLException e) {
            e.printStackTrace();
            answers = null;
        }
        return answers;
    }


    /**
     * Runs one query per id and keeps the input order. An id with no row adds null at its
     * position, so the result has the same size as the input, and a repeated id appears twice. A
     * null list throws a NullPointerException, which this method does not catch.
     */
    public ArrayList<Answer> getAnswersFromId(ArrayList<Integer> answerId) {
        ArrayList<Answer> answers = new ArrayList<>();
        try {
            getHelper().getAnswerDao();
            for (Integer i : answerId) {
                answers.add(helper.createDao(Answer.class).queryForFirst(helper.createDao(Answer.class).queryBuilder().where().eq("id", i).prepare()));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            answers = null;
        }
        return answers;
    }

    /**
     * Works like getAnswersFromId but for questions. ids.toString() runs before any query, so a
     * null list throws here.
     */
    public ArrayList<Question> getQuestionFromId(ArrayList<Integer> ids) {
        ArrayList<Question> q = new ArrayList<>();
        try {
            Log.e("", "getting questions from id:" + ids.toString());
            getHelper().getSimpleDataDao();
            for (Integer i : ids)
                q.add(helper.createDao(Question.class).queryForFirst(helper.createDao(Question.class).queryBuilder().where().eq("id", i).prepare()));
        } catch (SQLException e) {
            e.printStackTrace();
            q = null;
        }
        return q;
    }


    /**
     * Timeframe 0 ranks by weekly score, 1 by monthly and 2 by yearly, returning the top range
     * rows by descending score. Any other timeframe gives an empty list. An SQL error gives null.
     */
    public ArrayList<Stats> getPlayerIndividualStats(int timeframe, long range){
        ArrayList<Stats> stats = null;
        try {
            Dao<Stats, Integer> simpleDao = getStatisticsHelper().getPlayerLeaderboardDao();
            stats = new ArrayList<>();
            switch (timeframe) {
                case 0:
                    stats.addAll(simpleDao.query(simpleDao.queryBuilder().orderBy("w_scores",false).limit(range).prepare()));
                    break;
                case 1:
                    stats.addAll(simpleDao.query(simpleDao.queryBuilder().orderBy("m_scores",false).limit(range).prepare()));
                    break;
                case 2:
                    stats.addAll(simpleDao.query(simpleDao.queryBuilder().orderBy("y_scores",false).limit(range).prepare()));
                    break;
            }
        }catch(SQLException e){
            e.printStackTrace();
            stats = null;
        }
        return stats;
    }

    /**
     * Same ranking as the two-argument overload, restricted to rows whose team_id equals team.
     */
    public ArrayList<Stats> getPlayerIndividualStats(int timeframe, long range,int team){
        ArrayList<Stats> stats = null;
        try {
            Dao<Stats, Integer> simpleDao = getStatisticsHelper().getPlayerLeaderboardDao();
            stats = new ArrayList<>();
            switch (timeframe) {
                case 0:
                    stats.addAll(simpleDao.query(simpleDao.queryBuilder().orderBy("w_scores",false).limit(range).where().eq("team_id",team).prepare()));
                    break;
                case 1:
                    stats.addAll(simpleDao.query(simpleDao.queryBuilder().orderBy("m_scores",false).limit(range).where().eq("team_id",team).prepare()));
                    break;
                case 2:
                    stats.addAll(simpleDao.query(simpleDao.queryBuilder().orderBy("y_scores",false).limit(range).where().eq("team_id",team).prepare()));
                    break;
            }
        }catch(SQLException e){
            e.printStackTrace();
            stats = null;
        }
        return stats;
    }

    /**
     * Reuses the statistics helper until onResume or releaseHelper clears the field.
     */
    private OrmLiteStatisticsHelper getStatisticsHelper() {
        if (stathelper == null) {
            stathelper = OrmLiteStatisticsHelper.getHelper(getActivity());
        }
        return stathelper;
    }


    /**
     * Builds a three-row window around the user: the player just above, the user, and the player
     * just below. Each row gets a 1-based position. If the user is first, the window shows the
     * user and the two players below. If nobody is below, it shows the two players above and then
     * the user. A missing user row, or a table with no other rows, causes a NullPointerException
     * that is caught, and the method returns null.
     */
    public ArrayList<StatsFocused> getFocusedStats(int userId, int timeframe){
        ArrayList<StatsFocused> players = null;
        Stats p1,p2,me;
        try {
            players = new ArrayList<>();
            Dao<Stats, Integer> simpleDao = getStatisticsHelper().getPlayerLeaderboardDao();
            String val = "";
            switch(timeframe){
                case 0:
                    val = "w_scores";
                    break;
                case 1:
                    val = "m_scores";
                    break;
                case 2:
                    val = "y_scores";
                    break;
            }

            // The ordering has no effect here, because the filter on user_id already selects the
            // row.
            me = simpleDao.queryForFirst(simpleDao.queryBuilder().orderBy(val, true).where().eq("user_id", userId).prepare());
            int score = 0;
            switch(timeframe){
                case 0:
                    score = me.getW_scores();
                    break;
                case 1:
                    score = me.getM_scores();
                    break;
                case 2:
                    score = me.getY_scores();
                    break;
            }

                // Ascending order over strictly higher scores picks the nearest higher score, not
                // the leader. For scores 50, 40, 30 and 20 with the user at 30, p1 scores 40. p2
                // is the highest score at or below 30 excluding the user: 20 here, or a tied
                // player at 30.
                p1 = simpleDao.queryForFirst(simpleDao.queryBuilder().orderBy(val, true).where().gt(val, score).prepare());
                p2 = simpleDao.queryForFirst(simpleDao.queryBuilder().orderBy(val, false).where().le(val, score).and().ne("user_id", me.getUser_id()).prepare());

            // Rows with a strictly higher score give the user's 0-based rank. In the example above
            // it is 2, so generateStatsFocused lists 40, 30 and 20 at positions 2, 3 and 4. A
            // player tied with the user does not count, and is listed one place below the user.
            int addPos = (int) simpleDao.queryBuilder().orderBy(val, false).where().gt(val, score).countOf();
                if(p1 == null){
                    int score2 = 0;
                    switch(timeframe){
                        case 0:
                            score2 = p2.getW_scores();
                            break;
                        case 1:
                            score2 = p2.getM_scores();
                            break;
                        case 2:
                            score2 = p2.getY_scores();
                            break;
                    }
                   // p12 is the next player at or below p2's score, excluding both the user and
                   // p2. Together with p2, it fills the two places under a top-ranked user.
                   Stats p12 = simpleDao.queryForFirst(simpleDao.queryBuilder().orderBy(val, false).where().le(val, score2).and().ne("user_id", me.getUser_id()).and().ne("user_id", p2.getUser_id()).prepare());
                    players.add(generateStatsFocused(me,addPos,timeframe));
                    players.add(generateStatsFocused(p2,addPos+1,timeframe));
                    if(p12!=null)
                        players.add(generateStatsFocused(p12,addPos+2,timeframe));
                    Log.e("", "addingp1==null: " + players.get(0).getDisplayname() + " " + players.get(1).getDisplayname() + " " + (p12 == null ? "" : p12.getDisplayname()));
                }else if(p2 == null){
                    int score2 = 0;
                    switch(timeframe){
                        case 0:
                            score2 = p1.getW_scores();
                            break;
                        case 1:
                            score2 = p1.getM_scores();
                            break;
                        case 2:
                            score2 = p1.getY_scores();
                            break;
                    }
                    // p22 is the nearest score above p1's, so it takes the place two above the
                    // user when nobody ranks below.
                    Stats p22 = simpleDao.queryForFirst(simpleDao.queryBuilder().orderBy(val, true).where().gt(val, score2).and().ne("user_id", me.getUser_id()).prepare());
                    if(p22!=null)
                        players.add(generateStatsFocused(p22,addPos-2,timeframe));
                    players.add(generateStatsFocused(p1,addPos-1,timeframe));
                    players.add(generateStatsFocused(me,addPos,timeframe));
                    Log.e("", "adding p2==null: " + (p22 == null ? "" : p22.getDisplayname()) + " " + p1.getDisplayname() + " " + me.getDisplayname());
                }else {
                    players.add(generateStatsFocused(p1,addPos-1,timeframe));
                    players.add(generateStatsFocused(me,addPos,timeframe));
                    players.add(generateStatsFocused(p2,addPos+1,timeframe));
                    Log.e("", "adding: " + players.get(0).getDisplayname() + " " + players.get(1).getDisplayname() + " " + players.get(2).getDisplayname());
                }

            Log.e("", "players size: "+players.size());
        }catch(SQLException|NullPointerException e){
            e.printStackTrace();
            players = null;
        }
        return players;
    }

    /**
     * pos is a 0-based rank and is stored plus one, so 0 becomes position 1. A time value other
     * than 0, 1 or 2 leaves the score as the new StatsFocused holds it.
     */
    public StatsFocused generateStatsFocused(Stats s,int pos, int time){
        StatsFocused sf = new StatsFocused();
        sf.setDisplayname(s.getDisplayname());
        sf.setPosition(pos+1);
        switch(time){
            case 0:
                sf.setScore(s.getW_scores());
                break;
            case 1:
                sf.setScore(s.getM_scores());
                break;
            case 2:
                sf.setScore(s.getY_scores());
                break;
        }
        sf.setUserId(s.getUser_id());
        return sf;
    }

    /**
     * Adds score to the user's week, month, year and forever totals in CategoryData, and to the
     * weekly, monthly and yearly columns of the Stats row. Each update has its own try block, so a
     * failure in one does not skip the other. A missing CategoryData row is only printed. A
     * missing Stats row makes queryForFirst return null, the setter throws, and a new row is
     * created holding just this score.
     */
    public void updatePlayerStats(int userId,int score,String displayname){
        try {
            Dao<Stats, Integer> simpleDao = getStatisticsHelper().getPlayerLeaderboardDao();
            Dao<CategoryData, Integer> categorydataDao = getStatisticsHelper().getCategoryDataDao();
            try {
                CategoryData cat = categorydataDao.queryForFirst(categorydataDao.queryBuilder().where().eq("userId", userId).prepare());
                cat.getWeek().setScores(cat.getWeek().getScores()+score);
                cat.getMonth().setScores(cat.getMonth().getScores()+score);
                cat.getYear().setScores(cat.getYear().getScores()+score);
                cat.getForever().setScores(cat.getForever().getScores()+score);
                categorydataDao.createOrUpdate(cat);
            }catch(NullPointerException|SQLException npe){
                npe.printStackTrace();
            }
            try {
                Stats player = simpleDao.queryForFirst(simpleDao.queryBuilder().where().eq("user_id", userId).prepare());
                player.setW_scores(player.getW_scores() + score);
                player.setM_scores(player.getM_scores() + score);
                player.setY_scores(player.getY_scores() + score);
                simpleDao.createOrUpdate(player);
            } catch (NullPointerException|SQLException npe) {
                Stats s = new Stats();
                s.setW_scores(score);
                s.setM_scores(score);
                s.setY_scores(score);
                s.setUser_id(userId);
                s.setDisplayname(displayname);
                // The new id is one above the highest existing id: a table whose largest id is 41
                // gets row 42. This keeps the new row from replacing an existing one in
                // createOrUpdate.
                s.setId((int) (simpleDao.queryRawValue("SELECT MAX(id) FROM stats") + 1));
                simpleDao.createOrUpdate(s);
            }
        }catch(SQLException s){
            s.printStackTrace();
        }
    }

    /**
     * Overwrites, rather than adds to, the Stats row's three score columns with the week, month
     * and year totals from the downloaded record. The display name is taken from the week entry.
     * If the row is missing or the query fails, a new row is created whose primary key is the user
     * id itself, unlike the MAX(id)+1 rule in updatePlayerStats.
     */
    public void setPlayerStats(CategoryData user){
        try {
            Dao<Stats, Integer> simpleDao = getStatisticsHelper().getPlayerLeaderboardDao();

                try {
                    Stats player = simpleDao.queryForFirst(simpleDao.queryBuilder().where().eq("user_id",user.getUserId()).prepare());
                    player.setW_scores(user.getWeek().getScores());
                    player.setM_scores(user.getMonth().getScores());
                    player.setY_scores(user.getYear().getScores());
                    player.setDisplayname(user.getWeek().getDisplayname());
                    simpleDao.createOrUpdate(player);
                }catch(NullPointerException|SQLException npe){
                    Stats player = new Stats();
                    player.setW_scores(user.getWeek().getScores());
                    player.setM_scores(user.getMonth().getScores());
                    player.setY_scores(user.getYear().getScores());
                    player.setDisplayname(user.getWeek().getDisplayname());
                    player.setUser_id(user.getUserId());
                    player.setId(user.getUserId());
                    simpleDao.createOrUpdate(player);
                }
        }catch(SQLException s){
            s.printStackTrace();
        }
    }

    /**
     * Copies a team's week, month and year totals into its Team_stats row. Only a missing row,
     * which surfaces as a NullPointerException, leads to creating a new one. An SQL error from the
     * query goes to the outer catch and stores nothing.
     */
    public void setTeamStats(TeamCategoryData team){
        try {
            Dao<Team_stats, Integer> simpleDao = getStatisticsHelper().getTeamStatissDao();
                try {
                    Team_stats t = simpleDao.queryForFirst(simpleDao.queryBuilder().where().eq("team_id", team.getTeam_id()).prepare());
                    t.setW_scores(team.getWeek().getScores());
                    t.setM_scores(team.getMonth().getScores());
                    t.setY_scores(team.getYear().getScores());
                    simpleDao.createOrUpdate(t);
                }catch(NullPointerException ne){
                    Team_stats t = new Team_stats();
                    t.setW_scores(team.getWeek().getScores());
                    t.setM_scores(team.getMonth().getScores());
                    t.setY_scores(team.getYear().getScores());
                    t.setTeam_id(team.getTeam_id());
                    simpleDao.create(t);
                }
        }catch(SQLException s){
            s.printStackTrace();
        }
    }

    /**
     * Each period entry gets the parent's user id before the parent is saved, so every saved
     * PlayerStatistics row carries the user. The parent and the period rows are saved in separate
     * try blocks, so a failure saving the parent does not stop the period rows. Five period
     * entries are saved, including the season entry, which is not stamped with the user id above.
     */
    public void setCategoryData(CategoryData cat){
        try {
            Dao<CategoryData, Integer> simpleDao = getStatisticsHelper().getCategoryDataDao();
            cat.getWeek().setUser_id(cat.getUserId());
            cat.getMonth().setUser_id(cat.getUserId());
            cat.getYear().setUser_id(cat.getUserId());
            cat.getForever().setUser_id(cat.getUserId());
            simpleDao.createOrUpdate(cat);
        }catch(SQLException s){
            s.printStackTrace();
        }
        try{
            Dao<PlayerStatistics, Integer> psDao = getStatisticsHelper().getPlayerStatisticsDao();
            psDao.createOrUpdate(cat.getWeek());
            psDao.createOrUpdate(cat.getMonth());
            psDao.createOrUpdate(cat.getYear());
            psDao.createOrUpdate(cat.getSeason());
            psDao.createOrUpdate(cat.getForever());
        }catch (SQLException s){
            s.printStackTrace();
        }
    }

    /**
     * Saves the team record, then its week, month, year and forever TeamStatistics rows. A season
     * entry is not saved here. The setter calls pass each period back to itself unchanged.
     */
    public void setTeamCategoryData(TeamCategoryData cat){
        try{
            Dao<TeamCategoryData,Integer> simpleDao = getStatisticsHelper().getTeamCategoryDao();
            cat.setForever(cat.getForever());
            cat.setMonth(cat.getMonth());
            cat.setWeek(cat.getWeek());
            cat.setYear(cat.getYear());
            simpleDao.createOrUpdate(cat);

            Dao<TeamStatistics, Integer> psDao = getStatisticsHelper().getTeamStatisticsDao();
            psDao.createOrUpdate(cat.getWeek());
            psDao.createOrUpdate(cat.getMonth());
            psDao.createOrUpdate(cat.getYear());
            psDao.createOrUpdate(cat.getForever());
        }catch(SQLException|IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the user has no stored record or when any SQL, null or helper-state error
     * occurs.
     */
    public CategoryData getCategoryData(int userId){
        CategoryData data = null;
        try {
            Dao<CategoryData, Integer> simpleDao = getStatisticsHelper().getCategoryDataDao();
            data = simpleDao.queryForFirst(simpleDao.queryBuilder().where().eq("userId", userId).prepare());
        }catch(SQLException|NullPointerException|IllegalStateException s){
            s.printStackTrace();
            Log.e("error","Category data is null!");
        }
        return data;
    }

    /**
     * Returns the raw JSON without parsing or storing it, unlike initJson. Any exception yields
     * null.
     */
    public String downloadJson(String apiUrl, int user) {
        try {
            String socialStats = apijson.getStatsJson(apiUrl, user);
            Log.e("", "Json Player: " + socialStats);
            return socialStats;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Works like getPlayerIndividualStats, except that any timeframe other than 0 or 1 ranks by
     * yearly score instead of returning an empty list.
     */
    public ArrayList<Stats> getPlayerIndividualStatsNew(int timeframe, long range){
        ArrayList<Stats> stats = null;
        try {
            Dao<Stats, Integer> simpleDao = getStatisticsHelper().getPlayerLeaderboardDao();
            stats = new ArrayList<>();
            if(timeframe==0)
                stats.addAll(simpleDao.query(simpleDao.queryBuilder().orderBy("w_scores",false).limit(range).prepare()));
            else if(timeframe==1)
                stats.addAll(simpleDao.query(simpleDao.queryBuilder().orderBy("m_scores",false).limit(range).prepare()));
            else
                stats.addAll(simpleDao.query(simpleDao.queryBuilder().orderBy("y_scores",false).limit(range).prepare()));
        }catch(SQLException s){
            s.printStackTrace();
            stats = null;
        }
        return stats;
    }

    /**
     * Only makes sure a Stats row exists for the user; an existing row is left unchanged. The
     * explicit throw sends a null query result into the same path as other NullPointerExceptions.
     * That path creates a row with the forever display name, id MAX(id)+1 and no scores set here.
     */
    public void setPlayerStatsNew(CategoryData user){
        try {
            Dao<Stats, Integer> simpleDao = getStatisticsHelper().getPlayerLeaderboardDao();
            try {
                Stats stats = simpleDao.queryForFirst(simpleDao.queryBuilder().where().eq("user_id",user.getUserId()).prepare());
                if (stats == null)
                    throw new NullPointerException("no stats row");
            }catch(NullPointerException npe){
                Stats stats = new Stats();
                stats.setDisplayname(user.getForever().getDisplayname());
                stats.setUser_id(user.getUserId());
                stats.setId((int) (simpleDao.queryRawValue("SELECT MAX(id) FROM stats") + 1));
                simpleDao.create(stats);
            }
        }catch(SQLException s){
            s.printStackTrace();
        }
    }

    /**
     * Returns the top range teams by the chosen period's score. A time value other than 0, 1 or 2,
     * or an SQL error, returns null.
     */
    public ArrayList<Team_stats> getTeamLeaderboard(int time,long range){
        try {
            Dao<Team_stats, Integer> simpleDao = getStatisticsHelper().getTeamStatissDao();
            ArrayList<Team_stats> list = new ArrayList<>();
            switch (time) {
                case 0:
                    list.addAll(simpleDao.query(simpleDao.queryBuilder().orderBy("w_scores", false).limit(range).prepare()));
                    Log.e("", "teamstats" + list.size());
                    return list;
                case 1:
                    list.addAll(simpleDao.query(simpleDao.queryBuilder().orderBy("m_scores", false).limit(range).prepare()));
                    Log.e("", "teamstats" + list.size());
                    return list;
                case 2:
                    list.addAll(simpleDao.query(simpleDao.queryBuilder().orderBy("y_scores", false).limit(range).prepare()));
                    Log.e("", "teamstats" + list.size());
                    return list;
            }
        }catch(SQLException s){
            s.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same three-row window logic as getFocusedStats, over Team_stats rows keyed by
     * team_id. The neighbour queries exclude teamId directly. A missing team row, or no other
     * teams, ends in a caught NullPointerException and a null result.
     */
    public ArrayList<TeamStats> getFocusedTeamStats(int teamId, int timeframe){
        ArrayList<TeamStats> teams = null;
        Team_stats t1,t2,me;
        try {
            teams = new ArrayList<>();
            Dao<Team_stats, Integer> simpleDao = getStatisticsHelper().getTeamStatissDao();
            String val = "";
            switch(timeframe){
                case 0:
                    val = "w_scores";
                    break;
                case 1:
                    val = "m_scores";
                    break;
                case 2:
                    val = "y_scores";
                    break;
            }

            me = simpleDao.queryForFirst(simpleDao.queryBuilder().orderBy(val, true).where().eq("team_id", teamId).prepare());
            int score = 0;
            switch(timeframe){
                case 0:
                    score = me.getW_scores();
                    break;
                case 1:
                    score = me.getM_scores();
                    break;
                case 2:
                    score = me.getY_scores();
                    break;
            }

            t1 = simpleDao.queryForFirst(simpleDao.queryBuilder().orderBy(val, true).where().gt(val, score).prepare());
            t2 = simpleDao.queryForFirst(simpleDao.queryBuilder().orderBy(val, false).where().le(val, score).and().ne("team_id", teamId).prepare());

            // Teams with a strictly higher score give this team's 0-based rank, which
            // generateTeamStatsFocused turns into a 1-based position.
            int addPos = (int) simpleDao.queryBuilder().orderBy(val, false).where().gt(val, score).countOf();
            if(t1 == null){
                int score2 = 0;
                switch(timeframe){
                    case 0:
                        score2 = t2.getW_scores();
                        break;
                    case 1:
                        score2 = t2.getM_scores();
                        break;
                    case 2:
                        score2 = t2.getY_scores();
                        break;
                }
                Team_stats t12 = simpleDao.queryForFirst(simpleDao.queryBuilder().orderBy(val, false).where().le(val, score2).and().ne("team_id", teamId).and().ne("team_id", t2.getTeam_id()).prepare());
                teams.add(generateTeamStatsFocused(me,addPos,timeframe));
                teams.add(generateTeamStatsFocused(t2,addPos+1,timeframe));
                if(t12!=null)
                    teams.add(generateTeamStatsFocused(t12,addPos+2,timeframe));
            }else if(t2 == null){
                int score2 = 0;
                switch(timeframe){
                    case 0:
                        score2 = t1.getW_scores();
                        break;
                    case 1:
                        score2 = t1.getM_scores();
                        break;
                    case 2:
                        score2 = t1.getY_scores();
                        break;
                }
                Team_stats t22 = simpleDao.queryForFirst(simpleDao.queryBuilder().orderBy(val, true).where().gt(val, score2).and().ne("team_id", teamId).prepare());
                if(t22!=null)
                    teams.add(generateTeamStatsFocused(t22,addPos-2,timeframe));
                teams.add(generateTeamStatsFocused(t1,addPos-1,timeframe));
                teams.add(generateTeamStatsFocused(me,addPos,timeframe));
            }else {
                teams.add(generateTeamStatsFocused(t1,addPos-1,timeframe));
                teams.add(generateTeamStatsFocused(me,addPos,timeframe));
                teams.add(generateTeamStatsFocused(t2,addPos+1,timeframe));
            }
        }catch(SQLException|NullPointerException e){
            e.printStackTrace();
            teams = null;
        }
        return teams;
    }

    /**
     * The logging call also serves as the null check: a null s returns null before any TeamStats
     * is built. pos is 0-based and stored plus one.
     */
    public TeamStats generateTeamStatsFocused(Team_stats s,int pos, int time){
        try {
            Log.e("", "team id: " + s.getTeam_id());
        }catch(NullPointerException npe){
            npe.printStackTrace();
            return null;
        }
        TeamStats sf = new TeamStats();
        sf.setTeam_id(s.getTeam_id());
        sf.setPosition(pos+1);
        switch(time){
            case 0:
                sf.setScore(s.getW_scores());
                break;
            case 1:
                sf.setScore(s.getM_scores());
                break;
            case 2:
                sf.setScore(s.getY_scores());
                break;
        }
        return sf;
    }


    /**
     * Only drops the cached helper references, without closing them. The next database call
     * fetches the helpers again.
     */
    @Override
    public void onResume() {
        super.onResume();
        helper = null;
        stathelper = null;
    }

    /**
     * Returns a 1-based rank by yearly score: one plus the number of teams with a strictly higher
     * y_scores. With yearly scores 90, 70, 70 and 50, each team at 70 gets 2. The lookup uses team
     * as the row's primary key, not the team_id column. A missing row or any caught error returns
     * -1.
     */
    public int getTeamPos(int team){
        int pos = -1;
        try {
            Dao<Team_stats, Integer> simpleDao = getStatisticsHelper().getTeamStatissDao();
            Team_stats t = simpleDao.queryForId(team);
            if(t!=null) {
                pos = (int) simpleDao.queryBuilder().orderBy("y_scores", false).where().gt("y_scores", t.getY_scores()).countOf();
                pos++;
            }
        }catch(SQLException|NullPointerException|IllegalStateException s){
            s.printStackTrace();
        }
        return pos;
    }

    /**
     * Closes the helpers returned by the static getHelper calls rather than the cached fields,
     * then clears both fields. The next query fetches the helpers again.
     */
    public void releaseHelper(){
        OrmLiteQuestionHelper.getHelper(getActivity()).close();
        helper = null;
        OrmLiteStatisticsHelper.getHelper(getActivity()).close();
        stathelper = null;
    }


    /**
     * Shows the upgrade message with a single OK button. Tapping it opens BuildConfig.Market as an
     * ACTION_VIEW URI. The fragment must be attached, because both the builder and getString need
     * its activity.
     */
    public void showGoToPlay(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(getString(R.string.UPGRADE_ERROR_TITLE_ANDROID));
        alert.setPositiveButton(getString(R.string.OK_BUTTON_TITLE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(BuildConfig.Market));
                startActivity(intent);
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

}
