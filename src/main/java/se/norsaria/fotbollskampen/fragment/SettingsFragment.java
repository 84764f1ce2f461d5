/*
 * Settings screen fragment that shows the signed-in account and lets the user change profile
 * fields, notification and sound switches, the newsletter flag, the Facebook link and the
 * account's existence. Each resume calls getAccount, which fetches the profile in the background
 * and stores it locally; initAccAndTeam then reads the account and team back from the local DAOs
 * by the stored user id and posts refreshUI to fill the views. The notification switches save to
 * prefs and post their state to the server through update, which does nothing until refreshUI has
 * set the refreshed flag once. Facebook login results come back through onActivityResult to the
 * callback manager registered in onCreate.
 */
package se.norsaria.fotbollskampen.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;

import se.norsaria.fotbollskampen.BuildConfig;
import se.norsaria.fotbollskampen.ChangeActivity_;
import se.norsaria.fotbollskampen.FKApplication;
import se.norsaria.fotbollskampen.MainActivity;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Settings;
import se.norsaria.fotbollskampen.Objects.SocialAuth;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.StartActivity_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

@SuppressLint("NewApi")
@EFragment(R.layout.fragment_settings)
public class SettingsFragment extends BaseFragment {
	@ViewById
	ImageView background;
	@ViewById
	RelativeLayout root;
	@ViewById
    RelativeLayout relativeMail;
	@ViewById
    RelativeLayout relativePassWord;
	@ViewById
    RelativeLayout relativeShowName;
	@ViewById
	ScrollView scroll;
	@ViewById
	TextView showName;
	@ViewById
	TextView userName;
	@ViewById
	TextView mail;
	@ViewById
	TextView password;
	@ViewById
    RelativeLayout relativeFB;
	@ViewById
    TextView statusFB;
	@ViewById
    RelativeLayout relativeTeam;
	@ViewById
    TextView yourTeam;
	@ViewById
	TextView premiumTitle;
	@ViewById
	TextView premiumContent;
	@ViewById
	LinearLayout premiumHolder;
	@ViewById
	LinearLayout footer;
	@ViewById
	Switch reminder;
	@ViewById
	Switch challenge;
	@ViewById
	Switch turn;
	@ViewById
	Switch sound;
	@ViewById
	Switch matchDone;
	@ViewById
	Switch pushSound;
	@ViewById
	Switch newsLetterSwitch;
	@ViewById
	Switch comment;

	@Pref
	FKPreferences_ prefs;
	
	/**
	 * Local copy of the signed-in account. Click handlers that read it may run before the first
	 * load has set it.
	 */
	Account acc;
	Team team;
	/**
	 * Created in onCreate and fed by onActivityResult, so it links the Facebook login flow to the
	 * callback registered here.
	 */
	CallbackManager callbackManager;
	protected Dao<Account, Long> accountDao;
    protected Dao<Team, Long> teamDao;
    protected Dao<Player, Long> playerDao;
	/**
	 * Only SessionDao is used in the code shown, when deleting the account's local data.
	 */
	protected Dao<Session, Long> SessionDao, SessionsDao;
    ArrayList<Account> accounts = new ArrayList<Account>();
    ArrayList<Player> player = new ArrayList<Player>();
    ArrayList<Session> sessionlist = new ArrayList<Session>();
    /**
     * Passed to the host activity's onSectionAttached to mark which section this screen is.
     */
    int fragmentIndex = 0;

    /**
     * Becomes true at the end of the first refreshUI. Until then update() sends nothing.
     */
    boolean refreshed = false;

    /**
     * Toggled on every premium click. Its first flip sets it to false, so the first tap shows the
     * remaining days.
     */
    boolean showPremiumDate = true;
    private SimpleDateFormat premiumDateFormat = new SimpleDateFormat("dd-MM-yyyy");

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The login result only reaches the FacebookCallback if it is passed on to callbackManager
    	// here.
    	Log.d("debug", "settingsFragment onActivityResult!");
		super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The SDK is initialised before the CallbackManager is created and the LoginManager is
		// used.
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		callbackManager= CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() 
				{
		    @Override
		    public void onSuccess(LoginResult loginResult) {
		       // A successful login sends only the access token string on to fbConnect, which runs
		       // in the background. Cancel is ignored and errors are only printed.
		       fbConnect(loginResult.getAccessToken().getToken());
		    }

		    @Override
		    public void onCancel() {
		    }

		    @Override
		    public void onError(FacebookException exception) {
		        exception.printStackTrace();
		    }
		});
	}

    @AfterInject
    protected void initAccAndTeam() {
    	try {
    		acc = accountDao.queryForFirst(accountDao.queryBuilder().where().eq("id", prefs.userId().get()).prepare());
            team = teamDao.queryForFirst(teamDao.queryBuilder().where().eq("id", acc.getTeam()).prepare());
            refreshUI();
    	} catch (SQLException e) {
    		e.printStackTrace();
    	}
    }
    
	@AfterViews
	protected void afterViews() {
        sendStatistics("SettingsFragment", "");
        // Uses the stored user id as an int to pick the background for the background image view.
        setTeamBackground(accountDao, teamDao, prefs.userId().get().intValue(), background);

		// The Trivia40 flavor hides the team row, and every flavor except Fotbollskampen hides the
		// footer.
		if (BuildConfig.FLAVOR.equals("Trivia40")) {
			relativeTeam.setVisibility(View.GONE);
		}

        if (!BuildConfig.FLAVOR.equals("Fotbollskampen")){
    		footer.setVisibility(View.GONE);
    	}

		((MainActivity) getActivity()).onSectionAttached(fragmentIndex);

		relativeMail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does nothing until acc is loaded. ChangeActivity_ receives type 3 with the
                // current email as "value".
                if (acc != null) {
                    Intent intent = new Intent(getActivity(), ChangeActivity_.class);
                    intent.putExtra("value", acc.getEmail());
                    intent.putExtra("type", 3);
                    startActivity(intent);
                }
            }
        });

        relativePassWord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Password changes use type 2 and send no current value, since the password is
                // never held here.
                Intent intent = new Intent(getActivity(), ChangeActivity_.class);
                intent.putExtra("type", 2);
                startActivity(intent);
            }
        });

        relativeShowName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Display-name changes use type 1 with the current name. This also waits for acc
                // to be loaded.
                if (acc != null) {
                    Intent intent = new Intent(getActivity(), ChangeActivity_.class);
                    intent.putExtra("value", acc.getDisplay_name());
                    intent.putExtra("type", 1);
                    startActivity(intent);
                }
            }
        });

        // Shared by the four notification switches, so a change to any of them sends all four
        // values together.
        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				update();
			}
		};
		
        CompoundButton.OnCheckedChangeListener checkListenerAccount = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateAccount();
            }
        };
        
		challenge.setOnCheckedChangeListener(checkListener);
		reminder.setOnCheckedChangeListener(checkListener);
		turn.setOnCheckedChangeListener(checkListener);
		matchDone.setOnCheckedChangeListener(checkListener);
		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Sound and push-sound only change local prefs. Nothing is sent to the server.
				prefs.soundEnabled().put(isChecked);
			}
		});
		pushSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				prefs.enablePushSound().put(isChecked);
			}
		});
		comment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Saves the comments flag and then reloads the account and team, which posts
				// another refreshUI.
				prefs.enableComments().put(comment.isChecked());
				initAccAndTeam();
			}
		});
		
		newsLetterSwitch.setOnCheckedChangeListener(checkListenerAccount);
	}
	@UiThread
    protected void refreshUI() {
        Log.e("", "Refreshui");
		showName.setText(acc.getDisplay_name());
        userName.setText(acc.getUsername());
        mail.setText(acc.getEmail());
        password.setText("**********");
        if (team != null) {
        	yourTeam.setText(team.getName());
        } else {
        	yourTeam.setText(R.string.SELECT_TEAM_NO_TEAM_SELECTED);
        }

        boolean isConnected = false;
        ArrayList<SocialAuth>s = new ArrayList<>();

        Log.e("", "acc social auth size:"+acc.getSocial_auth().size());
        s.addAll(acc.getSocial_auth());
        // The account counts as linked when any social auth entry has the provider "facebook", and
        // the label then offers to disconnect.
        for(SocialAuth sa : s){
            Log.e("","sa: "+sa.getProvider());
        	if(sa.getProvider().equals("facebook"))isConnected = true;
           
        }
        if(acc.isSubscribe_to_newsletter()){
        	newsLetterSwitch.setChecked(true);
        }else{
        	newsLetterSwitch.setChecked(false);
        }

		statusFB.setText(isConnected ? R.string.SETTINGS_FACEBOOK_DISCONNECT_BUTTON_TITLE : R.string.SETTINGS_FACEBOOK_CONNECT_BUTTON_TITLE);
		// Switch states come from prefs rather than from the server. Setting them here can fire
		// the listeners attached in afterViews.
		challenge.setChecked(prefs.challengeNotification().get());
		turn.setChecked(prefs.yourTurnNotification().get());
		sound.setChecked(prefs.soundEnabled().get());
		comment.setChecked(prefs.enableComments().get());
        reminder.setChecked(prefs.reminderNotification().get());
        matchDone.setChecked(prefs.gameEndedNotification().get());
        pushSound.setChecked(prefs.enablePushSound().get());
		// The premium row shows only for premium accounts. A null expiration date means a
		// permanent premium and shows that text instead of a date.
		premiumHolder.setVisibility(acc.is_premium() ? View.VISIBLE : View.GONE);
		if (acc.is_premium()) {
			if (acc.getPremium_expiration_date() != null) {
				premiumContent.setText(premiumDateFormat.format(acc.getPremium_expiration_date()));
			} else {
				premiumContent.setText(R.string.SETTINGS_PREMIUM_PERMANENT);
			}
		}
        // Set last, so update() stays silent until the views hold the stored values.
        refreshed = true;

	}

	@Override
	public void onResume() {
		super.onResume();
		getAccount();
	}

    @Click(resName = "premiumHolder")
    protected void premiumClicked() {
        // Permanent premium has no date, so clicks then change nothing.
        if (acc.getPremium_expiration_date() != null) {
        	showPremiumDate = !showPremiumDate;
            long now = Calendar.getInstance().getTimeInMillis();
            long expiration = acc.getPremium_expiration_date().getTime();
            // Integer division drops the remainder: 36 hours left gives 129,600,000 ms, which is 1
            // day and uses the singular text; 3.5 days gives 3 and the plural. Zero or negative
            // values also use the singular text, since only counts above 1 are plural.
            long days = (expiration - now) / 1000 / 60 / 60 / 24;
            String s;
            if (days > 1) {
                s = days + " " + getString(R.string.SETTINGS_PREMIUM_DAYS_PLURAL);
            } else {
                s = days + " " + getString(R.string.SETTINGS_PREMIUM_DAYS_SINGULAR);
            }
            premiumTitle.setText(showPremiumDate ? R.string.SETTINGS_PREMIUM_ACTIVE_UNTIL : R.string.SETTINGS_PREMIUM_ACTIVE_FOR);
            premiumContent.setText(showPremiumDate ? premiumDateFormat.format(acc.getPremium_expiration_date()) : s);
        }
    }

    @Click(resName = "relativeFB")
    protected void facebookClick() {
        if (acc == null) {
            return;
        }

        // Uses the same Facebook check as refreshUI, on the current acc.
        boolean isConnected = false;
        ArrayList<SocialAuth>s = new ArrayList<>();

        s.addAll(acc.getSocial_auth());
        for(SocialAuth sa : s){
            Log.e("","sa: "+sa.getProvider());
            if(sa.getProvider().equals("facebook")) {
                isConnected = true;
            }
        }
		if (!isConnected) {
			// Connect facebook
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_friends"));
			// The label changes at once, before the login result arrives. Only onSuccess goes on
			// to fbConnect.
			statusFB.setText(getString(R.string.SETTINGS_FACEBOOK_DISCONNECT_BUTTON_TITLE));
		} else {
			// Disconnect facebook
			LoginManager.getInstance().logOut();
			fbDisconnect();
			statusFB.setText(R.string.SETTINGS_FACEBOOK_CONNECT_BUTTON_TITLE);


		}

	}

	@Background
	public void fbDisconnect() {
		try {
			// The returned account replaces the local row. initAccAndTeam then reloads it and
			// redraws the Facebook label. Any failure is only printed, so the label keeps its
			// optimistic text.
			Account acc = api.deleteFacebookConnection();
				accountDao.createOrUpdate(acc);
				initAccAndTeam();
			} catch (Exception e) {
				e.printStackTrace();
			}

	}

	@Background
	public void fbConnect(String token) {
		try {
			// The server receives the token as a JSON object {"access_token": token}.
			JSONObject json = new JSONObject();
			json.put("access_token", token);
			Account acc = api.facebookConnect(json.toString());
			accountDao.createOrUpdate(acc);
            initAccAndTeam();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Background
	public void update(){
		// Writes the four switch states to prefs, then reads them back as 1 or 0 for the JSON
		// body. If the request fails, the prefs still keep the new values and the error is only
		// printed.
		if(refreshed){
			prefs.challengeNotification().put((challenge.isChecked()));
			prefs.reminderNotification().put(reminder.isChecked());
			prefs.yourTurnNotification().put(turn.isChecked());
			prefs.gameEndedNotification().put(matchDone.isChecked());
			
			JSONObject json = new JSONObject();
			String result;
			try {
				json.put("notification_challenge", prefs.challengeNotification().get() ? 1 : 0 );
				json.put("notification_your_turn", prefs.yourTurnNotification().get() ? 1 : 0);
				json.put("notification_reminder", prefs.reminderNotification().get() ? 1 : 0);
				json.put("notification_game_ended", prefs.gameEndedNotification().get() ? 1 : 0);
				result = apiServer.setSettings(json.toString());
				Log.d("", "json: "+json.toString());
				Log.d("", "result: "+result);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void updateAccount(){
		// Runs synchronously on the thread that calls it. The local acc is changed before the
		// request, and it is not rolled back if the request fails.
		acc.setSubscribe_to_newsletter(newsLetterSwitch.isChecked());
		JSONObject j = new JSONObject();
		try {
			j.put("subscribe_to_newsletter",acc.isSubscribe_to_newsletter());
			api.updateAccount(j.toString());
		} catch (RestClientException | JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Click(resName = {"mcrquitbutton", "imageViewMessage"})
	public void deleteButton(){
		// A cancellable confirmation dialog. Only the OK button goes on to deleteAccount, and
		// Cancel just closes the dialog.
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
		dlgBuilder.setCancelable(true);
		dlgBuilder.setMessage(R.string.SETTINGS_ACCOUNT_DELETION_CONFIRM_ALERT_MESSAGE);
		dlgBuilder.setPositiveButton(R.string.OK_BUTTON_TITLE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteAccount();
			}
		});
		dlgBuilder.setNegativeButton(R.string.CANCEL_BUTTON_TITLE, null);
		dlgBuilder.show();
	}
	
	@Background
	public void deleteAccount(){
		
		try{
			ResponseEntity<String> re = api.deleteAccount();
			Log.d("", "delete: "+re.getStatusCode());
			// Only a 204 reply clears local state. Any other status code returns without a change.
			if (re.getStatusCode().value() == 204) {
				FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
				try {
					// Removes the user id, token and last-refresh prefs and blanks the app-wide
					// token. It then deletes the current account and every local player and
					// session row.
					prefs.userId().remove();
					prefs.token().remove();
					prefs.lastRefresh().remove();
					FKApplication.TOKEN = "";
					accounts.addAll(accountDao.queryForAll());
					player.addAll(playerDao.queryForAll());
					sessionlist.addAll(SessionDao.queryForAll());
					accountDao.delete(acc);
					playerDao.delete(player);
					SessionDao.delete(sessionlist);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (Profile.getCurrentProfile() != null) {
					LoginManager.getInstance().logOut();
				}
			// CLEAR_TOP plus finish() takes the user back to the start screen and leaves this
			// activity off the stack.
			Intent intent = new Intent(getActivity().getApplicationContext(), StartActivity_.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().finish();
		}
		} catch(ResourceAccessException f){
			f.printStackTrace();
		} catch(HttpClientErrorException g){
			failed();
			g.printStackTrace();

		} catch(HttpServerErrorException h){
			h.printStackTrace();
		}
	}
	@UiThread
	public void failed(){
		// Called from a background thread through @UiThread, so the toast is posted to the main
		// thread.
		Toast toast = Toast.makeText(getActivity(), R.string.ROUTER_INTERNET_CONNECTION_ERROR, Toast.LENGTH_LONG);
		toast.show();
	}
	
	@Background
	public void getSettings(){
		try {
			Settings mySettings = apiServer.getSettings();
			// Copies the server's four notification flags into prefs and then calls update. That
			// call sends them back only if refreshed is already true.
			prefs.challengeNotification().put(mySettings.getNotification_challenge_boolean());
			prefs.gameEndedNotification().put(mySettings.getNotification_game_ended_boolean());
			prefs.reminderNotification().put(mySettings.getNotification_reminder_boolean());
			prefs.yourTurnNotification().put(mySettings.getNotification_your_turn_boolean());
			update();
		} catch (ResourceAccessException | HttpServerErrorException | HttpClientErrorException e) {
			e.printStackTrace();
		}
	}
	
	@Background
	public void getAccount(){
		try {
			// Fetches the profile and stores it locally. initAccAndTeam runs even when the fetch
			// fails, so the screen then shows whatever account row is already stored.
			Account temp = api.getMyProfile();
			accountDao.createOrUpdate(temp);
		} catch (SQLException | ResourceAccessException | HttpServerErrorException
				| HttpClientErrorException e) {
			e.printStackTrace();
		}
		initAccAndTeam();
	}
}
