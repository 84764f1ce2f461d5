/*
 * Edits one account field, chosen by the intent extra "type": 1 is the display name, 2 the
 * password and 3 the email. afterViews sets up the two edit fields for that type, and watcher1
 * reruns checkIfReady on each change to make the save button clickable or not. save calls
 * getAccount, which loads the local Account by the stored user id and puts the new text into it,
 * then calls updateAccount. updateAccount sends a JSON body to the server in the background. A 200
 * reply stores the account locally, shows a toast and finishes, while errors are turned into
 * failure codes that failed shows as toasts. updateBackground shows the team background for
 * premium accounts.
 */
package se.norsaria.fotbollskampen;

import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.ormlite.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

@EActivity
@OptionsMenu(R.menu.my_menu)
public class ChangeActivity extends BaseABActivity{
	
	/**
	 * Stays -1 when the intent has no "type" extra; afterViews and getAccount then skip their
	 * switches, and checkIfReady matches no case.
	 */
	int type = -1;
	/**
	 * Prefilled text of e1 for type 1, and its hint for type 3, where it serves as the current
	 * address.
	 */
	String value;
	@Pref
	FKPreferences_ prefs;

    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Account, Long> accountDao;
    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Team, Long> teamDao;
    @ViewById(R.id.background)
    ImageView background;
    @ViewById(R.id.editTextnew1)
    EditText e1;
    @ViewById(R.id.editTextnew2)
    EditText e2;
    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Player, Long> playerDao;
    @ViewById(R.id.button_save)
    Button save;
    /**
     * Set by getAccount and read later by updateAccount on a background thread, so getAccount must
     * run first.
     */
    Account acc;
    Pattern pattern;
    Matcher matcher;

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @AfterViews
    protected void afterViews(){
    	enableHomeAsUp();
    	Intent intent = getIntent();
    	type = intent.getIntExtra("type", -1);
    	value = intent.getStringExtra("value");
    	
    	// Both fields share one watcher, so a change in either field rechecks the pair.
    	e1.addTextChangedListener(watcher1);
    	e2.addTextChangedListener(watcher1);
    	// For type 1, the setText below also fires watcher1, so the check runs again with the
    	// prefilled name.
    	checkIfReady();
    	if(type != -1) {
    		switch(type) {
	    		case 1:
	    			setTitle(R.string.SETTINGS_EDIT_DISPLAY_NAME_TITLE);
	    			e1.setText(value);
	    			e2.setVisibility(View.GONE);
	    			break;
	    		case 2:
	    			setTitle(R.string.SETTINGS_EDIT_PASSWORD_TITLE);
	    			e1.setHint(R.string.SETTINGS_EDIT_PASSWORD_PLACEHOLDER);
	    			e2.setHint(R.string.SETTINGS_EDIT_PASSWORD_REPEAT_PLACEHOLDER);
                    e1.setTransformationMethod(new PasswordTransformationMethod());
                    e2.setTransformationMethod(new PasswordTransformationMethod());
	    			break;
	    		case 3:
	    			setTitle(R.string.SETTINGS_EDIT_EMAIL_TITLE);
	    			e1.setHint(value);
	    			e2.setHint(R.string.SETTINGS_EDIT_EMAIL_REPEAT_PLACEHOLDER);
                    e1.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                    e2.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
	    			break;
	    		default:
	    			// Any other type, such as 4, only clears the hints; checkIfReady has no case
	    			// for it, so save keeps the state the layout gave it.
	    			e1.setHint("");
	    			e2.setHint("");
    		}
    	}
    	updateBackground();
    }
    
    @OptionsItem(R.id.save)
    public void save(){
    	// Saves only once the readiness check has made the save button clickable.
    	if(save.isClickable())
    		getAccount();
    }
    
    @OptionsItem(android.R.id.home)
    public void getAccount(){
    	try{
            // Looks up the account whose id equals the stored user id; if none is found, acc is
            // null and the next use throws a NullPointerException, which the outer catch prints.
            acc = accountDao.queryForFirst(accountDao.queryBuilder().where().eq("id", prefs.userId().get()).prepare());
    		
    		
    		String text = e1.getText().toString().trim();
    		// e2 is read and discarded; the match between the two fields was already checked by
    		// checkIfReady before save became clickable.
    		e2.getText().toString().trim();
    		if(type != -1) {
	    		switch(type) {
	    		case 1:
	    			acc.setDisplay_name(text);
                    try{
                        // Keeps the Player row with the same id in step with the new name; a
                        // missing player gives a null, which is caught so the account update still
                        // runs.
                        Player player = playerDao.queryForId((long) prefs.userId().get().intValue());
                        player.setDisplay_name(text);
                        playerDao.createOrUpdate(player);
                    }catch (SQLException | NullPointerException e){
                        e.printStackTrace();
                    }
                    updateAccount();
	    			break;
	    		case 2:
	    			// Nothing is put into acc for a password change; updateAccount reads the new
	    			// password straight from e1.
	    			updateAccount();
	    			break;
	    		case 3:
	    			acc.setEmail(text);
	    			updateAccount();
	    			break;
	    		default:
	    		}
    		}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    }
    

    @UiThread
    protected void updateBackground() {

        try{
            Account acc = accountDao.queryForId((long) prefs.userId().get().intValue());
            // Only premium accounts with a team id other than 0 get a custom background; otherwise
            // the layout's background stays.
            if(acc.is_premium() && acc.getTeam() != 0) {
                Team team = teamDao.queryForId((long) acc.getTeam());
                String filename = "";
                try{
                    // Keeps the part after the last '/', e.g. ".../bg/stadium.png" becomes
                    // "stadium.png"; if this throws, filename stays an empty string.
                    filename = team.getSelected_background().getImage().substring(team.getSelected_background().getImage().lastIndexOf('/')+1, team.getSelected_background().getImage().length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A cached copy is loaded from disk; otherwise the remote image URL is loaded, and
                // both fall back to R.drawable.background.
                File file = getCacheImageFile(filename);
                if(file.exists()){
                    Picasso.with(ChangeActivity.this)
                            .load(file)
                            .placeholder(R.drawable.background)
                            .error(R.drawable.background)
                            .into(background);
                } else{
                    Picasso.with(ChangeActivity.this)
                            .load(team.getSelected_background().getImage())
                            .placeholder(R.drawable.background)
                            .error(R.drawable.background)
                            .into(background);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public boolean validate(final String email) {

		// The pattern is compiled again on every call and kept in the pattern and matcher fields;
		// only the boolean result is used.
		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(email);
		return matcher.matches();

	}

    
    @UiThread
    public void success(){
    	Toast.makeText(ChangeActivity.this,getString(R.string.SETTINGS_EDIT_SAVED_TOAST), Toast.LENGTH_LONG).show();
    }
    
    @Background
    public void updateAccount() {
    	try {
            // The password value is e1's raw text, not trimmed, unlike the text that getAccount
            // puts into acc.
            String body ="{\n" +
                "    " + "\"username\"" + ": " + JSONObject.quote(String.valueOf(acc.getUsername())) + ", " + "\n" +
                "    " + "\"display_name\"" + ": " + JSONObject.quote(String.valueOf(acc.getDisplay_name())) + ",  \n" +
                "    " + "\"password\"" + ": " + JSONObject.quote(e1.getText().toString()) + ",  \n" +
                "    " + "\"email\"" + ": " + JSONObject.quote(String.valueOf(acc.getEmail())) + " " + "\n" + "}";
    		if(type != 2) {
    			 // For types other than 2 the body is rebuilt without the password key, so only
    			 // name and email changes are sent.
    			 body ="{\n" +
                "    " + "\"username\"" + ": " + JSONObject.quote(String.valueOf(acc.getUsername())) + ", " + "\n" +
                "    " + "\"display_name\"" + ": " + JSONObject.quote(String.valueOf(acc.getDisplay_name())) + ",  \n" +
                "    " + "\"email\"" + ": " + JSONObject.quote(String.valueOf(acc.getEmail())) + " " + "\n" + "}";
    		}


    		// the request body holds the password when type is 2
    		if(type != 2) {
    			Log.d("", "temp: " + body);
    		}
    		ResponseEntity<String> response = api.updateAccount(body);
    		Log.d("", "statuscode:" + response.getStatusCode().toString());
    		// Only status 200 counts as success; any other status that does not throw gives
    		// neither a toast nor finish.
    		if(response.getStatusCode().value() == 200){

                try {
                    // The local row is written only after the server has accepted the change; a
                    // local SQL failure is printed, and the success toast still shows.
                    accountDao.createOrUpdate(acc);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
	    		success();
	    		finish();
	    	}

    	}catch(HttpClientErrorException | HttpServerErrorException e){

            Log.e("", "message: " + e.getResponseBodyAsString());
            try{
                // An error body containing an "email" key is reported as a non-unique email; any
                // other body, JSON or not, is reported as an unknown error.
                JSONObject errorBody =  new JSONObject(e.getResponseBodyAsString());
                // Example: an error body {"email": [...]} gives code 3, while {"detail": "..."}
                // gives code 2.
                if(errorBody.has("email")){
                    failed(3);
                } else {
                    failed(2);
                }

            } catch (JSONException j) {
                e.printStackTrace();
                e.printStackTrace();
                failed(2);
            }

    	}
    	catch(ResourceAccessException f) {
    		// A ResourceAccessException means the server could not be reached, and it is reported
    		// as code 1, the connection error.
    		f.printStackTrace();
    		failed(1);
    	}
    	
    }
    
    @UiThread
    public void failed(int i ){
    	// A code other than 1, 2 or 3 leaves the message empty, and an empty toast is still shown.
    	String message = "";
    	switch(i){
    	case 1:
    		message = getString(R.string.ROUTER_INTERNET_CONNECTION_ERROR);
    		break;
    	case 2:
    		message = getString(R.string.ROUTER_UNKNOWN_ERROR);
    		break;
    	case 3:
    		message = getString(R.string.FIELD_EMAIL_ERROR) + " " + getString(R.string.FIELD_ERROR_MUST_BE_UNIQUE);
    		break;
    	}
    	Toast toast = Toast.makeText(ChangeActivity.this, message, Toast.LENGTH_LONG);
    	toast.show();

    }
    
    @UiThread
    public void checkIfReady(){
    	switch(type) {
    	case 1:
    		// Needs more than two characters: "Al" leaves save unclickable at 0.7 alpha, while
    		// "Ali" enables it at full alpha.
    		if(e1.getText().toString().length() > 2) {
    			save.setClickable(true);
    			save.setAlpha(1);
    		}
    		else {
    			save.setClickable(false);
    			save.setAlpha(0.7f);
    		}
    		break;
    	case 2:
    		// Both password fields must match exactly, and the first must have more than two
    		// characters.
    		if(e1.getText().toString().length() > 2 && e1.getText().toString().equals(e2.getText().toString())) {
    			save.setClickable(true);
    			save.setAlpha(1);
    		}
    		else {
    			save.setClickable(false);
    			save.setAlpha(0.7f);
    		}
    		break;
    	case 3:
    		// The new email must match EMAIL_PATTERN and be typed identically in both fields.
    		if(validate(e1.getText().toString()) && e1.getText().toString().equals(e2.getText().toString())) {
    			save.setClickable(true);
    			save.setAlpha(1);
    		}
    		else {
    			save.setClickable(false);
    			save.setAlpha(0.7f);
    		}
    		break;
    	}
    	
    }
    
    /**
     * Attached to both edit fields in afterViews; only onTextChanged does any work.
     */
    private final TextWatcher watcher1 = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Re-checks whether the save button may be enabled.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	checkIfReady();

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
