/*
 * Binds QuestionFragment to its layout, services and threads. onCreate builds the preferences, api
 * clients, ORMLite helper and three DAOs. onCreateView inflates fragment_question, and
 * onViewCreated triggers onViewChanged, which binds every view field, hooks the send button to
 * sendQuestion and then calls afterViews. Overrides route work by thread: network and database
 * calls (getCategories, submit, setBackground, setTeamBackground) run on BackgroundExecutor, while
 * view-touching methods are handed to the UI thread. The builder passes fragmentIndex through the
 * fragment arguments, which are read during onCreate.
 */
package se.norsaria.fotbollskampen.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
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
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class QuestionFragment_
    extends QuestionFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * The key shared by FragmentBuilder_.fragmentIndex and injectFragmentArguments_.
     */
    public final static String FRAGMENT_INDEX_ARG = "fragmentIndex";
    private final static String LOG_TAG = "QuestionFragment_";
    /**
     * This fragment's own notifier. onCreate installs it around init_ so the registration there
     * attaches to it, and onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private ORMLiteHelper oRMLiteHelper_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing this notifier for the span of init_ makes registerOnViewChangedListener
        // attach this fragment to it. The previous notifier is put back afterwards, so later
        // registrations elsewhere are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, because contentView_ is null
        // then. The casts in onViewChanged then simply yield null fields.
        return (T) ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass is used. The layout is inflated only when it returns
        // null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_question, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference once the view is destroyed, so the fragment holds nothing of
        // the old hierarchy. The next onViewChanged binds them again.
        contentView_ = null;
        footer = null;
        question = null;
        correct = null;
        wrong1 = null;
        wrong2 = null;
        wrong3 = null;
        category = null;
        root = null;
        scroll = null;
        counterQuestion = null;
        circle1 = null;
        circle2 = null;
        circle3 = null;
        circle4 = null;
        circle5 = null;
        circle6 = null;
        sendQuestion = null;
        background = null;
        counterCorrect = null;
        counterw1 = null;
        counterw2 = null;
        counterw3 = null;
    }

    /**
     * Runs before super.onCreate. Each DAO is opened in its own try, so one failure logs and
     * leaves only that DAO null while the others still load.
     */
    private void init_(Bundle savedInstanceState) {
        prefs = new FKPreferences_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        apiServer = new FKInterfacesServer_(getActivity());
        api = new FKInterfaces_(getActivity());
        apiDB = new FKInterfaceDatabases_(getActivity());
        apijson = new FKInterfacesJson_(getActivity());
        oRMLiteHelper_ = OpenHelperManager.getHelper(getActivity(), ORMLiteHelper.class);
        try {
            categoryDao = oRMLiteHelper_ .getDao(Category.class);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Could not create DAO categoryDao", e);
        }
        try {
            teamDao = oRMLiteHelper_ .getDao(Team.class);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Could not create DAO teamDao", e);
        }
        try {
            accountDao = oRMLiteHelper_ .getDao(Account.class);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Could not create DAO accountDao", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static QuestionFragment_.FragmentBuilder_ builder() {
        return new QuestionFragment_.FragmentBuilder_();
    }

    /**
     * The notifier calls this after onViewCreated. All fields are bound and initApi has run before
     * afterViews, which depends on both.
     */
    public void onViewChanged(HasViews hasViews) {
        footer = ((LinearLayout) hasViews.internalFindViewById(R.id.footer));
        question = ((EditText) hasViews.internalFindViewById(R.id.question));
        correct = ((EditText) hasViews.internalFindViewById(R.id.correctanswer));
        wrong1 = ((EditText) hasViews.internalFindViewById(R.id.wrong1));
        wrong2 = ((EditText) hasViews.internalFindViewById(R.id.wrong2));
        wrong3 = ((EditText) hasViews.internalFindViewById(R.id.wrong3));
        category = ((Spinner) hasViews.internalFindViewById(R.id.spinner));
        root = ((RelativeLayout) hasViews.internalFindViewById(R.id.rootRelative));
        scroll = ((ScrollView) hasViews.internalFindViewById(R.id.scroll));
        counterQuestion = ((TextView) hasViews.internalFindViewById(R.id.counterQuestion));
        circle1 = hasViews.internalFindViewById(R.id.circle1);
        circle2 = hasViews.internalFindViewById(R.id.circle2);
        circle3 = hasViews.internalFindViewById(R.id.circle3);
        circle4 = hasViews.internalFindViewById(R.id.circle4);
        circle5 = hasViews.internalFindViewById(R.id.circle5);
        circle6 = hasViews.internalFindViewById(R.id.circle6);
        sendQuestion = ((Button) hasViews.internalFindViewById(R.id.SendQuestion));
        background = ((ImageView) hasViews.internalFindViewById(R.id.background));
        counterCorrect = ((TextView) hasViews.internalFindViewById(R.id.counterCorrect));
        counterw1 = ((TextView) hasViews.internalFindViewById(R.id.counterw1));
        counterw2 = ((TextView) hasViews.internalFindViewById(R.id.counterw2));
        counterw3 = ((TextView) hasViews.internalFindViewById(R.id.counterw3));
        View view_sendQuestion = hasViews.internalFindViewById(R.id.SendQuestion);
        // The click listener is set only when the button exists. Every click goes through
        // sendQuestion's checks before submit.
        if (view_sendQuestion!= null) {
            view_sendQuestion.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    QuestionFragment_.this.sendQuestion();
                }
            });
        }
        initApi();
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // fragmentIndex keeps its default of 0 when there are no arguments or the key is absent.
        if (args_ != null) {
            if (args_.containsKey(FRAGMENT_INDEX_ARG)) {
                fragmentIndex = args_.getInt(FRAGMENT_INDEX_ARG);
            }
        }
    }

    protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
        // Each UI override wraps the superclass call in a Runnable for UiThreadExecutor with no
        // delay. This way calls made from background tasks still touch views on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                QuestionFragment_.super.setImage(bmp,resource, image);
            }
        }, 0L);
    }

    public void showGoToPlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                QuestionFragment_.super.showGoToPlay();
            }
        }, 0L);
    }

    public void setCategories() {
        // getCategories runs in the background and then calls this override, which moves the
        // spinner setup onto the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                QuestionFragment_.super.setCategories();
            }
        }, 0L);
    }

    /**
     * submit calls success, failed and clear from its background task. These three overrides bring
     * the dialog, toast and form reset back to the UI thread.
     */
    public void success() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                QuestionFragment_.super.success();
            }
        }, 0L);
    }

    public void failed() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                QuestionFragment_.super.failed();
            }
        }, 0L);
    }

    public void clear() {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                QuestionFragment_.super.clear();
            }
        }, 0L);
    }

    public void checkIfReady() {
        // checkIfReady is reached from the text watchers, the spinner listener and afterViews. All
        // of them go through this UI-thread hand-off.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                QuestionFragment_.super.checkIfReady();
            }
        }, 0L);
    }

    public void setBackground(final ImageView image, final String src) {
        // Each background override runs the superclass method in BackgroundExecutor. Any Throwable
        // is handed to the default uncaught-exception handler instead of being dropped inside the
        // task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    QuestionFragment_.super.setBackground(image, src);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    protected void setTeamBackground(final Dao<Account, Long> accountDao, final Dao<Team, Long> teamDao, final int userId, final ImageView background) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    QuestionFragment_.super.setTeamBackground(accountDao, teamDao, userId, background);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public void getCategories() {
        // Keeps the category fetch and the database batch off the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    QuestionFragment_.super.getCategories();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public void submit() {
        // The network call to api.submitQuestion happens inside this task. Its outcome reaches the
        // screen only through the UI-thread overrides.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    QuestionFragment_.super.submit();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void onDestroy() {
        // Releases the helper obtained with getHelper in init_, keeping the pair balanced, before
        // the superclass teardown runs.
        OpenHelperManager.releaseHelper();
        oRMLiteHelper_ = null;
        super.onDestroy();
    }

    /**
     * build always creates this subclass and gives it the collected arguments. fragmentIndex
     * stores its value under FRAGMENT_INDEX_ARG, where injectFragmentArguments_ finds it in
     * onCreate.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<QuestionFragment_.FragmentBuilder_, QuestionFragment>
    {


        @Override
        public QuestionFragment build() {
            QuestionFragment_ fragment_ = new QuestionFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public QuestionFragment_.FragmentBuilder_ fragmentIndex(int fragmentIndex) {
            args.putInt(FRAGMENT_INDEX_ARG, fragmentIndex);
            return this;
        }

    }

}
