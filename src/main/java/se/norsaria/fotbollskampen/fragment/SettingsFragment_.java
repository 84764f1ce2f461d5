/*
 * Binds SettingsFragment to its layout, views, arguments, preferences, API helpers and ORMLite
 * DAOs, and moves selected superclass methods onto the main thread or a background executor. In
 * onCreate a fresh view-change notifier is installed while init_ runs, so this fragment registers
 * itself as its listener. onCreateView supplies the root view, and onViewCreated then fires
 * onViewChanged, which binds the view fields, attaches click listeners and calls initApi and
 * afterViews. onDestroyView clears every view reference and onDestroy releases the shared ORMLite
 * helper, while FragmentBuilder_ creates instances that carry a fragmentIndex argument.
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
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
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
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class SettingsFragment_
    extends SettingsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Bundle key written by FragmentBuilder_.fragmentIndex and read by injectFragmentArguments_;
     * both sides must use this exact string or the index is silently dropped.
     */
    public final static String FRAGMENT_INDEX_ARG = "fragmentIndex";
    /**
     * Root view kept from onCreateView; it is null before that and after onDestroyView, in which
     * case internalFindViewById returns null for every id.
     */
    private View contentView_;
    /**
     * Owned by this instance; onCreate registers the fragment on it and onViewCreated uses it to
     * call onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Obtained in init_ and released in onDestroy; every OpenHelperManager.getHelper call has to
     * be paired with one releaseHelper.
     */
    private ORMLiteHelper ormLiteHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swapped-in notifier is current while init_ runs, so registerOnViewChangedListener
        // attaches this fragment to its own notifier; the previous one is put back afterwards so
        // the swap does not outlive this call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so prefs, API helpers, DAOs and fragmentIndex are already set
        // when the superclass's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The cast is unchecked, so the caller's target type decides T; the explicit casts in
     * onViewChanged throw ClassCastException if an id points at a different widget type.
     */
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass gets the first chance to supply a view; only when it returns null is
        // fragment_settings inflated, with attachToRoot false because the fragment manager adds
        // the view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Superclass first, then every bound view is nulled so a fragment kept alive without a
        // view hierarchy does not hold on to destroyed views; onViewChanged rebinds them when a
        // new view is created.
        super.onDestroyView();
        contentView_ = null;
        comment = null;
        newsLetterSwitch = null;
        footer = null;
        relativeTeam = null;
        root = null;
        scroll = null;
        showName = null;
        userName = null;
        password = null;
        statusFB = null;
        yourTeam = null;
        mail = null;
        challenge = null;
        turn = null;
        reminder = null;
        matchDone = null;
        relativeShowName = null;
        relativePassWord = null;
        relativeMail = null;
        relativeFB = null;
        sound = null;
        pushSound = null;
        premiumHolder = null;
        premiumTitle = null;
        premiumContent = null;
        background = null;
    }

    // Injects preferences, arguments, API helpers and the ORMLite DAOs.
    private void init_(Bundle savedInstanceState) {
        // Called from onCreate, after the fragment is attached, so getActivity() supplies the
        // context for preferences and every helper below.
        prefs = new FKPreferences_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        this.apiServer = new FKInterfacesServer_(getActivity());
        this.api = new FKInterfaces_(getActivity());
        this.apiDB = new FKInterfaceDatabases_(getActivity());
        this.apijson = new FKInterfacesJson_(getActivity());
        // Each DAO lookup sits in its own try, so a failing one only logs and leaves that field
        // null while the rest are still created.
        ormLiteHelper = (ORMLiteHelper) OpenHelperManager.getHelper(getActivity(), ORMLiteHelper.class);
        try {
            teamDao = ormLiteHelper.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("SettingsFragment_", "Could not create DAO teamDao", e);
        }
        try {
            accountDao = ormLiteHelper.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("SettingsFragment_", "Could not create DAO accountDao", e);
        }
        try {
            SessionsDao = ormLiteHelper.getDao(Session.class);
        } catch (SQLException e) {
            Log.e("SettingsFragment_", "Could not create DAO SessionsDao", e);
        }
        try {
            playerDao = ormLiteHelper.getDao(Player.class);
        } catch (SQLException e) {
            Log.e("SettingsFragment_", "Could not create DAO playerDao", e);
        }
        try {
            SessionDao = ormLiteHelper.getDao(Session.class);
        } catch (SQLException e) {
            Log.e("SettingsFragment_", "Could not create DAO SessionDao", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the superclass's own onViewCreated, handing the new view to onViewChanged
        // through internalFindViewById.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for creating instances; see FragmentBuilder_.
     */
    public static SettingsFragment_.FragmentBuilder_ builder() {
        return new SettingsFragment_.FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Any lookup yields null if the id is missing from the layout or contentView_ is null,
        // which is why the listener blocks below check for null.
        comment = ((Switch) hasViews.internalFindViewById(R.id.switchComment));
        newsLetterSwitch = ((Switch) hasViews.internalFindViewById(R.id.switchNewsletter));
        footer = ((LinearLayout) hasViews.internalFindViewById(R.id.footer));
        relativeTeam = ((RelativeLayout) hasViews.internalFindViewById(R.id.relativeTeam));
        root = ((RelativeLayout) hasViews.internalFindViewById(R.id.rootRelative));
        scroll = ((ScrollView) hasViews.internalFindViewById(R.id.scroll));
        showName = ((TextView) hasViews.internalFindViewById(R.id.showName));
        userName = ((TextView) hasViews.internalFindViewById(R.id.username));
        password = ((TextView) hasViews.internalFindViewById(R.id.password));
        statusFB = ((TextView) hasViews.internalFindViewById(R.id.statusFB));
        yourTeam = ((TextView) hasViews.internalFindViewById(R.id.yourTeam));
        mail = ((TextView) hasViews.internalFindViewById(R.id.mail));
        challenge = ((Switch) hasViews.internalFindViewById(R.id.switchChallenge));
        turn = ((Switch) hasViews.internalFindViewById(R.id.switchTurn));
        reminder = ((Switch) hasViews.internalFindViewById(R.id.switchReminder));
        matchDone = ((Switch) hasViews.internalFindViewById(R.id.switchMatchDone));
        relativeShowName = ((RelativeLayout) hasViews.internalFindViewById(R.id.relativeShowName));
        relativePassWord = ((RelativeLayout) hasViews.internalFindViewById(R.id.relativePassword));
        relativeMail = ((RelativeLayout) hasViews.internalFindViewById(R.id.relativeMail));
        relativeFB = ((RelativeLayout) hasViews.internalFindViewById(R.id.relativeFB));
        sound = ((Switch) hasViews.internalFindViewById(R.id.switchSound));
        pushSound = ((Switch) hasViews.internalFindViewById(R.id.switchNoPushSound));
        premiumHolder = ((LinearLayout) hasViews.internalFindViewById(R.id.premiumStatusHolder));
        premiumTitle = ((TextView) hasViews.internalFindViewById(R.id.premiumTitle));
        premiumContent = ((TextView) hasViews.internalFindViewById(R.id.premiumContent));
        background = ((ImageView) hasViews.internalFindViewById(R.id.background));
        // Only used to attach its click listener, so it is not kept in a field and needs no
        // clearing in onDestroyView.
        View deleteButton = hasViews.internalFindViewById(R.id.deleteButton);
        {
            // Each click is forwarded to the matching superclass handler; a view missing from the
            // layout simply gets no listener.
            if (premiumHolder!= null) {
                premiumHolder.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SettingsFragment_.this.premiumClicked();
                    }

                }
                );
            }
        }
        {
            if (relativeFB!= null) {
                relativeFB.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SettingsFragment_.this.facebookClick();
                    }

                }
                );
            }
        }
        {
            if (deleteButton!= null) {
                deleteButton.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SettingsFragment_.this.deleteButton();
                    }

                }
                );
            }
        }
        // Runs only after every field is bound and every listener attached, so initApi and
        // afterViews can rely on the views, in that order.
        initApi();
        afterViews();
    }

    /**
     * If there are no arguments or the key is absent, fragmentIndex keeps whatever value it
     * already had.
     */
    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey(FRAGMENT_INDEX_ARG)) {
                fragmentIndex = args.getInt(FRAGMENT_INDEX_ARG);
            }
        }
    }

    protected void setImage(final Bitmap bmp, final int output, final ImageView result) {
        // The superclass call is handed to UiThreadExecutor with no delay, so background tasks can
        // call this and the view update happens on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SettingsFragment_.super.setImage(bmp, output, result);
            }

        }
        , 0);
    }

    @Override
    public void showGoToPlay() {
        // Same main-thread hand-off as setImage, applied to the superclass's showGoToPlay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SettingsFragment_.super.showGoToPlay();
            }

        }
        , 0);
    }

    @Override
    protected void refreshUI() {
        // Lets the background methods below request a UI refresh; the superclass's refreshUI runs
        // on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SettingsFragment_.super.refreshUI();
            }

        }
        , 0);
    }

    @Override
    public void failed() {
        // Failure handling from the superclass runs on the main thread, so it can touch views even
        // when called from a background task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SettingsFragment_.super.failed();
            }

        }
        , 0);
    }

    public void setBackground(final ImageView background, final String teamUrl) {
        // The superclass work runs on BackgroundExecutor instead of the caller's thread; the
        // arguments are final so the task can capture them.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.setBackground(background, teamUrl);
                } catch (Throwable e) {
                    // Any Throwable from the background work goes to the default
                    // uncaught-exception handler, so it is reported like a crash instead of being
                    // lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Both DAOs and the account id are passed in and captured, so the background task uses exactly
     * the values given at call time.
     */
    protected void setTeamBackground(final Dao<Account, Long> accountDao, final Dao<Team, Long> teamDao, final int accountId, final ImageView target) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.setTeamBackground(accountDao, teamDao, accountId, target);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void initAccAndTeam() {
        // Account and team loading runs in the background; the try/catch forwards failures to the
        // uncaught-exception handler as in setBackground.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.initAccAndTeam();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void fbDisconnect() {
        // Facebook disconnect work runs off the main thread, with errors reported through the
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.fbDisconnect();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void fbConnect(final String token) {
        // The token is captured by the task and passed unchanged to the superclass's fbConnect on
        // a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.fbConnect(token);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void update() {
        // Background wrapper around the superclass's update, with the same error forwarding.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.update();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void updateAccount() {
        // Account update runs in the background; failures reach the default uncaught-exception
        // handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.updateAccount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void deleteAccount() {
        // Account deletion runs on a background thread via BackgroundExecutor, with errors
        // forwarded like the other tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.deleteAccount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void getSettings() {
        // Settings retrieval runs in the background; any view changes it needs can go through the
        // main-thread wrappers above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.getSettings();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void getAccount() {
        // Account retrieval is likewise moved to BackgroundExecutor with the same error
        // forwarding.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SettingsFragment_.super.getAccount();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void onDestroy() {
        // Balances the getHelper call in init_ before the superclass tears down; the field is
        // nulled so the released helper is not reused.
        OpenHelperManager.releaseHelper();
        ormLiteHelper = null;
        super.onDestroy();
    }

    /**
     * Collects arguments in the inherited args Bundle and produces fragments typed as
     * SettingsFragment.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<SettingsFragment_.FragmentBuilder_, SettingsFragment>
    {


        @Override
        public SettingsFragment build() {
            // Creates this subclass rather than the plain SettingsFragment, so the injection in
            // onCreate and the view binding take place; the arguments must be set before the
            // fragment is attached.
            SettingsFragment_ fragment_ = new SettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Stores the index under FRAGMENT_INDEX_ARG and returns the builder for chaining; for
         * example builder().fragmentIndex(2).build() gives a fragment whose fragmentIndex becomes
         * 2 in onCreate.
         */
        public SettingsFragment_.FragmentBuilder_ fragmentIndex(int fragmentIndex) {
            args.putInt(FRAGMENT_INDEX_ARG, fragmentIndex);
            return this;
        }

    }

}
