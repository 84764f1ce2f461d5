/*
 * Wires TableFragment to AndroidAnnotations and ORMLite, and pushes some of its methods onto other
 * threads. onCreate installs this fragment's own view notifier, and init_ fills the preferences,
 * arguments, adapters, API objects and DAOs. onViewCreated fires that notifier, so onViewChanged
 * binds every view and then calls initApi and afterViews. Some overrides pass work to the main
 * thread and others to a background executor. onDestroyView drops view references, and onDestroy
 * releases the shared database helper. FragmentBuilder_ packs the arguments that
 * injectFragmentArguments_ later reads back.
 */
package se.norsaria.fotbollskampen.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.sql.SQLException;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.adapters.TableIndividAdapter_;
import se.norsaria.fotbollskampen.adapters.TableTeamAdapter_;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

/**
 * Acts as both the view source (HasViews) and the listener that gets the views once the layout
 * exists.
 */
public final class TableFragment_
    extends TableFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument keys shared by FragmentBuilder_, which writes them, and injectFragmentArguments_,
     * which reads them, so both sides must use the same strings.
     */
    public static final String EXTRA_SEGMENT_ARG = "segment";
    public static final String FRAGMENT_INDEX_ARG = "fragmentIndex";
    private View contentView_;
    private ORMLiteHelper oRMLiteHelper_;
    /**
     * Per-fragment notifier, so view binding for this fragment does not mix with other components
     * that use the same mechanism.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static replaceNotifier makes this fragment's notifier current, so the
        // registerOnViewChangedListener call inside init_ registers against it. The old notifier
        // is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // super.onCreate runs after init_, so the superclass already sees injected prefs,
        // arguments, adapters and DAOs.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null before onCreateView and after onDestroyView, so lookups outside the view
        // lifetime yield null and do not throw.
        return (T) ((contentView_ == null) ? null : contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may build its own view. Only when it returns null is fragment_table
        // inflated, with attachToRoot false because the fragment manager attaches the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_table, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment instance can outlive its view, for example on the back stack. Clearing
        // every bound field lets the old view tree be collected, and code that runs later finds
        // null here.
        contentView_ = null;
        logoFooter = null;
        root = null;
        table = null;
        segment = null;
        segmentHeader = null;
        week = null;
        month = null;
        season = null;
        team = null;
        yourTeam = null;
        player = null;
        emptyView = null;
        radioWeek = null;
        radioMonth = null;
        radioSeason = null;
        background = null;
    }

    /**
     * Order matters: arguments are injected before the adapters and APIs, and all of it finishes
     * before super.onCreate.
     */
    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        tadapter = TableTeamAdapter_.getInstance_(getActivity());
        padapter = TableIndividAdapter_.getInstance_(getActivity());
        apiServer = new FKInterfacesServer_(getActivity());
        api = new FKInterfaces_(getActivity());
        apiDB = new FKInterfaceDatabases_(getActivity());
        apijson = new FKInterfacesJson_(getActivity());
        // getHelper is reference-counted, and onDestroy balances it with releaseHelper.
        oRMLiteHelper_ = OpenHelperManager.getHelper(getActivity(), ORMLiteHelper.class);
        // Each DAO has its own try, so one failed lookup only logs and leaves that field null
        // while the other DAOs are still created.
        try {
            PlayerDao = oRMLiteHelper_.getDao(Player.class);
        } catch (SQLException e) {
            Log.e("TableFragment_", "Could not create DAO PlayerDao", e);
        }
        try {
            LevelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("TableFragment_", "Could not create DAO LevelDao", e);
        }
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("TableFragment_", "Could not create DAO accountDao", e);
        }
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("TableFragment_", "Could not create DAO teamDao", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on this fragment, the listener registered in init_, now that getView
        // is set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        logoFooter = ((LinearLayout) hasViews.internalFindViewById(R.id.logoFooter));
        root = ((RelativeLayout) hasViews.internalFindViewById(R.id.rootRelative));
        table = ((ListView) hasViews.internalFindViewById(R.id.tableList));
        segment = ((SegmentedGroup) hasViews.internalFindViewById(R.id.segmentedTable));
        segmentHeader = ((SegmentedGroup) hasViews.internalFindViewById(R.id.segmentedHeader));
        week = ((RadioButton) hasViews.internalFindViewById(R.id.radioWeek));
        month = ((RadioButton) hasViews.internalFindViewById(R.id.radioMonth));
        season = ((RadioButton) hasViews.internalFindViewById(R.id.radioSeason));
        team = ((RadioButton) hasViews.internalFindViewById(R.id.bTeam));
        yourTeam = ((RadioButton) hasViews.internalFindViewById(R.id.bTeamName));
        player = ((RadioButton) hasViews.internalFindViewById(R.id.bPlayer));
        emptyView = ((TextView) hasViews.internalFindViewById(R.id.emptyView));
        background = ((ImageView) hasViews.internalFindViewById(R.id.background));
        // The radio fields are aliases for the same RadioButton objects as week, month and season,
        // not separate views.
        radioWeek = week;
        radioMonth = month;
        radioSeason = season;
        // initApi and then afterViews run only after every field above is bound, so they can use
        // the views directly.
        initApi();
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // If there is no bundle or a key is missing, the field keeps its value from TableFragment.
        if (args_!= null) {
            if (args_.containsKey(EXTRA_SEGMENT_ARG)) {
                extraSegment = args_.getString(EXTRA_SEGMENT_ARG);
            }
            if (args_.containsKey(FRAGMENT_INDEX_ARG)) {
                fragmentIndex = args_.getInt(FRAGMENT_INDEX_ARG);
            }
        }
    }

    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        // Passes the superclass call to the main thread through UiThreadExecutor with zero delay,
        // so callers on worker threads can still touch views safely.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TableFragment_.super.setImage(bmp, resource, image);
            }
        }
        , 0);
    }

    @Override
    public void showGoToPlay() {
        // Same main-thread handoff as setImage. The superclass body may touch UI.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TableFragment_.super.showGoToPlay();
            }
        }
        , 0);
    }

    @Override
    public void updateAdapter() {
        // Adapter updates must reach the ListView on the main thread, so this is passed there even
        // when data loading finished on a background task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TableFragment_.super.updateAdapter();
            }
        }
        , 0);
    }

    @Override
    public void getAccount() {
        // Runs the superclass account lookup on the main thread, matching the other UI handoffs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TableFragment_.super.getAccount();
            }
        }
        , 0);
    }

    @Override
    public void failed() {
        // Failure handling is also sent to the main thread, so it can show UI no matter which
        // thread reported the failure.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TableFragment_.super.failed();
            }
        }
        , 0);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // Runs the superclass body on a worker thread through BackgroundExecutor. Any Throwable
        // goes to the default uncaught handler, so errors still reach the process-wide crash path
        // instead of vanishing inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    TableFragment_.super.setBackground(image, src);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void setTeamBackground(final Dao<Account, Long> accountDao, final Dao<Team, Long> teamDao, final int userId, final ImageView background) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    TableFragment_.super.setTeamBackground(accountDao, teamDao, userId, background);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void getData() {
        // Loading runs off the main thread. Results that must reach views go back through the
        // UI-thread overrides such as updateAdapter.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    TableFragment_.super.getData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void fetchStatistics(final int time) {
        // time is captured as it was at call time, and the statistics fetch runs on a worker
        // thread with the same error forwarding as getData.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    TableFragment_.super.fetchStatistics(time);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void downloadDatabase() {
        // Database download is kept off the main thread, and its errors go to the default uncaught
        // handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    TableFragment_.super.downloadDatabase();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void onDestroy() {
        // Releases the reference taken in init_ before the superclass tears down, and nulls the
        // field so it is not used after release.
        OpenHelperManager.releaseHelper();
        this.oRMLiteHelper_ = null;
        super.onDestroy();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<TableFragment_.FragmentBuilder_, TableFragment>
    {


        @Override
        public TableFragment build() {
            // Each build makes a fresh TableFragment_ and hands it the collected argument bundle,
            // which injectFragmentArguments_ reads in onCreate.
            TableFragment_ fragment_ = new TableFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public TableFragment_.FragmentBuilder_ extraSegment(String extraSegment) {
            // Stored under EXTRA_SEGMENT_ARG and later read into extraSegment. A null value still
            // counts as present for containsKey and so overwrites the default.
            args.putString(EXTRA_SEGMENT_ARG, extraSegment);
            return this;
        }

        public TableFragment_.FragmentBuilder_ fragmentIndex(int fragmentIndex) {
            // Stored as an int under FRAGMENT_INDEX_ARG. Calling this twice keeps only the last
            // value, since the bundle key is replaced.
            args.putInt(FRAGMENT_INDEX_ARG, fragmentIndex);
            return this;
        }

    }

}
