/*
 * A subclass of ProfileFragment that does the setup the base class relies on. In onCreate it
 * creates the preferences, a LayoutInflater and the API helpers, reads the fragmentIndex and
 * player arguments and gets six ORMLite DAOs before the base onCreate runs. When the view is
 * created it finds about forty widgets, attaches click handlers for challenge, your-position and
 * more-statistics, and then calls initApi and afterViews. Overrides move many base methods onto
 * the main thread or onto a worker thread, so they can be called from either. The database helper
 * is released in onDestroy, and builder() supplies the arguments.
 */
package se.norsaria.fotbollskampen.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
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
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.PlayerStatistics;
import se.norsaria.fotbollskampen.Objects.RoundMe;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class ProfileFragment_
    extends ProfileFragment
    implements HasViews, OnViewChangedListener
{

    public final static String FRAGMENT_INDEX_ARG = "fragmentIndex";
    /**
     * Key for the Player argument; the builder's player() writes it and injectFragmentArguments_
     * reads it.
     */
    public final static String PLAYER_ARG = "player";
    /**
     * Receives the registrations made while init_ runs; onViewCreated triggers it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view that internalFindViewById searches; it is null outside the period between
     * onCreateView and onDestroyView.
     */
    private View contentView_;
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is made current so that init_'s registration goes to it, and
        // the previous one is restored once onCreate has finished.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the arguments, helpers and DAOs are ready for the base
        // onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // With no root view, every widget lookup returns null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment_profile is inflated only when the base onCreateView returns null; attachToRoot
        // is false because the fragment manager adds the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_profile, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // After super, the root and every widget field are set to null, so the destroyed view tree
        // is no longer held; onViewChanged sets them again when the next view is created.
        super.onDestroyView();
        contentView_ = null;
        loading = null;
        linear = null;
        placementArrow = null;
        avatar = null;
        teamImage = null;
        winBar = null;
        drawBar = null;
        loseBar = null;
        challengeButton = null;
        banner = null;
        placementSection = null;
        matchStatisticsSegment = null;
        levelProgressBar = null;
        matchstatistics = null;
        currentLevelText = null;
        levelProgressText = null;
        nextLevelText = null;
        emptyHistory = null;
        historyHolder = null;
        victoryText = null;
        drawText = null;
        lossText = null;
        perfectGames = null;
        approvedQuestions = null;
        maxCorrect = null;
        maxScore = null;
        scroll = null;
        progressHolder = null;
        moreStats = null;
        myFullPosition = null;
        background = null;
        weekRadio = null;
        monthRadio = null;
        seasonRadio = null;
        scoreHeader = null;
        footer = null;
        avatarRelative = null;
        scoreHolder = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(getActivity());
        // Registers with the notifier made current in onCreate, not a global one.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Obtained from the hosting Activity, which is attached while onCreate runs.
        inflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        apiServer = new FKInterfacesServer_(getActivity());
        api = new FKInterfaces_(getActivity());
        apiDB = new FKInterfaceDatabases_(getActivity());
        apijson = new FKInterfacesJson_(getActivity());
        // Reference-counted through OpenHelperManager; the matching releaseHelper is in onDestroy.
        oRMLiteHelper_ = ((ORMLiteHelper) OpenHelperManager.getHelper(getActivity(), ORMLiteHelper.class));
        try {
            // Each DAO is created in its own try block, so one failure is logged and leaves only
            // that field unassigned, while the other DAOs are still created.
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("ProfileFragment_", "Could not create DAO teamDao", e);
        }
        try {
            sessionDao = oRMLiteHelper_.getDao(Session.class);
        } catch (SQLException e) {
            Log.e("ProfileFragment_", "Could not create DAO sessionDao", e);
        }
        try {
            levelDao = oRMLiteHelper_.getDao(Level.class);
        } catch (SQLException e) {
            Log.e("ProfileFragment_", "Could not create DAO levelDao", e);
        }
        try {
            playerStatsDao = oRMLiteHelper_.getDao(PlayerStatistics.class);
        } catch (SQLException e) {
            Log.e("ProfileFragment_", "Could not create DAO playerStatsDao", e);
        }
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("ProfileFragment_", "Could not create DAO accountDao", e);
        }
        try {
            playerDao = oRMLiteHelper_.getDao(Player.class);
        } catch (SQLException e) {
            Log.e("ProfileFragment_", "Could not create DAO playerDao", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged only after the base onViewCreated has finished.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProfileFragment_.FragmentBuilder_ builder() {
        return new ProfileFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Widgets missing from the layout come back as null, and a view of another type makes its
        // cast throw.
        loading = ((TextView) hasViews.internalFindViewById(R.id.loading));
        linear = ((LinearLayout) hasViews.internalFindViewById(R.id.root));
        placementArrow = ((ImageView) hasViews.internalFindViewById(R.id.placementArrow));
        avatar = ((ImageView) hasViews.internalFindViewById(R.id.profileImage));
        teamImage = ((ImageView) hasViews.internalFindViewById(R.id.teamImage));
        winBar = ((TextView) hasViews.internalFindViewById(R.id.victorybarpos));
        drawBar = ((TextView) hasViews.internalFindViewById(R.id.drawbarpos));
        loseBar = ((TextView) hasViews.internalFindViewById(R.id.lossbarpos));
        challengeButton = ((Button) hasViews.internalFindViewById(R.id.challengeButton));
        banner = ((ImageView) hasViews.internalFindViewById(R.id.banner));
        placementSection = ((TextView) hasViews.internalFindViewById(R.id.placementSection));
        matchStatisticsSegment = ((SegmentedGroup) hasViews.internalFindViewById(R.id.matchStatisticsSegment));
        levelProgressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.levelProgressBar));
        matchstatistics = ((TextView) hasViews.internalFindViewById(R.id.matchstatistics));
        currentLevelText = ((TextView) hasViews.internalFindViewById(R.id.currentLevelText));
        levelProgressText = ((TextView) hasViews.internalFindViewById(R.id.levelProgressText));
        nextLevelText = ((TextView) hasViews.internalFindViewById(R.id.nextLevelText));
        emptyHistory = ((TextView) hasViews.internalFindViewById(R.id.emptyHistory));
        historyHolder = ((LinearLayout) hasViews.internalFindViewById(R.id.historyHolder));
        victoryText = ((TextView) hasViews.internalFindViewById(R.id.victory));
        drawText = ((TextView) hasViews.internalFindViewById(R.id.draw));
        lossText = ((TextView) hasViews.internalFindViewById(R.id.loss));
        perfectGames = ((TextView) hasViews.internalFindViewById(R.id.perfectGames));
        approvedQuestions = ((TextView) hasViews.internalFindViewById(R.id.approvedQuestions));
        maxCorrect = ((TextView) hasViews.internalFindViewById(R.id.maxCorrect));
        maxScore = ((TextView) hasViews.internalFindViewById(R.id.maxScore));
        scroll = ((ScrollView) hasViews.internalFindViewById(R.id.scroll));
        progressHolder = ((LinearLayout) hasViews.internalFindViewById(R.id.progressHolder));
        moreStats = ((RelativeLayout) hasViews.internalFindViewById(R.id.moreStatistics));
        myFullPosition = ((TextView) hasViews.internalFindViewById(R.id.myFullPosition));
        background = ((ImageView) hasViews.internalFindViewById(R.id.background));
        weekRadio = ((RadioButton) hasViews.internalFindViewById(R.id.weekRadio));
        monthRadio = ((RadioButton) hasViews.internalFindViewById(R.id.monthRadio));
        seasonRadio = ((RadioButton) hasViews.internalFindViewById(R.id.seasonRadio));
        scoreHeader = ((LinearLayout) hasViews.internalFindViewById(R.id.scoreHeader));
        footer = ((LinearLayout) hasViews.internalFindViewById(R.id.footer));
        avatarRelative = ((RelativeLayout) hasViews.internalFindViewById(R.id.avatarRelative));
        scoreHolder = ((LinearLayout) hasViews.internalFindViewById(R.id.scoreHolder));
        // Kept only in a local variable because it is needed only to attach a click listener.
        View view_yourposition = hasViews.internalFindViewById(R.id.yourPositionArrow);
        // Listeners are attached only to views found in the layout, so a missing id skips the
        // handler and does not throw.
        if (challengeButton!= null) {
            challengeButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // challenge() is overridden below to run on a worker thread, so the click
                    // handler returns at once.
                    ProfileFragment_.this.challenge();
                }
            });
        }
        if (view_yourposition!= null) {
            view_yourposition.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileFragment_.this.yourposition();
                }
            });
        }
        if (moreStats!= null) {
            moreStats.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileFragment_.this.moreStatistics();
                }
            });
        }
        // Runs after the widgets are assigned and the listeners are attached, so afterViews sees a
        // fully wired view.
        initApi();
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // Each argument is read only if its key is present; an absent key leaves the field
            // unchanged.
            if (args_.containsKey(FRAGMENT_INDEX_ARG)) {
                fragmentIndex = args_.getInt(FRAGMENT_INDEX_ARG);
            }
            if (args_.containsKey(PLAYER_ARG)) {
                // Read back with getSerializable and cast to Player, matching how the builder's
                // player() stored it.
                player = ((Player) args_.getSerializable(PLAYER_ARG));
            }
        }
    }

    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        // The base setImage is queued on the main thread with zero delay, so a worker thread can
        // pass in a bitmap it has decoded.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.setImage(bmp, resource, image);
            }
        }, 0L);
    }

    @Override
    public void showGoToPlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.showGoToPlay();
            }
        }, 0L);
    }

    @Override
    public void init() {
        // init runs on the main thread; the caller continues without waiting for it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.init();
            }
        }, 0L);
    }

    @Override
    public void setEmptyListView() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.setEmptyListView();
            }
        }, 0L);
    }

    @Override
    public void setEmptyHistoryView() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.setEmptyHistoryView();
            }
        }, 0L);
    }

    @Override
    protected void refreshScoreList(final ArrayList<RoundMe> scores) {
        // The score list reaches the base refreshScoreList on the main thread; the list object
        // passed in is the one it receives.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.refreshScoreList(scores);
            }
        }, 0L);
    }

    @Override
    protected void refreshUI(final PlayerStatistics stats) {
        // refreshUI, updateStats and setLevel each receive their PlayerStatistics on the main
        // thread, so they can touch widgets even when a background fetch calls them.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.refreshUI(stats);
            }
        }, 0L);
    }

    @Override
    public void failed(final int status) {
        // failed and success hand the outcome to the base methods on the main thread; the status
        // value is passed through unchanged.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.failed(status);
            }
        }, 0L);
    }

    @Override
    public void success() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.success();
            }
        }, 0L);
    }

    @Override
    public void updateStats(final PlayerStatistics c) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.updateStats(c);
            }
        }, 0L);
    }

    @Override
    public void setLevel(final PlayerStatistics user) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileFragment_.super.setLevel(user);
            }
        }, 0L);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // The base setBackground runs on a worker thread; the empty id and serial put it in no
        // named group, so it can run alongside other tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProfileFragment_.super.setBackground(image, src);
                } catch (Throwable e) {
                    // Throwables from the worker go to the default uncaught-exception handler, so
                    // the failure is reported and not lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void setTeamBackground(final Dao<Account, Long> accountDao, final Dao<Team, Long> teamDao, final int userId, final ImageView background) {
        // The DAOs and ImageView are passed through to the base method, which runs on a worker
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProfileFragment_.super.setTeamBackground(accountDao, teamDao, userId, background);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void fetchStatistics(final int time) {
        // Tasks with the same serial run one at a time in submission order, so several
        // fetchStatistics calls with different time values run one after another, not at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "fetch") {


            @Override
            public void execute() {
                try {
                    ProfileFragment_.super.fetchStatistics(time);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void challenge() {
        // Runs the base challenge on a worker thread, which is the thread the button's click
        // handler reaches.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProfileFragment_.super.challenge();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void getPlayer(final int id) {
        // The player with the given id is fetched on a worker thread; any result the base method
        // shows must go through the main-thread overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProfileFragment_.super.getPlayer(id);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the helper before super.onDestroy, balancing the getHelper in init_.
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ProfileFragment_.FragmentBuilder_, ProfileFragment>
    {


        @Override
        public ProfileFragment build() {
            // Creates a ProfileFragment_ so that the setup above runs, while the caller sees a
            // ProfileFragment.
            ProfileFragment_ fragment_ = new ProfileFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public ProfileFragment_.FragmentBuilder_ fragmentIndex(int fragmentIndex) {
            // Same key that injectFragmentArguments_ reads into fragmentIndex.
            args.putInt(ProfileFragment_.FRAGMENT_INDEX_ARG, fragmentIndex);
            return this;
        }

        public ProfileFragment_.FragmentBuilder_ player(Player player) {
            // The Player is put into the arguments Bundle with putSerializable;
            // injectFragmentArguments_ reads it back into the player field during onCreate.
            args.putSerializable(ProfileFragment_.PLAYER_ARG, player);
            return this;
        }

    }

}
