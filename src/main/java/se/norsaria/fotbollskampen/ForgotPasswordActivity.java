/*
 * Lets a user request a password reset by username or email. The send button stays dimmed and
 * unclickable until the field holds more than four characters, and this is rechecked on every text
 * change. send then hides the keyboard, and resetPassword posts the request off the UI thread. The
 * outcome is reported through the success toast or through a failure toast chosen by a numeric
 * code.
 */
package se.norsaria.fotbollskampen;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.helpers.OrmLiteQuestionHelper;

@EActivity(R.layout.activity_forgot_password)
public class ForgotPasswordActivity extends BaseABActivity {
	@ViewById
	EditText userOrMail;
	@ViewById
	Button send;
	@ViewById
	ImageView cmore;
	
	OrmLiteQuestionHelper helper;

	@AfterViews
	public void afterViews() {
		checkIfReady();
		enableHomeAsUp();
		if(!BuildConfig.FLAVOR.equals("Fotbollskampen")){
			cmore.setVisibility(View.GONE);
		}
		
		//Register TextWatchers
		userOrMail.addTextChangedListener(watcher1);
	}
	
	@Click
	public void send(){
		// Text shorter than three characters shows code 0; checkIfReady normally keeps the button
		// unclickable below five characters, so this is a second guard.
		if(userOrMail.getText().length()<3)
			failed(0);
		else{
			InputMethodManager inputMethodManager = 
					(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
			getCurrentFocus().getWindowToken(), 0);
		
			resetPassword(userOrMail.getText().toString());
		}
	}
	
	@Background
	public void resetPassword(String name){
		try {
			JSONObject json = new JSONObject();
			json.put("username_or_email", name);
			
			ResponseEntity<String> response = api.resetPassword(json.toString());
			Log.d("", "string" + response.getStatusCode().toString());
			// Only a 202 status shows the success toast; any other non-error status shows nothing.
			if(response.getStatusCode().value() == 202)
				success();
			
		} catch (HttpClientErrorException e) {
            // A 4xx reply is reported as user not found (code 2), a connection problem as code 1
            // and a 5xx reply as code 3, while a JSONException is only logged.
            failed(2);
            e.printStackTrace();
        } catch (JSONException f) {
			f.printStackTrace();
		} catch (ResourceAccessException g) {
			failed(1);
			g.printStackTrace();
		}catch (HttpServerErrorException h) {
			h.printStackTrace();
			failed(3);
		}
	}

	@UiThread
	public void success(){
		Toast toast = Toast.makeText(ForgotPasswordActivity.this,
				getString(R.string.FORGOT_PASSWORD_SUCCESS_MESSAGE), Toast.LENGTH_LONG);
		toast.show();
	}
	
	@UiThread
	public void failed(int i){
		String temp = "";
		// Maps each code to a message: 0 for bad input, 1 for no connection, 2 for user not found
		// and 3 for an unknown error; any other code leaves the text empty.
		switch (i) {
		case 0:
			temp = getString(R.string.LOGIN_WRONG_USERNAME_PASSWORD_ERROR);
			break;
		case 1:
			temp = getString(R.string.ROUTER_INTERNET_CONNECTION_ERROR);
			break;
		case 2:
			temp = getString(R.string.FORGOT_PASSWORD_ERROR_USER_NOT_FOUND);
			break;
		case 3:
			temp = getString(R.string.LOGIN_UNKNOWN_ERROR);
			break;
		default:
			break;
		}
		
		Toast toast = Toast.makeText(ForgotPasswordActivity.this, temp, Toast.LENGTH_LONG);
		toast.show();
	}
	
	//Validation for send button
	private final TextWatcher watcher1 = new TextWatcher(){
		public void beforeTextChanged(CharSequence s, int start,
		  int count, int after){
			// beforeTextChanged still sees the old text, so onTextChanged is the call that
			// reflects the edit.
			checkIfReady();
		}
		public void onTextChanged(CharSequence s, int start,
		  int before, int count){
			checkIfReady();
		}
		public void afterTextChanged(Editable s) {
		  
		}
	};
	
	public void checkIfReady(){
		// Requires at least five characters, so "abcd" keeps the button disabled and "abcde"
		// enables it; the alpha value shows which state the button is in.
		if (userOrMail.getText().toString().length()> 4){
			send.setClickable(true);
			send.setAlpha(1f);
		}
		else{
			send.setClickable(false);
			send.setAlpha(0.7f);
		}
	}
}
