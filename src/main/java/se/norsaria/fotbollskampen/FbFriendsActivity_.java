/*
 * Wires this subclass of FbFriendsActivity before and after its layout exists. onCreate first runs
 * init_, which assigns prefs, the friends adapter, five REST clients and five DAOs, then sets the
 * fbfriends layout; that fires onViewChanged, which binds the background, list and empty views and
 * only then calls initApi and afterViews. fetchFriends and setBackground are moved onto the
 * background executor. showGoToPlay, setImage and updateAdapter are posted to the main thread, so
 * background work can hand results back through them. IntentBuilder_ launches this subclass and
 * routes any result to the fragment or activity that started it.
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
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.adapters.FBFriendsAdapter_;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacePush_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

/**
 * Subclass that sets up the REST clients and DAOs, binds the views and clicks, and moves base
 * methods to the UI thread or a background executor.
 */
public final class FbFriendsActivity_
    extends FbFriendsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Fired by every setContentView override below; this activity is registered on it through the
     * static swap in onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Held from init_ until onDestroy and used only to create the DAOs.
     */
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier while init_ and super.onCreate run, so the listener
        // registered in init_ attaches to it. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs first, so prefs, the adapter, the clients and the DAOs are already assigned
        // when the base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The setContentView override below fires onViewChanged, which binds the views and then runs
        // initApi and afterViews.
        setContentView(R.layout.fbfriends);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The adapter is obtained from its own factory with this activity as context, before any
        // view exists; it meets the list only later, once onViewChanged has bound fbfriends and
        // afterViews runs.
        adapter = FBFriendsAdapter_.getInstance_(this);
        // Each REST client is built with this activity as its context.
        api = new FKInterfaces_(this);
        apiServer = new FKInterfacesServer_(this);
        apiDB = new FKInterfaceDatabases_(this);
        apiPush = new FKInterfacePush_(this);
        apijson = new FKInterfacesJson_(this);
        // Paired with releaseHelper in onDestroy. A DAO that cannot be created is only logged and
        // leaves its field unset; the others are still created.
        oRMLiteHelper_ = OpenHelperManager.getHelper(this, ORMLiteHelper.class);
        try {
            baseLevelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("FbFriendsActivity_", "Could not create DAO baseLevelDao", e);
        }
        try {
            baseTeamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("FbFriendsActivity_", "Could not create DAO baseTeamDao", e);
        }
        try {
            baseBackgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("FbFriendsActivity_", "Could not create DAO baseBackgroundDao", e);
        }
        try {
            // teamDao is a second field for the same Team class as baseTeamDao, filled by its own
            // getDao call and its own try, so it is set or logged on its own.
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("FbFriendsActivity_", "Could not create DAO teamDao", e);
        }
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("FbFriendsActivity_", "Could not create DAO accountDao", e);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after the base has inflated the content, so lookups in onViewChanged find
        // the views; because all three overloads do this, setting the content again rebinds the
        // fields and reruns initApi and afterViews.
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
        // The cast to T is unchecked; a view of the wrong type fails with ClassCastException at
        // the cast in onViewChanged, not here.
        return ((T) findViewById(id));
    }

    /**
     * Other screens launch this subclass rather than FbFriendsActivity, since starting the base
     * class directly would skip all the wiring above.
     */
    public static FbFriendsActivity_.IntentBuilder_ intent(Context context) {
        return new FbFriendsActivity_.IntentBuilder_(context);
    }

    /**
     * The fragment's activity becomes the builder's context, and the fragment is kept so
     * startForResult can send the result back to it.
     */
    public static FbFriendsActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new FbFriendsActivity_.IntentBuilder_(fragment);
    }

    public static FbFriendsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new FbFriendsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout makes findViewById return null, which leaves the field
        // null for initApi and afterViews.
        background = ((ImageView) hasViews.internalFindViewById(R.id.background));
        fbfriends = ((ListView) hasViews.internalFindViewById(R.id.fbfriends));
        emptyView = ((TextView) hasViews.internalFindViewById(R.id.emptyView));
        // initApi runs before afterViews, after every view field is bound.
        initApi();
        afterViews();
    }

    @Override
    public void showGoToPlay() {
        // Hands the base call to the main thread with no delay, so background code may call
        // showGoToPlay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FbFriendsActivity_.super.showGoToPlay();
            }

        }
        , 0L);
    }

    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FbFriendsActivity_.super.setImage(bmp, resource, image);
            }

        }
        , 0L);
    }

    @Override
    public void updateAdapter(final Player[] p) {
        // The same array object, not a copy, reaches the base later on the main thread, so changes
        // the caller makes to it in the meantime are seen there.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FbFriendsActivity_.super.updateAdapter(p);
            }

        }
        , 0L);
    }

    /**
     * Returns at once; loading the background image happens on the executor, and the base is
     * expected to apply the bitmap through setImage, which posts back to the main thread.
     */
    @Override
    public void setBackground(final ImageView image, final String src) {
        // Runs off the UI thread. Any Throwable goes to the default uncaught exception handler
        // instead of staying inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    FbFriendsActivity_.super.setBackground(image, src);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void fetchFriends() {
        // Returns before the fetch is done; the base method runs on the executor's thread, so any
        // list update has to go through updateAdapter, which posts to the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    FbFriendsActivity_.super.fetchFriends();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void downloadEssentialData() {
        // Throws when called on the UI thread; callers must already be on a background thread.
        BackgroundExecutor.checkBgThread();
        super.downloadEssentialData();
    }

    @Override
    public void onDestroy() {
        // Releases the helper taken in init_ before the base teardown.
        OpenHelperManager.releaseHelper();
        // Cleared after release, since the manager may close the helper once no holder is left.
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<FbFriendsActivity_.IntentBuilder_>
    {

        /**
         * At most one of these two is set, by whichever constructor was used; both null means a
         * plain context started the screen.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, FbFriendsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), FbFriendsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), FbFriendsActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Start order is support fragment, then framework fragment, then the context, so the
         * result goes back to whichever started the activity.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The overload that takes an options Bundle exists only from Jelly Bean on.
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
                        // A context that is not an Activity cannot receive a result, so
                        // requestCode is dropped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // The returned starter carries the builder's context even when a fragment started the
            // screen, so a transition set on it after the start applies to that context.
            return new PostActivityStarter(context);
        }

    }

}
