/*
 * A subclass of MatchActivity that supplies its dependencies, binds its views, attaches click
 * handlers and routes chosen superclass methods onto the UI thread or a background executor.
 * onCreate installs this instance's view-change notifier while init_ builds preferences, the
 * animation, colors, the session extra, the API helpers and the ORMLite DAOs. The later
 * setContentView call fires onViewChanged, which binds views and listeners and then calls initApi
 * and afterViews. The ORMLite helper taken in init_ is held until onDestroy releases it.
 * IntentBuilder_ starts this activity, carrying the match Session as a serializable extra.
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
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.Objects.Guess;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.Objects.Round;
import se.norsaria.fotbollskampen.Objects.RoundHasCategory;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacePush_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class MatchActivity_
    extends MatchActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Intent extra key for the match Session, written by the builder's session() and read by
     * injectExtras_.
     */
    public final static String SESSION_EXTRA = "session";
    /**
     * Owned by this instance; listeners registered on it receive onViewChanged each time any
     * setContentView overload below runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Obtained through OpenHelperManager in init_ and released in onDestroy, so each getHelper is
     * paired with one releaseHelper.
     */
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this notifier current means the registerOnViewChangedListener call inside init_
        // attaches to it; the previous notifier is restored afterwards so registrations made
        // elsewhere do not land here. init_ runs before super.onCreate, so session, APIs and DAOs
        // are already set when the superclass onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set only after the notifier is restored; the overridden setContentView then notifies,
        // and onViewChanged binds views, so views are only usable from that point on.
        setContentView(R.layout.activity_match);
    }

    /**
     * Each DAO lookup sits in its own try, so a SQLException is logged and the remaining lookups
     * still run; only the field whose lookup failed is left without a new DAO.
     */
    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        pulse = AnimationUtils.loadAnimation(this, R.anim.pulse);
        redColor = ContextCompat.getColor(this, R.color.quiz_red);
        greenColor = ContextCompat.getColor(this, R.color.quiz_green);
        injectExtras_();
        api = new FKInterfaces_(this);
        apiServer = new FKInterfacesServer_(this);
        apiDB = new FKInterfaceDatabases_(this);
        apiPush = new FKInterfacePush_(this);
        apijson = new FKInterfacesJson_(this);
        // getHelper is reference-counted by ORMLite, which is why the matching releaseHelper in
        // onDestroy is required.
        oRMLiteHelper_ = OpenHelperManager.getHelper(this, ORMLiteHelper.class);
        try {
            // baseLevelDao and levelDao are both requested for Level, and baseTeamDao and teamDao
            // both for Team, through the same helper.
            baseLevelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("MatchActivity_", "Could not create DAO baseLevelDao", e);
        }
        try {
            baseTeamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("MatchActivity_", "Could not create DAO baseTeamDao", e);
        }
        try {
            baseBackgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("MatchActivity_", "Could not create DAO baseBackgroundDao", e);
        }
        try {
            categoryDao = oRMLiteHelper_.getDao(Category.class);
        } catch (SQLException e) {
            Log.e("MatchActivity_", "Could not create DAO categoryDao", e);
        }
        try {
            answerDao = oRMLiteHelper_.getDao(Answer.class);
        } catch (SQLException e) {
            Log.e("MatchActivity_", "Could not create DAO answerDao", e);
        }
        try {
            roundHasCategoryDao = oRMLiteHelper_.getDao(RoundHasCategory.class);
        } catch (SQLException e) {
            Log.e("MatchActivity_", "Could not create DAO roundHasCategoryDao", e);
        }
        try {
            sessionDao = oRMLiteHelper_.getDao(Session.class);
        } catch (SQLException e) {
            Log.e("MatchActivity_", "Could not create DAO sessionDao", e);
        }
        try {
            levelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("MatchActivity_", "Could not create DAO levelDao", e);
        }
        try {
            playerDao = oRMLiteHelper_.getDao(Player.class);
        } catch (SQLException e) {
            Log.e("MatchActivity_", "Could not create DAO playerDao", e);
        }
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("MatchActivity_", "Could not create DAO accountDao", e);
        }
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("MatchActivity_", "Could not create DAO teamDao", e);
        }
    }

    /**
     * All three overloads notify after the superclass call, so bindings happen no matter which
     * overload sets the content.
     */
    @Override
    public void setContentView(int layoutResID) {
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

    /**
     * The cast is unchecked; a mismatched T only fails with ClassCastException where the result is
     * used.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * The Fragment overloads let startForResult deliver the result back to that fragment instead
     * of to an activity.
     */
    public static MatchActivity_.IntentBuilder_ intent(Context context) {
        return new MatchActivity_.IntentBuilder_(context);
    }

    public static MatchActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MatchActivity_.IntentBuilder_(fragment);
    }

    public static MatchActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MatchActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * internalFindViewById returns null for ids absent from the current layout; the casts throw if
     * a view of another type carries the id.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        questionText = (TextView) hasViews.internalFindViewById(R.id.questionContent);
        questionTitle = (TextView) hasViews.internalFindViewById(R.id.questionTitle);
        ans1container = (RelativeLayout) hasViews.internalFindViewById(R.id.ans1container);
        ans2container = (RelativeLayout) hasViews.internalFindViewById(R.id.ans2container);
        ans3container = (RelativeLayout) hasViews.internalFindViewById(R.id.ans3container);
        ans4container = (RelativeLayout) hasViews.internalFindViewById(R.id.ans4container);
        ans1 = (TextView) hasViews.internalFindViewById(R.id.ans1);
        ans2 = (TextView) hasViews.internalFindViewById(R.id.ans2);
        ans3 = (TextView) hasViews.internalFindViewById(R.id.ans3);
        ans4 = (TextView) hasViews.internalFindViewById(R.id.ans4);
        startCircle = (TextView) hasViews.internalFindViewById(R.id.startCircle);
        progressTimer = (ProgressBar) hasViews.internalFindViewById(R.id.progressBar);
        cardRoot = (LinearLayout) hasViews.internalFindViewById(R.id.cardRoot);
        banner = (ImageView) hasViews.internalFindViewById(R.id.banner);
        points1 = (TextView) hasViews.internalFindViewById(R.id.points1);
        points2 = (TextView) hasViews.internalFindViewById(R.id.points2);
        points3 = (TextView) hasViews.internalFindViewById(R.id.points3);
        points4 = (TextView) hasViews.internalFindViewById(R.id.points4);
        circle1 = (TextView) hasViews.internalFindViewById(R.id.circle1);
        circle2 = (TextView) hasViews.internalFindViewById(R.id.circle2);
        circle3 = (TextView) hasViews.internalFindViewById(R.id.circle3);
        roundText = (TextView) hasViews.internalFindViewById(R.id.roundText);
        author = (TextView) hasViews.internalFindViewById(R.id.author);
        background = (ImageView) hasViews.internalFindViewById(R.id.background);
        img1 = (ImageView) hasViews.internalFindViewById(R.id.img1);
        img2 = (ImageView) hasViews.internalFindViewById(R.id.img2);
        img3 = (ImageView) hasViews.internalFindViewById(R.id.img3);
        img4 = (ImageView) hasViews.internalFindViewById(R.id.img4);
        {
            // Only views that were found are added, so the list can hold fewer than four entries
            // and indexes shift: if ans2status is missing, index 1 holds ans3status.
            ArrayList<ImageView> list_ansStatus = new ArrayList<ImageView>();
            ImageView view_ans1status = ((ImageView) hasViews.internalFindViewById(R.id.ans1status));
            ImageView view_ans2status = ((ImageView) hasViews.internalFindViewById(R.id.ans2status));
            ImageView view_ans3status = ((ImageView) hasViews.internalFindViewById(R.id.ans3status));
            ImageView view_ans4status = ((ImageView) hasViews.internalFindViewById(R.id.ans4status));
            if (view_ans1status!= null) {
                list_ansStatus.add(view_ans1status);
            }
            if (view_ans2status!= null) {
                list_ansStatus.add(view_ans2status);
            }
            if (view_ans3status!= null) {
                list_ansStatus.add(view_ans3status);
            }
            if (view_ans4status!= null) {
                list_ansStatus.add(view_ans4status);
            }
            ansStatus = list_ansStatus;
        }
        // All four answer views share answerClicked, which receives the clicked view so it can
        // tell which answer was chosen.
        if (ans1 != null) {
            ans1 .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MatchActivity_.this.answerClicked(view);
                }

            }
            );
        }
        if (ans2 != null) {
            ans2 .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MatchActivity_.this.answerClicked(view);
                }

            }
            );
        }
        if (ans3 != null) {
            ans3 .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MatchActivity_.this.answerClicked(view);
                }

            }
            );
        }
        if (ans4 != null) {
            ans4 .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MatchActivity_.this.answerClicked(view);
                }

            }
            );
        }
        if (startCircle != null) {
            startCircle .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    MatchActivity_.this.startClicked();
                }

            }
            );
        }
        // Called last, after every binding and listener is in place, so initApi and afterViews can
        // rely on the views.
        initApi();
        afterViews();
    }

    /**
     * session is left unchanged when there are no extras or the key is absent; a value of another
     * type makes the cast throw ClassCastException.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(SESSION_EXTRA)) {
                session = ((Session) extras_.getSerializable(SESSION_EXTRA));
            }
        }
    }

    /**
     * Re-reading extras here makes session follow an intent replaced after creation, again only
     * when the key is present.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * The superclass method runs through UiThreadExecutor with no delay, so callers on background
     * threads can use it to touch views.
     */
    @Override
    public void showGoToPlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MatchActivity_.super.showGoToPlay();
            }

        }
        , 0);
    }

    /**
     * Parameters are final because the Runnable captures them for the later run on the UI thread.
     */
    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MatchActivity_.super.setImage(bmp, resource, image);
            }

        }
        , 0);
    }

    @Override
    public void showQuestion() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MatchActivity_.super.showQuestion();
            }

        }
        , 0);
    }

    /**
     * Moved onto the UI thread like showGoToPlay, since the superclass method is expected to work
     * on views.
     */
    @Override
    protected void showStartButton() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MatchActivity_.super.showStartButton();
            }

        }
        , 0);
    }

    @Override
    protected void pulsateStartButton() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MatchActivity_.super.pulsateStartButton();
            }

        }
        , 0);
    }

    /**
     * Unlike the other UI-thread wrappers, the superclass animation is delayed by 300 ms before it
     * runs.
     */
    @Override
    protected void animateCorrectCard(final RelativeLayout cardRoot, final TextView ans) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MatchActivity_.super.animateCorrectCard(cardRoot, ans);
            }

        }
        , 300);
    }

    /**
     * start is dispatched to the UI thread, so it returns before the superclass start has run.
     */
    @Override
    public void start() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MatchActivity_.super.start();
            }

        }
        , 0);
    }

    /**
     * The Session is captured and handed to the superclass on the UI thread.
     */
    @Override
    public void failedDuplicateDevice(final Session s) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MatchActivity_.super.failedDuplicateDevice(s);
            }

        }
        , 0);
    }

    /**
     * Runs off the UI thread; any Throwable is passed to the thread's default uncaught exception
     * handler instead of being swallowed by the executor.
     */
    @Override
    public void setBackground(final ImageView image, final String src) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MatchActivity_.super.setBackground(image, src);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * The caller returns at once and the answer is recorded later on a background thread, so the
     * caller cannot see the outcome when this method returns.
     */
    @Override
    public void setAnswer(final int answerId, final String start_time, final int questionId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MatchActivity_.super.setAnswer(answerId, start_time, questionId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * The lists are captured by reference, so changes made to them after this call and before the
     * task runs are seen by the superclass method.
     */
    @Override
    public void pushToServer(final ArrayList<Guess> guesses, final Round currentRound, final ArrayList<Question> questions, final boolean generated) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MatchActivity_.super.pushToServer(guesses, currentRound, questions, generated);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Same background pattern as setAnswer: endSession only queues the superclass work and
     * returns.
     */
    @Override
    public void endSession() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MatchActivity_.super.endSession();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * The database read runs off the UI thread; results reach the screen only through what the
     * superclass does, such as the UI-thread showQuestion wrapper.
     */
    @Override
    public void getQuestionsFromDb() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MatchActivity_.super.getQuestionsFromDb();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * No thread switch here: checkBgThread fails when called on the UI thread, so callers must
     * already be inside a background task.
     */
    @Override
    protected void downloadEssentialData() {
        BackgroundExecutor.checkBgThread();
        super.downloadEssentialData();
    }

    /**
     * The helper is released before super.onDestroy and the field cleared, leaving no reference to
     * a helper whose count was decremented.
     */
    @Override
    public void onDestroy() {
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    /**
     * Holds at most one of the two fragment kinds; startForResult uses whichever was set to decide
     * who receives the result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<MatchActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MatchActivity_.class);
        }

        /**
         * The builder's context is the fragment's host activity, so the fragment must be attached
         * when the builder is created.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), MatchActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MatchActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * The support fragment is tried first, then the platform fragment, then an Activity
         * context; any other context starts the activity without a result and requestCode is
         * unused. The JELLY_BEAN checks guard the overloads that take the options Bundle.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // Returned so the caller can chain follow-up calls on the context after the start.
            return new PostActivityStarter(context);
        }

        /**
         * Stores the Session under SESSION_EXTRA for injectExtras_ to read back with
         * getSerializable, and returns the builder for chaining.
         */
        public MatchActivity_.IntentBuilder_ session(Session session) {
            return super.extra(SESSION_EXTRA, session);
        }

    }

}
