/*
 * Extends StartActivity to supply its collaborators and to move selected superclass methods onto
 * the right threads. onCreate fills preferences, API helpers and ORMLite DAOs and registers a
 * local killswitch receiver before the superclass runs; setting the layout then fires
 * onViewChanged, which binds views and click handlers and calls initApi followed by afterViews.
 * UI-facing methods are rerouted to the UI thread, and loading and login methods to
 * BackgroundExecutor, each delegating to the superclass body. onDestroy undoes the receiver
 * registration and the database helper acquisition made in init_. The nested IntentBuilder_ starts
 * this activity from a context, a platform fragment or a support fragment.
 */
package se.norsaria.fotbollskampen;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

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

public final class StartActivity_
    extends StartActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered during init_ and is notified each time a content view is
     * set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Acquired from OpenHelperManager in init_ and released in onDestroy; OpenHelperManager counts
     * acquisitions, so each getHelper must be matched by one releaseHelper.
     */
    private ORMLiteHelper oRMLiteHelper_;
    private final IntentFilter intentFilter1_ = new IntentFilter();
    /**
     * Forwards every broadcast matching intentFilter1_ to killswitchReceiver, but only while
     * registered, which is between init_ and onDestroy.
     */
    private final BroadcastReceiver killswitchReceiverReceiver_ = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            StartActivity_.this.killswitchReceiver(intent);
        }

    }
    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this activity's notifier current while init_ runs means listeners registered
        // there, including this activity, land in onViewChangedNotifier_. The previous notifier is
        // restored afterwards so other components keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the superclass already sees prefs, the API objects
        // and the DAOs assigned.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here triggers onViewChanged, so view binding, initApi and afterViews
        // all complete inside onCreate.
        setContentView(R.layout.activity_start);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        intentFilter1_.addAction(Constants.KILLSWITCH);
        api = new FKInterfaces_(this);
        apiServer = new FKInterfacesServer_(this);
        apiDB = new FKInterfaceDatabases_(this);
        apiPush = new FKInterfacePush_(this);
        apijson = new FKInterfacesJson_(this);
        // A getDao failure below is only logged, and the DAO field keeps whatever value it had
        // before, so code using a DAO has to cope with that.
        oRMLiteHelper_ = (OpenHelperManager.getHelper(this, ORMLiteHelper.class));
        try {
            baseLevelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("StartActivity_", "Could not create DAO baseLevelDao", e);
        }
        try {
            // Team and FKBackground are each requested twice, once for a base field and once for
            // the plain field, so both pairs are filled from the same helper.
            baseTeamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("StartActivity_", "Could not create DAO baseTeamDao", e);
        }
        try {
            baseBackgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("StartActivity_", "Could not create DAO baseBackgroundDao", e);
        }
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("StartActivity_", "Could not create DAO accountDao", e);
        }
        try {
            backgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("StartActivity_", "Could not create DAO backgroundDao", e);
        }
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("StartActivity_", "Could not create DAO teamDao", e);
        }
        // Registered with the local broadcast manager only, so just broadcasts sent through
        // LocalBroadcastManager in this process reach killswitchReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(killswitchReceiverReceiver_, intentFilter1_);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies after the view is installed, so the lookups in
        // onViewChanged see the new layout.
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
        // Unchecked cast: when the found view is not the caller's T, the ClassCastException
        // appears at the caller's assignment, not here.
        return ((T) findViewById(id));
    }

    /**
     * The builder's intent targets StartActivity_, so callers start this subclass and get its
     * wiring rather than plain StartActivity.
     */
    public static StartActivity_ .IntentBuilder_ intent(Context context) {
        return new StartActivity_ .IntentBuilder_(context);
    }

    public static StartActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new StartActivity_ .IntentBuilder_(fragment);
    }

    public static StartActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new StartActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These two views are cast without a null check, while the three buttons below are
        // optional: a layout lacking a button simply gets no listener for it.
        root = ((ScrollView) hasViews.internalFindViewById(R.id.rootScroll));
        small_images = ((LinearLayout) hasViews.internalFindViewById(R.id.small_images));
        View view_facebook = hasViews.internalFindViewById(R.id.facebook);
        View view_loginbutton = hasViews.internalFindViewById(R.id.loginbutton);
        View view_createaccountbutton = hasViews.internalFindViewById(R.id.createaccountbutton);
        if (view_facebook!= null) {
            view_facebook.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StartActivity_.this.facebookButton();
                }

            }
            );
        }
        if (view_loginbutton!= null) {
            view_loginbutton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StartActivity_.this.login();
                }

            }
            );
        }
        if (view_createaccountbutton!= null) {
            view_createaccountbutton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    StartActivity_.this.createAccount();
                }

            }
            );
        }
        // Runs after all views and click listeners are bound and before afterViews.
        initApi();
        afterViews();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in init_; without it the local broadcast manager would keep
        // the receiver, and through it this activity, after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(killswitchReceiverReceiver_);
        // Releases the helper acquired in init_, and the field is cleared so it is not used after
        // release.
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    @Override
    public void showGoToPlay() {
        // The superclass call is wrapped in two UI-thread tasks, the outer one scheduling the
        // inner, so it runs on the UI thread whichever thread calls this.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        StartActivity_.super.showGoToPlay();
                    }

                }
                , 0L);
            }

        }
        , 0L);
    }

    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        // Runs the superclass body on the UI thread, so background threads may call this; the
        // method returns before the image is set.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StartActivity_.super.setImage(bmp, resource, image);
            }

        }
        , 0L);
    }

    @Override
    public void removeSpinner() {
        // Like setImage, this method, failed and the spinner methods below only schedule the
        // superclass call on the UI thread and return at once, so the visible change happens after
        // the caller continues.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StartActivity_.super.removeSpinner();
            }

        }
        , 0L);
    }

    @Override
    public void failed() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StartActivity_.super.failed();
            }

        }
        , 0L);
    }

    @Override
    public void startSpinner() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StartActivity_.super.startSpinner();
            }

        }
        , 0L);
    }

    @Override
    public void stopDownloadSpinner() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StartActivity_.super.stopDownloadSpinner();
            }

        }
        , 0L);
    }

    @Override
    public void startDownloadSpinner() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StartActivity_.super.startDownloadSpinner();
            }

        }
        , 0L);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // The superclass body runs on a BackgroundExecutor thread and this method returns
        // immediately. Any Throwable is handed to the default uncaught-exception handler rather
        // than being lost inside the executor task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    StartActivity_.super.setBackground(image, src);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void facebookLogin(final String facebookToken) {
        // The token is captured as final and passed unchanged to the superclass login on a
        // background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    StartActivity_.super.facebookLogin(facebookToken);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void downloadDatabase() {
        // Uses the same background dispatch as setBackground, so the caller gets no completion
        // signal from this method.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    StartActivity_.super.downloadDatabase();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void downloadEssentialData() {
        // Throws IllegalStateException when called on the UI thread, before any superclass work
        // begins.
        BackgroundExecutor.checkBgThread();
        super.downloadEssentialData();
    }

    /**
     * Builds the intent for StartActivity_ and starts it from whichever origin the builder was
     * created with.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<StartActivity_ .IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, StartActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity becomes the context, and the fragment is also kept so
            // that a result is delivered to it.
            super(fragment.getActivity(), StartActivity_ .class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), StartActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Origin precedence is support fragment, then platform fragment, then the context.
            // Example: a builder made from an Application context with requestCode 5 ends in
            // context.startActivity, so the request code is dropped and no result comes back.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The overload that takes an options bundle exists only from Jelly Bean on, so
                    // older platforms start without lastOptions.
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
            // Every branch returns this, bound to the builder's context.
            return new PostActivityStarter(context);
        }

    }

}
