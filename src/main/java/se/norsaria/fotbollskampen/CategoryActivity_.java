/*
 * Extends CategoryActivity by filling its fields and routing some of its methods onto particular
 * threads. In onCreate, init_ first sets up the preferences, the Session extra, the API clients
 * and the ORMLite DAOs; only then does the parent's onCreate run. Setting the content view makes
 * onViewChanged bind the containers, texts and images, attach click listeners, call initApi and
 * then afterViews. The UI-thread overrides run the parent body on the main thread, and the
 * background overrides run it through BackgroundExecutor, passing any throwable to the default
 * handler. IntentBuilder_ starts this screen with an optional Session.
 */
package se.norsaria.fotbollskampen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.Objects.Level;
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

public final class CategoryActivity_
    extends CategoryActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Key for the Session extra, used both when reading it in injectExtras_ and when putting it in
     * IntentBuilder_.session, so sender and receiver match.
     */
    public final static String SESSION_EXTRA = "session";
    /**
     * This activity registers as its listener during init_, and every setContentView override
     * calls notifyViewChanged on it, which leads to onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Obtained from OpenHelperManager in init_ and given back in onDestroy; each getHelper has a
     * matching releaseHelper.
     */
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is made current so that registerOnViewChangedListener in init_ attaches
        // this activity to it; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before the parent's onCreate, so prefs, session, the API clients and the DAOs
        // are already set when the parent's code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored; through the override below it still notifies this
        // activity's own notifier, which binds the views.
        setContentView(R.layout.category_activity);
    }

    /**
     * A DAO lookup that throws SQLException is only logged, and that field keeps its earlier
     * value, so later code in the parent can meet an unset DAO.
     */
    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Extras are read before the API clients are built; a missing Session extra leaves session
        // as it was.
        injectExtras_();
        api = new FKInterfaces_(this);
        apiServer = new FKInterfacesServer_(this);
        apiDB = new FKInterfaceDatabases_(this);
        apiPush = new FKInterfacePush_(this);
        apijson = new FKInterfacesJson_(this);
        // The helper used for every getDao call below; one helper serves all nine DAO fields.
        oRMLiteHelper_ = OpenHelperManager.getHelper(this, ORMLiteHelper.class);
        try {
            baseLevelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            android.util.Log.e("CategoryActivity_", "Could not create DAO baseLevelDao", e);
        }
        try {
            baseTeamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            android.util.Log.e("CategoryActivity_", "Could not create DAO baseTeamDao", e);
        }
        try {
            baseBackgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            android.util.Log.e("CategoryActivity_", "Could not create DAO baseBackgroundDao", e);
        }
        try {
            sessionDao = oRMLiteHelper_.getDao(Session.class);
        } catch (SQLException e) {
            android.util.Log.e("CategoryActivity_", "Could not create DAO sessionDao", e);
        }
        try {
            categoryDao = oRMLiteHelper_.getDao(Category.class);
        } catch (SQLException e) {
            android.util.Log.e("CategoryActivity_", "Could not create DAO categoryDao", e);
        }
        try {
            questionDao = oRMLiteHelper_.getDao(Question.class);
        } catch (SQLException e) {
            android.util.Log.e("CategoryActivity_", "Could not create DAO questionDao", e);
        }
        try {
            roundCategoryDao = oRMLiteHelper_.getDao(RoundHasCategory.class);
        } catch (SQLException e) {
            android.util.Log.e("CategoryActivity_", "Could not create DAO roundCategoryDao", e);
        }
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            android.util.Log.e("CategoryActivity_", "Could not create DAO accountDao", e);
        }
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            android.util.Log.e("CategoryActivity_", "Could not create DAO teamDao", e);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The parent's setContentView runs first, so the layout exists before onViewChanged looks
        // up its views.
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
        // Unchecked cast: if the view is of another type, the ClassCastException comes from the
        // caller's assignment, not from here.
        return ((T) findViewById(id));
    }

    /**
     * Entry points for callers; each returns a builder whose startForResult picks how to launch
     * based on what it was created from.
     */
    public static CategoryActivity_.IntentBuilder_ intent(Context context) {
        return new CategoryActivity_.IntentBuilder_(context);
    }

    public static CategoryActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new CategoryActivity_.IntentBuilder_(fragment);
    }

    public static CategoryActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new CategoryActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // If an id is not in the layout, the field becomes null; if it holds another widget type,
        // the cast throws.
        c1 = ((RelativeLayout) hasViews.internalFindViewById(R.id.container1));
        c2 = ((RelativeLayout) hasViews.internalFindViewById(R.id.container2));
        c3 = ((RelativeLayout) hasViews.internalFindViewById(R.id.container3));
        text1 = ((TextView) hasViews.internalFindViewById(R.id.text1));
        text2 = ((TextView) hasViews.internalFindViewById(R.id.text2));
        text3 = ((TextView) hasViews.internalFindViewById(R.id.text3));
        image1 = ((ImageView) hasViews.internalFindViewById(R.id.image1));
        image2 = ((ImageView) hasViews.internalFindViewById(R.id.image2));
        image3 = ((ImageView) hasViews.internalFindViewById(R.id.image3));
        background = ((ImageView) hasViews.internalFindViewById(R.id.background));
        {
            // Each of the three text views passes taps to click(view) in the parent; a missing
            // view is skipped, so no listener is set for it.
            View view = hasViews.internalFindViewById(R.id.text1);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CategoryActivity_.this.click(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.text2);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CategoryActivity_.this.click(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.text3);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CategoryActivity_.this.click(view);
                    }

                }
                );
            }
        }
        // initApi runs before afterViews, and afterViews is itself handed to the main thread by
        // its override below.
        initApi();
        afterViews();
    }

    private void injectExtras_() {
        // Extras can be null, for example when an intent carries no extras at all; then session is
        // left untouched.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(SESSION_EXTRA)) {
                this.session = ((Session) extras_.getSerializable(SESSION_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A replacement intent is read again, so a new Session extra overwrites session; an intent
        // without that key keeps the old one.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showGoToPlay() {
        // Runs the parent's showGoToPlay through UiThreadExecutor with zero delay, so callers on a
        // background thread may use it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CategoryActivity_.super.showGoToPlay();
            }

        }
        , 0);
    }

    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        // Parameters are final so the Runnable can capture them; the parent sets the image on the
        // main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CategoryActivity_.super.setImage(bmp, resource, image);
            }

        }
        , 0);
    }

    @Override
    public void afterViews() {
        // The parent's afterViews is deferred to the main thread through UiThreadExecutor, so it
        // runs after onViewChanged has returned.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CategoryActivity_.super.afterViews();
            }

        }
        , 0);
    }

    @Override
    public void setCategory() {
        // The no-argument setCategory is sent to the main thread; the two-argument overload below
        // runs in the background instead.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CategoryActivity_.super.setCategory();
            }

        }
        , 0);
    }

    @Override
    public void showspinner() {
        // Shows the spinner from any thread by passing the call to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CategoryActivity_.super.showspinner();
            }

        }
        , 0);
    }

    @Override
    public void removeSpinner() {
        // Counterpart of showspinner, also passed to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CategoryActivity_.super.removeSpinner();
            }

        }
        , 0);
    }

    @Override
    public void showAlert(final boolean show) {
        // The flag is captured in the Runnable and handed to the parent's showAlert on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CategoryActivity_.super.showAlert(show);
            }

        }
        , 0);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // Runs the parent's setBackground on a BackgroundExecutor task with an empty id, no delay
        // and an empty serial, so it does not block the caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CategoryActivity_.super.setBackground(image, src);
                } catch (Throwable e) {
                    // A failure on the background thread is passed to the default
                    // uncaught-exception handler instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void setCategory(final int id, final int catId) {
        // Both ids are captured and the parent's setCategory(id, catId) runs off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CategoryActivity_.super.setCategory(id, catId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void getRound() {
        // Runs the parent's getRound in the background; the caller returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CategoryActivity_.super.getRound();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void downloadDatabase() {
        // Runs the parent's downloadDatabase in the background, with errors passed to the default
        // handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CategoryActivity_.super.downloadDatabase();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void downloadEssentialData() {
        // checkBgThread asserts that the call is on a background thread before the parent's
        // downloadEssentialData runs.
        BackgroundExecutor.checkBgThread();
        super.downloadEssentialData();
    }

    @Override
    public void onDestroy() {
        // The helper is given back before the parent's onDestroy, and the field is cleared so it
        // is not used after release.
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    /**
     * Builds the intent for this screen and starts it from a context, a platform Fragment or a
     * support Fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CategoryActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CategoryActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity becomes the context, and the fragment is kept so that
            // startForResult can deliver the result to it.
            super(fragment.getActivity(), CategoryActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CategoryActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order of choice: support fragment, then platform fragment, then an Activity context;
            // a plain Context starts the screen with no result, and requestCode is ignored.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // Launch options are passed only on Jelly Bean and later; earlier versions
                    // start without them.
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
            // The returned object is tied to the context, not to a fragment.
            return new PostActivityStarter(context);
        }

        public CategoryActivity_.IntentBuilder_ session(Session session) {
            // Stores the Session under SESSION_EXTRA; it goes in as a Serializable, which is how
            // injectExtras_ reads it back.
            return super.extra(SESSION_EXTRA, session);
        }

    }

}
