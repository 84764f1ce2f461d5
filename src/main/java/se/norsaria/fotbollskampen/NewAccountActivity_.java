/*
 * Subclasses NewAccountActivity to wire it up through AndroidAnnotations. During onCreate it
 * builds the preferences, the API helpers and the ORMLite DAOs. Once the layout is set it binds
 * the form views, attaches the save click handler, and calls initApi then afterViews. Overrides of
 * the superclass's worker methods move each call onto the right thread: UI work is posted to the
 * main thread, and network or database work goes to BackgroundExecutor. The ORMLite helper
 * obtained at creation is held until onDestroy releases it, and a nested builder starts the screen
 * from a context, a framework fragment or a support fragment.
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

public final class NewAccountActivity_
    extends NewAccountActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered while init_ runs, and is notified each time a content view
     * is set so that views are looked up again.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Helper reference counted by OpenHelperManager; it is acquired in init_ and released in
     * onDestroy, so the two calls must stay paired.
     */
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this activity's notifier current before init_ means the
        // registerOnViewChangedListener call there lands on onViewChangedNotifier_; the previous
        // notifier is restored right after, so other objects are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout last fires notifyViewChanged, which runs onViewChanged, so view
        // binding and afterViews happen only after super.onCreate has finished.
        setContentView(R.layout.activity_new_account);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        api = new FKInterfaces_(this);
        apiServer = new FKInterfacesServer_(this);
        apiDB = new FKInterfaceDatabases_(this);
        apiPush = new FKInterfacePush_(this);
        apijson = new FKInterfacesJson_(this);
        // getHelper raises a shared reference count; every DAO below comes from this one helper.
        oRMLiteHelper_ = OpenHelperManager.getHelper(this, ORMLiteHelper.class);
        try {
            // Each DAO is fetched in its own try, so one failing table does not stop the others; a
            // failure is only logged and that field is not assigned here.
            baseLevelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("NewAccountActivity_", "Could not create DAO baseLevelDao", e);
        }
        try {
            baseTeamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("NewAccountActivity_", "Could not create DAO baseTeamDao", e);
        }
        try {
            baseBackgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("NewAccountActivity_", "Could not create DAO baseBackgroundDao", e);
        }
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("NewAccountActivity_", "Could not create DAO accountDao", e);
        }
        // backgroundDao and teamDao request the same entity classes as baseBackgroundDao and
        // baseTeamDao, from the same helper.
        try {
            backgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("NewAccountActivity_", "Could not create DAO backgroundDao", e);
        }
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("NewAccountActivity_", "Could not create DAO teamDao", e);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each of the three overloads re-runs view binding, so replacing the content view rebinds
        // the fields and calls afterViews again.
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
        // Unchecked cast: a view of another type fails only when the caller assigns it, and an id
        // missing from the layout gives null.
        return ((T) findViewById(id));
    }

    public static NewAccountActivity_.IntentBuilder_ intent(Context context) {
        return new NewAccountActivity_.IntentBuilder_(context);
    }

    public static NewAccountActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new NewAccountActivity_.IntentBuilder_(fragment);
    }

    public static NewAccountActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new NewAccountActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields are null when the layout lacks the id; only the button is null-checked before
        // use.
        emailTextView = ((EditText) hasViews.internalFindViewById(R.id.new_mail));
        eUser = ((EditText) hasViews.internalFindViewById(R.id.new_username));
        ePassword = ((EditText) hasViews.internalFindViewById(R.id.new_password));
        saveUser = ((Button) hasViews.internalFindViewById(R.id.save_user_button));
        if (saveUser!= null) {
            saveUser.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewAccountActivity_.this.saveUser();
                }

            }
            );
        }
        // Runs after all four views are bound, and initApi always runs before afterViews.
        initApi();
        afterViews();
    }

    public void showGoToPlay() {
        // Posts the superclass implementation to the main thread with no delay, so background work
        // can trigger UI changes; setImage, proceed, failed and both spinner methods follow the
        // same pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewAccountActivity_.super.showGoToPlay();
            }

        }
        , 0L);
    }

    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewAccountActivity_.super.setImage(bmp, resource, image);
            }

        }
        , 0L);
    }

    protected void proceed() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewAccountActivity_.super.proceed();
            }

        }
        , 0L);
    }

    /**
     * status is final so the posted Runnable can capture it.
     */
    public void failed(final int status) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewAccountActivity_.super.failed(status);
            }

        }
        , 0L);
    }

    public void stopDownloadSpinner() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewAccountActivity_.super.stopDownloadSpinner();
            }

        }
        , 0L);
    }

    public void startDownloadSpinner() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewAccountActivity_.super.startDownloadSpinner();
            }

        }
        , 0L);
    }

    public void setBackground(final ImageView image, final String src) {
        // Runs the superclass work on a BackgroundExecutor thread and returns at once; callers get
        // no result and cannot assume the work has finished.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    NewAccountActivity_.super.setBackground(image, src);
                } catch (Throwable e) {
                    // Throwables go to the default uncaught-exception handler so a failed task
                    // surfaces instead of being lost in the executor; createUser and
                    // downloadDatabase do the same.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void createUser() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    NewAccountActivity_.super.createUser();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void downloadDatabase() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    NewAccountActivity_.super.downloadDatabase();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    protected void downloadEssentialData() {
        // Unlike the other wrappers this does not switch threads: it requires the caller to
        // already be on a background thread, rejects the call otherwise, and then runs the
        // superclass code inline.
        BackgroundExecutor.checkBgThread();
        super.downloadEssentialData();
    }

    @Override
    public void onDestroy() {
        // Released before super.onDestroy to match the getHelper call in init_; clearing the field
        // drops this activity's reference to the helper.
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    /**
     * Builds an Intent targeting NewAccountActivity_; start options set on the builder are kept in
     * lastOptions.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<NewAccountActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, NewAccountActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // fragment.getActivity() supplies the context, and the fragment is kept so that
            // results return to it.
            super(fragment.getActivity(), NewAccountActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), NewAccountActivity_.class);
            fragmentSupport_ = fragment;
        }

        public PostActivityStarter startForResult(int requestCode) {
            // Launch order is support fragment first, then framework fragment, then an Activity
            // context; only these three paths deliver a requestCode result.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // The overload that takes an options Bundle exists from Jelly Bean on, so
                        // older devices start without lastOptions.
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so requestCode is
                        // dropped and a plain start is done.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
