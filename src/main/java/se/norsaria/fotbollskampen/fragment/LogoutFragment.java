/*
 * Logs the user out as soon as its views are bound: it clears stored login preferences and the
 * in-memory token, deletes all accounts, players and sessions from the local database, signs out
 * of Facebook and returns to the start screen, finishing this activity.
 */
package se.norsaria.fotbollskampen.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

import se.norsaria.fotbollskampen.FKApplication;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Guess;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.StartActivity_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

public class LogoutFragment extends BaseFragment {

	FKPreferences_ prefs;
	int fragmentIndex = 0;
	protected Dao<Account, Long> AccountDao;
	protected Dao<Session, Long> SessionsDao;
	protected Dao<Player, Long> PlayerDao;
	protected Dao<Session, Long> SessionDao;
	ArrayList<Account> acc =  new ArrayList<Account>();
	ArrayList<Player> player = new ArrayList<Player>();
	ArrayList<Guess> guess = new ArrayList<Guess>();
	ArrayList<Session> sessionlist = new ArrayList<Session>();

	/**
	 * The Facebook SDK is initialized on create so LoginManager is ready when afterViews logs out.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Initialize the Facebook SDK
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
	}
	
	protected void afterViews() {
		

		sendStatistics("LogoutFragment", "");
		try {
			prefs.termsAndConditionAccepted().remove();
			prefs.userId().remove();
			prefs.token().remove();
			prefs.lastRefresh().remove();
			// An empty TOKEN makes the server request interceptor stop adding the Authorization
			// header.
			FKApplication.TOKEN = "";

			// Rows are read first and then deleted as lists; an SQLException at any step skips the
			// remaining deletions, but logout still continues below.
			acc.addAll(AccountDao.queryForAll());
			player.addAll(PlayerDao.queryForAll());
			sessionlist.addAll(SessionDao.queryForAll());
			AccountDao.delete(acc);
			PlayerDao.delete(player);
			SessionDao.delete(sessionlist);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Log out of Facebook
		LoginManager.getInstance().logOut();

		Intent intent = new Intent(getActivity().getApplicationContext(), StartActivity_.class);
		// With CLEAR_TOP, activities above an existing StartActivity_ in the task are closed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		getActivity().finish();
	}

}
