/*
 * A subclass of PremiumFragment that does the setup the base class relies on and fixes which
 * thread each overridden method runs on. In onCreate it creates the preferences and API helpers,
 * reads the fragmentIndex argument and gets the Account and Team DAOs, all before the base
 * onCreate runs. Once the view exists it finds the widgets and then calls initApi and afterViews,
 * in that order. Several base methods are redirected so that UI work runs on the main thread and
 * loading or verification runs on a worker thread. The database helper taken in onCreate is
 * released in onDestroy, and builder() supplies the arguments Bundle.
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
import org.json.JSONObject;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.StoreObject;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.api.FKResponse;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class PremiumFragment_
    extends PremiumFragment
    implements HasViews, OnViewChangedListener
{

    public final static String FRAGMENT_INDEX_ARG = "fragmentIndex";
    /**
     * Collects the listeners registered while onCreate runs; calling notifyViewChanged on it in
     * onViewCreated is what triggers onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; internalFindViewById searches only inside it.
     */
    private View contentView_;
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current so that registerOnViewChangedListener in init_
        // registers with it; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the helpers and DAOs are already set when the base
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView, or after onDestroyView, every lookup returns null.
        if (contentView_ == null) {
            return null;
        }
        return (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the base class takes precedence; only if it returns null is layout_purchases
        // inflated, unattached to the container as a fragment's view must be.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.layout_purchases, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root and widget fields releases the old view tree when the view is
        // destroyed; onViewChanged assigns them again for the next view.
        contentView_ = null;
        teamBackround = null;
        numberOfMatches = null;
        textBottom = null;
        premiumTop = null;
        premiumBold = null;
        storeObjects = null;
        premium1 = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        apiServer = new FKInterfacesServer_(getActivity());
        api = new FKInterfaces_(getActivity());
        apiDB = new FKInterfaceDatabases_(getActivity());
        apijson = new FKInterfacesJson_(getActivity());
        // OpenHelperManager counts users of the helper; this getHelper is matched by releaseHelper
        // in onDestroy.
        oRMLiteHelper_ = ((ORMLiteHelper) OpenHelperManager.getHelper(getActivity(), ORMLiteHelper.class));
        try {
            // On SQLException the error is only logged and the DAO field is not assigned, and
            // setup continues with the next DAO.
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("PremiumFragment_", "Could not create DAO accountDao", e);
        }
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("PremiumFragment_", "Could not create DAO teamDao", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // super runs first, then the notifier calls onViewChanged on this fragment.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PremiumFragment_.FragmentBuilder_ builder() {
        return new PremiumFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup gives null if the id is not in the inflated layout, and the cast throws if the
        // view has another type.
        teamBackround = ((TextView) hasViews.internalFindViewById(R.id.teamBackground));
        numberOfMatches = ((TextView) hasViews.internalFindViewById(R.id.numberOfMatches));
        textBottom = ((TextView) hasViews.internalFindViewById(R.id.textBottom));
        premiumTop = ((TextView) hasViews.internalFindViewById(R.id.premiumTop));
        premiumBold = ((TextView) hasViews.internalFindViewById(R.id.premiumbold));
        storeObjects = ((LinearLayout) hasViews.internalFindViewById(R.id.storeObjects));
        premium1 = ((TextView) hasViews.internalFindViewById(R.id.premium1));
        // initApi and afterViews run only after every widget field has been assigned.
        initApi();
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // fragmentIndex is set only when the key is present; otherwise it keeps its current
            // value.
            if (args_.containsKey(FRAGMENT_INDEX_ARG)) {
                fragmentIndex = args_.getInt(FRAGMENT_INDEX_ARG);
            }
        }
    }

    @Override
    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        // Hands the base call to the main thread with no delay; the caller does not wait for it to
        // finish.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PremiumFragment_.super.setImage(bmp, resource, image);
            }
        }, 0L);
    }

    @Override
    public void showGoToPlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PremiumFragment_.super.showGoToPlay();
            }
        }, 0L);
    }

    @Override
    public void showErrorAlert() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PremiumFragment_.super.showErrorAlert();
            }
        }, 0L);
    }

    @Override
    public void initViews(final FKResponse<StoreObject> items) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PremiumFragment_.super.initViews(items);
            }
        }, 0L);
    }

    @Override
    public void setBackground(final ImageView image, final String src) {
        // The base method runs on a BackgroundExecutor worker thread; the empty id and serial
        // strings put it in no named group, so it is neither serialized with nor cancelled along
        // with other tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PremiumFragment_.super.setBackground(image, src);
                } catch (Throwable e) {
                    // Anything the base method throws goes to the default uncaught-exception
                    // handler, so it is reported the way a crash on the calling thread would be.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void setTeamBackground(final Dao<Account, Long> accountDao, final Dao<Team, Long> teamDao, final int userId, final ImageView background) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PremiumFragment_.super.setTeamBackground(accountDao, teamDao, userId, background);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void verifyReceipt(final JSONObject json) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PremiumFragment_.super.verifyReceipt(json);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void getIdentifiers() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    PremiumFragment_.super.getIdentifiers();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the helper taken in init_ before the base onDestroy runs.
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PremiumFragment_.FragmentBuilder_, PremiumFragment>
    {


        @Override
        public PremiumFragment build() {
            // build returns a PremiumFragment_ even though the declared type is PremiumFragment,
            // so all of the setup above applies.
            PremiumFragment_ fragment_ = new PremiumFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public PremiumFragment_.FragmentBuilder_ fragmentIndex(int fragmentIndex) {
            // Uses the key that injectFragmentArguments_ reads; for example,
            // builder().fragmentIndex(2).build() gives fragmentIndex 2 during onCreate.
            args.putInt(PremiumFragment_.FRAGMENT_INDEX_ARG, fragmentIndex);
            return this;
        }


    }

}
