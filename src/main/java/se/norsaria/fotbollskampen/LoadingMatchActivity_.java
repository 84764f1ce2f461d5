/*
 * Extends LoadingMatchActivity with the wiring it relies on. At creation it builds the preference
 * and API helper objects, borrows a shared ORMLite helper, fetches a DAO for each entity, and then
 * binds the layout's views and starts the superclass setup once the content view is set. The
 * overridden methods move each call either onto the main thread (images, text, navigation,
 * failure) or into a background task (session, rounds, opponent, timer, start), and the real work
 * stays in the superclass. The helper borrowed at creation is released in onDestroy. A nested
 * builder makes and launches Intents for this activity from a Context or from either kind of
 * Fragment.
 */
package se.norsaria.fotbollskampen;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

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
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Question;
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

public final class LoadingMatchActivity_
    extends LoadingMatchActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this activity. Listeners registered while it is the current notifier get
     * onViewChanged each time the content view changes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Borrowed from OpenHelperManager in init_ and used only to obtain DAOs. It is released and
     * cleared in onDestroy.
     */
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must come before init_ so that the registration in init_, and any listener
        // registered while the helpers are built, attach to this activity's notifier rather than
        // to whichever one was current. The previous notifier is put back right after, so other
        // code is not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Runs after init_, so the superclass onCreate can already use prefs, the API objects and
        // the DAOs. View fields are still null here, because they are bound only once
        // setContentView runs on the next lines.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires notifyViewChanged, which calls onViewChanged. That call binds
        // every view field and then runs initApi and afterView.
        setContentView(R.layout.loading_match_activity);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        api = new FKInterfaces_(this);
        apiServer = new FKInterfacesServer_(this);
        apiDB = new FKInterfaceDatabases_(this);
        apiPush = new FKInterfacePush_(this);
        apijson = new FKInterfacesJson_(this);
        // getHelper counts one use of the shared helper, and the releaseHelper call in onDestroy
        // must balance it.
        oRMLiteHelper_ = OpenHelperManager.getHelper(this, ORMLiteHelper.class);
        // Each DAO is fetched in its own try block, so an SQLException is only logged and leaves
        // that one field without a DAO while the rest still load. Code using these fields must
        // therefore handle a missing DAO.
        try {
            this.baseLevelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("LoadingMatchActivity_", "Could not create DAO baseLevelDao", e);
        }
        try {
            this.baseTeamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("LoadingMatchActivity_", "Could not create DAO baseTeamDao", e);
        }
        try {
            this.baseBackgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("LoadingMatchActivity_", "Could not create DAO baseBackgroundDao", e);
        }
        try {
            this.AccountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("LoadingMatchActivity_", "Could not create DAO AccountDao", e);
        }
        try {
            this.playerDao = oRMLiteHelper_.getDao(Player.class);
        } catch (SQLException e) {
            Log.e("LoadingMatchActivity_", "Could not create DAO playerDao", e);
        }
        try {
            this.categoryDao = oRMLiteHelper_.getDao(Category.class);
        } catch (SQLException e) {
            Log.e("LoadingMatchActivity_", "Could not create DAO categoryDao", e);
        }
        try {
            this.questionDao = oRMLiteHelper_.getDao(Question.class);
        } catch (SQLException e) {
            Log.e("LoadingMatchActivity_", "Could not create DAO questionDao", e);
        }
        try {
            this.answerDao = oRMLiteHelper_.getDao(Answer.class);
        } catch (SQLException e) {
            Log.e("LoadingMatchActivity_", "Could not create DAO answerDao", e);
        }
        try {
            this.roundCategoryDao = oRMLiteHelper_.getDao(RoundHasCategory.class);
        } catch (SQLException e) {
            Log.e("LoadingMatchActivity_", "Could not create DAO roundCategoryDao", e);
        }
        try {
            // Requested for the same entity class as baseTeamDao. In the same way, PlayerDao
            // repeats playerDao and LevelDao repeats baseLevelDao.
            this.teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("LoadingMatchActivity_", "Could not create DAO teamDao", e);
        }
        try {
            this.SessionDao = oRMLiteHelper_.getDao(Session.class);
        } catch (SQLException e) {
            Log.e("LoadingMatchActivity_", "Could not create DAO SessionDao", e);
        }
        try {
            this.PlayerDao = oRMLiteHelper_.getDao(Player.class);
        } catch (SQLException e) {
            Log.e("LoadingMatchActivity_", "Could not create DAO PlayerDao", e);
        }
        try {
            this.LevelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("LoadingMatchActivity_", "Could not create DAO LevelDao", e);
        }
    }

    /**
     * Each setContentView variant notifies after the view is set. Any later call therefore rebinds
     * all view fields and runs initApi and afterView again.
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

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Entry points for launching this activity. Each returns a builder whose launch call depends
     * on the source, as chosen in startForResult.
     */
    public static LoadingMatchActivity_ .IntentBuilder_ intent(Context context) {
        return new LoadingMatchActivity_ .IntentBuilder_(context);
    }

    public static LoadingMatchActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new LoadingMatchActivity_ .IntentBuilder_(fragment);
    }

    public static LoadingMatchActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new LoadingMatchActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Some field names differ from their layout ids, for example team1 is bound to team1load
        // and team2 to teamload2, so renaming either side needs care.
        smallTeamOp = ((ImageView) hasViews.internalFindViewById(R.id.smallTeamOp));
        smallTeamMe = ((ImageView) hasViews.internalFindViewById(R.id.smallTeamMe));
        team1 = ((ImageView) hasViews.internalFindViewById(R.id.team1load));
        team2 = ((ImageView) hasViews.internalFindViewById(R.id.teamload2));
        loadingtext = ((TextView) hasViews.internalFindViewById(R.id.loadingtext));
        arena = ((ImageView) hasViews.internalFindViewById(R.id.arenaimage));
        progress = ((ProgressBar) hasViews.internalFindViewById(R.id.loadprogress));
        progressText = ((TextView) hasViews.internalFindViewById(R.id.progressText));
        bannerMe = ((ImageView) hasViews.internalFindViewById(R.id.bannerMe));
        bannerOp = ((ImageView) hasViews.internalFindViewById(R.id.bannerOp));
        background = ((ImageView) hasViews.internalFindViewById(R.id.background));
        // Runs only after every view field is assigned, so initApi and afterView can use the
        // views.
        initApi();
        afterView();
    }

    @Override
    public void showGoToPlay() {
        // Queues the superclass call on the main thread with no delay and returns without waiting.
        // Background tasks can therefore call it to update views. The same pattern is used for
        // every UI method below.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoadingMatchActivity_.super.showGoToPlay();
            }
        }
        , 0L);
    }

    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        // The parameters are final so that the queued Runnable can capture them. The image update
        // runs later, with the values passed at the time of the call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoadingMatchActivity_.super.setImage(bmp, resource, image);
            }
        }
        , 0L);
    }

    @Override
    public void setImages2() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoadingMatchActivity_.super.setImages2();
            }
        }
        , 0L);
    }

    @Override
    public void setArena() {
        // The call returns before the arena is set, so the caller cannot depend on the view
        // already being changed.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoadingMatchActivity_.super.setArena();
            }
        }
        , 0L);
    }

    @Override
    public void startMatch() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoadingMatchActivity_.super.startMatch();
            }
        }
        , 0L);
    }

    @Override
    public void quit() {
        // Quitting runs on the main thread, so it may be requested from inside a background task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoadingMatchActivity_.super.quit();
            }
        }
        , 0L);
    }

    @Override
    public void failed(final int status) {
        // The status code is captured as passed and handed to the superclass handler on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoadingMatchActivity_.super.failed(status);
            }
        }
        , 0L);
    }

    @Override
    public void setImages1() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoadingMatchActivity_.super.setImages1();
            }
        }
        , 0L);
    }

    @Override
    public void setRandomText() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoadingMatchActivity_.super.setRandomText();
            }
        }
        , 0L);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // Runs the superclass work on a BackgroundExecutor thread and returns at once. The same
        // pattern is used for start, getRounds, getSessionData, getRandomOpponent and startTimer.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoadingMatchActivity_.super.setBackground(image, src);
                } catch (Throwable e) {
                    // Any Throwable is passed to the default uncaught-exception handler so that it
                    // is not silently swallowed on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void start() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoadingMatchActivity_.super.start();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void getRounds() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoadingMatchActivity_.super.getRounds();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void getSessionData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoadingMatchActivity_.super.getSessionData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void getRandomOpponent() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoadingMatchActivity_.super.getRandomOpponent();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void startTimer() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // The timer runs on a background thread, so any view update it makes must go
                    // through the main-thread methods above.
                    LoadingMatchActivity_.super.startTimer();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void downloadEssentialData() {
        // Throws when called from a thread that is not a BackgroundExecutor task. Callers must
        // invoke this from one of the background methods, never from the main thread.
        BackgroundExecutor.checkBgThread();
        super.downloadEssentialData();
    }

    @Override
    public void onDestroy() {
        // Balances the getHelper call in init_ before the superclass teardown. Clearing the field
        // ensures later code cannot reach the released helper through it.
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    /**
     * Holds an optional framework or support Fragment so that a result can be delivered to it
     * rather than to its host activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<LoadingMatchActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LoadingMatchActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The context comes from getActivity, so the fragment must already be attached when
            // the builder is created.
            super(fragment.getActivity(), LoadingMatchActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), LoadingMatchActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Precedence is support Fragment, then framework Fragment, then an Activity context,
            // then a plain Context. The support Fragment path passes no launch options.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    // Launch options can be passed to a framework Fragment only from Jelly Bean
                    // on. Older versions start the activity without them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        // ActivityCompat passes the options on where the platform supports them,
                        // so an Activity context needs no version check here.
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A Context that is not an Activity cannot receive a result, so
                        // requestCode is ignored and the activity is just started.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // Returned for every branch and wraps the builder's context, not the fragment.
            return new PostActivityStarter(context);
        }

    }

}
