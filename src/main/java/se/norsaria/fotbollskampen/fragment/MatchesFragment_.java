/*
 * Wraps MatchesFragment with the AndroidAnnotations wiring it relies on. onCreate fills in
 * preferences, the shared MatchAdapter_, the API objects, an ORMLite helper with eight DAOs and
 * the fragmentIndex argument before the superclass runs. After the view is created, onViewChanged
 * binds the six view fields from the fragment_matches layout and then calls initApi and
 * afterViews, so those fields are only set after this point. Many superclass methods are
 * re-routed: view updates such as updateAdapter, failedToUpdate and askForMail are handed to the
 * UI thread, while data work such as fetchNewData, loadDataFromDB, upload and deleteSession runs
 * on BackgroundExecutor workers. onDestroyView drops the view references and onDestroy releases
 * the helper.
 */
package se.norsaria.fotbollskampen.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Answer;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.Objects.Round;
import se.norsaria.fotbollskampen.Objects.RoundHasCategory;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.adapters.MatchAdapter_;
import se.norsaria.fotbollskampen.api.FKInterfaceDatabases_;
import se.norsaria.fotbollskampen.api.FKInterfacesJson_;
import se.norsaria.fotbollskampen.api.FKInterfacesServer_;
import se.norsaria.fotbollskampen.api.FKInterfaces_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class MatchesFragment_
  extends MatchesFragment
  implements HasViews, OnViewChangedListener
{

  /**
   * Shared key between FragmentBuilder_.fragmentIndex, which writes the argument, and
   * injectFragmentArguments_, which reads it.
   */
  public final static String FRAGMENT_INDEX_ARG = "fragmentIndex";
  private View contentView_;
  private ORMLiteHelper oRMLiteHelper_;
  /**
   * Installed as the static current notifier only for the length of onCreate, so the registration
   * in init_ attaches this fragment to it; onViewCreated then fires it.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The swap has to happen before init_ registers the listener, and the old notifier is put back
    // so registrations made elsewhere do not land on this fragment.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // No content view exists before onCreateView or after onDestroyView, so lookups then return
    // null.
    if (contentView_ == null) {
      return null;
    }
    return (T) contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    // fragment_matches is inflated only when the superclass supplies no view, and with
    // attachToRoot false because the container adds fragment views itself.
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_matches, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView_ = null;
    // The view fields are dropped along with the content view so the fragment keeps no destroyed
    // views between onDestroyView and the next onViewChanged, which binds them again.
    swipeLayout = null;
    listView = null;
    background = null;
    banner = null;
    emptyView = null;
    getPremium = null;
  }

  private void init_(Bundle savedInstanceState) {
    prefs = new FKPreferences_(getActivity());
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectFragmentArguments_();
    // The adapter comes from MatchAdapter_.getInstance_ with the hosting activity.
    adapter = MatchAdapter_.getInstance_(getActivity());
    apiServer = new FKInterfacesServer_(getActivity());
    api = new FKInterfaces_(getActivity());
    apiDB = new FKInterfaceDatabases_(getActivity());
    apijson = new FKInterfacesJson_(getActivity());
    // Balanced by releaseHelper in onDestroy; ORMLite counts helper users, so each getHelper needs
    // exactly one matching release.
    oRMLiteHelper_ = OpenHelperManager.getHelper(getActivity(), ORMLiteHelper.class);
    try {
      // Every getDao sits in its own try, so one SQLException is logged and leaves just that DAO
      // unset while the remaining ones are still created.
      playerDao = oRMLiteHelper_.getDao(Player.class);
    } catch (SQLException e) {
      Log.e("MatchesFragment_", "Could not create DAO playerDao", e);
    }
    try {
      sessionDao = oRMLiteHelper_.getDao(Session.class);
    } catch (SQLException e) {
      Log.e("MatchesFragment_", "Could not create DAO sessionDao", e);
    }
    try {
      accountDao = oRMLiteHelper_.getDao(Account.class);
    } catch (SQLException e) {
      Log.e("MatchesFragment_", "Could not create DAO accountDao", e);
    }
    try {
      levelDao = oRMLiteHelper_.getDao(Level.class);
    } catch (SQLException e) {
      Log.e("MatchesFragment_", "Could not create DAO levelDao", e);
    }
    try {
      questionDao = oRMLiteHelper_.getDao(Question.class);
    } catch (SQLException e) {
      Log.e("MatchesFragment_", "Could not create DAO questionDao", e);
    }
    try {
      answerDao = oRMLiteHelper_.getDao(Answer.class);
    } catch (SQLException e) {
      Log.e("MatchesFragment_", "Could not create DAO answerDao", e);
    }
    try {
      roundCategoryDao = oRMLiteHelper_.getDao(RoundHasCategory.class);
    } catch (SQLException e) {
      Log.e("MatchesFragment_", "Could not create DAO roundCategoryDao", e);
    }
    try {
      teamDao = oRMLiteHelper_.getDao(Team.class);
    } catch (SQLException e) {
      Log.e("MatchesFragment_", "Could not create DAO teamDao", e);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Called after super so the superclass sees the view first; the notifier then calls
    // onViewChanged, which binds views before afterViews runs.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Views are looked up in the content view; an id missing from the layout leaves its field
    // null. initApi and afterViews come last so they see bound fields.
    swipeLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipe_container));
    listView = ((ListView) hasViews.internalFindViewById(R.id.listView));
    background = ((ImageView) hasViews.internalFindViewById(R.id.background));
    banner = ((ImageView) hasViews.internalFindViewById(R.id.banner));
    emptyView = ((LinearLayout) hasViews.internalFindViewById(R.id.emptyView));
    getPremium = ((LinearLayout) hasViews.internalFindViewById(R.id.getPremiumHeader));
    initApi();
    afterViews();
  }

  private void injectFragmentArguments_() {
    Bundle args_ = getArguments();
    if (args_ != null) {
      if (args_.containsKey(FRAGMENT_INDEX_ARG)) {
        // Without a bundle or the key, fragmentIndex keeps its current value. Example:
        // builder().fragmentIndex(1).build() puts 1 under "fragmentIndex", and this line sets the
        // field to 1 during onCreate.
        fragmentIndex = args_.getInt(FRAGMENT_INDEX_ARG);
      }
    }
  }

  @Override
  protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
    // The superclass body is passed to UiThreadExecutor with an empty id and no delay, so
    // background work such as the methods below can call it.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        MatchesFragment_.super.setImage(bmp, resource, image);
      }
    }
      , 0L);
  }

  @Override
  public void showGoToPlay() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        MatchesFragment_.super.showGoToPlay();
      }
    }
      , 0L);
  }

  @Override
  protected void updateAdapter(final ArrayList<Session> items, final ArrayList<Pair<Integer,Integer>> sections) {
    // items and sections are captured as final and handed to the superclass on the UI thread, so a
    // worker thread such as loadDataFromDB can call this.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        MatchesFragment_.super.updateAdapter(items, sections);
      }
    }
      , 0L);
  }

  @Override
  public void setHeaderToStandard() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        MatchesFragment_.super.setHeaderToStandard();
      }
    }
      , 0L);
  }

  @Override
  public void setHeaderToFirstTime() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        MatchesFragment_.super.setHeaderToFirstTime();
      }
    }
      , 0L);
  }

  @Override
  public void failedToUpdate() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        MatchesFragment_.super.failedToUpdate();
      }
    }
      , 0L);
  }

  @Override
  public void showAlert(final boolean show) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        MatchesFragment_.super.showAlert(show);
      }
    }
      , 0L);
  }

  @Override
  public void askForMail() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        MatchesFragment_.super.askForMail();
      }
    }
      , 0L);
  }

  @Override
  public void setBackground(final ImageView image, final String src) {
    // Every method from here to upload wraps the superclass call in a BackgroundExecutor task,
    // with the calling thread returning at once and the work done later on a worker.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          // Any Throwable from the superclass goes to the default uncaught-exception handler, so a
          // failure on the worker is reported rather than silently dropped.
          MatchesFragment_.super.setBackground(image, src);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void setTeamBackground(final Dao<Account,Long> accountDao, final Dao<Team,Long> teamDao, final int userId, final ImageView background) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          MatchesFragment_.super.setTeamBackground(accountDao, teamDao, userId, background);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void clearHistory() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          MatchesFragment_.super.clearHistory();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void fetchNewData() {
    // The serial name "fetch" makes BackgroundExecutor run these tasks one after another, so a
    // second refresh does not overlap a fetch still in progress.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "fetch") {


      @Override
      public void execute() {
        try {
          MatchesFragment_.super.fetchNewData();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void verifyReceipt() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          MatchesFragment_.super.verifyReceipt();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void deleteSession(final Session session) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          MatchesFragment_.super.deleteSession(session);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void respondInvitation(final String session, final String answer) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          MatchesFragment_.super.respondInvitation(session, answer);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void loadDataFromDB() {
    // Its serial "loadMatchData" differs from "fetch", so loading from the database is queued only
    // behind earlier loads, not behind a fetch.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "loadMatchData") {


      @Override
      public void execute() {
        try {
          MatchesFragment_.super.loadDataFromDB();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void upload(final ArrayList<Round> rounds, final Session s) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          MatchesFragment_.super.upload(rounds, s);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void updateDrawer(final Session s, final Account acc) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          MatchesFragment_.super.updateDrawer(s, acc);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void downloadDatabase() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          MatchesFragment_.super.downloadDatabase();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void updateNewsletter(final boolean getNewsletter) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          MatchesFragment_.super.updateNewsletter(getNewsletter);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void onDestroy() {
    // Released before super.onDestroy, then the field is cleared, giving back the helper taken in
    // init_ once per created fragment.
    OpenHelperManager.releaseHelper();
    oRMLiteHelper_ = null;
    super.onDestroy();
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, MatchesFragment> {


    @Override
    public MatchesFragment build() {
      MatchesFragment_ fragment_ = new MatchesFragment_();
      // The instance is the MatchesFragment_ subclass, so the wiring above runs; args carries
      // every value set through the builder.
      fragment_.setArguments(args);
      return fragment_;
    }

    public FragmentBuilder_ fragmentIndex(int fragmentIndex) {
      // Returns the builder, so calls chain before build, as in
      // builder().fragmentIndex(1).build().
      args.putInt(FRAGMENT_INDEX_ARG, fragmentIndex);
      return this;
    }

  }

}
