/*
 * This subclass of GridviewActivity is the one that gets started. It creates the preferences, API
 * clients and ORMLite DAOs, binds the views and moves the annotated methods onto the right thread.
 * onCreate fills these fields before the parent runs. setContentView then triggers onViewChanged,
 * which looks up the views, calls initApi and finally afterViews, so afterViews sees bound views.
 * Methods meant for the UI thread are posted through UiThreadExecutor and background ones run
 * through BackgroundExecutor; each then calls the parent body. The ORMLite helper taken in init_
 * is released in onDestroy, and IntentBuilder_ builds the intents that start this screen.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacePush_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class GridviewActivity_
    extends GridviewActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners for view binding; this activity registers itself here during init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one, so that registerOnViewChangedListener in
        // init_ attaches here. The previous notifier is restored after the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after super.onCreate, so the notification in setContentView runs onViewChanged,
        // and with it afterViews, only once init_ and the parent's setup are done.
        setContentView(R.layout.activity_teams);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        api = new FKInterfaces_(this);
        apiServer = new FKInterfacesServer_(this);
        apiDB = new FKInterfaceDatabases_(this);
        apiPush = new FKInterfacePush_(this);
        apijson = new FKInterfacesJson_(this);
        // Each getHelper call must be matched by releaseHelper, which happens in onDestroy.
        this.oRMLiteHelper_ = OpenHelperManager.getHelper(this, ORMLiteHelper.class);
        // Each DAO is created separately, and a failure is logged and leaves only that field null.
        // teamDao and baseTeamDao use the same entity class, as do backgroundDao and
        // baseBackgroundDao.
        try {
            this.baseLevelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("GridviewActivity_", "Could not create DAO baseLevelDao", e);
        }
        try {
            this.baseTeamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("GridviewActivity_", "Could not create DAO baseTeamDao", e);
        }
        try {
            this.baseBackgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("GridviewActivity_", "Could not create DAO baseBackgroundDao", e);
        }
        try {
            this.teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("GridviewActivity_", "Could not create DAO teamDao", e);
        }
        try {
            this.accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("GridviewActivity_", "Could not create DAO accountDao", e);
        }
        try {
            this.backgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("GridviewActivity_", "Could not create DAO backgroundDao", e);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every setContentView variant notifies again, so replacing the layout rebinds the views
        // and runs afterViews again.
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
        // Unchecked cast: a view of another type fails with ClassCastException where the result is
        // assigned.
        return ((T) findViewById(id));
    }

    /**
     * Static entry points, used as GridviewActivity_.intent(context).start(), in the same way
     * MainActivity_ is started.
     */
    public static GridviewActivity_.IntentBuilder_ intent(Context context) {
        return new GridviewActivity_.IntentBuilder_(context);
    }

    public static GridviewActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new GridviewActivity_.IntentBuilder_(fragment);
    }

    public static GridviewActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new GridviewActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A view missing from the layout comes back null; initApi and afterViews run only after
        // all three fields are assigned.
        ball = ((RelativeLayout) hasViews.internalFindViewById(R.id.ball_layout));
        gridView = ((GridView) hasViews.internalFindViewById(R.id.grid_teams));
        root = ((RelativeLayout) hasViews.internalFindViewById(R.id.rootRelative));
        initApi();
        afterViews();
    }

    @Override
    public void showGoToPlay() {
        // Posts to the UI thread twice before the parent's showGoToPlay body runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        GridviewActivity_.super.showGoToPlay();
                    }

                }
                , 0);
            }

        }
        , 0);
    }

    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        // Posts the parent body to the UI thread with no delay and does not wait for it to run.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GridviewActivity_.super.setImage(bmp, resource, image);
            }

        }
        , 0);
    }

    @Override
    protected void proceed() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GridviewActivity_.super.proceed();
            }

        }
        , 0);
    }

    @Override
    public void alert(final Team team) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GridviewActivity_.super.alert(team);
            }

        }
        , 0);
    }

    @Override
    public void showProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GridviewActivity_.super.showProgress();
            }

        }
        , 0);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // Background tasks use an empty id, no delay and no serial group. Any Throwable is handed
        // to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    GridviewActivity_.super.setBackground(image, src);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void updateAccount(final int team) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // The parent updateAccount blocks on database and network calls, so it is run
                    // here through BackgroundExecutor.
                    GridviewActivity_.super.updateAccount(team);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void failed() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    GridviewActivity_.super.failed();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void downloadEssentialData() {
        // Throws unless called on a BackgroundExecutor thread, and otherwise runs the parent
        // method directly.
        BackgroundExecutor.checkBgThread();
        super.downloadEssentialData();
    }

    @Override
    public void onDestroy() {
        // Releases the ORMLite helper taken in init_ before the parent teardown.
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    /**
     * Builds intents for this activity from a context, a platform fragment or a support fragment,
     * and keeps the fragment so that results return to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<GridviewActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, GridviewActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), GridviewActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), GridviewActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Checks in this order: support fragment, then platform fragment (options are passed
            // only from Jelly Bean on), then an activity context through ActivityCompat. A plain
            // context can only start the activity, so requestCode is dropped there.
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
            // Returned so callers can chain transition setup after starting the activity.
            return new PostActivityStarter(context);
        }

    }

}
