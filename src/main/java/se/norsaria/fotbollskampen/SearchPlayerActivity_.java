/*
 * Sets up the player-search screen: it builds preferences, the list adapter, the API helpers and
 * the ORMLite DAOs, binds views, and decides which thread each superclass call runs on. onCreate
 * installs this activity's view-change notifier, runs init_, calls super.onCreate, restores the
 * previous notifier, then sets the layout; that triggers onViewChanged, which binds the views and
 * calls initApi and then afterViews. showGoToPlay, setImage, setList, failed, setvisible and
 * setGone are handed to the main thread, while setBackground, getQuery and challenge run on the
 * background executor. The database helper obtained in init_ is released in onDestroy, and
 * IntentBuilder_ launches the screen.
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
import android.widget.ListView;
import android.widget.SearchView;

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
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.adapters.SearchPlayerAdapter_;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacePush_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class SearchPlayerActivity_
        extends SearchPlayerActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Obtained once in init_ and released in onDestroy, so each getHelper is matched by one
     * releaseHelper.
     */
    private ORMLiteHelper oRMLiteHelper_;
    /**
     * Collects the listener registered in init_ and notifies it each time a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this notifier current means registerOnViewChangedListener in init_ attaches to
        // it; the previous one is restored once super.onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate so that every injected field is already set when the
        // superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires notifyViewChanged, so views are bound and afterViews runs
        // before onCreate returns.
        setContentView(R.layout.activity_search);
    }

    /**
     * Each DAO lookup has its own try block, so one SQLException is logged and leaves only that
     * field null while the remaining DAOs are still created.
     */
    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        adapter = SearchPlayerAdapter_.getInstance_(this);
        api = new FKInterfaces_(this);
        apiServer = new FKInterfacesServer_(this);
        apiDB = new FKInterfaceDatabases_(this);
        apiPush = new FKInterfacePush_(this);
        apijson = new FKInterfacesJson_(this);
        // The shared helper comes from OpenHelperManager and is used for all the DAO lookups
        // below.
        oRMLiteHelper_ = OpenHelperManager.getHelper(this, ORMLiteHelper.class);
        try {
            baseLevelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("SearchPlayerActivity_", "Could not create DAO baseLevelDao", e);
        }
        try {
            baseTeamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("SearchPlayerActivity_", "Could not create DAO baseTeamDao", e);
        }
        try {
            baseBackgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("SearchPlayerActivity_", "Could not create DAO baseBackgroundDao", e);
        }
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("SearchPlayerActivity_", "Could not create DAO accountDao", e);
        }
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("SearchPlayerActivity_", "Could not create DAO teamDao", e);
        }
    }

    /**
     * Listeners are notified only after super has inflated the view, so findViewById in
     * onViewChanged can find the new views.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Same ordering as the layout-id overload: inflate first, then notify.
     */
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
     * Entry points for launching this activity from a Context, a framework Fragment or a support
     * Fragment; each returns a builder for the intent.
     */
    public static SearchPlayerActivity_.IntentBuilder_ intent(Context context) {
        return new SearchPlayerActivity_.IntentBuilder_(context);
    }

    public static SearchPlayerActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SearchPlayerActivity_.IntentBuilder_(fragment);
    }

    public static SearchPlayerActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new SearchPlayerActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are bound before initApi and afterViews so that both can use playerlist, search
        // and background.
        playerlist = ((ListView) hasViews.internalFindViewById(R.id.playerList));
        search = ((SearchView) hasViews.internalFindViewById(R.id.searchField));
        background = ((ImageView) hasViews.internalFindViewById(R.id.background));
        initApi();
        afterViews();
    }

    @Override
    public void showGoToPlay() {
        // The superclass call is handed to the main thread, so background work such as getQuery
        // can trigger it without touching views off that thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchPlayerActivity_.super.showGoToPlay();
            }
        }, 0);
    }

    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchPlayerActivity_.super.setImage(bmp, resource, image);
            }
        }, 0);
    }

    @Override
    public void setList(final Player[] list) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchPlayerActivity_.super.setList(list);
            }
        }, 0);
    }

    @Override
    public void failed(final int status) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchPlayerActivity_.super.failed(status);
            }
        }, 0);
    }

    @Override
    public void setvisible() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchPlayerActivity_.super.setvisible();
            }
        }, 0);
    }

    @Override
    public void setGone() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchPlayerActivity_.super.setGone();
            }
        }, 0);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // The superclass work runs on BackgroundExecutor instead of the calling thread, so a
        // caller on the main thread does not block.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    SearchPlayerActivity_.super.setBackground(image, src);
                } catch (Throwable e) {
                    // Any Throwable is passed to the default uncaught-exception handler, so the
                    // failure is reported like a crash instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void getQuery(final String query) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    SearchPlayerActivity_.super.getQuery(query);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void challenge(final Player player) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    SearchPlayerActivity_.super.challenge(player);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void downloadEssentialData() {
        // checkBgThread fails when called on the main thread, which keeps downloadEssentialData
        // off the UI thread.
        BackgroundExecutor.checkBgThread();
        super.downloadEssentialData();
    }

    @Override
    public void onDestroy() {
        // Releasing and nulling the helper before super.onDestroy keeps the helper's use count
        // balanced and blocks later use of a released helper.
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    /**
     * Collects intent extras and options, then starts the activity through whichever object it was
     * created from.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<SearchPlayerActivity_.IntentBuilder_> {

        /**
         * At most one of these two is set, by the matching constructor; both stay null when a
         * plain Context was given.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SearchPlayerActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SearchPlayerActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SearchPlayerActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Precedence is support fragment, then framework fragment, then an Activity context, then
         * any other Context, so the result is delivered to the object that built the intent.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // Launch options in lastOptions are passed only on Jelly Bean or later, where
                    // the overload that takes a Bundle exists; older devices drop them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    // A Context that is not an Activity cannot receive a result, so requestCode is
                    // ignored and a plain startActivity is used.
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
            // Returned whichever branch started the activity, using the builder's context.
            return new PostActivityStarter(context);
        }
    }
}
