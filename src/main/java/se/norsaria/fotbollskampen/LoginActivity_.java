/*
 * Wires LoginActivity's dependencies, views and threads. onCreate first runs init_, which creates
 * preferences, the API clients, the ORMLite helper and the DAOs and registers a local killswitch
 * receiver. Setting the layout then fires onViewChanged, which binds the views and click handlers
 * and calls initApi and afterViews. The overrides move each call to its thread: showGoToPlay,
 * setImage and the dialog and toast methods go to the UI thread, setBackground, initAuth,
 * getAccountDetails and downloadDatabase run as background tasks, and downloadEssentialData checks
 * that it is off the main thread. onDestroy undoes the receiver registration and the helper
 * reference, and IntentBuilder_ opens this screen from a context or either kind of fragment.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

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

public final class LoginActivity_
    extends LoginActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered during init_ and notifies them each time a content view is
     * set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final IntentFilter intentFilter = new IntentFilter();
    /**
     * Registered through LocalBroadcastManager for Constants.KILLSWITCH only, so only broadcasts
     * sent within this app's process reach it. It is added at the end of init_ and removed in
     * onDestroy.
     */
    private final BroadcastReceiver killswitchBroadcastReceiver = new BroadcastReceiver() {


        public void onReceive(Context context, Intent intent) {
            LoginActivity_.this.killswitchReceiver(intent);
        }

    }
    ;
    /**
     * Kept so onDestroy can clear it after releasing the helper.
     */
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current so that registerOnViewChangedListener in init_
        // adds to it. Whatever notifier was current before is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, so views are bound only after init_ has
        // created the clients and DAOs.
        setContentView(R.layout.activity_login);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        //Broadcaster for killswitch
        intentFilter.addAction(Constants.KILLSWITCH);
        api = new FKInterfaces_(this);
        apiServer = new FKInterfacesServer_(this);
        apiDB = new FKInterfaceDatabases_(this);
        apiPush = new FKInterfacePush_(this);
        apijson = new FKInterfacesJson_(this);
        // Takes one counted reference on the shared helper; onDestroy gives it back.
        oRMLiteHelper_ = OpenHelperManager.getHelper(this, ORMLiteHelper.class);
        try {
            // Each DAO gets its own try, so one failure is logged and leaves only that field unset
            // while the others are still created.
            baseLevelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("LoginActivity_", "Could not create DAO baseLevelDao", e);
        }
        try {
            baseTeamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("LoginActivity_", "Could not create DAO baseTeamDao", e);
        }
        try {
            baseBackgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("LoginActivity_", "Could not create DAO baseBackgroundDao", e);
        }

        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("LoginActivity_", "Could not create DAO accountDao", e);
        }
        try {
            backgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("LoginActivity_", "Could not create DAO backgroundDao", e);
        }
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("LoginActivity_", "Could not create DAO teamDao", e);
        }

        // LocalBroadcastManager delivers to this receiver on the main thread, where
        // killswitchReceiver can call finish.
        LocalBroadcastManager.getInstance(this).registerReceiver(killswitchBroadcastReceiver, intentFilter);
    }

    /**
     * Each setContentView variant notifies after the view is set, so onViewChanged rebinds the
     * fields whenever the content is replaced.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast to T is unchecked, so a wrong view type fails at the caller's assignment, not
        // here.
        return ((T) findViewById(id));
    }

    /**
     * Each entry point returns a builder aimed at LoginActivity_, the class that holds the wiring
     * and threading.
     */
    public static LoginActivity_.IntentBuilder_ intent(Context context) {
        return new LoginActivity_.IntentBuilder_(context);
    }

    public static LoginActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new LoginActivity_.IntentBuilder_(fragment);
    }

    public static LoginActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new LoginActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Binds the fields LoginActivity reads. login is assigned even if R.id.button2 is missing, but
     * click listeners are attached only to views that were found.
     */
    public void onViewChanged(HasViews hasViews) {

        username = ((EditText) hasViews.internalFindViewById(R.id.username));
        View view_btn = hasViews.internalFindViewById(R.id.button2);
        login = ((Button) view_btn);
        View view_fbtn = hasViews.internalFindViewById(R.id.forgotPassword);
        if (view_btn != null) {
            view_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    login();
                }
            });
        }
        if (view_fbtn != null) {
            view_fbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    forgotpassword();
                }
            });
        }
        cmore = ((ImageView) hasViews.internalFindViewById(R.id.cmore));
        password = ((EditText) hasViews.internalFindViewById(R.id.password));
        // Called last because afterViews uses username, password, cmore and login, which must
        // already be bound.
        initApi();
        afterViews();
    }

    @Override
    public void onDestroy() {
        // Undoes init_: unregisters the killswitch receiver and releases the helper reference
        // before the base cleanup.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(killswitchBroadcastReceiver);
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_= null;
        super.onDestroy();
    }

    /**
     * Like the other UI-thread overrides, this hands the base method to UiThreadExecutor with no
     * delay, so code on background tasks can call it to touch views.
     */
    @Override
    public void showGoToPlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                LoginActivity_.super.showGoToPlay();
            }

        }, 0L);
    }

    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                LoginActivity_.super.setImage(bmp, resource, image);
            }

        }, 0L);
    }

    /**
     * initAuth and getAccountDetails call this from background tasks, so the toast and dismiss are
     * moved to the UI thread.
     */
    @Override
    public void failed(final int response) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                LoginActivity_.super.failed(response);
            }

        }, 0L);
    }

    @Override
    public void removeSpinner() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                LoginActivity_.super.removeSpinner();
            }

        }, 0L);
    }

    @Override
    public void stopDownloadSpinner() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                LoginActivity_.super.stopDownloadSpinner();
            }

        }, 0L);
    }

    @Override
    public void startDownloadSpinner() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                LoginActivity_.super.startDownloadSpinner();
            }

        }, 0L);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // Runs the base method as a background task with an empty id and serial and no delay; the
        // call returns at once. A Throwable is passed to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    LoginActivity_.super.setBackground(image, src);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * login() calls this on the main thread, so the request runs on a task and login() returns
     * while the request is still in progress.
     */
    @Override
    public void initAuth() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    LoginActivity_.super.initAuth();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Runs as its own task, started from inside initAuth's task.
     */
    @Override
    public void getAccountDetails() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    LoginActivity_.super.getAccountDetails();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * success() calls this and then calls removeSpinner at once; the download continues on this
     * task.
     */
    @Override
    public void downloadDatabase() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    LoginActivity_.super.downloadDatabase();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void downloadEssentialData() {
        // checkBgThread throws when called on the main thread. getAccountDetails calls this from
        // its background task, so that call passes.
        BackgroundExecutor.checkBgThread();
        super.downloadEssentialData();
    }

    /**
     * Remembers which kind of caller built it, so a result goes back to that fragment instead of
     * its activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<LoginActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LoginActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), LoginActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), LoginActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order: support fragment first, then framework fragment, then an Activity context. A
            // plain Context cannot receive results, so it only starts the activity and the
            // requestCode is dropped.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // Launch options are passed only on JELLY_BEAN (API 16) and later, where the
                    // Bundle overloads exist.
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
            // Returned in every branch, so chained calls after starting work the same way.
            return new PostActivityStarter(context);
        }

    }

}
