/*
 * Wraps NavigationDrawerFragment with the setup its base class expects. On creation it fills in
 * preferences, the drawer adapter, the four API helpers and five ORMLite DAOs. Once the view
 * exists it looks up each widget by id, attaches the profile and team click handlers, then calls
 * initApi and afterViews in that order. Selected base methods are rerouted so UI updates run on
 * the main thread and data loading runs on a background executor. The shared ORMLite helper is
 * acquired in init_ and released in onDestroy, and widgets are cleared in onDestroyView so a later
 * view creation binds them again.
 */
package se.norsaria.fotbollskampen.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.PlayerStatistics;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.Objects.TeamLeaderboard;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.adapters.DrawerAdapter_;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class NavigationDrawerFragment_
    extends NavigationDrawerFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Private notifier for this instance. onCreate makes it current while init_ registers the
     * fragment, and onViewCreated fires it to run onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view returned by onCreateView. internalFindViewById searches only within it, and it is
     * null before onCreateView and after onDestroyView.
     */
    private View contentView_;
    /**
     * Reference-counted helper obtained from OpenHelperManager in init_. It must be released once,
     * which onDestroy does.
     */
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, so it can be restored afterwards.
        // While this one is current, registerOnViewChangedListener in init_ attaches to it rather
        // than to some other component's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the base class already sees prefs, the adapter, the API
        // objects and the DAOs when its own onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null rather than throwing when no view exists yet, so onViewChanged leaves any
        // widget it cannot find as null.
        return (T) ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base implementation is tried first; the drawer layout is inflated here only if it
        // returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // After the base teardown, every bound widget is cleared so the destroyed hierarchy is not
        // kept reachable. onViewChanged assigns them again when a new view is created.
        super.onDestroyView();
        contentView_ = null;
        progressTeam = null;
        progressTextTeam = null;
        mDrawerListView = null;
        userText = null;
        banner = null;
        versionText = null;
        teamAvatar = null;
        teamName = null;
        profileImage = null;
        profileProgressText = null;
        profileProgress = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(getActivity());
        // Registers on whichever notifier is current, which onCreate has set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        adapter = DrawerAdapter_.getInstance_(getActivity());
        apiServer = new FKInterfacesServer_(getActivity());
        api = new FKInterfaces_(getActivity());
        apiDB = new FKInterfaceDatabases_(getActivity());
        apijson = new FKInterfacesJson_(getActivity());
        // Paired with OpenHelperManager.releaseHelper in onDestroy, since each getHelper call
        // raises the shared helper's use count.
        oRMLiteHelper_ = OpenHelperManager.getHelper(getActivity(), ORMLiteHelper.class);
        // Each DAO has its own try. A SQLException is logged and leaves only that one field unset,
        // while the remaining DAOs are still created.
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("NavigationDrawerFragment_", "Could not create DAO accountDao", e);
        }
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("NavigationDrawerFragment_", "Could not create DAO teamDao", e);
        }
        try {
            levelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("NavigationDrawerFragment_", "Could not create DAO levelDao", e);
        }
        try {
            backgroundDao = oRMLiteHelper_.getDao(FKBackground.class);
        } catch (SQLException e) {
            Log.e("NavigationDrawerFragment_", "Could not create DAO backgroundDao", e);
        }
        try {
            teamLeaderboardDao = oRMLiteHelper_.getDao(TeamLeaderboard.class);
        } catch (SQLException e) {
            Log.e("NavigationDrawerFragment_", "Could not create DAO teamLeaderboardDao", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged on this fragment, so widget binding happens after the base
        // onViewCreated has finished.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static NavigationDrawerFragment_ .FragmentBuilder_ builder() {
        // The builder collects arguments, and build() returns this subclass typed as the base
        // fragment, so callers get the wired-up variant.
        return new NavigationDrawerFragment_ .FragmentBuilder_();
    }

    /**
     * Widgets are looked up by id in the content view. An id absent from the layout yields null
     * instead of an error.
     */
    public void onViewChanged(HasViews hasViews) {
        progressTeam = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarTeam));
        progressTextTeam = ((TextView) hasViews.internalFindViewById(R.id.progressTextTeam));
        mDrawerListView = ((ListView) hasViews.internalFindViewById(R.id.listview));
        userText = ((TextView) hasViews.internalFindViewById(R.id.username));
        banner = ((ImageView) hasViews.internalFindViewById(R.id.banner));
        versionText = ((TextView) hasViews.internalFindViewById(R.id.version));
        teamAvatar = ((ImageView) hasViews.internalFindViewById(R.id.team_image));
        teamName = ((TextView) hasViews.internalFindViewById(R.id.teamName));
        profileImage = ((ImageView) hasViews.internalFindViewById(R.id.profile_image));
        profileProgressText = ((TextView) hasViews.internalFindViewById(R.id.progressTextProfile));
        profileProgress = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBarProfile));
        View view_profile_list_item = hasViews.internalFindViewById(R.id.profile_list_item);
        View view_team_list_item = hasViews.internalFindViewById(R.id.team_list_item);
        // Each click handler is attached only when its row exists in the inflated layout.
        if (view_profile_list_item!= null) {
            view_profile_list_item.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationDrawerFragment_ .this.profileClicked();
                }

            }
            );
        }
        if (view_team_list_item!= null) {
            view_team_list_item.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationDrawerFragment_ .this.teamClicked();
                }

            }
            );
        }
        // Runs last and in this order, so afterViews runs with every widget field bound and after
        // initApi has returned.
        initApi();
        afterViews();
    }

    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        // Posts the base setImage onto the main thread with no delay. Background callers can
        // therefore pass a bitmap without touching views off the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationDrawerFragment_.super.setImage(bmp, resource, image);
            }

        }, 0L);
    }

    @Override
    public void showGoToPlay() {
        // Posts a task that itself posts the base showGoToPlay. The base call therefore runs on
        // the main thread after two passes of the message queue.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UiThreadExecutor.runTask("", new Runnable() {


                    @Override
                    public void run() {
                        NavigationDrawerFragment_.super.showGoToPlay();
                    }

                }
                , 0L);
            }

        }
        , 0L);
    }

    /**
     * updateName, setBanner and setLevel follow the same pattern as setImage: arguments are
     * captured as finals and the base call is posted to the main thread.
     */
    @Override
    public void updateName(final String name) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationDrawerFragment_.super.updateName(name);
            }

        }, 0L);
    }

    @Override
    public void setBanner(final Account acc) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationDrawerFragment_.super.setBanner(acc);
            }

        }, 0L);
    }

    @Override
    public void setLevel(final PlayerStatistics user) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NavigationDrawerFragment_.super.setLevel(user);
            }

        }, 0L);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // Runs the base setBackground in a background executor task. Any Throwable is passed,
        // along with the worker thread, to the process's default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    NavigationDrawerFragment_.super.setBackground(image, src);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void setTeamBackground(final Dao<Account, Long> accountDao, final Dao<Team, Long> teamDao, final int userId, final ImageView background) {
        // setTeamBackground, refreshTeamData and refreshUI use the same background pattern. Any
        // view work in their base bodies has to reach the main thread, as the UI-thread overrides
        // above do.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    NavigationDrawerFragment_.super.setTeamBackground(accountDao, teamDao, userId, background);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void refreshTeamData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    NavigationDrawerFragment_.super.refreshTeamData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void refreshUI() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    NavigationDrawerFragment_.super.refreshUI();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void onDestroy() {
        // Releases the helper reference taken in init_ before the base teardown, and clears the
        // field so it is not used afterwards.
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<NavigationDrawerFragment_ .FragmentBuilder_ , NavigationDrawerFragment>
    {


        @Override
        public NavigationDrawerFragment build() {
            // Creates the subclass so the wiring above applies, and hands over the builder's
            // collected args as the fragment arguments.
            NavigationDrawerFragment_ fragment_ = new NavigationDrawerFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
