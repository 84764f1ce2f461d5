/*
 * Hosts the app's main screen: a navigation drawer whose selections swap fragments into one
 * container, picked from the menu layout that matches the cached account's premium flag. onCreate
 * wires up the drawer and sends a local kill-switch broadcast. afterViews needs prefs and the DAOs
 * set first; it loads the menu click sound, registers the device for GCM and then calls
 * downloadEssentialData. onResume reloads the account from the local database. That account drives
 * getFragmentByPosition and onSectionAttached, which keep the shown fragment and the action-bar
 * title in step through a shared position + 1 index.
 */
package se.norsaria.fotbollskampen;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.adapters.DrawerAdapter;
import se.norsaria.fotbollskampen.fragment.AboutFragment_;
import se.norsaria.fotbollskampen.fragment.ContactFragment_;
import se.norsaria.fotbollskampen.fragment.LogoutFragment_;
import se.norsaria.fotbollskampen.fragment.MatchesFragment_;
import se.norsaria.fotbollskampen.fragment.NavigationDrawerFragment;
import se.norsaria.fotbollskampen.fragment.PremiumFragment;
import se.norsaria.fotbollskampen.fragment.PremiumFragment_;
import se.norsaria.fotbollskampen.fragment.ProfileFragment_;
import se.norsaria.fotbollskampen.fragment.QuestionFragment_;
import se.norsaria.fotbollskampen.fragment.SettingsFragment_;
import se.norsaria.fotbollskampen.fragment.TableFragment_;
import se.norsaria.fotbollskampen.fragment.TeamFragment_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

public class MainActivity extends BaseABActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
	/**
	 * Starts at -1 so the first drawer selection never matches it and always builds a fragment.
	 */
	int lastPosition = -1;
	private Fragment currentFragment;
	/*
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/*
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		try {
			// Hashes each signing certificate with SHA and logs it Base64-encoded; a missing
			// package or digest algorithm is only printed and startup goes on.
			Log.e("", "packagename: " + this.getPackageName());
			PackageInfo info = getPackageManager().getPackageInfo("se.norsaria.fotbollskampen",
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		/* setup navigation drawer */
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(
				R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		// Any receiver registered with LocalBroadcastManager for the KILLSWITCH action gets this
		// intent, with "KILLSWITCH_LOGIN" under the "data" extra.
		Intent killSwitch = new Intent();
		killSwitch.setAction(Constants.KILLSWITCH);
		killSwitch.putExtra("data", "KILLSWITCH_LOGIN");
		LocalBroadcastManager.getInstance(this).sendBroadcast(killSwitch);

	}

	DrawerAdapter adapter;
	protected Dao<Account, Long> accountDao;
	protected Dao<Team, Long> teamDao;
	protected Dao<Level, Long> levelDao;
	protected Dao<Player, Long> playerDao;
	FKPreferences_ prefs;

	SoundPool mp;
	int soundId;

	/**
	 * mp and soundId are set only when sound is enabled at this point, so mp stays null if sound
	 * was off at startup.
	 */
	protected void afterViews() {

		if (prefs.soundEnabled().get()) {
			mp = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

			soundId = mp.load(getApplicationContext(), R.raw.menubutton, 1);
		}
		registerForGCM();
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		fetchAccountFromDb();
	}

	/**
	 * The account id comes from the userId preference, widened to long for the DAO key. On
	 * SQLException the previous acc is kept.
	 */
	protected void fetchAccountFromDb() {
		try {
			acc = accountDao.queryForId((long) prefs.userId().get().intValue());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void registerForGCM() {
		// Registration runs only when the sender id literal is non-empty, and only after Play
		// Services checks out.
		if (!"YOUR_GCM_SENDER_ID".isEmpty()) {
			if (checkPlayServices()) {
				Log.e("", "gcmId: " + prefs.GcmId().get());
				// An empty stored id means the device has not registered yet, so a fresh id is
				// fetched; otherwise the stored id is just resent to the backend.
				if (prefs.GcmId().get().isEmpty()) {
					registerGcmBackground();
				} else {
					sendGcmToBackend(prefs.GcmId().get());
				}
			} else {
				Log.i("GCM", "No valid Google Play Services APK found.");
			}
		}
	}

	/**
	 * Returns false both when a fixable problem is shown as an error dialog (request code 9000)
	 * and when the device is unsupported, in which case the activity also finishes.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						9000).show();
			} else {
				Log.i("GCM", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Builds a JSON body: registration_id is the app session token with its "token " prefix
	 * removed, platform is "gcm", and token is the GCM key. It posts the body to the push
	 * registration URL from the server config. Network, HTTP and JSON failures are logged and
	 * dropped, so registration is not retried here.
	 */
	protected void sendGcmToBackend(String key) {
		try {
			Config c = apiServer.getConfig();
			String token = FKApplication.TOKEN;

			JSONObject gcmKey = new JSONObject();
			gcmKey.put("registration_id", token.replace("token ", ""));
			gcmKey.put("platform", "gcm");
			gcmKey.put("token", key);
			// only the size is logged, the body holds the session token
			Log.e("", "token in gcm, length: " + gcmKey.toString().length());
			apiPush.registerGcimToken(gcmKey.toString(), c.getPush_registration_url());
			Log.i("GCM", "Key set to backend.");
		} catch (ResourceAccessException | JSONException | HttpClientErrorException | HttpServerErrorException e) {
			Log.d("", "message: " + e.getMessage());
			e.printStackTrace();

		}
	}

	/**
	 * Saves the new id in prefs before sending it, so later registerForGCM calls resend it instead
	 * of registering again. An IOException leaves the stored id empty, so the next call tries
	 * again.
	 */
	public void registerGcmBackground() {
		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			prefs.GcmId().put(gcm.register("YOUR_GCM_SENDER_ID"));
			Log.i("GCM", "Key fetched from play services.");
			sendGcmToBackend(prefs.GcmId().get());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * Navigation drawer callbacks
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {

		// A finishing activity gets no fragment change and no click sound.
		boolean isFinish = this.isFinishing();
		try {
			if (!isFinish) {
				// update the main content by replacing fragments
				if (position != lastPosition) {

					// A repeat of lastPosition skips building a fragment, but the click sound
					// still plays.
					Fragment newFragment = getFragmentByPosition(position);

					FragmentManager fragmentManager = getSupportFragmentManager();
					// The transaction is built now but committed on the handler after 250 ms. If
					// posting throws IllegalStateException, it is committed at once instead.
					final FragmentTransaction trans = fragmentManager.beginTransaction()
							.replace(R.id.container, newFragment);
					try {
						/* delay the transaction until drawer animation is finished */
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {

								// The state may have been saved within the 250 ms, so commit() would throw here.
								trans.commitAllowingStateLoss();

							}
						}, 250);

					} catch (java.lang.IllegalStateException exception) {
						trans.commitAllowingStateLoss();

					}

					// currentFragment is set before the delayed commit has run.
					currentFragment = newFragment;
				}
				lastPosition = position;

				// The NullPointerException catch also covers play being reached while mp is null.
				if (prefs.soundEnabled().get()) {
					mp.play(soundId, 1.0F, 1.0F, 1, 0, 1.0F);
				}
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}

	}

	Handler handler = new Handler();
	/**
	 * Starts as an empty Account so premium checks work before onResume loads the stored one.
	 */
	private Account acc = new Account();

	/**
	 * Maps a drawer position to a new fragment, passing position + 1 as its fragmentIndex. Premium
	 * users have no Premium entry, so their entries from Settings on sit one position earlier:
	 * Settings is 3 for premium and 4 otherwise. Position 9 opens the profile, and any other
	 * unlisted position opens the account's team. An SQLException from the team lookup makes it
	 * return null.
	 */
	private Fragment getFragmentByPosition(int position) {
		Log.d("", "position: " + position);

		try {
			Team t;
			Player p;

			if (acc.is_premium()) {
				switch (position) {
				case 0:
					return MatchesFragment_.builder().fragmentIndex(position + 1).build();

				case 1:
					return TableFragment_.builder().fragmentIndex(position + 1).build();

				case 2:
					return QuestionFragment_.builder().fragmentIndex(position + 1).build();

				case 3:
					return SettingsFragment_.builder().fragmentIndex(position + 1).build();

				case 4:
					return ContactFragment_.builder().fragmentIndex(position + 1).build();

				case 5:
					return AboutFragment_.builder().fragmentIndex(position + 1).build();

				case 6:
					return LogoutFragment_.builder().fragmentIndex(position + 1).build();

				case 9:
					p = null;

					if (acc != null) {

						// Team 0 means no team is chosen, so the lookup is skipped. The looked-up
						// team is only logged; the profile gets a Player converted from the
						// account.
						if (acc.getTeam() != 0) {
							try {
								t = teamDao.queryForId((long) acc.getTeam());

								Log.e("", "image: " + t.getSelected_background().getImage());
							} catch (SQLException | NullPointerException e) {
								e.printStackTrace();
							}
						}
						p = Account.convertToPlayer(acc);
					}

					return ProfileFragment_.builder().fragmentIndex(position + 1).player(p).build();

				default:
					t = teamDao.queryForId((long) acc.getTeam());
					return TeamFragment_.builder().team(t).fragmentIndex(position + 1).build();
				}
			} else {
				switch (position) {
				case 0:
					return MatchesFragment_.builder().fragmentIndex(position + 1).build();

				case 1:
					return TableFragment_.builder().fragmentIndex(position + 1).build();

				case 2:
					return QuestionFragment_.builder().fragmentIndex(position + 1).build();

				case 3:
					return PremiumFragment_.builder().fragmentIndex(position + 1).build();

				case 4:
					return SettingsFragment_.builder().fragmentIndex(position + 1).build();

				case 5:
					return ContactFragment_.builder().fragmentIndex(position + 1).build();

				case 6:
					return AboutFragment_.builder().fragmentIndex(position + 1).build();

				case 7:
					return LogoutFragment_.builder().fragmentIndex(position + 1).build();

				case 9:
					p = null;

					if (acc != null) {

						if (acc.getTeam() != 0) {
							try {
								t = teamDao.queryForId((long) acc.getTeam());
								if (t != null) {
									if (t.getSelected_background() != null) {
										Log.e("", "image: " + t.getSelected_background().getImage());
									}
								}
							} catch (SQLException | NullPointerException e) {
								e.printStackTrace();
							}
						}
						p = Account.convertToPlayer(acc);
					}

					return ProfileFragment_.builder().fragmentIndex(position + 1).player(p).build();

				default:
					// With no team this starts the team picker and falls through to return null.
					if (acc.getTeam() == 0) {
						// no team chosen yet: open the team picker instead
						GridviewActivity_.intent(this).start();
					} else {
						t = null;
						try {
							t = teamDao.queryForId((long) acc.getTeam());
						} catch (SQLException e) {
							e.printStackTrace();
						}
						return TeamFragment_.builder().team(t).fragmentIndex(position + 1).build();

					}
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	public void onSectionAttached(int number) {
		// update title bar
		try {

			Log.e("", "onsectionattached" + number);
			if (acc.is_premium()) {
				switch (number) {
				case 6:
					mTitle = getString(R.string.MENU_ABOUT_TITLE, getString(R.string.APP_NAME));
					break;
				case 5:
					mTitle = getString(R.string.MENU_CONTACT_TITLE);
					break;
				case 4:
					mTitle = getString(R.string.MENU_SETTINGS_TITLE);
					break;

				case 3:
					mTitle = getString(R.string.MENU_CREATE_QUESTION_TITLE);
					break;

				case 1:
					mTitle = getString(R.string.MENU_PLAY_TITLE);
					break;

				case 2:
					mTitle = getString(R.string.MENU_LEADERBOARD_TITLE);
					break;

				case 7:
					mTitle = getString(R.string.MENU_LOGOUT_TITLE);
					break;

				case 9:
					mTitle = getString(R.string.MENU_SELECT_TEAM_TITLE);
					break;
				case 10:

					break;
				default:
					mTitle = getString(R.string.APP_NAME);
					break;

				}
			} else {
				switch (number) {
				case 7:
					mTitle = getString(R.string.MENU_ABOUT_TITLE, getString(R.string.APP_NAME));
					break;
				case 6:
					mTitle = getString(R.string.MENU_CONTACT_TITLE);
					break;
				case 5:
					mTitle = getString(R.string.MENU_SETTINGS_TITLE);
					break;

				case 3:
					mTitle = getString(R.string.MENU_CREATE_QUESTION_TITLE);
					break;

				case 1:
					mTitle = getString(R.string.MENU_PLAY_TITLE);
					break;

				case 2:
					mTitle = getString(R.string.MENU_LEADERBOARD_TITLE);
					break;

				case 8:
					mTitle = getString(R.string.MENU_LOGOUT_TITLE);
					break;

				case 9:
					mTitle = getString(R.string.MENU_SELECT_TEAM_TITLE);
					break;

				case 4:
					mTitle = getString(R.string.MENU_UPGRADE_PREMIUM_TITLE);
					break;

				case 10:

					break;
				default:
					mTitle = getString(R.string.APP_NAME);
					break;

				}
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(mTitle);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean b;

		// The app menu is inflated and mTitle applied only while the drawer is closed.
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			b = true;
		} else {
			b = super.onCreateOptionsMenu(menu);
		}
		return b;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment f;

		f = getSupportFragmentManager().findFragmentById(R.id.container);

		// Only a PremiumFragment in the container gets activity results forwarded; other fragments
		// never see them.
		if (f instanceof PremiumFragment)
			f.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Syncs the drawer selection and records a table fragment and its title without committing any
	 * transaction. Setting lastPosition means a later drawer tap on pos does not rebuild the
	 * fragment.
	 */
	public void setSelected(int pos) {
		Log.d("", "setselected main");
		mNavigationDrawerFragment.setSelectedFromMain(pos);

		currentFragment = TableFragment_.builder().fragmentIndex(pos).build();

		mTitle = getString(R.string.MENU_LEADERBOARD_TITLE);

		lastPosition = pos;
	}

	public void setActionBarTitle(String title) {
		mTitle = title;
		ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(mTitle);
	}

	public void init() {
		downloadEssentialData();
	}

	public void updateDrawer() {

		mNavigationDrawerFragment.refreshUI();
	}

	public void updateTeamDrawer() {

		mNavigationDrawerFragment.refreshTeamData();
	}

}
