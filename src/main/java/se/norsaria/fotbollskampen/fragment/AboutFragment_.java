/*
 * Binds AboutFragment into the Android lifecycle: onCreate injects preferences, fragment
 * arguments, the four API clients and the two ORMLite DAOs, onViewCreated looks up the views and
 * starts afterViews, and the destroy callbacks drop the views and release the database helper.
 * Parent methods that fetch or load images are overridden to run on a background thread, and those
 * that update views are posted to the UI thread, which is how getwebView fetches off the UI thread
 * while init loads the WebView on it.
 */
package se.norsaria.fotbollskampen.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class AboutFragment_
    extends AboutFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument key shared by the builder and injectFragmentArguments_.
     */
    public static final String FRAGMENT_INDEX_ARG = "fragmentIndex";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap makes listeners registered during init_ attach to this fragment's
        // notifier; the previous one is restored afterwards so other fragments keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            // Before onCreateView or after onDestroyView there is no view, so every lookup yields
            // null.
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent's view wins; the about layout is inflated only when the parent returns none.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_about, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing web makes a late init, after the user leaves, skip the WebView load through its
        // null check.
        web = null;
        scroll = null;
        footer = null;
        background = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        apiServer = new FKInterfacesServer_(getActivity());
        api = new FKInterfaces_(getActivity());
        apiDB = new FKInterfaceDatabases_(getActivity());
        apijson = new FKInterfacesJson_(getActivity());
        // Taken here and released in onDestroy; each getHelper must be matched by one
        // releaseHelper.
        oRMLiteHelper_ = OpenHelperManager.getHelper(getActivity(), ORMLiteHelper.class);
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            // On failure the DAO stays null and the error is only logged.
            Log.e("AboutFragment_", "Could not create DAO accountDao", e);
        }
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("AboutFragment_", "Could not create DAO teamDao", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are bound first, then the API is set up, then afterViews runs, which reads web,
        // footer and background.
        web = ((WebView) hasViews.internalFindViewById(R.id.webview));
        scroll = ((ScrollView) hasViews.internalFindViewById(R.id.scroll));
        footer = ((LinearLayout) hasViews.internalFindViewById(R.id.footer));
        background = ((ImageView) hasViews.internalFindViewById(R.id.background));
        initApi();
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Without arguments or the key, fragmentIndex keeps its default of 0.
        if (args_!= null) {
            if (args_.containsKey(FRAGMENT_INDEX_ARG)) {
                fragmentIndex = args_.getInt(FRAGMENT_INDEX_ARG);
            }
        }
    }

    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        // Posted to the UI thread, as views may only be changed there and callers can be
        // background tasks.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AboutFragment_.super.setImage(bmp, resource, image);
            }
        }
        , 0);
    }

    @Override
    public void showGoToPlay() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AboutFragment_.super.showGoToPlay();
            }
        }
        , 0);
    }

    /**
     * Runs the CSS insertion and WebView load on the UI thread once the background fetch calls it.
     */
    @Override
    public void init() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AboutFragment_.super.init();
            }
        }
        , 0);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // Image loading runs as a background executor task so the UI thread is not blocked.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AboutFragment_.super.setBackground(image, src);
                } catch (Throwable e) {
                    // Any throwable goes to the default uncaught handler instead of being lost in
                    // the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void setTeamBackground(final  Dao<Account, Long> accountDao, final  Dao<Team, Long> teamDao, final int userId, final ImageView background) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AboutFragment_.super.setTeamBackground(accountDao, teamDao, userId, background);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void getwebView() {
        // Network fetch for the page; the parent's init call then comes back through the override
        // above and lands on the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AboutFragment_.super.getwebView();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void onDestroy() {
        // Balances the getHelper in init_; the field is cleared so this fragment holds no released
        // helper.
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    /**
     * Builder that stores arguments and creates AboutFragment_ rather than the plain parent, so
     * the lifecycle bindings above are in place.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, AboutFragment>
    {


        @Override
        public AboutFragment build() {
            AboutFragment_ fragment_ = new AboutFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stored under FRAGMENT_INDEX_ARG and read back in onCreate.
         */
        public FragmentBuilder_ fragmentIndex(int fragmentIndex) {
            args.putInt(FRAGMENT_INDEX_ARG, fragmentIndex);
            return this;
        }

    }

}
