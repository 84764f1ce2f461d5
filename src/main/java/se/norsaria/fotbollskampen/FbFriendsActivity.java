/*
 * Shows the signed-in user's Facebook friends who also play the game, as a list where tapping a
 * friend opens that player's profile. afterViews first sets the team's chosen background for
 * premium accounts, then binds the list and starts fetchFriends on a background thread.
 * fetchFriends waits for a Facebook access token and asks the Graph API for the friend list. It
 * then sends the collected friend ids to the game server and passes the returned players to
 * updateAdapter, which fills the list or shows the empty view on the UI thread.
 */
package se.norsaria.fotbollskampen;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.adapters.FBFriendsAdapter;
import se.norsaria.fotbollskampen.api.FKResponse;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

@EActivity(R.layout.fbfriends)
public class FbFriendsActivity extends BaseABActivity {
	
	@ViewById
	ImageView background;
	
	@Pref
	FKPreferences_ prefs;
	
	protected Dao<Team, Long> teamDao;
	protected Dao<Account, Long> accountDao;
	/**
	 * Created together with the activity, so its posted retries run on the thread that built the
	 * activity and not on the background worker.
	 */
	Handler handler = new Handler();
	
	FBFriendsAdapter adapter;

	@ViewById
	ListView fbfriends;
	
	@ViewById
	TextView emptyView;
	
	@AfterViews
	public void afterViews(){
		enableHomeAsUp();
		
		try {
			Account acc = accountDao.queryForId((long) prefs.userId().get());
			// A team id of 0 means no team has been chosen, so only premium accounts that have a
			// team get a custom background.
			if(acc.is_premium() && acc.getTeam()!=0){
				Team t = teamDao.queryForId((long) acc.getTeam());
				String filename = "";
				try {
					// Keeps the text after the last slash as the cache file name, so "a/b/bg.png"
					// gives "bg.png". With no slash, lastIndexOf returns -1 and the whole string
					// is kept. If the lookup throws, filename stays empty.
					filename = t.getSelected_background ().getImage().substring(
							t.getSelected_background().getImage().lastIndexOf('/') + 1,
							t.getSelected_background ().getImage().length());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				File cacheFile = getCacheImageFile(filename);
				
				// Prefers the locally cached copy and otherwise loads the image address itself;
				// both paths show the default background while loading and on error.
				if(cacheFile.exists()){
					Picasso.with(this).load(cacheFile).placeholder(R.drawable.background)
					.error(R.drawable.background).into(background);
				}
				else{
					Picasso.with(this).load(t.getSelected_background().getImage()).placeholder(R.drawable.background)
					.error(R.drawable.background).into(background);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		fbfriends.setAdapter(adapter);
		fetchFriends();

		
		fbfriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The application context is not an activity, so Android requires
				// FLAG_ACTIVITY_NEW_TASK to start ProfileActivity from it.
				ProfileActivity_.intent(getApplicationContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).player(adapter.getItem(position)).start();
			}
			
		});
		
		if (BuildConfig.FLAVOR.equals("Trivia40")) {
			fbfriends.setBackgroundResource(android.R.color.transparent);
		}
	}
	
	@Background
	protected void fetchFriends(){
		try {
			// Without a token, the else branch retries after 500 ms. Each retry calls fetchFriends
			// again, which goes back through the @Background dispatch.
			if (AccessToken.getCurrentAccessToken() != null) {			
				
				// executeAndWait makes the friend request synchronously on this background thread
				// instead of queuing it asynchronously.
				GraphRequest.newMyFriendsRequest(
						AccessToken.getCurrentAccessToken(),
						new GraphRequest.GraphJSONArrayCallback() {
	
							@Override
							public void onCompleted(JSONArray jsonArray,
									GraphResponse response) {
								JSONArray friendIds = new JSONArray();
								JSONObject body = new JSONObject();
								
								Log.e("FBFriends", jsonArray.toString());
								
								// Entries whose id cannot be read are logged and skipped, so
								// friendIds can be shorter than jsonArray.
								for (int i = 0; i < jsonArray.length(); i++) {
									try {
										friendIds.put(jsonArray.getJSONObject(i).getString("id"));
										Log.e("", "ids:" + friendIds.toString());
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
								}
								try {
									body.put("friends", friendIds);
									Log.e("", "temp" + body.toString());
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								// Posts a body of the form {"friends": [ids]} to the game server
								// and passes the resulting players on to the list.
								FKResponse<Player> players = api.getFacebookFriends(body.toString());
								Player[] p = players.getResults();
								updateAdapter(p);
							}
	
						}).executeAndWait();
				
			} else {
				// No Facebook session yet, try again shortly
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						fetchFriends();
					}
				}, 500);
			}

		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@UiThread
	public void updateAdapter(Player[] p) {
		Log.e("", "p length" + p.length);
		// An empty result only attaches emptyView to the list; a non-empty one hides emptyView and
		// reloads the adapter with the players.
		if(p.length==0){
			fbfriends.setEmptyView(emptyView);
		}
		else{
			emptyView.setVisibility(View.GONE);
			adapter.init(p);
			adapter.notifyDataSetChanged();
		}
	}
}
