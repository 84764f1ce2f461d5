/*
 * Wraps LogoutFragment with the AndroidAnnotations wiring it relies on. onCreate fills in
 * preferences, the four API objects, an ORMLite helper with its DAOs and the fragmentIndex
 * argument before the superclass runs. The view comes from the superclass or, failing that, the
 * fragment_logout layout; once it exists, onViewCreated leads back to onViewChanged, which calls
 * initApi and then afterViews. setImage and showGoToPlay are re-routed to the UI thread and the
 * two background setters to worker threads, and the helper taken at creation is released in
 * onDestroy.
 */
package se.norsaria.fotbollskampen.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

public final class LogoutFragment_
  extends LogoutFragment
  implements HasViews, OnViewChangedListener
{

  /**
   * Bundle key written by FragmentBuilder_.fragmentIndex and read back as an int by
   * injectFragmentArguments_.
   */
  public final static String FRAGMENT_INDEX_ARG = "fragmentIndex";
  private View contentView_;
  private ORMLiteHelper oRMLiteHelper_;
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The swap must precede init_, because registerOnViewChangedListener attaches to whichever
    // notifier is current. Restoring the previous one afterwards keeps other objects'
    // registrations out of this fragment.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // With no view yet, or after onDestroyView, every lookup yields null instead of throwing.
    if (contentView_ == null) {
      return null;
    }
    return (T) contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    // A view built by the superclass wins; only a null result falls back to inflating
    // fragment_logout, unattached, since the container attaches fragment views itself.
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_logout, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView_ = null;
  }

  private void init_(Bundle savedInstanceState) {
    prefs = new FKPreferences_(getActivity());
    injectFragmentArguments_();
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    apiServer = new FKInterfacesServer_(getActivity());
    api = new FKInterfaces_(getActivity());
    apiDB = new FKInterfaceDatabases_(getActivity());
    apijson = new FKInterfacesJson_(getActivity());
    // Paired with releaseHelper in onDestroy; ORMLite counts these uses of the shared helper, so
    // both sides must stay balanced.
    oRMLiteHelper_ = OpenHelperManager.getHelper(getActivity(), ORMLiteHelper.class);
    try {
      // Each DAO has its own try, so a failing getDao is logged and leaves only that field unset
      // while the others still load. SessionsDao and SessionDao are both taken for Session.
      AccountDao = oRMLiteHelper_.getDao(Account.class);
    } catch (SQLException e) {
      Log.e("LogoutFragment_", "Could not create DAO AccountDao", e);
    }
    try {
      SessionsDao = oRMLiteHelper_.getDao(Session.class);
    } catch (SQLException e) {
      Log.e("LogoutFragment_", "Could not create DAO SessionsDao", e);
    }
    try {
      PlayerDao = oRMLiteHelper_.getDao(Player.class);
    } catch (SQLException e) {
      Log.e("LogoutFragment_", "Could not create DAO PlayerDao", e);
    }
    try {
      SessionDao = oRMLiteHelper_.getDao(Session.class);
    } catch (SQLException e) {
      Log.e("LogoutFragment_", "Could not create DAO SessionDao", e);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Fires the notifier filled in during onCreate, which ends in onViewChanged below, after the
    // superclass has seen the view.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  private void injectFragmentArguments_() {
    Bundle args_ = getArguments();
    if (args_ != null) {
      if (args_.containsKey(FRAGMENT_INDEX_ARG)) {
        // A missing bundle or key leaves fragmentIndex untouched. Example:
        // builder().fragmentIndex(3).build() stores 3 under "fragmentIndex", and this line then
        // sets the field to 3.
        fragmentIndex = args_.getInt(FRAGMENT_INDEX_ARG);
      }
    }
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    initApi();
    afterViews();
  }

  @Override
  protected void setImage(final Bitmap bmp, final int resource, final ImageView image) {
    // The superclass body is handed to UiThreadExecutor with an empty id and zero delay, so it can
    // be called from a worker thread.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        LogoutFragment_.super.setImage(bmp, resource, image);
      }
    }
      , 0L);
  }

  @Override
  public void showGoToPlay() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        LogoutFragment_.super.showGoToPlay();
      }
    }
      , 0L);
  }

  @Override
  public void setBackground(final ImageView image, final String src) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          // Runs on a BackgroundExecutor worker; a Throwable is passed to the default
          // uncaught-exception handler rather than vanishing on that thread.
          LogoutFragment_.super.setBackground(image, src);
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
          LogoutFragment_.super.setTeamBackground(accountDao, teamDao, userId, background);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void onDestroy() {
    OpenHelperManager.releaseHelper();
    oRMLiteHelper_ = null;
    super.onDestroy();
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, LogoutFragment> {


    @Override
    public LogoutFragment build() {
      LogoutFragment_ fragment_ = new LogoutFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }

    public FragmentBuilder_ fragmentIndex(int fragmentIndex) {
      args.putInt(FRAGMENT_INDEX_ARG, fragmentIndex);
      return this;
    }

  }

}
