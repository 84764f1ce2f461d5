/*
 * Builds the new-match screen on top of NewMatchActivity by filling its fields and routing its
 * calls. onCreate runs init_ to create the preferences, adapter, API clients and ORMLite DAOs,
 * then the base onCreate, then sets the layout. Each setContentView override fires the notifier,
 * whose onViewChanged binds the views, attaches up to four click handlers and runs initApi and
 * afterViews. Other overrides hand base methods to the UI thread or a background executor. The
 * database helper is held from init_ until onDestroy, and IntentBuilder_ opens the screen from a
 * context or from either fragment type.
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
import se.norsaria.fotbollskampen.Objects.Session;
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
public final class NewMatchActivity_
    extends NewMatchActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered during init_; the three setContentView overrides notify it
     * once the layout is in place.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Non-null only between init_ and onDestroy.
     */
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier while init_ and super.onCreate run, so the listener
        // registered in init_ attaches to it. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The setContentView override below fires onViewChanged, which binds the views and then runs
        // initApi and afterViews.
        setContentView(R.layout.activity_new_match);
    }

    /**
     * Runs before super.onCreate, so every field set here is already filled when the base onCreate
     * runs. baseTeamDao and teamDao both get a DAO for Team.
     */
    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        adapter = FBFriendsAdapter_.getInstance_(this);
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
            Log.e("NewMatchActivity_", "Could not create DAO baseLevelDao", e);
        }
        try {
            baseTeamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("NewMatchActivity_", "Could not create DAO baseTeamDao", e);
        }
        try {
            baseBackgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("NewMatchActivity_", "Could not create DAO baseBackgroundDao", e);
        }
        try {
            sessionDao = oRMLiteHelper_.getDao(Session.class);
        } catch (SQLException e) {
            Log.e("NewMatchActivity_", "Could not create DAO sessionDao", e);
        }
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("NewMatchActivity_", "Could not create DAO accountDao", e);
        }
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("NewMatchActivity_", "Could not create DAO teamDao", e);
        }
    }

    /**
     * The notify call comes after the base call, so the lookups in onViewChanged see the new
     * layout. Every call, from any overload, binds the views again and reruns initApi and
     * afterViews.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Same notify-after-install order as the layout-id overload.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Same notify-after-install order as the layout-id overload.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The cast to T is unchecked because of erasure, so a wrong view type fails with
     * ClassCastException at the caller's cast, such as the ImageView cast in onViewChanged, not
     * here.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Starts an intent for this subclass from any context; startForResult on it can only return a
     * result when the context is an Activity.
     */
    public static NewMatchActivity_.IntentBuilder_ intent(Context context) {
        return new NewMatchActivity_.IntentBuilder_(context);
    }

    /**
     * Keeps the framework fragment so that startForResult goes through it and the result comes
     * back to that fragment.
     */
    public static NewMatchActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new NewMatchActivity_.IntentBuilder_(fragment);
    }

    /**
     * Keeps the support fragment, which startForResult checks first.
     */
    public static NewMatchActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new NewMatchActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * A view missing from the layout leaves its field null and gets no click listener.
     * searchOpponent and invite are looked up only to attach listeners and are not stored in
     * fields.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        background = ((ImageView) hasViews.internalFindViewById(R.id.background));
        randomButton = ((Button) hasViews.internalFindViewById(R.id.randomButton));
        fbFriends = ((Button) hasViews.internalFindViewById(R.id.fbFriends));
        View view_searchOpponent = hasViews.internalFindViewById(R.id.searchOpponent);
        View view_invite = hasViews.internalFindViewById(R.id.invite);
        if (randomButton!= null) {
            randomButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Click callbacks run on the UI thread, so RandomOpponent runs there too.
                    NewMatchActivity_.this.RandomOpponent();
                }

            }
            );
        }
        if (view_searchOpponent!= null) {
            view_searchOpponent.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewMatchActivity_.this.searchOpponentClicked();
                }

            }
            );
        }
        if (fbFriends!= null) {
            fbFriends.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Calls the friends override in this class, so the click work goes to the
                    // background executor, not the UI thread.
                    NewMatchActivity_.this.friends();
                }

            }
            );
        }
        if (view_invite!= null) {
            view_invite.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewMatchActivity_.this.invite();
                }

            }
            );
        }
        // initApi runs before afterViews, after every view field is bound.
        initApi();
        afterViews();
    }

    /**
     * Sends the base method to the UI thread with zero delay, so background tasks such as the ones
     * below can call it.
     */
    @Override
    public void showGoToPlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewMatchActivity_.super.showGoToPlay();
            }

        }
        , 0L);
    }

    /**
     * The parameters are final so the runnable can capture them. The base setImage then runs on
     * the UI thread whichever thread called it.
     */
    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewMatchActivity_.super.setImage(bmp, resource, image);
            }

        }
        , 0L);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // Runs off the UI thread. Any Throwable goes to the default uncaught exception handler
        // instead of staying inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // The base method runs on the executor's thread, not on the UI thread.
                    NewMatchActivity_.super.setBackground(image, src);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void friends() {
        // The profile request runs off the UI thread before the Facebook login or the friends screen.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    NewMatchActivity_.super.friends();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Returns at once; the base fbConnect with this token finishes later on a background thread,
     * so callers cannot count on its effects when this call returns.
     */
    @Override
    public void fbConnect(final String token) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    NewMatchActivity_.super.fbConnect(token);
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
        // Cleared so no code uses the helper after it has been released.
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    /**
     * Each constructor sets at most one of the two fragment fields; the Context constructor leaves
     * both null, so startForResult falls through to the context branch.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<NewMatchActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, NewMatchActivity_.class);
        }

        /**
         * The fragment's activity becomes the builder's context, which is also what
         * PostActivityStarter wraps.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), NewMatchActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), NewMatchActivity_.class);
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
                    // ActivityCompat passes lastOptions on versions that support them and drops
                    // them on older ones, so this branch needs no version check.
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
            // Wraps the builder's context so the caller can make follow-up calls after the
            // activity has started.
            return new PostActivityStarter(context);
        }

    }

}
