/*
 * Lets the user pick a supporter team from a grid of all locally stored teams. Tapping a team asks
 * for confirmation, and then updateAccount runs in the background. It saves the team to the local
 * account, sends it to the server and loads that team's statistics. proceed then closes any
 * progress dialog, opens MainActivity and finishes this screen. The ball area and the back key
 * take the same exit without choosing a team.
 */
package se.norsaria.fotbollskampen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.adapters.GridAdapter;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

@EActivity(R.layout.activity_teams)
public class GridviewActivity extends BaseABActivity{
	
	@ViewById(R.id.grid_teams)
	GridView gridView;
	
	@ViewById(R.id.ball_layout)
	RelativeLayout ball;
	
	@ViewById(R.id.rootRelative)
	RelativeLayout root;
	
	@Pref
	FKPreferences_ prefs;
	
	protected Dao<Team, Long> teamDao;
	protected Dao<Account, Long> accountDao;
	protected Dao<FKBackground, Long> backgroundDao;
	ProgressDialog progress;

	@AfterViews
	protected void afterViews() {
		
		try {
			// Copies the DAO result into an ArrayList for GridAdapter; a SQLException leaves the
			// grid with no adapter and no listeners.
			ArrayList<Team> teams = new ArrayList<Team>(teamDao.queryForAll());
			final GridAdapter adapter = new GridAdapter(this, teams);
			gridView.setAdapter(adapter);
			
			  
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	alert(adapter.getItem(position));
			    }
			});
			
			ball.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					proceed();
				}
			});
			
		} 
		catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Background
	protected void updateAccount(int team){
		
		showProgress();
		
		try {
			Account account = accountDao.queryForId((long) prefs.userId().get());
			account.setTeam(team);
			JSONObject j = new JSONObject();
			j.put("team", team);
			// The local save comes before the network call, so the chosen team stays on the device
			// even if the server update then fails.
			Account.save(account, accountDao, backgroundDao);
			api.updateAccount(j.toString());
			
			// Statistics loading has its own try, so its errors are only logged and do not mark
			// the team as unsynced.
			try {
				if (account.getTeam() != 0){
					Config c = apiServer.getConfig();
					initTeamJson(c.getTeam_statistics_url(), account.getTeam());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} 
		catch (JSONException | SQLException | ResourceAccessException |  
				HttpClientErrorException | HttpServerErrorException e) {
			// Flags the account so the team change can be sent again later; proceed still runs
			// afterwards.
			failed();
			e.printStackTrace();
		}
		
		// Reached on success and after each caught error, so the user leaves this screen in both
		// cases.
		proceed();
	}
	
	@UiThread
	protected void proceed(){
		
		// The dialog is null when proceed comes from the ball or the back key, because
		// showProgress runs only inside updateAccount.
		if (progress != null && progress.isShowing()){
			progress.dismiss();
		}
		
		MainActivity_.intent(this).start(); 
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back leads to MainActivity instead of the previous screen.
		proceed();
	}
	
	@UiThread
	public void alert(final Team team){
		// Captured as a final int so the dialog listener can pass it to updateAccount.
		final int teamId = team.getId();
		
		Log.d("", "team: " + team.getName());
		
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setCancelable(true);
        dlgBuilder.setTitle(getString(R.string.SELECT_TEAM_CONFIRM_TITLE)+" " +team.getName());
        dlgBuilder.setMessage(R.string.SELECT_TEAM_CONFIRM_MESSAGE);

        dlgBuilder.setPositiveButton(R.string.CONFIRM_BUTTON_TITLE, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	updateAccount(teamId);
            }
        });
        // A null listener just dismisses the dialog and leaves the team unchanged.
        dlgBuilder.setNegativeButton(R.string.CANCEL_BUTTON_TITLE, null);
        dlgBuilder.show();
	}
	
	// Marks the team as not yet synced so the update can be retried later
	@Background
	public void failed(){
		try {
			Account account = accountDao.queryForId((long) prefs.userId().get());
			account.setUpdate_team(true);
			accountDao.createOrUpdate(account);
		} 
		catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@UiThread
	public void showProgress(){
		progress = ProgressDialog.show(this, "Väljer lag", "Var god vänta...", true);
	}
	
	@UiThread
	@Override
	public void showGoToPlay(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    alert.setMessage(getString(R.string.UPGRADE_ERROR_TITLE_ANDROID));
	    alert.setPositiveButton(getString(R.string.OK_BUTTON_TITLE), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	
	        	Intent intent = new Intent(Intent.ACTION_VIEW);
	        	// Opens the store page given by BuildConfig.Market.
	        	intent.setData(Uri.parse(BuildConfig.Market));
	        	startActivity(intent);
            }
        });
	    
	    AlertDialog alertDialog = alert.create();
	    alertDialog.show();
	}
}
