package se.norsaria.fotbollskampen;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.ormlite.annotations.OrmLiteDao;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Answer;
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.FkUrl;
import se.norsaria.fotbollskampen.Objects.Guess;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.PlayerServer;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.Objects.QuestionServer;
import se.norsaria.fotbollskampen.Objects.Round;
import se.norsaria.fotbollskampen.Objects.RoundHasCategory;
import se.norsaria.fotbollskampen.Objects.RoundServer;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

@EActivity(R.layout.activity_match)
public class MatchActivity extends BaseABActivity {
    /**
     * True while setAnswer() merges and stores the third guess; every card-tap handler checks it,
     * so the screen cannot be left or flipped before both database updates and the upload attempt
     * finish.
     */
    boolean saving = false;

    /**
     * One spring system drives every bounce of the score circles, both on a tapped answer and on a
     * timeout.
     */
    SpringSystem springSystem = SpringSystem.create();
    /**
     * The last entry of the session's generated rounds, set in afterViews(); its questions,
     * answers and guesses feed showQuestion(), setAnswer() and the upload.
     */
    Round currentRound = null;
    /**
     * False from the moment an answer or timeout is taken until the card is tapped again; the
     * delayed runnables in pulsateStartButton() and showStartButton() show the pulsing start
     * circle only while it is false.
     */
    boolean active = true;
    /**
     * Index 0 to 2 of the question on screen; pulsateStartButton() increments it after each guess,
     * and 3 means the round is complete.
     */
    int currentQuestion = 0;
    /**
     * Copy of the round's questions in order, filled in afterViews(); the author line, the answer
     * lookup and the question id of each guess read from it by currentQuestion.
     */
    ArrayList<Question> questions = new ArrayList<>();
    /**
     * Category names keyed by category id, filled only by start().
     */
    SparseArray<String> categories = new SparseArray<>();
    /**
     * This player's guesses for the current round, appended one per question by setAnswer(); after
     * the third they become the uploaded round.
     */
    ArrayList<Guess> guesses = new ArrayList<>();

    /**
     * Shuffled answers of the question on screen, replaced by showQuestion(); setAnswer() scores a
     * guess against this list and both reveal paths search it for the correct id.
     */
    ArrayList<Answer> answers;
    /**
     * Re-entry guards: ending for endSession(), uploading for pushToServer().
     */
    boolean ending = false;
    boolean uploading = false;
    @ViewById(R.id.questions)
    TextView questionText;
    @ViewById(R.id.startCircle)
    TextView startCircle;
    @ViewById(R.id.roundText)
    TextView roundText;
    @ViewById(R.id.questionTitle)
    TextView questionTitle;
    @ViewById(R.id.author)
    TextView author;
    @ViewById(R.id.card_root)
    LinearLayout cardRoot;
    @ViewById(R.id.progressTimer)
    ProgressBar progressTimer;
    @ViewById
    ImageView background;
    @ViewById(R.id.ans1)
    TextView ans1;
    @ViewById(R.id.ans2)
    TextView ans2;
    @ViewById(R.id.ans3)
    TextView ans3;
    @ViewById(R.id.ans4)
    TextView ans4;
    @ViewById(R.id.ans1c)
    RelativeLayout ans1container;
    @ViewById(R.id.ans2c)
    RelativeLayout ans2container;
    @ViewById(R.id.ans3c)
    RelativeLayout ans3container;
    @ViewById(R.id.ans4c)
    RelativeLayout ans4container;
    @ViewById(R.id.c1)
    TextView circle1;
    @ViewById(R.id.c2)
    TextView circle2;
    @ViewById(R.id.c3)
    TextView circle3;
    @ViewById(R.id.ansS1)
    ImageView img1;
    @ViewById(R.id.ansS2)
    ImageView img2;
    @ViewById(R.id.ansS3)
    ImageView img3;
    @ViewById(R.id.ansS4)
    ImageView img4;
    @ViewById(R.id.ansp1)
    TextView points1;
    @ViewById(R.id.ansp2)
    TextView points2;
    @ViewById(R.id.ansp3)
    TextView points3;
    @ViewById(R.id.ansp4)
    TextView points4;
    @Extra
    Session session;
    @Extra
    Player opponent;
    @Pref
    FKPreferences_ prefs;
    /**
     * DAOs for the local ORMLite database; sessionDao stores the session that setAnswer(),
     * pushToServer(), setRoundFlagged() and endSession() keep changing.
     */
    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Session, String> sessionDao;
    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Answer, Long> answerDao;
    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Account, Long> accountDao;
    ProgressDialog progress;
    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Player, Long> playerDao;
    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Team, Long> teamDao;
    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Category, Long> categoryDao;
    Account account;
    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Level, Long> levelDao;
    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<RoundHasCategory, Long> roundHasCategoryDao;
    Session initialSession;

    /**
     * The score circle of the question just answered, picked by currentQuestion; the spring
     * listeners scale whichever view this field holds when they fire.
     */
    TextView v;
    /**
     * Sound ids returned by SoundPool.load() in afterViews() and passed to play(); they are
     * reassigned each time afterViews() runs.
     */
    int correctSound;
    int wrongSound;
    int audiencenegative1;
    int audiencenegative2;
    int audiencepositive1;
    int audiencepositive2;
    int audiencepositive3;
    int audiencepositive4;
    int audiencepositive5;
    int card;
    int card1;
    int card2;
    @ViewById(R.id.banner)
    ImageView banner;
    Category cat;
    /**
     * Animation played on the start circle while it waits for a tap.
     */
    Animation pulse;
    SoundPool mp;
    /**
     * Looping crowd sound, created in afterViews() only in one flavor and only with sound enabled,
     * and released on destroy or before afterViews() builds a new one.
     */
    MediaPlayer m;
    /**
     * End points of the timer bar color: the bar is greenColor with the full 20 seconds left and
     * fades linearly to redColor at zero.
     */
    int greenColor;
    int redColor;
    /**
     * Status icons in slot order, index 0 for ans1 through 3 for ans4, matching the statusIndex
     * mapping in answerClicked().
     */
    List<ImageView> ansStatus;
    Animation scaleUp;

    Animation scaleDown;
    /**
     * With no call to super, the back key does not close the screen; the round is left through the
     * card taps that open the next screen.
     */
    @Override
    public void onBackPressed() {
        // Do nothing.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The looping audience sound ends with the screen.
        if (m != null) {
            m.release();
            m = null;
        }
    }

    /**
     * Posts the round just played, but only if the server is exactly one round behind this device.
     * It counts this player's round lists on a fresh server copy (count2) and on the local session
     * (count1), which setAnswer() has already extended with the new round. The uploading flag
     * makes a second call return at once while one is running. It runs synchronously on the
     * background thread of setAnswer().
     */
    public void pushToServer(ArrayList<Guess> guesses, Round currentRound, ArrayList<Question> questions, boolean generated) {
       if(!uploading)
       {

           uploading = true;


        try {

            int count1 = 0;
            int count2 = 0;

            // Fresh server copy of the session, used only for comparing round counts unless it
            // replaces the local session below.
            Session tempses = apiServer.getSessionsId(session.getId());
            ArrayList<PlayerServer> players = new ArrayList<>();
            players.addAll(tempses.getPlayers());
            // count2 is the number of per-round guess lists the server holds for this player; the
            // loop counts them one by one, so it equals that list's size.
            for (PlayerServer ps : tempses.getPlayers()
                    ) {
                if (ps.getId() == prefs.userId().get()) {
                    for (ArrayList<Guess> list : ps.getGuesses()
                            ) {
                        count2++;
                    }
                }
            }
            // count1 is the same count on the local session, which already includes the round
            // appended by setAnswer().
            for (PlayerServer ps : session.getPlayers()
                    ) {
                if (ps.getId() == prefs.userId().get()) {
                    for (int i = 0; i < ps.getGuesses().size(); i++) {
                        count1++;
                    }
                }
            }

            Log.e("", "tempses size: " + count2 + " ses size: " + count1);
            // Example: after setAnswer() appends, the local session holds 3 round lists. A server
            // copy with 2 gives a difference of 1 and the round is uploaded; a copy with 3 gives
            // 0, so the server session replaces the local one, its generated rounds are rebuilt
            // from its server rounds, the turn is recomputed and the screen hands over to the
            // match overview.
            if (count1-count2 < 1) {
                session = tempses;
                session.setGenerated_rounds(addMissingRounds(tempses));
                Calendar c = Calendar.getInstance();
                session.setModified(c.getTime());
                session.setState("ongoing");
                session.setAccount_id(prefs.userId().get());
                session.setState_context(checkStateContext(session));
                sessionDao.update(session);
                failedDuplicateDevice(session);
            } else {
                if (count1-count2 == 1) {

                    // The request body has two keys: guesses, an array of objects holding the
                    // chosen answer id as id, the 0 or 1 correct flag and the question id; and
                    // data, holding the selected category and a questions array whose entries each
                    // carry a question id and the ids of its answers from currentRound.
                    JSONObject json = new JSONObject();
                    JSONObject data = new JSONObject();
                    data.put("category", currentRound.getSelected_category());
                    JSONArray jQuestions = new JSONArray();
                    // Question entries are filled only for a generated round; for any other round
                    // the questions array goes out empty.
                    if (generated) {
                        for (Question q : questions
                                ) {
                            JSONObject question = new JSONObject();
                            question.put("id", q.getId());
                            JSONArray answers = new JSONArray();
                            for (Answer a : currentRound.getAnswers()
                                    ) {
                                if (a.getQuestion() == q.getId()) {
                                    answers.put(a.getId());
                                }
                            }
                            question.put("answers", answers);
                            jQuestions.put(question);

                        }
                    }
                    data.put("questions", jQuestions);
                    JSONArray jGuesses = new JSONArray();
                    for (Guess g : guesses
                            ) {
                        JSONObject j = new JSONObject();
                        j.put("id", g.getGuess());
                        j.put("correct", g.getCorrect());
                        j.put("question_id", g.getQuestion_id());
                        jGuesses.put(j);

                    }
                    json.put("guesses", jGuesses);
                    json.put("data", data);
                    Log.e("", "Json: " + json.toString());
                    apiServer.postGuesses(session.getId(), json.toString());
                    // me and op become true when a player's list of round guesses has 6 entries,
                    // so endSession() runs only when both players in the local session have played
                    // six rounds.
                    boolean me = false;
                    boolean op = false;
                    for (PlayerServer p : session.getPlayers()
                            ) {
                        if (p.getId() == prefs.userId().get() && p.getGuesses().size() == 6) {
                            me = true;
                        } else if (p.getGuesses().size() == 6) {
                            op = true;
                        }
                    }
                    if (me && op) {
                        endSession();

                    }

                } else {
                    // Local is two or more rounds ahead of the server: nothing is posted and the
                    // round is stored as flagged.
                    setRoundFlagged(currentRound);
                    return;
                }
            }
        } catch (HttpServerErrorException | HttpClientErrorException e) {
            e.printStackTrace();
            // A 400 from either server call restores the snapshot read in afterViews(), which
            // drops the round setAnswer() added; any other HTTP error keeps the round and marks it
            // flagged.
            if (e.getStatusCode().value() == 400) {

                try {

                    session = initialSession;
                    sessionDao.createOrUpdate(session);
                } catch (SQLException sessionError) {
                    sessionError.printStackTrace();
                }
            } else {
                setRoundFlagged(currentRound);
            }

        } catch (ResourceAccessException | JSONException | SQLException f) {
            f.printStackTrace();
            setRoundFlagged(currentRound);
        }
        uploading = false;

    }
    }

    /**
     * Sets the refresh preference and replaces this screen with ActiveMatchActivity_ for the
     * current session, with no ad. The new task flag is needed because the intent is started from
     * the base context, which is not an activity.
     */
    public void failedDuplicateDevice(Session s) {
        prefs.refresh().put(true);
        ActiveMatchActivity_.intent(getBaseContext()).showAd(false).session(session).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
        finish();
    }

    /**
     * Prepares the current round's questions off the main thread: it refreshes the local trivia
     * database when the server has a newer one, then either loads the questions the last server
     * round already names or generates new ones, and finally reruns afterViews() on the main
     * thread.
     */
    @Background
    public void getQuestionsFromDb() {

            try {
                Config c = apiServer.getConfig();
                // Conditional download. The database file is rewritten only on 200; any other
                // status, such as 304, keeps the existing trivia.db. The new ETag is stored once
                // the body is written.
                apiDB.setHeader("If-None-Match", prefs.etag().get());
                ResponseEntity<byte[]> response = apiDB.downloadDatabase(c.getTrivia_db_url());
                Log.d("download", "response: " + response.getStatusCode());

                if (response.getStatusCode() == HttpStatus.OK) {
                    Log.e("", "Response OK!" + "1" + prefs.etag().get());

                    // getDir("databases") returns a directory inside the app's data directory; its
                    // parent is that data directory, so the file is written to databases/trivia.db
                    // under it, where Android keeps an app's SQLite files by default.
                    File dbDir = getDir("databases", MODE_PRIVATE);
                    String path = dbDir.getParentFile().getAbsolutePath();
                    File file = new File(path + "/databases/", "trivia.db");
                    BufferedOutputStream bos = null;
                    try {
                        try {
                            file.mkdirs();
                            if (file.exists()) {
                                file.delete();
                            }
                            bos = new BufferedOutputStream(new FileOutputStream(file));
                            bos.write(response.getBody());
                            bos.flush();
                            prefs.etag().put(response.getHeaders().getETag());

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } finally {
                        if (bos != null) {
                            try {
                                bos.close();
                            } catch (IOException e) {
                                e.printStackTrace();

                            }
                        }
                    }
                }

                // The last server round decides where the questions come from: if it already lists
                // questions, those questions and their answers are loaded by id; otherwise new
                // ones are drawn for the selected category.
                final RoundServer myRound = session.getRounds().get((session.getRounds().size() - 1));
                Log.e("", "myRound" + myRound.getQuestions());

                if (myRound.getQuestions().size() != 0) {

                    ArrayList<Integer> ints = new ArrayList<>();
                    ArrayList<Integer> answerint = new ArrayList<>();
                    ArrayList<Answer> answers = new ArrayList<>();
                    for (QuestionServer q : myRound.getQuestions()
                            ) {
                        ints.add(q.getId());
                        answerint.addAll(q.getAnswers());
                    }
                    answers.addAll(getAnswersFromId(answerint));
                    Log.e("", "answers:" + answers);
                    currentRound.setAnswers(answers);
                    ArrayList<Question> questions = getQuestionFromId(ints);
                    ArrayList<Answer> questionAnswers = new ArrayList<>();
                    for (Question q : questions
                            ) {
                        questionAnswers.addAll(getAnswersForQuestion(q.getId()));
                    }
                    // This replaces the answers set just above with only those whose question is
                    // among the loaded questions, since getAnswersForQuestion() filters
                    // currentRound's answers.
                    currentRound.setAnswers(questionAnswers);

                    Log.e("", "ints; " + ints);

                    currentRound.setQuestions(questions);

                } else {
                    // The ids of every question in every earlier server round are passed to
                    // generateQuestions() together with the selected category.
                    ArrayList<Integer> prevQuestion = new ArrayList<>();
                    for (RoundServer s : session.getRounds()
                            ) {
                        for (QuestionServer q : s.getQuestions()
                                ) {
                            prevQuestion.add(q.getId());
                        }

                    }

                    currentRound.setQuestions(generateQuestions(currentRound.getSelected_category(), prevQuestion));
                }
                // Runs the view setup again on the main thread now that the round has questions.
                // Any exception in this method closes the screen.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        afterViews();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();

                finish();
            }
    }

    /**
     * Records one guess off the main thread and, after the third, folds the whole round into the
     * session. currentQuestion is checked before this method calls pulsateStartButton(), so it
     * still holds the index of the question just answered: 0 and 1 only record the guess and
     * advance, 2 also saves and uploads, and any higher value closes the screen.
     */
    @Background
    public void setAnswer(int answerId, String start_time, int questionId) {

        Guess guess = new Guess();

        Date date;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date = new Date();
        end_time = dateFormat.format(date);

        // An answerId of 0 comes from the timer's onFinish(): the guess and id fields stay unset
        // and the guess is scored 0.
        if (answerId != 0) {
            Log.d("", "guess: " + answerId);
            guess.setGuess(answerId);
            guess.setId(answerId);
        }

        guess.setQuestion_id(questionId);
        Log.e("", "guess.getroundq" + guess.getQuestion_id());
        guess.setEnd_time(end_time);
        guess.setStart_time(start_time);
        guess.setPlayer(prefs.userId().get());
        if (answerId == 0) {
            guess.setCorrect(0);
        } else {
            // The id is looked up in the shuffled answers of the question on screen; if no entry
            // matches, setCorrect is not called for this guess.
            for (int i = 0; i < this.answers.size(); i++) {
                if (this.answers.get(i).getId() == answerId) {
                    if (this.answers.get(i).is_correct_answer()) {
                        guess.setCorrect(1);
                    } else {
                        guess.setCorrect(0);
                    }
                }
            }
        }
        guesses.add(guess);
        if (currentQuestion < 2) {
            Log.d("", "pulsateButton");

            pulsateStartButton();
        } else if (currentQuestion == 2) {
            // saving stays true until both session updates below have run, which holds off card
            // taps while the round is stored.
            saving = true;
            Log.d("", "currentQuestion==2");
            pulsateStartButton();

            int score = 0;
            for (int i = 0; i < guesses.size(); i++) {
                if (guesses.get(i).getCorrect() == 1) {
                    score++;
                }
            }

            ArrayList<Guess> serverGuesses = new ArrayList<>(guesses);
            Log.d("", "ServerSize: " + serverGuesses.size());

            ArrayList<Guess> allGuesses = new ArrayList<>();
            try {


                // Starts from the round's existing guesses that belong to its questions; rounds
                // rebuilt by addMissingRounds() carry every player's guesses. A null guess list is
                // caught, and the round then holds only this player's three new guesses.
                for (Question q : currentRound.getQuestions()
                        ) {
                    for (Guess g : currentRound.getGuesses()
                            ) {
                        if (g.getQuestion_id() == q.getId()) {
                            allGuesses.add(g);
                            Log.e("", "g.roundq: " + g.getQuestion_id());
                        }
                    }
                }
            } catch (NullPointerException guessError) {
                guessError.printStackTrace();
            }
            allGuesses.addAll(serverGuesses);
            currentRound.setGuesses(allGuesses);
            Log.e("", "currentRound.getguesses" + currentRound.getGuesses().size() + " guesses.size " + guesses.size());
            Log.e("", "isgenerated" + currentRound.isGenerated());
            // The merged list is also set on the last generated round inside the session, so the
            // stored session carries it.
            session.getGenerated_rounds().get(session.getGenerated_rounds().size() - 1).setGuesses(currentRound.getGuesses());


            ArrayList<PlayerServer> ps = new ArrayList<>();
            ps.addAll(session.getPlayers());
            Log.e("", "session.getplayers: " + session.getPlayers());
            ArrayList<PlayerServer> psnew = new ArrayList<>();
            // Each player's guesses are a list of per-round lists; this player's list gets
            // serverGuesses as a new last entry, so its size is the number of rounds played.
            // Example: a player with 2 rounds ends with 3.
            for (PlayerServer p : ps
                    ) {
                Log.e("", "p.guesses for " + p.getId() + " : " + p.getGuesses().size());
                if (p.getId() == prefs.userId().get()) {
                    ArrayList<ArrayList<Guess>> gs = new ArrayList<>(p.getGuesses());
                    gs.add(serverGuesses);
                    p.setGuesses(gs);
                }
                psnew.add(p);
                Log.e("", "p.guesses for_ " + p.getId() + " : " + p.getGuesses().size());

            }
            session.setPlayers(psnew);
                /*
                ROUND SET FOR SESSION
                 */
            ArrayList<RoundServer> rounds = new ArrayList<>();
            try {
                rounds = session.getRounds();

            } catch (NullPointerException roundsError) {
                roundsError.printStackTrace();
            }
            RoundServer r = new RoundServer();
            r.setCategory(currentRound.getSelected_category());
            ArrayList<QuestionServer> questionsS = new ArrayList<>();
            Log.e("", "CurrentroundQQQ size: " + currentRound.getQuestions().size());

            for (Question q : currentRound.getQuestions()
                    ) {
                Log.e("", "Q id:" + q.getId());
                QuestionServer qs = new QuestionServer();
                qs.setId(q.getId());
                ArrayList<Integer> answers = new ArrayList<>();
                for (Answer a : currentRound.getAnswers()
                        ) {
                    if (a.getQuestion() == q.getId()) {
                        answers.add(a.getId());
                    }
                }
                qs.setAnswers(answers);
                questionsS.add(qs);
            }
            r.setQuestions(questionsS);
            rounds.add(r);
            Log.e("", "rounds size: " + rounds.size());

            session.setRounds(rounds);
            try {
                sessionDao.update(session);


            } catch (
                    SQLException updateError
                    )

            {
                updateError.printStackTrace();
            }


            // With two players, myPlayerserver and opPlayerServer end up as this player and the
            // other one. With no other player, opPlayerServer stays null, the comparison below
            // throws, and the catch sets the session to waiting with state context OPPONENT.
            PlayerServer myPlayerserver = null;
            PlayerServer opPlayerServer = null;
            for (PlayerServer p : session.getPlayers()
                    ) {
                if (p.getId() == prefs.userId().get()) {
                    myPlayerserver = p;
                } else {

                    opPlayerServer = p;
                }

            }
            try

            {
                // Example: 4 round lists against the opponent's 3 passes the turn (waiting,
                // OPPONENT); 6 against 6 finishes the session (finished, ENDED). Equal counts
                // below 6 leave the state as it was.
                if (myPlayerserver.getGuesses().size() > opPlayerServer.getGuesses().size()) {

                    session.setState_context("OPPONENT");

                    session.setState("waiting");
                } else if (myPlayerserver.getGuesses().size() == 6 && opPlayerServer.getGuesses().size() == 6) {
                    session.setState_context("ENDED");
                    session.setState("finished");
                }
            } catch (NullPointerException stateError) {
                session.setState_context("OPPONENT");

                session.setState("waiting");
                stateError.printStackTrace();
            }

            Calendar time = Calendar.getInstance();
            session.setModified(time.getTime());
            Log.d("", "upload");

            // Only a full three-guess round is uploaded. pushToServer() may replace the session
            // field with the server copy or the rolled-back snapshot, and the update below stores
            // whichever one it left.
            if (serverGuesses.size() == 3) {
                pushToServer(serverGuesses, currentRound, questions, currentRound.isGenerated());
            } else {
                Log.e("", "serverguesses!=3, serverguesses: " + serverGuesses.size());
            }

            prefs.firstTime().put(false);

            prefs.refresh().put(true);

            try

            {
                sessionDao.update(session);
            } catch (
                    SQLException updateError
                    )

            {
                updateError.printStackTrace();
            }
            saving = false;
        } else

        {
            // A guess arriving with currentQuestion above 2 comes after the round was already
            // complete, so the screen closes.
            finish();
        }

    }

    /**
     * Marks currentRound as flagged, puts it in place of the last generated round in the session
     * and stores the session. It needs at least one generated round, because the last one is
     * removed by index.
     */
    public void setRoundFlagged(Round r) {
        Log.e("", "setRoundFlagged");
        currentRound.setIs_flagged(true);
        ArrayList<Round> temp = new ArrayList<>(session.getGenerated_rounds());
        temp.remove(temp.size() - 1);
        temp.add(currentRound);
        session.setGenerated_rounds(temp);
        try

        {
            sessionDao.update(session);

        } catch (
                SQLException updateError
                )

        {
            updateError.printStackTrace();
        }
    }

    /**
     * Fills the card with question currentQuestion of currentRound, shuffles its answers into the
     * four slots and starts a 20-second countdown whose expiry counts as a wrong answer. A missing
     * round, question or category closes the screen before anything else is shown. flipCard()
     * calls it when the flip-in animation ends.
     */
    @UiThread
    public void showQuestion() {

        try {
            final ArrayList<Question> questions = new ArrayList<>(currentRound.getQuestions());
            questionText.setText(questions.get(currentQuestion).getTitle().trim());
            questionTitle.setText(cat.getName().trim());
            try {
                // The category color is a hex string without the leading #; an empty string or the
                // text "null" keeps the default header, and a value Color.parseColor() rejects is
                // caught as IllegalArgumentException.
                if (!cat.getColor().equals("") && !cat.getColor().equals("null")) {
                    Drawable d = ContextCompat.getDrawable(getBaseContext(), R.drawable.list_header_background);
                    d.setColorFilter(Color.parseColor("#" + cat.getColor()), PorterDuff.Mode.MULTIPLY);
                    questionTitle.setBackgroundDrawable(d);
                }

            } catch (NullPointerException | IllegalArgumentException e) {

                e.printStackTrace();

            }
        } catch (
                IndexOutOfBoundsException | NullPointerException e
                )

        {

            e.printStackTrace();
            finish();
            return;
        }


        try {


            // The source is read from the questions field, not from the local copy above; a null,
            // empty or "null" source hides the author line.
            if (this.questions.get(currentQuestion).getSource() != null && !this.questions.get(currentQuestion).getSource().equals("null") && !this.questions.get(currentQuestion).getSource().equals("")) {
                Log.e("", "source: " + this.questions.get(currentQuestion).getSource());
                author.setVisibility(View.VISIBLE);
                author.setText(getString(R.string.GAME_QUESTION_AUTHORED_BY, this.questions.get(currentQuestion).getSource().trim()));
            } else {
                author.setVisibility(View.GONE);
            }
        } catch (
                NullPointerException | IndexOutOfBoundsException e
                )

        {

            e.printStackTrace();
        }

        Date date;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        date = new Date();
        // start_time marks when the question was shown; it is stored on the guess together with
        // the end time that setAnswer() takes.
        start_time = dateFormat.format(date);
        try {
            answers = new ArrayList<>(getAnswersForQuestion(this.questions.get(currentQuestion).getId()));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // Seeding from System.nanoTime() gives a new answer order on each display.
        Collections.shuffle(answers, new Random(System.nanoTime()));

        // With four answers each slot gets one; otherwise the first three are filled and ans4 gets
        // a null tag and empty text, which answerClicked() treats as not clickable.
        if (answers.size() == 4) {

            ans1.setText(answers.get(0).getTitle().trim());
            ans1.setTag(answers.get(0).getId());
            ans2.setText(answers.get(1).getTitle().trim());
            ans2.setTag(answers.get(1).getId());
            ans3.setText(answers.get(2).getTitle().trim());
            ans3.setTag(answers.get(2).getId());
            ans4.setText(answers.get(3).getTitle().trim());
            ans4.setTag(answers.get(3).getId());
        } else {
            ans1.setText(answers.get(0).getTitle().trim());
            ans1.setTag(answers.get(0).getId());
            ans2.setText(answers.get(1).getTitle().trim());
            ans2.setTag(answers.get(1).getId());
            ans3.setText(answers.get(2).getTitle().trim());
            ans3.setTag(answers.get(2).getId());
            ans4.setTag(null);
            ans4.setText("");

        }

        if (timer != null) {
            timer.cancel();
        }
        // The bar's maximum matches the 20000 ms countdown and the timer ticks every 10 ms, so the
        // progress value is the milliseconds left and the bar drains from full to empty.
        progressTimer.setMax(20000);//each question has 20 seconds to be answered
        timer = new CountDownTimer(20000, 10) {
            // Blends each channel of greenColor and redColor linearly: factor 1 gives green and 0
            // gives red. Example: factor 0.5 averages the channels, so green 0,200,0 and red
            // 200,0,0 give 100,100,0.
            private int getColor(float factor) {
                float inverse = (float) 1.0 - factor;
                int red = (int) Math.abs(((greenColor >> 16) & 0xFF) * factor + inverse * ((redColor >> 16) & 0xFF));
                int green = (int) Math.abs(((greenColor >> 8) & 0xFF) * factor + inverse * ((redColor >> 8) & 0xFF));
                int blue = (int) Math.abs((greenColor & 0xFF) * factor + inverse * (redColor & 0xFF));

                return Color.argb(255, red, green, blue);
            }

            public void onTick(long millisUntilFinished) {
                // The expression reduces to millisUntilFinished, so timerProgress is the time
                // left. The color factor below is that time over 20000: for example, 5000 ms left
                // gives 0.25, a color three quarters of the way to red.
                timerProgress = 20000 - (20000 - millisUntilFinished);
                progressTimer.setProgress((int) timerProgress);

                // The layer at index 1 of the progress bar's layer drawable is tinted; its filter
                // is cleared and set again on every tick.
                LayerDrawable layerDrawable = (LayerDrawable) progressTimer.getProgressDrawable();
                layerDrawable.getDrawable(1).clearColorFilter();
                layerDrawable.getDrawable(1).setColorFilter(new PorterDuffColorFilter(getColor((float) timerProgress / (float) 20000), PorterDuff.Mode.SRC_ATOP));
            }

            // Timeout path: locks the answers, records a guess with answer id 0, turns the
            // question's circle red and reveals the correct answer, then arms the card for the
            // next step the same way answerClicked() does.
            public void onFinish() {
                progressTimer.setProgress(0);
                answersLocked = true;
                setAnswer(0, start_time, questions.get(currentQuestion).getId());
                active = false;

                // currentQuestion still holds the index on screen, because the increment triggered
                // by setAnswer() is queued onto this main thread and runs only after this callback
                // returns.
                switch (currentQuestion) {
                    case 0:
                        v = circle1;
                        break;
                    case 1:
                        v = circle2;
                        break;
                    case 2:
                        v = circle3;
                        break;
                }
                v.setBackgroundResource(R.drawable.red_circle);


                // A new spring rests at 0, and the listener scales the circle to 1.4 minus the
                // spring value, so the circle jumps to 1.4 and eases to 1.0 as the spring settles
                // at 0.4.
                Spring spring = springSystem.createSpring();

                spring.addListener(new SimpleSpringListener() {

                    @Override
                    public void onSpringUpdate(Spring spring) {
                        // You can observe the updates in the spring
                        // state by asking its current value.
                        float mappedValue = (float) spring.getCurrentValue();
                        float v1 = (float) 1.4 - mappedValue;

                        v.setScaleX(v1);
                        v.setScaleY(v1);


                    }

                });

                spring.setEndValue(0.4f);
                // The correct answer is found by id and its slot turns green. The ans4 test checks
                // for four answers first, because with three the tag is null and the int cast
                // would throw.
                int correct = 0;
                for (int i = 0; i < answers.size(); i++) {
                    if (answers.get(i).isIs_correct_answer()) {
                        correct = answers.get(i).getId();
                        break;
                    }

                }
                if ((int) ans1.getTag() == correct) {


                    ans1container.setBackgroundResource(R.drawable.rounded_corners_small_green);

                    ans1.setTextColor(Color.WHITE);
                } else if ((int) ans2.getTag() == correct) {

                    ans2container.setBackgroundResource(R.drawable.rounded_corners_small_green);
                    ans2.setTextColor(Color.WHITE);
                } else if ((int) ans3.getTag() == correct) {

                    ans3container.setBackgroundResource(R.drawable.rounded_corners_small_green);
                    ans3.setTextColor(Color.WHITE);
                } else if (answers.size() == 4 && (int) ans4.getTag() == correct) {

                    ans4container.setBackgroundResource(R.drawable.rounded_corners_small_green);
                    ans4.setTextColor(Color.WHITE);
                }
                // The next tap on the card either opens ActiveMatchActivity_ when all three
                // questions are done, or resets the marks and flips to the next question. The
                // listener removes itself only when the tap passes the saving check, so a tap
                // during saving leaves it armed for a later tap.
                cardRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("", "card clicked");
                        active = true;
                        answersLocked = true;
                        if (!saving) {
                            if (cardColorAnimation != null) {
                                cardColorAnimation.cancel();
                            }


                            // A value of 3 or more means pulsateStartButton() has counted the
                            // third answer; the analytics label is set only in the flavor named in
                            // the check.
                            if (currentQuestion >= 3) {
                                ActiveMatchActivity_.intent(getBaseContext()).showAd(true).session(session).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
                                finish();
                                Answers.getInstance().logCustom(new CustomEvent("Finished playing round"));
                                if (BuildConfig.FLAVOR.equals("Trivia40")) {
                                    comScore.setAutoStartLabel("Match", "Finished Round");
                                }
                            } else {
                                resetAnswerUI();

                                flipCard();
                            }

                            cardRoot.setOnClickListener(null);
                        }
                    }
                });
            }
        };
        timer.start();


    }

    /**
     * The countdown of the question on screen. showQuestion() cancels any earlier one before
     * starting a new one, and answerClicked() cancels it on a tap so that onFinish() does not
     * record a second guess.
     */
    private CountDownTimer timer;
    /**
     * Milliseconds left on the current countdown, written on each tick.
     */
    private long timerProgress;
    /**
     * The blink started by animateCorrectCard(); card taps cancel it before moving on.
     */
    private ValueAnimator cardColorAnimation = null;
    /**
     * Created on the main thread with the activity, so the runnables posted to it run on the main
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * True from the moment an answer or timeout is taken until the flip-out animation of the next
     * question ends; answerClicked() ignores taps while it is set.
     */
    private boolean answersLocked = false;
    private Random random = new Random();

    /**
     * Handles a tap on one of the four answer texts. It records the guess, marks the tapped slot,
     * the question's circle and the status icon as right or wrong, overlays the opponent's pick,
     * plays a sound, reveals the correct slot and arms the card for the next step.
     */
    @Click({R.id.ans1, R.id.ans2, R.id.ans3, R.id.ans4})
    protected void answerClicked(View view) {


        // A null tag is the empty fourth slot of a three-answer question.
        if (view.getTag() != null && !answersLocked) {

            active = false;
            answersLocked = true;
            int correct = 0;
            int answerId = (int) view.getTag();

            setAnswer(answerId, start_time, questions.get(currentQuestion).getId());
            for (int i = 0; i < answers.size(); i++) {
                if (answers.get(i).isIs_correct_answer()) {
                    correct = answers.get(i).getId();
                    break;
                }
            }


            // The circle of the question just answered, chosen from currentQuestion before the
            // queued increment runs.
            switch (currentQuestion) {
                case 0:
                    v = circle1;
                    break;
                case 1:
                    v = circle2;
                    break;
                case 2:
                    v = circle3;
                    break;
            }

            scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_up);
            scaleDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_down);


            // scaleUp plays on the tapped slot's points label when the pick is correct; when it
            // ends, all four labels are hidden again.
            scaleUp.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    points1.setVisibility(View.GONE);
                    points2.setVisibility(View.GONE);
                    points3.setVisibility(View.GONE);
                    points4.setVisibility(View.GONE);
                }
            });


            try {


                // For each guess in the round made by another player on this question, the
                // opponent's avatar is shown on the slot whose tag equals that guess's id, the id
                // of the answer chosen. A null anywhere in this block, such as no guess list, is
                // caught and the overlay is skipped.
                ArrayList<Guess> roundGuesses = new ArrayList<>(currentRound.getGuesses());
                for (Guess g : roundGuesses
                        ) {
                    if (g.getPlayer() != prefs.userId().get()) {
                        Log.e("", "opponent has guess");
                        Log.e("", "round question" + g.getQuestion_id() + "gId" + g.getId() + "gquestionid" + g.getQuestion_id());
                        if (g.getQuestion_id() == questions.get(currentQuestion).getId()) {
                            if ((int) ans1.getTag() == g.getId()) {
                                try {

                                    img1.setVisibility(View.VISIBLE);

                                    if (BuildConfig.FLAVOR.equals("Trivia40")) {
                                        img1.setBackgroundResource(R.drawable.avatar_background);
                                        img1.setPadding(6, 6, 6, 6);
                                    }
                                    // An avatar whose URL contains team_logotypes is loaded as it
                                    // is; any other is cropped to a circle. A null avatar falls
                                    // back to the circle-cropped placeholder.
                                    if (opponent.getAvatar().contains("team_logotypes")) {
                                        Picasso.with(MatchActivity.this).load(opponent.getAvatar()).placeholder(R.drawable.ic_container).into(img1);
                                    } else {
                                        Picasso.with(MatchActivity.this).load(opponent.getAvatar()).placeholder(R.drawable.ic_container).transform(new CropCircleTransformation()).into(img1);

                                    }

                                } catch (NullPointerException avatarError) {
                                    Picasso.with(MatchActivity.this).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(img1);
                                }

                            } else if ((int) ans2.getTag() == g.getId()) {
                                try {

                                    img2.setVisibility(View.VISIBLE);

                                    if (BuildConfig.FLAVOR.equals("Trivia40")) {
                                        img2.setBackgroundResource(R.drawable.avatar_background);
                                        img2.setPadding(6, 6, 6, 6);
                                    }
                                    if (opponent.getAvatar().contains("team_logotypes")) {
                                        Picasso.with(MatchActivity.this).load(opponent.getAvatar()).placeholder(R.drawable.ic_container).into(img2);
                                    } else {
                                        Picasso.with(MatchActivity.this).load(opponent.getAvatar()).placeholder(R.drawable.ic_container).transform(new CropCircleTransformation()).into(img2);

                                    }

                                } catch (NullPointerException avatarError) {
                                    Picasso.with(MatchActivity.this).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(img2);
                                }


                            } else if ((int) ans3.getTag() == g.getId()) {

                                try {
                                    img3.setVisibility(View.VISIBLE);


                                    if (BuildConfig.FLAVOR.equals("Trivia40")) {
                                        img3.setBackgroundResource(R.drawable.avatar_background);
                                        img3.setPadding(6, 6, 6, 6);
                                    }

                                    if (opponent.getAvatar().contains("team_logotypes")) {
                                        Picasso.with(MatchActivity.this).load(opponent.getAvatar()).placeholder(R.drawable.ic_container).into(img3);
                                    } else {
                                        Picasso.with(MatchActivity.this).load(opponent.getAvatar()).placeholder(R.drawable.ic_container).transform(new CropCircleTransformation()).into(img3);

                                    }
                                } catch (NullPointerException avatarError) {
                                    Picasso.with(MatchActivity.this).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(img3);
                                }
                            } else if ((int) ans4.getTag() == g.getId()) {

                                try {
                                    img4.setVisibility(View.VISIBLE);


                                    if (BuildConfig.FLAVOR.equals("Trivia40")) {
                                        img4.setBackgroundResource(R.drawable.avatar_background);
                                        img4.setPadding(6, 6, 6, 6);
                                    }
                                    if (opponent.getAvatar().contains("team_logotypes")) {
                                        Picasso.with(MatchActivity.this).load(opponent.getAvatar()).placeholder(R.drawable.ic_container).into(img4);
                                    } else {
                                        Picasso.with(MatchActivity.this).load(opponent.getAvatar()).placeholder(R.drawable.ic_container).transform(new CropCircleTransformation()).into(img4);

                                    }

                                } catch (NullPointerException avatarError) {
                                    Picasso.with(MatchActivity.this).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(img4);
                                }
                            }
                        }

                    }
                }


            } catch (
                    NullPointerException e
                    )

            {

                e.printStackTrace();
            }

            ((View) view.getParent()).setBackgroundResource(correct == (int) view.getTag() ? R.drawable.rounded_corners_small_green : R.drawable.rounded_corners_small_red);

            // Maps the tapped view to its slot index, 0 for ans1 through 3 for ans4, which selects
            // its status icon.
            int statusIndex = 0;
            switch (view.getId()) {
                case R.id.ans1:
                    statusIndex = 0;
                    break;
                case R.id.ans2:
                    statusIndex = 1;
                    break;
                case R.id.ans3:
                    statusIndex = 2;
                    break;
                case R.id.ans4:
                    statusIndex = 3;
                    break;
            }

            // The status icon shows a tick or a cross and shrinks in with scaleDown.
            ansStatus.get(statusIndex).setVisibility(View.VISIBLE);
            ansStatus.get(statusIndex).setImageResource(correct == (int) view.getTag() ? R.drawable.ic_correct : R.drawable.ic_wrong);

            ansStatus.get(statusIndex).startAnimation(scaleDown);

            ((TextView) view).setTextColor(Color.WHITE);


            // The question's circle turns green for a correct pick and red otherwise, then bounces
            // through the spring below.
            v.setBackgroundResource(correct == (int) view.getTag() ? R.drawable.green_circle : R.drawable.red_circle);

            Spring spring = springSystem.createSpring();
            // Origami tension 60 with friction 5 gives a springier bounce than the timeout path,
            // which keeps the default spring configuration.
            spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(60, 5));
            spring.addListener(new SimpleSpringListener() {

                @Override
                public void onSpringUpdate(Spring spring) {
                    // You can observe the updates in the spring
                    // state by asking its current value.
                    float mappedValue = (float) spring.getCurrentValue();
                    float v1 = (float) 1.4 - mappedValue;

                    v.setScaleX(v1);
                    v.setScaleY(v1);


                }

            });

            spring.setEndValue(0.4f);
            // Sound plays only when enabled. In the flavor named here a random crowd cheer (one of
            // five) or groan (one of two) plays; other flavors play a single correct or wrong
            // sound.
            if (BuildConfig.FLAVOR.equals("Fotbollskampen")) {
                if (prefs.soundEnabled().get()) {
                    if (correct == (int) view.getTag()) {

                        // (int) (Math.random() * 5) falls in 0 to 4, and each value picks one
                        // cheer.
                        switch ((int) (Math.random() * 5)) {
                            case 0:
                                mp.play(audiencepositive1, 1, 1, 1, 0, 1f);
                                break;
                            case 1:
                                mp.play(audiencepositive2, 1, 1, 1, 0, 1f);
                                break;
                            case 2:
                                mp.play(audiencepositive3, 1, 1, 1, 0, 1f);
                                break;
                            case 3:
                                mp.play(audiencepositive4, 1, 1, 1, 0, 1f);
                                break;
                            case 4:
                                mp.play(audiencepositive5, 1, 1, 1, 0, 1f);
                                break;
                            default:
                                mp.play(audiencepositive1, 1, 1, 1, 0, 1f);
                                break;
                        }


                    } else {
                        switch ((int) (Math.random() * 2)) {
                            case 0:
                                mp.play(audiencenegative1, 1, 1, 1, 0, 1f);
                                break;
                            case 1:
                                mp.play(audiencenegative2, 1, 1, 1, 0, 1f);
                                break;

                            default:
                                mp.play(audiencenegative1, 1, 1, 1, 0, 1f);
                                break;
                        }
                    }
                }
            } else {
                if (prefs.soundEnabled().get())
                    if (correct == (int) view.getTag()) {
                        mp.play(correctSound, 1, 1, 1, 0, 1f);

                    } else {
                        mp.play(wrongSound, 1, 1, 1, 0, 1f);
                    }

            }
            // The branch that matches is the slot holding the correct id. If the tapped slot is
            // that one, it turns green and shows its points label; otherwise the correct slot
            // blinks through animateCorrectCard() while the tapped one stays red.
            if ((int) ans1.getTag() == correct) {
                // This reference comparison holds exactly when the tapped view is this slot, since
                // both sides then read the same tag object.
                if (view.getTag() == ans1.getTag()) {
                    ans1container.setBackgroundResource(R.drawable.rounded_corners_small_green);

                    ans1.setTextColor(Color.WHITE);

                } else {
                    animateCorrectCard(ans1container, ans1);
                }
                if (ans1.getTag() == view.getTag()) {
                    try {

                        points1.setVisibility(View.VISIBLE);
                        points1.startAnimation(scaleUp);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                }
            } else if ((int) ans2.getTag() == correct) {
                if (view.getTag() == ans2.getTag()) {
                    ans2container.setBackgroundResource(R.drawable.rounded_corners_small_green);

                    ans2.setTextColor(Color.WHITE);
                } else {
                    animateCorrectCard(ans2container, ans2);
                }
                if (ans2.getTag() == view.getTag()) {
                    try {

                        points2.setVisibility(View.VISIBLE);
                        points2.startAnimation(scaleUp);
                    } catch (
                            NullPointerException e
                            )

                    {
                        e.printStackTrace();
                    }
                }
            } else if ((int) ans3.getTag() == correct) {

                if (view.getTag() == ans3.getTag()) {
                    ans3container.setBackgroundResource(R.drawable.rounded_corners_small_green);
                    ans3.setTextColor(Color.WHITE);
                } else {
                    animateCorrectCard(ans3container, ans3);
                }
                if (ans3.getTag() == view.getTag()) {
                    try {

                        points3.setVisibility(View.VISIBLE);
                        points3.startAnimation(scaleUp);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            } else if (answers.size() == 4 && (int) ans4.getTag() == correct) {
                if (view.getTag() == ans4.getTag()) {
                    ans4container.setBackgroundResource(R.drawable.rounded_corners_small_green);

                    ans4.setTextColor(Color.WHITE);
                } else {
                    animateCorrectCard(ans4container, ans4);
                }
                if (ans4.getTag() == view.getTag()) {
                    try {

                        points4.setVisibility(View.VISIBLE);
                        points4.startAnimation(scaleUp);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Stopping the countdown here keeps onFinish() from recording a timeout guess for a
            // question already answered.
            timer.cancel();
            // Same as the card listener set on timeout, except that the flavor-specific analytics
            // label is not set here.
            cardRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("", "card clicked");
                    active = true;
                    answersLocked = true;
                    if (!saving) {
                        if (cardColorAnimation != null) {
                            cardColorAnimation.cancel();
                        }
                        if (currentQuestion >= 3) {
                            ActiveMatchActivity_.intent(getBaseContext()).showAd(true).session(session).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
                            finish();
                            Answers.getInstance().logCustom(new CustomEvent("Finished playing round"));
                        } else {
                            resetAnswerUI();
                            flipCard();
                        }

                        cardRoot.setOnClickListener(null);
                    }
                }
            });
        }
    }


    /**
     * Runs on the card tap armed in showStartButton(). It marks the round active and locks the
     * answers, then, unless a save is running, either leaves for ActiveMatchActivity_ after the
     * third question or clears the previous marks and flips to the next card. Unlike the card
     * listeners, it starts the next screen from the activity itself, without the new task flag.
     */
    @UiThread
    protected void startClicked() {


        active = true;
        answersLocked = true;
        if (!saving) {
            if (cardColorAnimation != null) {
                cardColorAnimation.cancel();
            }

            if (currentQuestion >= 3) {
                ActiveMatchActivity_.intent(this).showAd(true).session(session).start();
                finish();
                Answers.getInstance().logCustom(new CustomEvent("Finished playing round"));
            } else {
                resetAnswerUI();
                flipCard();
            }

        }
    }

    /**
     * Undoes every per-answer mark: opponent avatars, slot colors, status icons and white text. It
     * runs before flipCard(), so the next question's slots start out neutral.
     */
    @UiThread
    protected void resetAnswerUI() {

        img1.setVisibility(View.GONE);
        img2.setVisibility(View.GONE);
        img3.setVisibility(View.GONE);
        img4.setVisibility(View.GONE);
        ans1container.setBackgroundResource(R.drawable.rounded_corners_small);
        ans2container.setBackgroundResource(R.drawable.rounded_corners_small);
        ans3container.setBackgroundResource(R.drawable.rounded_corners_small);
        ans4container.setBackgroundResource(R.drawable.rounded_corners_small);
        ansStatus.get(0).setVisibility(View.INVISIBLE);
        ansStatus.get(1).setVisibility(View.INVISIBLE);
        ansStatus.get(2).setVisibility(View.INVISIBLE);
        ansStatus.get(3).setVisibility(View.INVISIBLE);
        ans1.setTextColor(Color.BLACK);
        ans2.setTextColor(Color.BLACK);
        ans3.setTextColor(Color.BLACK);
        ans4.setTextColor(Color.BLACK);
    }

    /**
     * Plays a card sound (in one flavor, one of two at random) and runs the flip-in animator; at
     * its end showQuestion() fills the card, and the flip-out animator brings the answer slots
     * back. Answers unlock only when flip-out ends, so a tap during either animation is ignored.
     */
    @UiThread
    protected void flipCard() {
        if (prefs.soundEnabled().get()) {
            if (BuildConfig.FLAVOR.equals("Fotbollskampen")) {
                if (random.nextInt(2) == 1) {
                    mp.play(card1, 0.75f, 0.75f, 1, 0, 1f);
                } else {
                    mp.play(card2, 0.75f, 0.75f, 1, 0, 1f);
                }
            } else {
                mp.play(card, 0.75f, 0.75f, 1, 0, 1f);
            }
        }

        AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.card_flip_in);
        cardRoot.clearAnimation();
        set.setTarget(cardRoot);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d("", "start");
                // The old question text and author are hidden and the slots slide away while the
                // card turns, and the new content is set only once the flip-in has ended.
                questionText.setVisibility(View.INVISIBLE);
                author.setVisibility(View.INVISIBLE);
                hideCards();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("", "end");
                showQuestion();
                // The start circle is hidden once the first question is on the card.
                if (startCircle.getVisibility() == View.VISIBLE) {
                    startCircle.clearAnimation();
                    startCircle.setVisibility(View.INVISIBLE);
                }

                questionText.setVisibility(View.VISIBLE);
                author.setVisibility(View.VISIBLE);
                Animator set = AnimatorInflater.loadAnimator(MatchActivity.this, R.animator.card_flip_out);
                set.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        showCards();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // This is the only place in the flow that unlocks the answers, after the
                        // slots have slid back in.
                        answersLocked = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                set.setTarget(cardRoot);

                set.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d("", "cancel");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.d("", "repeat");
            }
        });
        set.start();
    }

    /**
     * Arms the card so that the first tap calls startClicked(). The runnable posted to the handler
     * runs after this method returns: when active is false it shows the pulsing start circle and
     * removes the listener just set, while with active true, as on a fresh screen, the listener
     * stays.
     */
    @UiThread
    protected void showStartButton() {
        Log.d("", "count" + currentQuestion + "answerslocked" + answersLocked);

        handler.post(new Runnable() {

            @Override
            public void run() {
                if (!active) {
                    startCircle.setVisibility(View.VISIBLE);
                    startCircle.clearAnimation();
                    startCircle.startAnimation(pulse);

                    cardRoot.setOnClickListener(null);
                }
            }
        });

        cardRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                startClicked();
                cardRoot.setOnClickListener(null);
            }
        });
    }

    /**
     * Advances currentQuestion, then after 3000 ms shows the pulsing start circle if active is
     * still false, that is, if the card has not been tapped in the meantime. setAnswer() calls it
     * from a background thread, so the increment runs later on the main thread.
     */
    @UiThread
    protected void pulsateStartButton() {
        Log.d("", "count" + currentQuestion + "answerslocked" + answersLocked);

        currentQuestion++;

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!active) {
                    startCircle.setVisibility(View.VISIBLE);
                    startCircle.clearAnimation();
                    startCircle.startAnimation(pulse);

                }
            }
        }, 3000);
    }

    /**
     * True for the 300 ms of the slide-out in hideCards(); animateCorrectCard() starts nothing
     * while it is set.
     */
    boolean hiding = false;

    /**
     * Slides the four slots off screen by 1.5 times their size, the first left, the second right,
     * the third down-left and the fourth down-right, and fades out the timer bar. showCards()
     * moves each one back.
     */
    @UiThread
    protected void hideCards() {
        hiding=true;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hiding=false;
            }
        },300);
        ans1container.animate().setInterpolator(new OvershootInterpolator(1f)).setDuration(300).translationX(-ans1container.getWidth() * 1.5f);

        ans2container.animate().setInterpolator(new OvershootInterpolator(1f)).setDuration(300).translationX(ans2container.getWidth() * 1.5f);

        ans3container.animate().setInterpolator(new OvershootInterpolator(1f)).setDuration(300).translationX(-ans3container.getWidth() * 1.5f).translationY(ans3container.getHeight() * 1.5f);

        ans4container.animate().setInterpolator(new OvershootInterpolator(1f)).setDuration(300).translationX(ans4container.getWidth() * 1.5f).translationY(ans4container.getHeight() * 1.5f);

        progressTimer.animate().alpha(0).setDuration(300);
    }

    /**
     * Makes all four slots visible, returns each one to zero translation with the same 300 ms
     * overshoot, and fades the timer bar back in.
     */
    @UiThread
    protected void showCards() {
        ans1container.setVisibility(View.VISIBLE);
        ans2container.setVisibility(View.VISIBLE);
        ans3container.setVisibility(View.VISIBLE);
        ans4container.setVisibility(View.VISIBLE);

        ans1container.animate().setInterpolator(new OvershootInterpolator(1f)).setDuration(300).translationX(0);
        ans2container.animate().setInterpolator(new OvershootInterpolator(1f)).setDuration(300).translationX(0);
        ans3container.animate().setInterpolator(new OvershootInterpolator(1f)).setDuration(300).translationX(0).translationY(0);
        ans4container.animate().setInterpolator(new OvershootInterpolator(1f)).setDuration(300).translationX(0).translationY(0);

        progressTimer.animate().alpha(1).setDuration(300);
    }

    /**
     * Blinks the correct slot between quiz_green and quiz_dkgreen through a MULTIPLY color filter
     * on its background. The parameter cardRoot hides the field of the same name, so the blink
     * applies to the given answer container, not to the question card.
     */
    @UiThread
    protected void animateCorrectCard(final RelativeLayout cardRoot, TextView ans) {
        if(!hiding) {
            cardRoot.setBackgroundResource(R.drawable.rounded_corners_small);
            int colorFrom = getResources().getColor(R.color.quiz_green);
            int colorTo = getResources().getColor(R.color.quiz_dkgreen);
            ans.setTextColor(Color.WHITE);
            cardColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            cardColorAnimation.setDuration(300);
            // A repeat count of 5 in REVERSE mode gives six 300 ms passes, 1800 ms in all, ending
            // back on quiz_green before onAnimationEnd swaps in the green background.
            cardColorAnimation.setRepeatCount(5);
            cardColorAnimation.setRepeatMode(ValueAnimator.REVERSE);
            cardColorAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Log.e("HIDE", "hiding: " + hiding);

                        cardRoot.getBackground().clearColorFilter();
                        cardRoot.setBackgroundResource(R.drawable.rounded_corners_small_green);

                }

                // A card tap cancels the blink through cardColorAnimation, and the slot then
                // returns to the plain background instead of green.
                @Override
                public void onAnimationCancel(Animator animation) {
                    cardRoot.getBackground().clearColorFilter();
                    cardRoot.setBackgroundResource(R.drawable.rounded_corners_small);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            cardColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    cardRoot.getBackground().setColorFilter((int) animator.getAnimatedValue(), PorterDuff.Mode.MULTIPLY);
                }

            });
            cardColorAnimation.start();
        }
    }

    /**
     * Sets up the screen: sounds, the stored snapshot, the opponent and round title, the current
     * round with its three questions, the category header, the start trigger and, for a premium
     * account with a team, the team background. A database error while loading the session skips
     * the rest of that setup but not the background step.
     */
    @AfterViews
    protected void afterViews() {
        // afterViews() can run again, from getQuestionsFromDb() and from its own retry below. The
        // previous SoundPool and looping audience player are released first so their sounds are
        // not kept or played twice.
        if (mp != null) {
            mp.release();
            mp = null;
        }
        if (m != null) {
            m.release();
            m = null;
        }
        comScore.setAutoStartLabel("Match", "Playing round");


        Answers.getInstance().logCustom(new CustomEvent("Playing round"));
        progressTimer.setAlpha(0);

                // The pool plays up to 10 streams at once; each load returns the sound id kept in
                // the matching field for later play() calls.
                mp = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
                card1=mp.load(getApplicationContext(), R.raw.card1, 1);
                card2=mp.load(getApplicationContext(), R.raw.card2, 1);
                audiencepositive1 = mp.load(getApplicationContext(), R.raw.audiencepositive1, 1);
                audiencepositive2 = mp.load(getApplicationContext(), R.raw.audiencepositive2, 1);
                audiencepositive3 = mp.load(getApplicationContext(), R.raw.audiencepositive3, 1);
                audiencepositive4 = mp.load(getApplicationContext(), R.raw.audiencepositive4, 1);
                audiencepositive5 = mp.load(getApplicationContext(), R.raw.audiencepositive5, 1);
                audiencenegative1 = mp.load(getApplicationContext(), R.raw.audiencenegative1, 1);
                audiencenegative2 = mp.load(getApplicationContext(), R.raw.audiencenegative2, 1);
                correctSound = mp.load(getApplicationContext(), R.raw.correct, 1);
                wrongSound = mp.load(getApplicationContext(), R.raw.wrong, 1);
                card = mp.load(getApplicationContext(), R.raw.card, 1);
        // The banner and the looping crowd sound belong to one flavor only; the crowd sound also
        // requires sound to be enabled.
        if (!BuildConfig.FLAVOR.equals("Fotbollskampen")) {
            banner.setVisibility(View.GONE);
        } else {
            if (prefs.soundEnabled().get()) {

                m = MediaPlayer.create(getApplicationContext(), R.raw.audienceneutral);

                m.setLooping(true);

                m.start();
            }
        }
        getSupportActionBar().hide();
        currentQuestion = 0;
        // Snapshot used by pushToServer() to roll back when the server answers 400. It is the
        // stored copy, so the changes setAnswer() makes to session leave it as it was.
        try {
            initialSession = sessionDao.queryForId(session.getId());
            /*
       Set player and opponent
       */
            PlayerServer me = null;
            // Any player other than this one is looked up as opponent in the local player table,
            // replacing the passed-in extra. If that player is not stored, opponent becomes null
            // and the title falls back to the random-player text with round 1.
            for (PlayerServer p : session.getPlayers()
                    ) {
                if (p.getId() != prefs.userId().get()) {
                    opponent = playerDao.queryForId((long) p.getId());
                } else {
                    me = p;
                }
            }
            account = accountDao.queryForId((long) prefs.userId().get());
            Log.d("", "account sound: " + String.valueOf(prefs.soundEnabled().get()));
            try {
                // The round number is this player's finished rounds plus one: for example, 2
                // earlier rounds give round 3.
                int roundNumber = me.getGuesses().size() + 1;
                roundText.setText(opponent != null ? getString(R.string.GAME_ROUND_AGAINST, roundNumber, opponent.getDisplay_name()) : getString(R.string.GAME_ROUND_AGAINST, 1, getString(R.string.RANDOM_PLAYER_TITLE)));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // The round to play is always the last generated round in the session.
            currentRound = session.getGenerated_rounds().get(session.getGenerated_rounds().size() - 1);

            cat = getCategory(currentRound.getSelected_category());
            ArrayList<Question> temp1 = new ArrayList<>();
            questions = new ArrayList<>();
            // A round without a question list sends the user to MainActivity_ and closes this
            // screen.
            try {

                temp1.addAll(currentRound.getQuestions());
            } catch (NullPointerException e) {

                MainActivity_.intent(getApplicationContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
                e.printStackTrace();
                finish();
            }
            Log.e("", "temp1 size" + temp1.size());

            try {

                for (int i = 0; i < temp1.size(); i++) {
                    Log.d("", "adding questions" + temp1.get(i).getTitle());

                    questions.add(temp1.get(i));
                }

            } catch (IndexOutOfBoundsException | NullPointerException loopError) {
                loopError.printStackTrace();
                // If copying the questions fails, the generated rounds are rebuilt from the server
                // rounds through addMissingRounds() and afterViews() runs again from the top.
                session.setGenerated_rounds(addMissingRounds(session));
                afterViews();
                return;
            }
            // A round must hold exactly three questions; any other count closes the screen.
            if (questions.size() != 3) {
                Log.e("", "questions size: " + questions.size());
                finish();

            }
            questionTitle.setText(cat.getName().trim());
            // One flavor tints the header with the category color (hex without #); the others use
            // the fixed fk_dkgreen color.
            if (BuildConfig.FLAVOR.equals("Trivia40")) {
                questionTitle.getBackground().setColorFilter(Color.parseColor("#" + cat.getColor()), PorterDuff.Mode.MULTIPLY);
            } else {
                questionTitle.getBackground().setColorFilter(getResources().getColor(R.color.fk_dkgreen), PorterDuff.Mode.MULTIPLY);

            }
            showStartButton();
        } catch (
                SQLException e
                )

        {
            e.printStackTrace();

        }
        try {
            Account acc = accountDao.queryForId((long) prefs.userId().get());
            // A premium account with a team gets the team's selected background. A cached file
            // named after the last path segment of the image URL is used if it exists; otherwise
            // the URL itself is loaded.
            if (acc.is_premium() && acc.getTeam() != 0) {
                background.setVisibility(View.VISIBLE);
                Team t = teamDao.queryForId((long) acc.getTeam());
                String filename = "";
                try {
                    // The file name is everything after the last slash of the image URL; a null
                    // along the way leaves it empty.
                    filename = t.getSelected_background().getImage().substring(t.getSelected_background().getImage().lastIndexOf('/') + 1, t.getSelected_background().getImage().length());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                File cacheFile = getCacheImageFile(filename);

                if (cacheFile.exists()) {
                    Picasso.with(this).load(cacheFile).placeholder(R.drawable.background).error(R.drawable.background).into(background);
                } else {
                    Picasso.with(this).load(t.getSelected_background().getImage()).placeholder(R.drawable.background).error(R.drawable.background).into(background);

                }
            }
        } catch (
                NullPointerException | IndexOutOfBoundsException | SQLException e
                )

        {
            e.printStackTrace();

        }

    }


    /**
     * Another setup path: it keeps only the round's questions whose category equals the selected
     * one, records category names by id, shows the current question and hides the start circle.
     */
    public void start() {
        ArrayList<Question> temp = new ArrayList<>();
        questions = new ArrayList<>();

        temp.addAll(currentRound.getQuestions());
        Log.d("", "questions: " + questions.size());

        if (temp.size() == 0) {
            finish();
        }
        for (int i = 0; i < temp.size(); i++) {

            // Questions of other categories are dropped, so fewer than three may remain.
            if (temp.get(i).getCategory() == currentRound.getSelected_category()) {
                Log.d("", "adding questions");
                questions.add(temp.get(i));
            }
        }

        for (Category cat : currentRound.getCategories()
                ) {
            categories.put(cat.getId(), cat.getName());
        }
        showQuestion();
        if (startCircle.getVisibility() == View.VISIBLE) {
            startCircle.clearAnimation();
            startCircle.setVisibility(View.INVISIBLE);
            questionText.setVisibility(View.VISIBLE);
        }

    }

    String end_time;
    String start_time;


    /**
     * Scales a view vertically only, from startScale to endScale; the x factors stay at 1 and the
     * pivot is the view's bottom-left corner.
     */
    @UiThread
    public void scaleView(View v, float startScale, float endScale) {
        Animation anim = new ScaleAnimation(
                1f, 1f, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 1f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        v.startAnimation(anim);
    }


    /**
     * Returns, in stored order, the answers of currentRound whose question id equals questionId;
     * an answer whose lookup throws a null error is skipped. An empty list means the round holds
     * no answers for that question.
     */
    public ArrayList<Answer> getAnswersForQuestion(int questionId) {
        ArrayList<Answer> answers = new ArrayList<>();

        for (Answer a : currentRound.getAnswers()
                ) {
            try {
                if (a.getQuestion() == questionId) {
                    answers.add(a);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return answers;
    }

    /**
     * Ends the session on the server and copies back the score and result the server computed. It
     * runs from pushToServer() once both players have six rounds.
     */
    @Background
    public void endSession() {
        // Re-entry guard. If the server call or its parse throws a null, SQL, network or HTTP
        // error, the score and result are computed locally instead.
        if (!ending) {
            ending = true;
            try {
                Account account = accountDao.queryForId((long) prefs.userId().get());
                // The server answers with a URL, and the finished session is then fetched from it.
                FkUrl url = apiServer.endSession(session.getId());
                Session s = apiServer.getSessionFromUrl(url.getUrl());

                session.setScore(s.getScore());
                session.setResult(s.getResult());
                session.setFinished(true);
                session.setAccount_id(prefs.userId().get());
                session.setState_context("ENDED");
                sessionDao.update(session);
                Log.e("", "sessionIsEnded");
            } catch (NullPointerException | SQLException | ResourceAccessException | HttpServerErrorException | HttpClientErrorException e) {

                // Local fallback: calculateScores() derives the score and result from the guesses
                // held in the session, and the session is stored as ENDED.
                session = calculateScores(session);
                session.setState_context("ENDED");

                try {

                    sessionDao.createOrUpdate(session);
                } catch (
                        SQLException createError
                        )

                {
                    createError.printStackTrace();
                }
                e.printStackTrace();
            }
            ending = false;
        }
    }

    /**
     * Rebuilds the session's Round list from its server rounds, one Round per RoundServer in
     * order, each with its questions and answers loaded by id and the players' guesses attached.
     * Returns null if a null is hit along the way, such as a round with no question list.
     */
    public ArrayList<Round> addMissingRounds(Session s) {
        ArrayList<Round> holder;
        try {
            Log.e("", "adding missing rounds");
            holder = new ArrayList<>();

            ArrayList<Integer> questionids = new ArrayList<>();
            ArrayList<Integer> answerIds = new ArrayList<>();
            int category;
            ArrayList<QuestionServer> qs = new ArrayList<>();
            for (RoundServer rs : s.getRounds()
                    ) {
                category = 0;
                try {

                    // A missing category leaves 0, and getRound() then leaves the selected
                    // category unset.
                    category = rs.getCategory();
                } catch (
                        NullPointerException categoryError
                        )

                {
                    categoryError.printStackTrace();
                }
                // The id lists are cleared for each round, so each Round loads only its own
                // questions and answers.
                questionids.clear();
                answerIds.clear();
                for (QuestionServer q : rs.getQuestions()
                        ) {
                    questionids.add(q.getId());
                    answerIds.addAll(q.getAnswers());
                }
                // qs is not cleared, so it grows round by round and guesses are matched against
                // the questions of this round and all earlier ones.
                qs.addAll(rs.getQuestions());
                holder.addAll(getRound(questionids, answerIds, s.getPlayers(), category, qs));
                Log.e("", "holder: " + holder.size());
                Log.e("", "holder: " + holder.get(0).getQuestions());
            }
        } catch (
                NullPointerException roundError
                )

        {
            roundError.printStackTrace();
            holder = null;
        }
        return holder;
    }


    /**
     * Collects every guess of every player across all their rounds. Each guess is tagged with its
     * player id and with the id of the question whose answer ids contain the guess id. The tags
     * are written onto the players' own guess objects.
     */
    public ArrayList<Guess> addGuessesToRound(Collection<PlayerServer> players, ArrayList<Integer> questionIds, ArrayList<QuestionServer> qs) {

        ArrayList<Guess> guesses = new ArrayList<>();

        Log.e("", "adding guesses");
        for (PlayerServer ps : players
                ) {
            for (ArrayList<Guess> g : ps.getGuesses()
                    ) {
                for (Guess gi : g
                        ) {
                    gi.setPlayer(ps.getId());
                    for (QuestionServer q : qs
                            ) {
                        for (Integer i : q.getAnswers()
                                ) {
                            // The break leaves only the inner answer loop, so if a later question
                            // in qs also lists this id, that later question's id is kept.
                            if (i == gi.getId()) {
                                gi.setQuestion_id(q.getId());
                                gi.setQuestion_id(q.getId());
                                break;
                            }
                        }
                    }
                    guesses.add(gi);
                }

            }
        }
        return guesses;
    }

    /**
     * Wraps one server round as a single-element list holding a Round with its questions and
     * answers loaded by id and the players' guesses attached. The Round is marked as not
     * generated, and its category is set only when non-zero.
     */
    public ArrayList<Round> getRound(ArrayList<Integer> questionids, ArrayList<Integer> answerIds, Collection<PlayerServer> players, int selected_category, ArrayList<QuestionServer> qs) {
        ArrayList<Round> t = new ArrayList<>();
        Round r = new Round();


        r.setQuestions(getQuestionFromId(questionids));
        r.setAnswers(getAnswersFromId(answerIds));
        r.setGuesses(addGuessesToRound(players, questionids, qs));
        if (selected_category != 0) {
            r.setSelected_category(selected_category);
        }

        r.setGenerated(false);
        t.add(r);
        return t;
    }

    /**
     * Works out whose turn it is, as WAITING, CHALLENGE, YOU, OPPONENT or ENDED. Player status is
     * checked first; then, with two players, round counts decide, and on a tie the parity of the
     * server round count chooses between the first listed player and the other.
     */
    public String checkStateContext(Session t) {
        Log.e("", "checking state context");
        String s;
        for (PlayerServer p : t.getPlayers()
                ) {
            Log.e("", "p status for session: " + t.getId() + " playerstatus" + p.getStatus());
            // The first player with status 0 decides: CHALLENGE if it is this player, WAITING if
            // it is the other; status 2 on the other player also gives WAITING.
            if (p.getStatus() == 0) {
                return p.getId() != prefs.userId().get() ? "WAITING" : "CHALLENGE";
            } else if (p.getStatus() == 2 && p.getId() != prefs.userId().get()) {
                return "WAITING";
            }
        }
        ArrayList<PlayerServer> p = new ArrayList<>();
        p.addAll(t.getPlayers());
        if (t.getRounds().size() == 0) {
            // No rounds yet: YOU when this player is listed first or the first player already has
            // guesses, OPPONENT otherwise.
            s = (p.get(0).getId() == prefs.userId().get() ? "YOU" : (p.get(0).getGuesses().size() != 0) ? "YOU" : "OPPONENT");


        } else if (p.size() > 1) {
            if (p.get(0).getGuesses().size() == 6 && p.get(1).getGuesses().size() == 6) {
                return "ENDED";
            } else if (p.get(0).getGuesses().size() > p.get(1).getGuesses().size()) {
                s = (p.get(0).getId() == prefs.userId().get() ? "OPPONENT" : "YOU");
            } else if (p.get(0).getGuesses().size() == p.get(1).getGuesses().size()) {

                int roundSize = t.getRounds().size();

                // Example: with equal counts and this player listed first, 4 server rounds give
                // YOU and 3 give OPPONENT.
                s = (roundSize % 2 == 0) ? (p.get(0).getId() == prefs.userId().get() ? "YOU" : "OPPONENT") : (p.get(0).getId() == prefs.userId().get() ? "OPPONENT" : "YOU");


            } else {
                // The second listed player has more rounds: YOU when this player is listed first,
                // OPPONENT when not.
                s = (p.get(0).getId() == prefs.userId().get() ? "YOU" : "OPPONENT");
            }
        } else {
            // With a single player, YOU until that player has guesses, then OPPONENT.
            s = (p.get(0).getGuesses().size() == 0 ? "YOU" : "OPPONENT");

        }
        return s;
    }

    /**
     * Scores the session locally for endSession()'s fallback: 2 points per correct guess for each
     * player across all rounds, plus 10 for this player on a win. Example: 5 correct against 3
     * gives 10 against 6, so score 20 and result 1; 3 against 5 gives score 6 and result -1; a tie
     * gives result 0 with no bonus.
     */
    public Session calculateScores(Session s) {

        int result = 0;
        int myScore = 0;
        int opScore = 0;

        for (PlayerServer p : s.getPlayers()
                ) {
            if (p.getId() == prefs.userId().get()) {

            }
            for (ArrayList<Guess> g : p.getGuesses()
                    ) {
                for (Guess gi : g
                        ) {
                    if ((gi.getCorrect()) == 1) {
                        if (p.getId() == prefs.userId().get()) {
                            myScore += 2;
                        } else {
                            opScore += 2;
                        }

                    }
                }
            }
        }
        // A session that already holds result -2 gets score 0, and its result is overwritten with
        // 0.
        if (s.getResult() == -2) {
            myScore = 0;
        } else if (myScore > opScore) {
            myScore += 10;
            result = 1;
        } else if (myScore < opScore) {
            result = -1;
        }
        s.setScore(myScore);
        s.setResult(result);
        return s;
    }


}
