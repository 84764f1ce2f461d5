/*
 * Registers a new account from the username, email and optional password fields, then loads the
 * user's profile and two database files before opening the grid screen. A shared text watcher
 * calls checkIfReady on every edit, and checkIfReady enables the save button only when all three
 * fields pass their checks. saveUser copies the trimmed fields into mail, user and password, asks
 * for confirmation when the password is empty, and start shows a progress dialog before createUser
 * posts the data. On success the token and profile are stored, downloadDatabase saves trivia.db
 * and lb.db, and proceed moves on. HTTP or connection errors go to failed, which closes the dialog
 * and shows a toast.
 */
package se.norsaria.fotbollskampen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.comscore.analytics.comScore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.SimpleCrypto;
import se.norsaria.fotbollskampen.helpers.TrackingHelper;

@EActivity(R.layout.activity_new_account)
public class NewAccountActivity extends BaseABActivity {

	@Pref
	FKPreferences_ prefs;

	@ViewById
	Button saveUser;
	/**
	 * Trimmed password read at save time; createUser sends it only when the raw field is
	 * non-empty.
	 */
	String password;
	@ViewById
	EditText emailTextView;
	@ViewById
	EditText eUser;
	@ViewById
	EditText ePassword;

	String mail;
	String team;
	String user;
	Pattern pattern;
	Matcher matcher;

	ProgressDialog progress;

	String htmlcode = "0";
	String httpcode = "0";

	/**
	 * Bound to the thread that constructs the activity; downloadDatabase posts the dialog start
	 * and stop through it.
	 */
	Handler handler = new Handler();

	/**
	 * Passed to Account.save in createUser to persist the fetched profile.
	 */
	protected Dao<Account,Long> accountDao;
	protected Dao<FKBackground,Long> backgroundDao;
	protected Dao<Team,Long> teamDao;


	private static final String EMAIL_PATTERN =
			"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
					+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";


	@AfterViews
	protected void afterViews() {
		// Sets the button's initial state before any edit triggers the watcher.
		checkIfReady();
		enableHomeAsUp();
		// All three fields share one watcher, so an edit to any field re-checks every condition.
		eUser.addTextChangedListener(watcher1);
		ePassword.addTextChangedListener(watcher1);
		emailTextView.addTextChangedListener(watcher1);
		ePassword.setTransformationMethod(new PasswordTransformationMethod());
	}

	@Click
	protected void saveUser() {
		// Only these copies are trimmed. checkIfReady measures the untrimmed username, so "ab   "
		// counts as five characters but "ab" is what gets sent.
		mail = emailTextView.getText().toString().trim();
		user = eUser.getText().toString().trim();
		password = ePassword.getText().toString().trim();

		// A password that is empty after trimming needs confirmation. The positive button still
		// calls start, and the negative button only closes the dialog so a password can be typed.
		if(password.length()==0) {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setCancelable(true);
			dlgBuilder.setTitle(getString(R.string.CREATE_ACCOUNT_NO_PASSWORD_TITLE));
			dlgBuilder.setMessage(R.string.CREATE_ACCOUNT_NO_PASSWORD_MESSAGE);
			dlgBuilder.setPositiveButton(R.string.CREATE_ACCOUNT_REGISTER_ANYWAY_BUTTON_TITLE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					start();
				}
			});
			dlgBuilder.setNegativeButton(R.string.CREATE_ACCOUNT_SPECIFY_PASSWORD_BUTTON_TITLE, null);
			dlgBuilder.show();
		} else {
			start();
		}


	}

	public void start() {
		// Held in progress so that createUser, failed and onBackPressed can dismiss it.
		progress = ProgressDialog.show(this, getString(R.string.CREATE_ACCOUNT_CREATING_ACCOUNT_TOAST),
				getString(R.string.PLEASE_WAIT), true);

		createUser();
	}

	/**
	 * Recompiles the pattern on each call and keeps pattern and matcher in fields; matches()
	 * requires the whole string to fit.
	 */
	public boolean validate(final String email) {

		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(email);
		return matcher.matches();

	}

	public void createUser() {
		try {
			JSONObject json = new JSONObject();
			// This tests the raw field, so a field of only spaces passes and an empty password
			// string is sent.
			if(ePassword.getText().length()!=0) {
				json.put("password", password);
			}
			json.put("email", mail);
			json.put("username", user);
			json.put("displayname",user);

			ResponseEntity<String> response = api.createUser(json.toString());

			// The body must be JSON with an access_token string. A value "abc" becomes "token
			// abc", which is kept in FKApplication.TOKEN and, encrypted, in prefs. A missing key
			// throws JSONException, which ends createUser without calling failed.
			String token = "token "+new JSONObject(response.getBody()).getString("access_token");
			FKApplication.TOKEN = token;
			prefs.token().put(SimpleCrypto.encrypt(token));

			Log.e("","tep: "+response.getStatusCode());

			if(!response.getStatusCode().toString().isEmpty()) {
				htmlcode = response.getStatusCode().toString();
			}

			// Requested only after the token is stored in both places.
			Account profile = api.getMyProfile();

			// Log the users profile for debugging
			ObjectMapper mapper = new ObjectMapper();
			try {
				Log.d("debug", mapper.writeValueAsString(profile));
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}

			// Tracking only applies to the Trivia40 build
			if(BuildConfig.FLAVOR.equals("Trivia40")) {
				comScore.setAutoStartLabel("Register", "Classic");
				TrackingHelper.configureAppMeasurement(this);
				TrackingHelper.trackRegisterAccount(profile.getUsername());
			}

			// The user id and first-time flag are written before the profile is saved locally.
			prefs.userId().put(profile.getId());
			prefs.firstTime().put(true);
			Account.save(profile, accountDao, backgroundDao);

			downloadEssentialData();

			// Closed here because downloadDatabase opens its own dialog through the handler.
			progress.dismiss();
			downloadDatabase();


		} catch (JSONException e) {
			e.printStackTrace();
		} catch (HttpClientErrorException e) {
			// A 4xx response; its JSON body is checked for the names of rejected fields.
			Log.d("","message3"+e.getResponseBodyAsString());
			try {
				JSONObject json = new JSONObject(e.getResponseBodyAsString());

				// Both checks can match, in which case both toasts are issued. A body with
				// neither key, or one that is not JSON, is reported as an unknown error.
				if(json.has("username")){
					failed(5);
				}
				if(json.has("email")){
					failed(3);
				}
				if(!json.has("username") && !json.has("email")){
					failed(4);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				failed(4);
			}

			e.printStackTrace();
		} catch (ResourceAccessException e) {
			e.printStackTrace();
			failed(2);
		} catch (HttpServerErrorException e) {
			e.printStackTrace();
			failed(4);
		}
	}

	/**
	 * Does nothing once the activity is finishing, for example after onBackPressed, so the grid
	 * screen is not opened over the start screen. The sign-up event is logged only when navigation
	 * happens.
	 */
	protected void proceed() {
		if(!isFinishing()) {
			GridviewActivity_.intent(this).start();
			Answers.getInstance().logSignUp(new SignUpEvent());
			finish();
		}
	}

	/**
	 * 2 is a connection failure, 3 a taken email, 4 a server error or another refusal, 5 a taken
	 * username; any other code only closes the spinner.
	 */
	public void failed(int code) {

		// Guards against a dialog that is missing or already closed.
		if(progress!=null && progress.isShowing()) {
			progress.dismiss();
		}
		// No toast is shown once the activity is finishing.
		if(!isFinishing()) {
			Toast t = null;
			if(code == 2) {
				t = Toast.makeText(getApplicationContext(), getString(R.string.ROUTER_INTERNET_CONNECTION_ERROR), Toast.LENGTH_SHORT);
			} else if (code == 3) {
				t = Toast.makeText(getApplicationContext(), getString(R.string.FIELD_EMAIL_ERROR)+" "+getString(R.string.FIELD_ERROR_MUST_BE_UNIQUE), Toast.LENGTH_SHORT);
			} else if (code == 4) {
				t = Toast.makeText(getApplicationContext(), getString(R.string.LOGIN_UNKNOWN_ERROR), Toast.LENGTH_LONG);
			} else if (code == 5) {
				t = Toast.makeText(getApplicationContext(), getString(R.string.FIELD_USERNAME_ERROR)+" "+getString(R.string.FIELD_ERROR_MUST_BE_UNIQUE), Toast.LENGTH_SHORT);
			}

			if(t!=null) {
				t.show();
			}
		}


	}



	@Override
	public void onBackPressed() {
		// Back closes any open dialog and goes explicitly to StartActivity rather than relying on
		// the back stack.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}

		StartActivity_.intent(NewAccountActivity.this).start();
		finish();
	}

	/**
	 * Fetches both file URLs from the server config and sends each file's stored ETag as
	 * If-None-Match. A 200 response overwrites the file and stores the new ETag; any other status
	 * leaves both unchanged.
	 */
	public void downloadDatabase() {
		Log.e("","downloading DB");
		try {
			handler.post(new Runnable() {
				@Override
				public void run() {
					startDownloadSpinner();
				}
			});

			Config config = apiServer.getConfig();

			apiDB.setHeader("If-None-Match", prefs.etag().get());

			ResponseEntity<byte[]> rbytes = apiDB.downloadDatabase(config.getTrivia_db_url());

			Log.d("download", "response: " + rbytes.getStatusCode());

			if(rbytes.getStatusCode() == HttpStatus.OK) {
				Log.e("","Response OK!1"+ prefs.etag().get());

				HttpHeaders headers = rbytes.getHeaders();
				File dbDir;
				File target;

				// Only the parent of this folder is used, to build the target path.
				dbDir = getDir("databases",MODE_PRIVATE);

				// getDir("databases", MODE_PRIVATE) returns the app_databases folder, so its parent is the
				// app data folder and the file lands in <data>/databases/trivia.db, the usual
				// SQLite database location.
				target = new File(dbDir.getParentFile().getAbsolutePath() + "/databases/", "trivia.db");

				BufferedOutputStream bos = null;
				try {
					// mkdirs creates the parent folders and also an empty folder named trivia.db
					// when no file exists. The exists check then deletes that folder, or the old
					// file, so FileOutputStream can create a fresh file.
					target.mkdirs();
					if(target.exists()) {
						target.delete();
					}
					bos = new BufferedOutputStream(new FileOutputStream(target));

					bos.write(rbytes.getBody());
					bos.flush();
					// The ETag is saved only after the write and flush succeed. After an
					// IOException the old ETag remains, so the next request fetches the file
					// again.
					prefs.etag().put(headers.getETag());
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				progress.setProgress(50);
			}

			// The leaderboard keeps its own ETag, separate from the trivia database's.
			apiDB.setHeader("If-None-Match", prefs.LeaderBoardetag().get());
			ResponseEntity<byte[]> LeaderboardBytes = apiDB.downloadLeaderBoard(config.getLeaderboard_db_url());

			// save downloaded leaderboard DB to device storage.
			if (LeaderboardBytes.getStatusCode() == HttpStatus.OK) {


				Log.e("", "Response OK!" + prefs.LeaderBoardetag().get());
				HttpHeaders headers = LeaderboardBytes.getHeaders();

				File leaderBoardDir;
				File leaderBoardDB;



				leaderBoardDir = getDir("databases",MODE_PRIVATE);

				leaderBoardDB = new File (leaderBoardDir.getParentFile().getAbsolutePath() + "/databases/",
						"lb.db");

				BufferedOutputStream bos = null;
				try {
					// Same folder-then-delete sequence as for trivia.db, here for lb.db.
					leaderBoardDB.mkdirs();

					if(leaderBoardDB.exists()) {
						leaderBoardDB.delete();
					}

					bos = new BufferedOutputStream(new FileOutputStream(leaderBoardDB));

					bos.write(LeaderboardBytes.getBody());
					bos.flush();
					// As above, a failed write keeps the previous leaderboard ETag.
					prefs.LeaderBoardetag().put(headers.getETag());
				} catch (IOException e) {
					e.printStackTrace();

				} finally {
					if(bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					stopDownloadSpinner();
				}
			});

		} catch (HttpClientErrorException | HttpServerErrorException e) {
			e.printStackTrace();
		} catch (ResourceAccessException e) {
			e.printStackTrace();
		}

		// Only HTTP errors and connection failures are caught above, and proceed still runs
		// after them, so sign-up continues with whatever database files are already on disk.
		proceed();

	}

	/**
	 * Dismisses whichever dialog progress refers to at that moment.
	 */
	public void stopDownloadSpinner() {
		progress.dismiss();
	}

	/**
	 * Replaces the progress reference with a new indeterminate dialog.
	 */
	public void startDownloadSpinner() {
		progress = ProgressDialog.show(this, getString(R.string.ROUTER_READING_DATA),
				getString(R.string.PLEASE_WAIT), true);
	}

	public void checkIfReady() {
		if(eUser.getText().toString().length()>4 && (ePassword.getText().length()>4 || ePassword.getText().length()==0) && validate(emailTextView.getText().toString().replace(" ",""))) {
			saveUser.setClickable(true);
			saveUser.setAlpha(1);
		} else {
			// A disabled button is made unclickable and dimmed to 0.7 alpha.
			saveUser.setClickable(false);
			saveUser.setAlpha(0.7f);
		}
	}

	/**
	 * beforeTextChanged sees the old text and onTextChanged the new text, so the last check of
	 * each edit reflects the updated field.
	 */
	private final TextWatcher watcher1 = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
			checkIfReady();
		}
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			checkIfReady();
		}
		public void afterTextChanged(Editable s) {
		}
	};
}
