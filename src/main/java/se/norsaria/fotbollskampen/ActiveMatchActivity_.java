/*
 * Wires the match screen's fields, views, click handlers and threading on top of
 * ActiveMatchActivity. At creation, init_ fills preferences, API helpers, intent extras and
 * ORMLite DAOs before the parent's onCreate runs. setContentView then fires the view-changed
 * notifier, which binds every view field, attaches click handlers, and calls initApi and
 * afterViews. Each overridden UI-facing method hands the parent's body to the main thread, and
 * each data or network method hands it to a background pool. IntentBuilder_ writes the same two
 * extra keys that injectExtras_ reads, so a caller can start this screen with a Session and an ad
 * flag.
 */
package se.norsaria.fotbollskampen;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Answer;
import se.norsaria.fotbollskampen.Objects.Comment;
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.PlayerServer;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.Objects.Round;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacePush_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class ActiveMatchActivity_
    extends ActiveMatchActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Intent extra key for the Session. IntentBuilder_.session writes it and injectExtras_ reads
     * it, so both sides must keep using this constant.
     */
    public final static String SESSION_EXTRA = "session";
    /**
     * Intent extra key for the boolean ad flag. It is written by IntentBuilder_.showAd and read
     * back in injectExtras_.
     */
    public final static String SHOW_AD_EXTRA = "showAd";
    /**
     * Per-activity notifier. init_ registers this activity with it, and every setContentView
     * overload fires it so that onViewChanged binds the views.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Helper taken from OpenHelperManager in init_ and handed back in onDestroy. Each getHelper
     * call must be matched by one releaseHelper call, so the two calls stay paired across the
     * activity's lifetime.
     */
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this activity's own, so the
        // registerOnViewChangedListener call inside init_ lands on onViewChangedNotifier_. The
        // previous notifier is restored below, so later registrations elsewhere are not captured
        // by this activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before the parent's onCreate, so prefs, the API helpers, extras and DAOs are
        // already set if the parent's onCreate uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout fires onViewChanged. View fields, click handlers, initApi and
        // afterViews therefore all run inside this call, after super.onCreate has finished.
        setContentView(R.layout.active_match_activity);
    }

    /**
     * Fills every field that does not depend on the view tree. It runs before any layout exists,
     * so it must not touch views.
     */
    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // Extras are read here, so session and showAd hold their intent values before the parent's
        // onCreate, initApi or afterViews read them.
        injectExtras_();
        api = new FKInterfaces_(this);
        apiServer = new FKInterfacesServer_(this);
        apiDB = new FKInterfaceDatabases_(this);
        apiPush = new FKInterfacePush_(this);
        apijson = new FKInterfacesJson_(this);
        // One helper instance backs all the DAOs below, and it is released only in onDestroy.
        oRMLiteHelper_ = OpenHelperManager.getHelper(this, ORMLiteHelper.class);
        // Each DAO lookup sits in its own try block. A SQLException is logged, leaves only that
        // one field unset, and lets the lookups after it still run.
        try {
            baseLevelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("ActiveMatchActivity_", "Could not create DAO baseLevelDao", e);
        }
        try {
            baseTeamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("ActiveMatchActivity_", "Could not create DAO baseTeamDao", e);
        }
        try {
            baseBackgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("ActiveMatchActivity_", "Could not create DAO baseBackgroundDao", e);
        }
        try {
            playerDao = oRMLiteHelper_.getDao(Player.class);
        } catch (SQLException e) {
            Log.e("ActiveMatchActivity_", "Could not create DAO playerDao", e);
        }
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("ActiveMatchActivity_", "Could not create DAO accountDao", e);
        }
        try {
            sessionDao = oRMLiteHelper_.getDao(Session.class);
        } catch (SQLException e) {
            Log.e("ActiveMatchActivity_", "Could not create DAO sessionDao", e);
        }
        try {
            questionDao = oRMLiteHelper_.getDao(Question.class);
        } catch (SQLException e) {
            Log.e("ActiveMatchActivity_", "Could not create DAO questionDao", e);
        }
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("ActiveMatchActivity_", "Could not create DAO teamDao", e);
        }
        try {
            commentDao = oRMLiteHelper_.getDao(Comment.class);
        } catch (SQLException e) {
            Log.e("ActiveMatchActivity_", "Could not create DAO commentDao", e);
        }
        try {
            answerDao = oRMLiteHelper_.getDao(Answer.class);
        } catch (SQLException e) {
            Log.e("ActiveMatchActivity_", "Could not create DAO answerDao", e);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The notifier fires only after super.setContentView has inflated the views; firing it
        // earlier would make every findViewById in onViewChanged return null.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast to T is unchecked here. A view whose type does not match only fails later, as a
        // ClassCastException at the explicit cast in onViewChanged.
        return ((T) findViewById(id));
    }

    /**
     * Entry point for starting this screen, for example
     * intent(ctx).session(s).showAd(true).startForResult(7), which carries both extras in one
     * Intent.
     */
    public static ActiveMatchActivity_.IntentBuilder_ intent(Context context) {
        return new ActiveMatchActivity_.IntentBuilder_(context);
    }

    /**
     * Builder for a framework Fragment. startForResult then routes the result back to that
     * fragment instead of to its activity.
     */
    public static ActiveMatchActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ActiveMatchActivity_.IntentBuilder_(fragment);
    }

    /**
     * Builder for a support-library Fragment. Its startActivityForResult is preferred over every
     * other route in startForResult.
     */
    public static ActiveMatchActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ActiveMatchActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Called once the layout is set. It binds each view field by id, then attaches handlers, then
     * calls initApi and afterViews, so those two can rely on every field already being looked up.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        scoretext = ((TextView) hasViews.internalFindViewById(R.id.scoretext));
        play = ((Button) hasViews.internalFindViewById(R.id.playbutton));
        result_img = ((ImageView) hasViews.internalFindViewById(R.id.smiley_result));
        walkoverButton = ((Button) hasViews.internalFindViewById(R.id.walkoverbutton));
        team = ((ImageView) hasViews.internalFindViewById(R.id.myTeampic));
        oteam = ((ImageView) hasViews.internalFindViewById(R.id.OpponentTeampic));
        root = ((RelativeLayout) hasViews.internalFindViewById(R.id.rootRelative));
        myName = ((TextView) hasViews.internalFindViewById(R.id.profilename));
        opponentName = ((TextView) hasViews.internalFindViewById(R.id.opponentprofilename));
        myRank = ((TextView) hasViews.internalFindViewById(R.id.myRank));
        smallTeamMe = ((ImageView) hasViews.internalFindViewById(R.id.smallTeamMe));
        smallTeamOp = ((ImageView) hasViews.internalFindViewById(R.id.smallTeamOp));
        opponentRank = ((TextView) hasViews.internalFindViewById(R.id.opponentRank));
        roundText = ((TextView) hasViews.internalFindViewById(R.id.roundText));
        matchStatusHolder = ((LinearLayout) hasViews.internalFindViewById(R.id.linearMatchStatus));
        statusTitle = ((TextView) hasViews.internalFindViewById(R.id.ended_match_status_title));
        statusContent = ((TextView) hasViews.internalFindViewById(R.id.ended_match_status_content));
        bannerMe = ((ImageView) hasViews.internalFindViewById(R.id.bannerMe));
        bannerOp = ((ImageView) hasViews.internalFindViewById(R.id.bannerOp));
        p1Table = ((TableLayout) hasViews.internalFindViewById(R.id.p1Table));
        p2Table = ((TableLayout) hasViews.internalFindViewById(R.id.p2Table));
        scroll = ((ScrollView) hasViews.internalFindViewById(R.id.rootScroll));
        swipeLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipe_container));
        resultsRelative = ((RelativeLayout) hasViews.internalFindViewById(R.id.resultsRelative));
        addedPoints = ((TextView) hasViews.internalFindViewById(R.id.addedPoints));
        boxHeader = ((TextView) hasViews.internalFindViewById(R.id.smallBoxHeader));
        send = ((ImageView) hasViews.internalFindViewById(R.id.send));
        comment = ((TextView) hasViews.internalFindViewById(R.id.comment));
        bottomComment = ((LinearLayout) hasViews.internalFindViewById(R.id.BottomCommentSection));
        commentGroup = ((LinearLayout) hasViews.internalFindViewById(R.id.CommentGroup));
        commentText = ((EditText) hasViews.internalFindViewById(R.id.commentField));
        background = ((ImageView) hasViews.internalFindViewById(R.id.background));
        // This view is kept only as a local, because it is used only to attach the click handler
        // below.
        View view_myTeamRelative = hasViews.internalFindViewById(R.id.myTeamRelative);
        // A layout without one of these ids yields null, so each handler is attached only when its
        // view exists, and a missing view simply gets no click behaviour.
        if (walkoverButton!= null) {
            walkoverButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ActiveMatchActivity_.this.walkover();
                }

            }
            );
        }
        if (play!= null) {
            play.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ActiveMatchActivity_.this.play();
                }

            }
            );
        }
        // The send icon calls addComment, which is dispatched to a background thread below, so
        // tapping it does not block the main thread.
        if (send!= null) {
            send.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ActiveMatchActivity_.this.addComment();
                }

            }
            );
        }
        if (view_myTeamRelative!= null) {
            view_myTeamRelative.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ActiveMatchActivity_.this.myRelative();
                }

            }
            );
        }
        // initApi runs before afterViews. Both run after all view fields and click handlers are in
        // place.
        initApi();
        afterViews();
    }

    /**
     * A null extras bundle, or a missing key, leaves session or showAd with whatever value they
     * already had, rather than resetting them.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(SESSION_EXTRA)) {
                // The Session comes back through Java serialization, so it is a separate object
                // from the one the caller put in the Intent.
                session = ((Session) extras_.getSerializable(SESSION_EXTRA));
            }
            if (extras_.containsKey(SHOW_AD_EXTRA)) {
                showAd = extras_.getBoolean(SHOW_AD_EXTRA);
            }
        }
    }

    /**
     * Re-reading extras keeps session and showAd in step with the replacing intent. Views are not
     * rebound and afterViews is not called again here.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * From here down to noTextWarning, each override wraps the parent's body in a Runnable for
     * UiThreadExecutor, so code on worker threads can call these view-changing methods. The caller
     * does not wait for the body to run or finish.
     */
    @Override
    public void showGoToPlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.showGoToPlay();
            }

        }
        , 0);
    }

    /**
     * Parameters are final so that the Runnable can capture them. The bitmap and view are passed
     * on to the parent's setImage as they are, without copying.
     */
    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.setImage(bmp, resource, image);
            }

        }
        , 0);
    }

    @Override
    public void initPlayers() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.initPlayers();
            }

        }
        , 0);
    }

    @Override
    public void fillTable() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.fillTable();
            }

        }
        , 0);
    }

    /**
     * The question index, message and Question are captured as they are at call time and shown on
     * the main thread later.
     */
    @Override
    protected void showQuestionDialog(final int qIndex, final String message, final Question q) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.showQuestionDialog(qIndex, message, q);
            }

        }
        , 0);
    }

    @Override
    public void showToast(final int textResource) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.showToast(textResource);
            }

        }
        , 0);
    }

    @Override
    public void showToast(final String textResource) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.showToast(textResource);
            }

        }
        , 0);
    }

    @Override
    public void showAlert() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.showAlert();
            }

        }
        , 0);
    }

    @Override
    public void init() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.init();
            }

        }
        , 0);
    }

    @Override
    public void reported() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.reported();
            }

        }
        , 0);
    }

    @Override
    public void showResults() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.showResults();
            }

        }
        , 0);
    }

    /**
     * The same list instance is passed to the parent on the main thread. Changes made to it by the
     * caller before the task runs are seen by initComments.
     */
    @Override
    public void initComments(final ArrayList<Comment> comments) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.initComments(comments);
            }

        }
        , 0);
    }

    /**
     * The comment's id and text are captured as they are and added as a view on the main thread.
     */
    @Override
    public void addCommentView(final String id, final String commentText) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.addCommentView(id, commentText);
            }

        }
        , 0);
    }

    @Override
    public void alertComment() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.alertComment();
            }

        }
        , 0);
    }

    @Override
    public void reportComment(final Comment c) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.reportComment(c);
            }

        }
        , 0);
    }

    @Override
    public void hideTypeField() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.hideTypeField();
            }

        }
        , 0);
    }

    /**
     * Lets the background addComment path reset or fill the comment field without touching the
     * EditText from a worker thread.
     */
    @Override
    public void setCommentText(final String s) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.setCommentText(s);
            }

        }
        , 0);
    }

    @Override
    public void noTextWarning() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ActiveMatchActivity_.super.noTextWarning();
            }

        }
        , 0);
    }

    /**
     * From here to updateDrawer, each override runs the parent's body on BackgroundExecutor's
     * pool, with an empty id and serial and no delay. Any Throwable is passed to the thread's
     * default uncaught-exception handler instead of being lost in the pool.
     */
    @Override
    public void setBackground(final ImageView image, final String src) {
        // The empty id means the task cannot be cancelled by id, and the empty serial means it is
        // not queued behind other tasks, so two calls can run at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.setBackground(image, src);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Runs off the main thread. Any screen change after the walkover must go through the
     * main-thread wrappers above, such as showToast or showResults.
     */
    @Override
    protected void performWalkover() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.performWalkover();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Loads a round off the main thread. The parent's body reaches the views only through the
     * main-thread wrappers.
     */
    @Override
    protected void fetchMissingRound() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.fetchMissingRound();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The challenge request runs on the pool, so it returns to the caller at once.
     */
    @Override
    public void challenge() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.challenge();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The question id is captured and sent off the main thread. A click path can call this without
     * blocking the UI.
     */
    @Override
    public void reportQuestion(final int id) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.reportQuestion(id);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Called, for example, on a refresh. The fetch runs in the background, and the screen is
     * updated only through the main-thread wrappers such as initPlayers and fillTable.
     */
    @Override
    protected void fetchNewData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.fetchNewData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The rounds list and the session are passed by reference to the background task. Changes the
     * caller makes to them before the upload runs are seen by it.
     */
    @Override
    public void upload(final ArrayList<Round> rounds, final Session s) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.upload(rounds, s);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Reached from the send icon's click. The body runs off the main thread, so it must report
     * empty text or reset the field through noTextWarning, setCommentText or hideTypeField, not
     * through the views directly.
     */
    @Override
    public void addComment() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.addComment();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Sends the report for the given comment off the main thread. reportComment is the main-thread
     * counterpart.
     */
    @Override
    public void sendReport(final Comment c) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.sendReport(c);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Fetches comments in the background. The result is shown by handing a list to initComments,
     * which moves the work back to the main thread.
     */
    @Override
    public void getComments(final PlayerServer pses) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.getComments(pses);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Session ending runs on the pool. Like the other background calls, its order relative to them
     * is not fixed.
     */
    @Override
    public void endSession() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.endSession();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * The player id is captured and fetched off the main thread.
     */
    @Override
    public void fetchPlayer(final int id) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.fetchPlayer(id);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Reached from the my-team area's click. Unlike the other click targets, its whole body runs
     * on the background pool.
     */
    @Override
    protected void myRelative() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.myRelative();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Drawer data is refreshed off the main thread.
     */
    @Override
    public void updateDrawer() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ActiveMatchActivity_.super.updateDrawer();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Not dispatched anywhere. checkBgThread throws when this is called on the main thread, so
     * callers must already be on a worker thread, such as inside one of the background tasks
     * above.
     */
    @Override
    protected void downloadEssentialData() {
        BackgroundExecutor.checkBgThread();
        super.downloadEssentialData();
    }

    /**
     * Releases the helper taken in init_ before the parent's teardown. The DAO fields still point
     * at DAOs built from that helper afterwards.
     */
    @Override
    public void onDestroy() {
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    /**
     * Collects extras into an Intent for ActiveMatchActivity_ and remembers which fragment, if
     * any, should receive the result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ActiveMatchActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ActiveMatchActivity_.class);
        }

        /**
         * The fragment's activity serves as the context. A fragment that is not attached to an
         * activity gives a null context here.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ActiveMatchActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ActiveMatchActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Chooses the first route that applies: support fragment, then framework fragment, then an
         * Activity context, and last a plain startActivity. For example, with an application
         * context and code 7, the screen opens but no result with code 7 ever comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The overload that takes an options Bundle exists only from Jelly Bean on, so
                    // older devices fall back to the form without options.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        // ActivityCompat forwards the options where the platform supports them, so
                        // no version check is needed on this route.
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive results, so requestCode is dropped
                        // and only the options are kept on newer versions.
                        if (android.os.Build.VERSION. SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // Returned on every route, including the one that cannot deliver a result.
            return new PostActivityStarter(context);
        }

        /**
         * Stores the Session under SESSION_EXTRA. It must stay a Serializable, because
         * injectExtras_ reads it back with getSerializable.
         */
        public ActiveMatchActivity_.IntentBuilder_ session(Session session) {
            return super.extra(SESSION_EXTRA, session);
        }

        /**
         * Stores the flag under SHOW_AD_EXTRA. Leaving it out keeps showAd at its field default on
         * the activity side.
         */
        public ActiveMatchActivity_.IntentBuilder_ showAd(boolean showAd) {
            return super.extra(SHOW_AD_EXTRA, showAd);
        }

    }

}
