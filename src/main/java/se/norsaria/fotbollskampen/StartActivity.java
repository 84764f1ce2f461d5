/*
 * Starting screen that offers Facebook login, username login and registration, with a terms screen
 * placed first for one build flavor. A successful Facebook login triggers the background method
 * facebookLogin. It trades the Facebook token for a server session token and saves the user's
 * profile. It then calls downloadDatabase on the same background thread, which fetches the
 * question and leaderboard databases and statistics before moving on to team selection or the main
 * screen. UI work from the background thread goes through @UiThread methods or the shared Handler.
 * The shared fields progress and acc carry state between these steps.
 */
package se.norsaria.fotbollskampen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.comscore.analytics.comScore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.j256.ormlite.dao.Dao;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.ormlite.annotations.OrmLiteDao;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.SimpleCrypto;
import se.norsaria.fotbollskampen.helpers.TrackingHelper;

/**
 * Generated subclass StartActivity_ wires the views, preferences, DAOs, click handlers and
 * broadcast receiver declared by the annotations below.
 */
@EActivity
public class StartActivity extends BaseABActivity {
	/**
	 * Created in onCreate and fed every activity result, so the Facebook login callback registered
	 * in afterViews receives its outcome.
	 */
	CallbackManager callbackManager;
	@ViewById
	LinearLayout small_images;
	@Pref
	FKPreferences_ prefs;
	@ViewById
	ScrollView root;
	@OrmLiteDao(helper = ORMLiteHelper.class)
	protected Dao<Account, Long> accountDao;
	@OrmLiteDao(helper = ORMLiteHelper.class)
	protected Dao<FKBackground, Long> backgroundDao;
	@OrmLiteDao(helper = ORMLiteHelper.class)
	protected Dao<Team, Long> teamDao;
	/**
	 * Set by facebookLogin just before downloadDatabase, which reads its team to choose team
	 * statistics and the next screen.
	 */
	Account acc;

	/**
	 * Shared by both spinner pairs: each start method replaces it, and each stop method dismisses
	 * whichever dialog it currently holds.
	 */
	ProgressDialog progress;
	/**
	 * Built when the activity is constructed on the main thread, so runnables posted from
	 * downloadDatabase run on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	public  void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		// The SDK is initialized before the CallbackManager is created and before any LoginManager
		// use.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();

	}

	@AfterViews
	protected void afterViews() {
		Typeface normalFace = Typeface.DEFAULT_BOLD;
		// Other flavors hide the small images; INVISIBLE keeps their layout space, unlike GONE.
		if(!BuildConfig.FLAVOR.equals("Fotbollskampen")){
			small_images.setVisibility(View.INVISIBLE);

		}

		// On success a spinner is shown and the access token is passed to the background login;
		// cancel does nothing and errors are only printed.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d("access_token", "received access token");
						startSpinner();
						facebookLogin(loginResult.getAccessToken().getToken());
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException e) {
						e.printStackTrace();

					}
				});

	}

	@Click(R.id.startSelectionFacebookButton)
	public void facebookButton() {
		// For that flavor, unaccepted terms open the terms screen with request code 1001;
		// onActivityResult resumes Facebook login when that screen returns result code 1001.
		if(!prefs.termsAndConditionAccepted().get() && BuildConfig.FLAVOR.equals("Trivia40")){
			TermsAndConditionActivity_.intent(this).extra("type","facebook").startForResult(1001);
		}else {
			Collection<String> permissions = Arrays.asList("public_profile", "email", "user_friends");
			LoginManager.getInstance().logInWithReadPermissions(this, permissions);
		}

	}

	/**
	 * Runs off the UI thread, so its network calls and the synchronous downloadDatabase call do
	 * not block the screen; any exception lands in the catch below.
	 */
	@Background
	public void facebookLogin(String facebookToken) {
		try {
			JSONObject parameters = new JSONObject();
			parameters.put("access_token",facebookToken);
			parameters.put("provider","facebook");
			Log.d("message", "logging in with provider facebook");

			ResponseEntity<String> response = api.login(
					parameters.toString());
			Log.e("", "response" + response.getStatusCode());
			String status = response.getStatusCode().toString();

			// Only a status whose text contains "200" counts as success; any other status is just
			// logged.
			if (!status.isEmpty() && status.contains("200")) {
				removeSpinner();

				JSONObject session = new JSONObject(response.getBody());
				// The server token gets a "token " prefix and is stored both in memory and
				// encrypted in preferences before the profile request is made.
				String token = "token " + session.getString("token");

				FKApplication.TOKEN = token;
				prefs.token().put(SimpleCrypto.encrypt(token));
				Account profile = api.getMyProfile();
				prefs.userId().put(profile.getId());

				// The profile is saved and kept in acc before downloadDatabase, which relies on
				// acc being non-null.
				Account.save(profile, accountDao, backgroundDao);

				this.acc = profile;

				downloadDatabase();
				downloadEssentialData();
				if(BuildConfig.FLAVOR.equals("Trivia40")) {
					comScore.setAutoStartLabel("Login", "Facebook");
					TrackingHelper.configureAppMeasurement(StartActivity.this);
					TrackingHelper.trackLogonEvent(profile.getUsername(),"facebook");
				}
			} else {
				Log.e("StartActivity", "Failed to log in with facebook");
			}

		} catch (Exception e) {
			// On any failure the Facebook session is logged out, re-initializing the SDK first,
			// then the spinner is dismissed and a connection-error toast is shown.
			Log.e("", "message1" + e.getMessage());
			try {
				FacebookSdk.sdkInitialize(getApplicationContext());
				LoginManager.getInstance().logOut();
			} catch (Exception f) {
				f.printStackTrace();
			}
			removeSpinner();
			failed();

			e.printStackTrace();
		}

	}

	@Receiver(actions = Constants.KILLSWITCH)
	public void killswitchReceiver(Intent intent) {
		// Only the extra value KILLSWITCH_LOGIN closes this screen; other killswitch broadcasts
		// are ignored.
		String data = intent.getStringExtra("data");
		if ("KILLSWITCH_LOGIN".equals(data)) {
			finish();
		}
	}

	@Click(R.id.startSelectionLoginButton)
	protected void login() {
		Intent intent = new Intent(getApplicationContext(), LoginActivity_.class);
		startActivity(intent);
	}

	@Click(R.id.startSelectionRegisterButton)
	protected void createAccount() {

		// Same terms gate as Facebook login, but started without a result, so registration
		// continues from the terms screen itself.
		if(!prefs.termsAndConditionAccepted().get() && BuildConfig.FLAVOR.equals("Trivia40")){
			TermsAndConditionActivity_.intent(this).extra("type","register").start();
		}else {
			NewAccountActivity_.intent(this).start();
		}
	}

	@UiThread
	public void removeSpinner() {
		progress.dismiss();
	}

	@UiThread
	public void failed() {
		Toast toast = Toast.makeText(this, R.string.ROUTER_INTERNET_CONNECTION_ERROR,
				Toast.LENGTH_LONG);
		toast.show();
	}

	@UiThread
	public void startSpinner() {
		progress = ProgressDialog.show(this,
				getString(R.string.LOGIN_LOGGING_IN_TOAST),
				getString(R.string.PLEASE_WAIT), true);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding here is what delivers results to the Facebook callback; result code 1001 from
		// the terms screen restarts login with the same three permissions.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 1001) {
			Collection<String> permissions = Arrays.asList("public_profile", "email", "user_friends");
			LoginManager.getInstance().logInWithReadPermissions(this, permissions);
		}
	}

	@Override
	public void showGoToPlay() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.UPGRADE_ERROR_TITLE_ANDROID));
		alert.setPositiveButton(getString(R.string.OK_BUTTON_TITLE),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(BuildConfig.Market));
						startActivity(intent);

					}
				});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();

	}

	/**
	 * Called on the background thread from facebookLogin. Each download stage has its own try, so
	 * a failed database still lets the leaderboard, statistics and navigation run. A failing
	 * getConfig skips every stage but still navigates.
	 */
	public void downloadDatabase() {
		try {
			Log.e("", "downloading DB");
			handler.post(new Runnable() {
				@Override
				public void run() {
					startDownloadSpinner();
				}
			});
			Config config = apiServer.getConfig();
			ResponseEntity<byte[]> response;
			try {
				// The stored ETag is sent as If-None-Match; only a 200 response rewrites the file,
				// so any other status keeps the existing file and ETag.
				apiDB.setHeader("If-None-Match", prefs.etag().get());
				response = apiDB.downloadDatabase(config
						.getTrivia_db_url());
				Log.d("download", "response: " + response.getStatusCode());
				if (response.getStatusCode() == HttpStatus.OK) {
					Log.e("", "Response OK!1" + prefs.etag().get());

					// getDir("databases") yields an "app_databases" folder; its parent is the app
					// data folder, so the file lands in the sibling "databases" folder.
					File dir = getDir("databases", MODE_PRIVATE);
					File appDir = dir.getParentFile();

					String path = appDir.getAbsolutePath();
					File file = new File(path + "/databases/", "trivia.db");
					BufferedOutputStream stream = null;
					try {
						// mkdirs on the file's own path creates its parent folders and a folder
						// named trivia.db, which delete then removes so FileOutputStream can
						// create the file.
						file.mkdirs();
						if (file.exists()) {
							file.delete();
						}
						stream = new BufferedOutputStream(
								new FileOutputStream(file));

						stream.write(response.getBody());

						stream.flush();
						// The new ETag is stored only after the body is fully written; an
						// IOException skips it, so the next run downloads again.
						prefs.etag().put(response.getHeaders().getETag());
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					progress.setProgress(50);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			// The leaderboard repeats the same conditional download with its own ETag preference
			// and file lb.db.
			response = null;
			try {
				apiDB.setHeader("If-None-Match",
						prefs.LeaderBoardetag().get());
				response = apiDB.downloadLeaderBoard(config
						.getLeaderboard_db_url());
				if (response.getStatusCode() == HttpStatus.OK) {

					Log.e("", "Response OK!" + prefs.LeaderBoardetag().get());

					File dir = getDir("databases", MODE_PRIVATE);
					File appDir = dir.getParentFile();

					String path = appDir.getAbsolutePath();
					File file = new File(path + "/databases/", "lb.db");
					BufferedOutputStream stream = null;
					try {
						file.mkdirs();
						if (file.exists()) {
							file.delete();
						}
						stream = new BufferedOutputStream(
								new FileOutputStream(file));

						stream.write(response.getBody());

						stream.flush();
						prefs.LeaderBoardetag().put(response.getHeaders().getETag());
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception f) {
				f.printStackTrace();
			}
			try {
				initJson(config.getStatistics_url(), prefs.userId()
						.get());
				// Team statistics are fetched only for users with a team; team 0 means none.
				if(acc.getTeam() != 0) {
					initTeamJson(config.getTeam_statistics_url(), acc.getTeam());
				}
			} catch (Exception g) {
				g.printStackTrace();
			}

			// The download spinner is closed before the final navigation is posted.
			handler.post(new Runnable() {
				@Override
				public void run() {
					stopDownloadSpinner();
				}
			});
		} catch (HttpClientErrorException e) {

			e.printStackTrace();
		} catch (ResourceAccessException e) {

			e.printStackTrace();
		}
		// Users without a team pick one first; others go straight to the main screen
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (acc.getTeam() == 0) {
					GridviewActivity_.intent(StartActivity.this).start();
					Answers.getInstance().logLogin(new LoginEvent().putMethod("Facebook"));
					// finish removes this screen, so Back from the next screen does not return to
					// login.
					finish();
				} else {
					MainActivity_.intent(StartActivity.this).start();
					Answers.getInstance().logLogin(new LoginEvent().putMethod("Facebook"));
					finish();
				}
			}
		});
	}

	@UiThread
	public void stopDownloadSpinner() {
		progress.dismiss();
	}

	@UiThread
	public void startDownloadSpinner() {
		progress = ProgressDialog.show(StartActivity.this,
				getString(R.string.ROUTER_READING_DATA),
				getString(R.string.PLEASE_WAIT), true);
	}

}
