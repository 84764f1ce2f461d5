/*
 * Completes InviteActivity by supplying the fields it leaves unset. onCreate injects the
 * preferences, API helpers and ORMLite DAOs, then sets the layout. Setting the layout fires the
 * view-changed notifier, and its callback binds views, attaches click listeners to the five invite
 * buttons, then runs initApi and afterViews. This order ensures afterViews sees bound views and
 * assigned DAOs. Several inherited methods are wrapped to run on the UI thread or on a background
 * executor, and the nested builder starts this activity from a context or from either kind of
 * fragment.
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
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacePush_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class InviteActivity_
    extends InviteActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Obtained in init_ and released in onDestroy; these two calls must stay paired.
     */
    private ORMLiteHelper oRMLiteHelper_;
    /**
     * Collects the listeners registered during init_ and calls them each time content is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is current only while init_ and super.onCreate run, so
        // listeners registered then attach to it; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called last so that onViewChanged, and through it afterViews, finds every injected field
        // in place.
        setContentView(R.layout.invite_activity);
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // These API helpers are inherited fields and are injected before any view callback can use
        // them.
        api = new FKInterfaces_(this);
        apiServer = new FKInterfacesServer_(this);
        apiDB = new FKInterfaceDatabases_(this);
        apiPush = new FKInterfacePush_(this);
        apijson = new FKInterfacesJson_(this);
        oRMLiteHelper_ = OpenHelperManager.getHelper(this, ORMLiteHelper.class);
        // Each DAO is fetched in its own try block, so a failure is logged and leaves only that
        // field null while the others are still assigned.
        try {
            baseLevelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("InviteActivity_", "Could not create DAO baseLevelDao", e);
        }
        try {
            baseTeamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("InviteActivity_", "Could not create DAO baseTeamDao", e);
        }
        try {
            baseBackgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("InviteActivity_", "Could not create DAO baseBackgroundDao", e);
        }
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("InviteActivity_", "Could not create DAO accountDao", e);
        }
        try {
            // Gets a DAO for the same Team class as baseTeamDao.
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("InviteActivity_", "Could not create DAO teamDao", e);
        }
    }

    /**
     * Each setContentView overload notifies listeners only after the content is attached, so views
     * get bound whichever overload is used.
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
        // Unchecked cast: a view of the wrong type only fails when the caller assigns the result.
        return ((T) findViewById(id));
    }

    /**
     * Entry points for building an intent that opens this activity from a context, a framework
     * fragment or a support fragment.
     */
    public static InviteActivity_.IntentBuilder_ intent(Context context) {
        return new InviteActivity_.IntentBuilder_(context);
    }

    public static InviteActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new InviteActivity_.IntentBuilder_(fragment);
    }

    public static InviteActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new InviteActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These two views are assigned without a null check, unlike the clickable views below.
        background = ((ImageView) hasViews.internalFindViewById(R.id.background));
        whatsappbutton = ((Button) hasViews.internalFindViewById(R.id.InviteWhatsapp));
        {
            View view = hasViews.internalFindViewById(R.id.InviteSms);
            // A layout without this button simply gets no listener, and the same holds for each
            // button below.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        InviteActivity_.this.inviteSms();
                    }

                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.InviteFacebook);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        InviteActivity_.this.inviteFacebook();
                    }

                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.InviteMail);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        InviteActivity_.this.inviteMail();
                    }

                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.InviteTwitter);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        InviteActivity_.this.inviteTwitter();
                    }

                });
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.InviteWhatsapp);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        InviteActivity_.this.inviteWhatsapp();
                    }

                });
            }
        }
        // initApi runs before afterViews, after every listener has been attached.
        initApi();
        afterViews();
    }

    @Override
    public void showGoToPlay() {
        // Posted to the UI thread with no delay, so callers on any thread can use it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InviteActivity_.super.showGoToPlay();
            }

        }
        , 0L);
    }

    @Override
    protected void setImage(final Bitmap bmp, final int id, final ImageView image) {
        // Runs the base implementation on the UI thread, so a caller on a background thread can
        // still update the ImageView.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InviteActivity_.super.setImage(bmp, id, image);
            }

        }
        , 0L);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // Runs the base implementation on the background executor. Any Throwable goes to the
        // default uncaught-exception handler rather than being lost on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    InviteActivity_.super.setBackground(image, src);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void downloadEssentialData() {
        // Checks that the method is running on a background thread before delegating.
        BackgroundExecutor.checkBgThread();
        super.downloadEssentialData();
    }

    @Override
    public void onDestroy() {
        // Releases the helper before super.onDestroy and clears the reference so it is not used
        // afterwards.
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    /**
     * Builds an intent for this activity and remembers which fragment, if any, should start it so
     * results return to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<InviteActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, InviteActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's activity as the context; the fragment is kept so it can be the
            // one that starts the activity.
            super(fragment.getActivity(), InviteActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), InviteActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment takes precedence, then the framework fragment, then the
            // context.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // Passing launch options requires API 16 (Jelly Bean), so older devices start
                    // without them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        // ActivityCompat handles the options argument on every API level.
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an activity cannot receive a result, so the
                        // request code is ignored and the activity is just started.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // Returned on every branch, built from the context.
            return new PostActivityStarter(context);
        }

    }

}
