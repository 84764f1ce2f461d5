/*
 * Builds and runs the team page fragment by supplying what TeamFragment declares: preferences, API
 * objects, ORMLite DAOs, fragment arguments and bound views. FragmentBuilder_ puts the index and
 * team into an argument Bundle. onCreate then runs init_, which creates the services and DAOs and
 * copies the arguments into fields. onCreateView inflates the layout, and onViewCreated sends a
 * notification that ends in onViewChanged, which binds the views and click listeners and then
 * calls initApi and afterViews. Several overridden methods pass the superclass work to the UI
 * thread or to a background executor; onDestroyView and onDestroy clear the views and release the
 * database helper.
 */
package se.norsaria.fotbollskampen.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.sql.SQLException;
import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Stats_vs_teams;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.Objects.TeamStats;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class TeamFragment_
    extends TeamFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument keys shared by FragmentBuilder_, which writes them, and injectFragmentArguments_,
     * which reads them, so both sides must use the same constant.
     */
    public final static String FRAGMENT_INDEX_ARG = "fragmentIndex";
    public final static String TEAM_ARG = "team";
    /**
     * Root view returned by onCreateView; it is null before the view exists and after
     * onDestroyView, and internalFindViewById then returns null for every id.
     */
    private View contentView_;
    /**
     * Per-instance notifier; init_ registers this fragment on it while onCreate has it installed
     * as the current notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Helper obtained in init_ through OpenHelperManager.getHelper and given back in onDestroy, so
     * each getHelper is matched by one releaseHelper.
     */
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier as the static current one so that
        // registerOnViewChangedListener inside init_ attaches to it; init_ runs before
        // super.onCreate so the superclass sees the injected fields. The previous notifier is
        // restored afterwards so other objects created later are not registered here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to the caller's type; the result is null when there is no content view or
        // the id is absent, which is why onViewChanged null-checks its click targets.
        return (T) ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may build its own view; only when it returns null is fragment_teampage
        // inflated, with attachToRoot false because the fragment manager attaches the returned
        // view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_teampage, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The superclass runs first, and then every view reference is dropped so the destroyed
        // hierarchy is not kept alive while the fragment instance survives; onViewChanged binds
        // them again for the next view.
        super.onDestroyView();
        contentView_ = null;
        scoreHolder = null;
        scoreHolder2 = null;
        victoryPos = null;
        drawPos = null;
        lossPos = null;
        victoryText = null;
        drawText = null;
        lossText = null;
        pCount = null;
        matchesPlayed = null;
        teamPlayerArrow = null;
        arrowText = null;
        completionText = null;
        placementArrow = null;
        progressText = null;
        progress = null;
        segment = null;
        scroll = null;
        teamPic = null;
        radioWeek = null;
        radioMonth = null;
        radioSeason = null;
        loading = null;
        loadingFirst = null;
        background = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Every step here calls getActivity(), so init_ depends on being reached from onCreate,
        // while the fragment is attached.
        prefs = new FKPreferences_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        inflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        apiServer = new FKInterfacesServer_(getActivity());
        api = new FKInterfaces_(getActivity());
        apiDB = new FKInterfaceDatabases_(getActivity());
        apijson = new FKInterfacesJson_(getActivity());
        oRMLiteHelper_ = OpenHelperManager.getHelper(getActivity(), ORMLiteHelper.class);
        // If a DAO cannot be created, the error is only logged and creation goes on with that DAO
        // field left unassigned.
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("TeamFragment_", "Could not create DAO teamDao", e);
        }
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("TeamFragment_", "Could not create DAO accountDao", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on each listener registered with this notifier, which is this
        // fragment, passing it as the HasViews source.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup goes through internalFindViewById, so an id missing from the layout yields
        // null; a view of a different type than the cast would throw ClassCastException.
        scoreHolder = ((LinearLayout) hasViews.internalFindViewById(R.id.scoreHolder));
        scoreHolder2 = ((LinearLayout) hasViews.internalFindViewById(R.id.scoreHolder2));
        victoryPos = ((TextView) hasViews.internalFindViewById(R.id.victorybarpos));
        drawPos = ((TextView) hasViews.internalFindViewById(R.id.drawbarpos));
        lossPos = ((TextView) hasViews.internalFindViewById(R.id.lossbarpos));
        victoryText = ((TextView) hasViews.internalFindViewById(R.id.victory));
        drawText = ((TextView) hasViews.internalFindViewById(R.id.draw));
        lossText = ((TextView) hasViews.internalFindViewById(R.id.loss));
        pCount = ((TextView) hasViews.internalFindViewById(R.id.playersCount));
        matchesPlayed = ((TextView) hasViews.internalFindViewById(R.id.matchesPlayed));
        teamPlayerArrow = ((ImageView) hasViews.internalFindViewById(R.id.teamPlayerArrow));
        arrowText = ((TextView) hasViews.internalFindViewById(R.id.arrowText));
        completionText = ((TextView) hasViews.internalFindViewById(R.id.completiontext));
        placementArrow = ((ImageView) hasViews.internalFindViewById(R.id.monthLeaderboardArrow));
        progressText = ((TextView) hasViews.internalFindViewById(R.id.progressText));
        progress = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBar));
        segment = ((SegmentedGroup) hasViews.internalFindViewById(R.id.segmented1));
        scroll = ((ScrollView) hasViews.internalFindViewById(R.id.scroll));
        teamPic = ((ImageView) hasViews.internalFindViewById(R.id.teamPic));
        radioWeek = ((RadioButton) hasViews.internalFindViewById(R.id.radioWeek));
        radioMonth = ((RadioButton) hasViews.internalFindViewById(R.id.radioMonth));
        radioSeason = ((RadioButton) hasViews.internalFindViewById(R.id.radioSeason));
        loading = ((TextView) hasViews.internalFindViewById(R.id.loading));
        loadingFirst = ((TextView) hasViews.internalFindViewById(R.id.loadingFirst));
        background = ((ImageView) hasViews.internalFindViewById(R.id.background));
        // The leaderboard view is not kept in a field; it only gets a click listener that calls
        // teamMonth.
        View view_LeaderBoard = hasViews.internalFindViewById(R.id.LeaderBoard);
        if (view_LeaderBoard!= null) {
            view_LeaderBoard.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TeamFragment_.this.teamMonth();
                }

            }
            );
        }
        // The arrow image and its text label both open teamPlayer, so a tap on either one does the
        // same thing.
        if (teamPlayerArrow!= null) {
            teamPlayerArrow.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TeamFragment_.this.teamPlayer();
                }

            }
            );
        }
        if (arrowText!= null) {
            arrowText.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TeamFragment_.this.teamPlayer();
                }

            }
            );
        }
        // Runs only after all fields above are bound, so initApi and afterViews can use the views.
        initApi();
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Each argument is read only when its key is present; a missing key leaves the field
            // at its existing value.
            if (args_.containsKey(FRAGMENT_INDEX_ARG)) {
                fragmentIndex = args_.getInt(FRAGMENT_INDEX_ARG);
            }
            if (args_.containsKey(TEAM_ARG)) {
                // The stored value is cast to Team; a value of another type under this key would
                // throw ClassCastException.
                team = ((Team) args_.getSerializable(TEAM_ARG));
            }
        }
    }

    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        // Parameters are final so the Runnable can capture them; the work is queued for the UI
        // thread with no delay and the caller does not wait for it, which lets background tasks
        // update views.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TeamFragment_.super.setImage(bmp, resource, image);
            }

        }
        , 0L);
    }

    @Override
    public void showGoToPlay() {
        // Same UI-thread hand-off as setImage, with nothing to capture.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TeamFragment_.super.showGoToPlay();
            }

        }
        , 0L);
    }

    @Override
    protected void refreshScoreList(final ArrayList<TeamStats> teamleaderboards) {
        // The list reference is captured as passed; the superclass receives the same object once
        // the UI thread runs the task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TeamFragment_.super.refreshScoreList(teamleaderboards);
            }

        }
        , 0L);
    }

    @Override
    public void setContributedRating() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TeamFragment_.super.setContributedRating();
            }

        }
        , 0L);
    }

    @Override
    protected void refreshVersusList(final ArrayList<Stats_vs_teams> versus) {
        // Queued on the UI thread like refreshScoreList, with the same list object passed through.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TeamFragment_.super.refreshVersusList(versus);
            }

        }
        , 0L);
    }

    @Override
    public void setDrawerWidths(final int victory, final int draw, final int loss) {
        // The three counts are passed unchanged; for example, 5, 2 and 3 reach
        // super.setDrawerWidths as 5, 2 and 3 on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TeamFragment_.super.setDrawerWidths(victory, draw, loss);
            }

        }
        , 0L);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // Runs the superclass method on a BackgroundExecutor thread; the empty serial gives the
        // task no ordering against other tasks.
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("", 0L, "") {


                    @Override
                    public void execute() {
                        try {
                            TeamFragment_.super.setBackground(image, src);
                        } catch (Throwable e) {
                            // Any Throwable from the superclass is forwarded to the default
                            // uncaught-exception handler instead of being lost inside the
                            // executor.
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }

                });
    }

    @Override
    protected void setTeamBackground(final Dao<Account, Long> accountDao, final Dao<Team, Long> teamDao, final int userId, final ImageView background) {
        // The DAOs and user id are passed in explicitly and captured, and the lookup runs off the
        // UI thread with no serial ordering.
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("", 0L, "") {


                    @Override
                    public void execute() {
                        try {
                            TeamFragment_.super.setTeamBackground(accountDao, teamDao, userId, background);
                        } catch (Throwable e) {
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }

                });
    }

    @Override
    protected void fetchScores() {
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("", 0L, "scoreList") {


                    @Override
                    public void execute() {
                        try {
                            TeamFragment_.super.fetchScores();
                        } catch (Throwable e) {
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }

                });
    }

    @Override
    public void loadFromDB() {
        // Database loading runs in the background with an empty serial, so it is not ordered
        // against the other background tasks.
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("", 0L, "") {


                    @Override
                    public void execute() {
                        try {
                            TeamFragment_.super.loadFromDB();
                        } catch (Throwable e) {
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }

                });
    }

    @Override
    protected void fetchStatistics(final int time) {
        // Serial "fetch" keeps repeated fetchStatistics calls in sequence; time is passed through
        // unchanged.
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("", 0L, "fetch") {


                    @Override
                    public void execute() {
                        try {
                            TeamFragment_.super.fetchStatistics(time);
                        } catch (Throwable e) {
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }

                });
    }

    @Override
    public void onDestroy() {
        // Releases the helper taken in init_ and clears the field before the superclass finishes
        // destruction.
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    /**
     * Fluent builder over the inherited args Bundle; for example,
     * builder().fragmentIndex(2).team(t).build() returns a TeamFragment_ whose arguments hold 2
     * under FRAGMENT_INDEX_ARG and t under TEAM_ARG.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<TeamFragment_.FragmentBuilder_, TeamFragment>
    {


        @Override
        public TeamFragment build() {
            // Always creates a TeamFragment_, even though the declared return type is
            // TeamFragment, so that the injection above takes place.
            TeamFragment_ fragment_ = new TeamFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Each setter writes into args and returns this, so the values must be set before build;
         * setting the same key twice keeps the last value.
         */
        public TeamFragment_.FragmentBuilder_ fragmentIndex(int fragmentIndex) {
            args.putInt(FRAGMENT_INDEX_ARG, fragmentIndex);
            return this;
        }

        public TeamFragment_.FragmentBuilder_ team(Team team) {
            args.putSerializable(TEAM_ARG, team);
            return this;
        }

    }

}
