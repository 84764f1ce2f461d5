/*
 * Shows the terms in a web view and records acceptance in preferences. Accepting either returns a
 * result to a caller on the Facebook path or opens account creation, and declining just closes the
 * screen.
 */
package se.norsaria.fotbollskampen;

import android.webkit.WebView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import se.norsaria.fotbollskampen.helpers.FKPreferences_;

@EActivity(R.layout.activity_terms_and_condition)
public class TermsAndConditionActivity extends BaseABActivity {

    @Pref
    FKPreferences_ prefs;

    @ViewById WebView text;

    @Extra String type = "";

    @AfterViews public void AfterViews(){
        enableHomeAsUp();
        text.loadUrl("https://api.quiz-service.example//eula/");
   }

    @Click public void Accept(){
        prefs.termsAndConditionAccepted().put(true);
        // For type "facebook" the caller receives result code 1001, and any other type starts
        // NewAccountActivity_ instead.
        if(type.equals("facebook")){
            setResult(1001);
            finish();
        }
        else{
            NewAccountActivity_.intent(this).start();
        }
        // Reached on both branches, so the screen always closes after acceptance.
        finish();
    }

    @Click public void decline(){
        finish();
    }
}
