/*
 * Shows the about page: once views are bound it logs a statistics event, hides the footer outside
 * one build flavor, loads the team background and fetches the page HTML, which init extends with
 * font CSS and loads into the WebView. The fetch and the load are split into getwebView and init
 * so AboutFragment_ can run them on a background thread and on the UI thread, with webData passing
 * the HTML between them. Mailto links become an email send intent.
 */
package se.norsaria.fotbollskampen.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.j256.ormlite.dao.Dao;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.BuildConfig;
import se.norsaria.fotbollskampen.MainActivity;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

public class AboutFragment extends BaseFragment {

	/**
	 * Section index reported to MainActivity; stays 0 unless the fragmentIndex argument is set.
	 */
	int fragmentIndex = 0;
	ImageView background;
	WebView web;
	ScrollView scroll;
	FKPreferences_ prefs;
	protected Dao<Account, Long> accountDao;
	protected Dao<Team, Long> teamDao;
	LinearLayout footer;
	String webData;

	
	protected void afterViews() {
		
		sendStatistics("AboutFragment", "");
		
		if (!BuildConfig.FLAVOR.equals("Fotbollskampen")) {
			footer.setVisibility(View.GONE);
		}
		// Runs off the UI thread in AboutFragment_, so the image arrives after this method
		// returns.
		setTeamBackground(accountDao, teamDao, prefs.userId().get(), background);
		getwebView();
		
		((MainActivity) getActivity()).onSectionAttached(fragmentIndex);
		
		WebViewClient webViewClient = new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {

	                if (url.startsWith("mailto:")) {
	                        try {
	                                // Strips the scheme so the intent gets a bare address, e.g.
	                                // mailto:name@host becomes name@host.
	                                url = url.replace("mailto:", "");
	                                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	                                emailIntent.setType("message/rfc822");
	                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { url });
	                                startActivity(emailIntent);
	                                return true;
	                        } catch (ActivityNotFoundException e) {
	                                e.printStackTrace();
	                                // Returning false lets the WebView handle the link itself when
	                                // no app can send email.
	                                return false;
	                        }
	                } else {
	                        return false;
	                }
	        }
		};
		web.setWebViewClient(webViewClient);
		
	}

	// Run on a background thread by AboutFragment_
	public void getwebView() {
		try {

			ResponseEntity<String> page = api.getAboutUs();
			webData = page.getBody();
			// Reached only after a successful fetch; on a network or HTTP error the WebView stays
			// empty.
			init();
		} catch (ResourceAccessException | HttpClientErrorException | HttpServerErrorException e) {
			
			e.printStackTrace();
		}
	}
	
	// Run on the UI thread by AboutFragment_
	public void init() {
		
		String fontCSS = "\n" + 
						"<style type=\"text/css\">\r\n" + 
						"\t@font-face {font-family: 'robotoRegular'; src: url('fonts/regular.ttf');}\r\n" + 
						"\t@font-face {font-family: 'robotoMedium'; src: url('fonts/medium.ttf');}\r\n" + 
						"\tbody {font-size: 10pt font-family: 'robotoRegular';} \r\n" + 
						"\th1, h2, h3, h4 { font-size: 15pt; font-family: 'robotoMedium';}\r\n" + 
						"\tp { font-family: 'robotoRegular';}\r\n" + 
						"</style>";
		// Insert the font styles right after the opening head tag
		Pattern pattern = Pattern.compile("<head[\\w \"=]*>");
		Matcher matcher = pattern.matcher(webData);
		if(matcher.find()) {
			// end() is just past the closing '>', e.g. 6 for <head>; a tag holding characters
			// outside word, space, quote and equals, such as a hyphen, does not match and the CSS
			// is left out.
			int headIndex = matcher.end();
			webData = webData.substring(0, headIndex) + fontCSS + webData.substring(headIndex);
		}
		
		Log.d("debug", webData);
				
		// The asset base URL lets fonts/regular.ttf in the CSS resolve to the app's assets. The view
		// is gone when the user left the screen before the page arrived.
		if (web != null)
			web.loadDataWithBaseURL("file:///android_asset/", webData, "text/html", "utf-8", null);
	}


}
