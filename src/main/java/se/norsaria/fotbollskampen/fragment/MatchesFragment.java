/*
 * Shows the signed-in account's matches as a sectioned, pull-to-refresh list and keeps the local
 * ORMLite session table in step with the server. fetchNewData runs in the background: it pulls
 * open sessions and finished results, deletes local rows the server no longer lists, then
 * reconciles or inserts each server session in one batch and uploads rounds the server lacks.
 * loadDataFromDB then reads the rows back, sorts them by state and date, and hands the list plus
 * section start positions to the adapter. The list header switches between a start-match button
 * and a first-time panel. onResume registers the broadcast receiver, refreshes when data is stale
 * and may download the question database; onPause undoes the receiver and cancels any running
 * fetch.
 */
package se.norsaria.fotbollskampen.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.comscore.analytics.comScore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.ctrlplusz.anytextview.AnyButton;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.concurrent.Callable;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;

import se.norsaria.fotbollskampen.ActiveMatchActivity_;
import se.norsaria.fotbollskampen.BuildConfig;
import se.norsaria.fotbollskampen.FKApplication;
import se.norsaria.fotbollskampen.MainActivity;
import se.norsaria.fotbollskampen.NewMatchActivity_;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Answer;
import se.norsaria.fotbollskampen.Objects.CategoryData;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.FkUrl;
import se.norsaria.fotbollskampen.Objects.Guess;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.PlayerServer;
import se.norsaria.fotbollskampen.Objects.PlayerStatistics;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.Objects.QuestionServer;
import se.norsaria.fotbollskampen.Objects.Round;
import se.norsaria.fotbollskampen.Objects.RoundHasCategory;
import se.norsaria.fotbollskampen.Objects.RoundServer;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.PremiumActivity_;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.adapters.MatchAdapter;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.SimpleCrypto;

//noinspection deprecation
public class MatchesFragment extends BaseFragment{

	/**
	 * Receives the sorted sessions and section positions in updateAdapter. The list's position 0
	 * is the header, so list positions are one ahead of adapter positions.
	 */
	MatchAdapter adapter;

    Context context;
	
	/**
	 * Carries at most one header (bigHeader, replaced by the two setHeader methods) and one or two
	 * footers added in afterViews.
	 */
	@ViewById(R.id.listView) 
	ListView listView;
    /**
     * Pulling down calls fetchNewData. The background methods change its spinner only through
     * handler posts, wrapped in NullPointerException catches.
     */
    @ViewById(R.id.swipe_container)SwipeRefreshLayout swipeLayout;
    /**
     * Passed to setTeamBackground in afterViews.
     */
    ImageView background;

    @ViewById
    LinearLayout emptyView;


    LinearLayout getPremium;

    ImageView banner;

	PlayerStatistics playerstats;
	/**
	 * Passed to MainActivity.onSectionAttached when the views are ready.
	 */
	int fragmentIndex=0;

	// instances to database
	protected Dao<Session, String> sessionDao;
    protected Dao<Account, Long> accountDao;
    protected Dao<Player, Long> playerDao;
    protected Dao<Team, Long> teamDao;
    protected Dao<Question, Long> questionDao;
    protected Dao<Answer, Long> answerDao;
    protected Dao<Level, Long> levelDao;
    protected Dao<RoundHasCategory, Long> roundCategoryDao;

	/**
	 * Local rows for the current account, reloaded at the start of each fetch. The batch callable
	 * looks up server sessions by id in this list and edits its entries in place before saving
	 * them.
	 */
	ArrayList<Session> sessionDB = new ArrayList<Session>();
	/**
	 * Rounds found locally but missing on the server for one session. The list is cleared per
	 * session, and a copy is passed to upload so later clears do not touch rounds already handed
	 * over.
	 */
	ArrayList<Round> notUploadedRounds = new ArrayList<Round>();

	SimpleDateFormat sdf=new SimpleDateFormat("dd-MM-yyyy");

    /**
     * The blocking dialog shown by showAlert(true) during a database download and dismissed by
     * showAlert(false).
     */
    ProgressDialog progress;

    /**
     * Shared preferences read throughout: userId selects the account, and firstTime,
     * firstViewActive, refresh, lastRefresh and updateDrawer steer header choice and refresh
     * timing.
     */
    @Pref
    FKPreferences_ prefs;

    /**
     * True while fetchNewData runs. The broadcast receiver checks it so a push message does not
     * start a second fetch on top of a running one.
     */
    boolean fetching = false;

    /**
     * Guards downloadDatabase so two resumes in quick succession do not start two downloads.
     */
    private boolean downloading = false;	

    /**
     * The header currently in the list, kept so the next setHeader call can remove exactly this
     * view before adding its replacement.
     */
    private View bigHeader;


    /**
     * Runs once the injected views exist. It adds footers, sets the title and swipe behaviour,
     * chooses the header, routes item clicks and then fills the list from the database before any
     * network fetch.
     */
    protected void afterViews() {
        // One build flavor gets an extra footer layout. Its selectable flag is false, so tapping
        // it does nothing.
        if(BuildConfig.FLAVOR.equals("Fotbollskampen")) {
            LayoutInflater inflater = ( LayoutInflater )getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerView = inflater.inflate( R.layout.footer_layout, listView, false);
            listView.addFooterView(footerView, null, false);
        }
        ((MainActivity) getActivity()).onSectionAttached(
                fragmentIndex);
        // A missing account or any lookup error only leaves the action bar title unchanged.
        try {
            Account acc = accountDao.queryForId((long) prefs.userId().get());
            ((MainActivity)getActivity()).setActionBarTitle(acc.getDisplay_name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchNewData();
            }
        });
        swipeLayout.setColorSchemeResources(R.color.quiz_button_play, R.color.quiz_button_play_pressed);

        // Calculate ActionBar height
        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        // Reads the theme's action bar height in pixels, falling back to 0 if the attribute is
        // absent. The array must be recycled right after.
        int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        // Set the top margin
        int extraOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        // The spinner starts 12 dp down and is pulled to 12 dp below the action bar, so it is not
        // hidden behind the bar.
        swipeLayout.setProgressViewOffset(true, extraOffset, mActionBarSize + extraOffset);

        if(!prefs.firstTime().get()){
            setHeaderToStandard();
        }else{
            setHeaderToFirstTime();
        }
        // Flavors without the footer layout get a blank spacer footer of listview_header_padding
        // height instead, so the last row can scroll clear of the bottom edge.
        if(listView.getFooterViewsCount() == 0){
            View v = new View(getActivity());
            v.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.listview_header_padding)));
            listView.addFooterView(v);
        }
        // The adapter's clear-history button asks for confirmation. Only the positive button runs
        // clearHistory, and cancel or back just closes the dialog.
        adapter.setOnClearHistoryListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
                dlgBuilder.setCancelable(true);
                dlgBuilder.setMessage(R.string.GAME_LIST_DELETE_ALL_QUESTION);
                dlgBuilder.setPositiveButton(R.string.DELETE_ALL_BUTTON_TITLE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearHistory();
                    }
                });
                dlgBuilder.setNegativeButton(R.string.CANCEL_BUTTON_TITLE, null);
                dlgBuilder.show();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Subtracts one because the header view occupies list position 0 and the adapter
                // does not count it. A null item is ignored.
                final Session result=(Session)adapter.getItem(position-1);
                if (result != null) {
                    // A CHALLENGE opens the accept/decline dialog and a WAITING one opens the
                    // cancel/delete dialog. Every other state opens the match screen and passes
                    // the clicked row to adapter.resetCount.
                    if(result.getState_context().equals("CHALLENGE")){
                        showInviteDialog(result);
                    }else if(result.getState_context().equals("WAITING")){
                        showDeleteInvite(result);
                    }else{
                        ActiveMatchActivity_.intent(getActivity()).session(result).start();
                        adapter.resetCount(view);
                    }
                }

            }
        });
        setTeamBackground(accountDao, teamDao, prefs.userId().get(), background);

        // Fills the list from local rows straight away; fresh server data arrives later through
        // onResume or a pull.
        loadDataFromDB();

        // Only one flavor asks for newsletter consent here.
        if(BuildConfig.FLAVOR.equals("Trivia40")){
            askForMail();
        }


    }
    /**
     * Bound to the looper of the thread that builds the fragment. Background methods post spinner
     * changes through it instead of touching the view from their own thread.
     */
    private Handler handler=new Handler();
	
	/**
	 * On a background thread, removes this account's ENDED rows locally and then asks the server
	 * to drop old sessions. If the server call throws, the local rows are already gone and the
	 * reload is skipped. A later fetch can store them again, because server results are saved as
	 * ENDED sessions.
	 */
	@Background
	protected void clearHistory()
	{
		try
		{
			DeleteBuilder<Session, String> dBuilder = sessionDao.deleteBuilder();
			dBuilder.where().eq("state_context", "ENDED").and().eq("account_id", prefs.userId().get());
			dBuilder.delete();
            ResponseEntity<String> status = apiServer.deleteOldSessions();
            Log.d("", "status: " + status.getStatusCode().toString());
			loadDataFromDB();
			fetchNewData();

		}catch (SQLException | ResourceAccessException | HttpServerErrorException | HttpClientErrorException e)
		{
			e.printStackTrace();
		}
	}


    /**
     * The "fetch" id lets onPause cancel this task with BackgroundExecutor.cancelAll. Order: show
     * spinner, restore token, push a pending team change, download sessions and results, drop
     * stale local rows, reconcile in a batch, stamp the refresh time, hide spinner, reload the
     * list.
     */
    @Background(id = "fetch")
	protected void fetchNewData()
	{

		fetching=true;
        try {
            // A pull gesture has already started the spinner, so it is only scheduled, 500 ms
            // later, when the fetch was started some other way.
            if (!swipeLayout.isRefreshing()) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            swipeLayout.setRefreshing(true);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                    }
                }, 500);
            }

        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
        }

        // An empty in-memory token is replaced by decrypting the stored one. Failure is only
        // logged and the requests below still run.
        if(FKApplication.TOKEN.isEmpty())
		{
			Log.d("","Setting token");
			try {
				FKApplication.TOKEN= SimpleCrypto.decrypt(prefs.token().get());
			} catch (Exception e) {
			 	e.printStackTrace();
			}
		}
		// Cleared before the work so that onResume's refresh-flag check does not ask for another
		// fetch because of the same request.
		prefs.refresh().put(false);
		try
		{
			// When the account is marked as needing a team update, its JSON is sent to the server.
			// Errors from that call, and a missing account, are logged and do not stop the session
			// download.
			Account acc= accountDao.queryForId((long) prefs.userId().get());
            if (acc.isUpdate_team()) {
                try {
                    Log.e("", "setting team");
                    ObjectMapper mapper = new ObjectMapper();
                    api.updateAccount(mapper.writeValueAsString(acc));
                } catch (HttpClientErrorException e) {
                    e.printStackTrace();
                    acc.setUpdate_team(false);
                } catch (ResourceAccessException | HttpServerErrorException | NullPointerException e) {
                    e.printStackTrace();
                }
            }


		} catch (SQLException | JsonProcessingException | NullPointerException e1) {
			Log.d("", "failed to update");
			e1.printStackTrace();
		}
		try {
			
            // Open sessions and finished results are merged into one list. Results are forced to
            // ENDED and finished, so the code below treats both kinds alike.
            final ArrayList<Session> sessions= apiServer.getSessions();
            ArrayList<Session> results= apiServer.getSessionResults();
            for (Session s : results){
                s.setState_context("ENDED");
                s.setFinished(true);
                sessions.add(s);
            }

          Log.d("", "sessions" + sessions.toString());
          // Reloads this account's rows. A failed query leaves the list empty, so no local row is
          // deleted below and every server session is treated as new.
          sessionDB.clear();
          try {
              sessionDB.addAll(sessionDao.query(sessionDao.queryBuilder().where().eq("account_id", prefs.userId().get()).prepare()));
          } catch (Exception e) {
              e.printStackTrace();
          }

          boolean matched;
          // First pass: any local row whose id is absent from the merged server list is deleted.
          // Inside the same loop, each unfinished server session where both players have six guess
          // groups is ended through getFinishedSession and written back.
          for (Session s : sessionDB)
          {

              matched=false;
              for (Session s1 : sessions)
              {
                  if (s1.getId().equals(s.getId()))
                  {
                      Log.e("", "matched");
                      matched = true;
                  }
                  if(!s1.isFinished()){
                      boolean me=false;
                      boolean op=false;
                      for(PlayerServer p : s1.getPlayers()){
                          // Six guess groups for a player is the completion test used here and in
                          // upload. The current user's complete entry sets me and any other
                          // complete entry sets op.
                          if(p.getId() == prefs.userId().get() && p.getGuesses().size()==6){
                              me =true;
                          }else if(p.getGuesses().size()==6){
                              op =true;
                          }
                      }
                      if(me && op){
                          s1=getFinishedSession(s1);
                          sessionDao.update(s1);
                      }
                  }
              }
              if (!matched)
              {
                  sessionDao.delete(s);
                  Log.e("", "deleting match");
              }
          }

                // Runs the whole reconciliation through ORMLite's callBatchTasks so the many
                // createOrUpdate calls are grouped into one batch. Any exception escaping the
                // callable goes to the outer catch, and the refresh time is still recorded.
                sessionDao.callBatchTasks(new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {

                        for (Session t : sessions)
                        {
                            // Set only when a local row with the same id also has an equal updated
                            // stamp. If the stamps differ, matched stays false and the server copy
                            // also goes through the new-session path after the loop, where it is
                            // written with createOrUpdate.
                            boolean matched = false;
                            for (int i = 0; i < sessionDB.size(); i++)
                            {//match between sessiondb and server session
                                if (sessionDB.get(i).getId().equals(t.getId()))
                                {
                                    Account acc=null;

                                    try {
                                        // A session the server reports finished but the local row
                                        // does not is switched to ENDED with the server's score
                                        // and result. The drawer stats are refreshed at most once
                                        // per session, guarded by drawerUpdated.
                                        if(t.isFinished()){
                                                if(!sessionDB.get(i).isFinished()){
                                                    Log.e("","updating to ended");
                                                    sessionDB.get(i).setState_context("ENDED");
                                                    sessionDB.get(i).setFinished(true);
                                                    sessionDB.get(i).setScore(t.getScore());
                                                    sessionDB.get(i).setResult(t.getResult());
                                                    Log.e("","result: " + t.getResult());
                                                    try {
                                                        acc=accountDao.queryForId((long)prefs.userId().get());
                                                    } catch (SQLException e) {
                                                        e.printStackTrace();
                                                    }
                                                    if(!sessionDB.get(i).isDrawerUpdated()){
                                                        updateDrawer(sessionDB.get(i),acc);
                                                        t.setDrawerUpdated(true);
                                                        sessionDB.get(i).setDrawerUpdated(true);
                                                        sessionDao.createOrUpdate(sessionDB.get(i));
                                                    }
                                                    sessionDao.createOrUpdate(sessionDB.get(i));
                                                }


                                        }else{
                                            // For an unfinished session, p1 is the current user's
                                            // entry and p2 the other player. If both have six
                                            // guess groups, the session is ended on the server. A
                                            // missing player makes the size check throw, and that
                                            // is caught.
                                            PlayerServer p1=null;
                                            PlayerServer p2=null;
                                            try {
                                                for (PlayerServer p : t.getPlayers()) {
                                                    if (p.getId() == prefs.userId().get()) {
                                                        p1 = p;
                                                    } else {
                                                        p2 = p;
                                                    }
                                                }

                                                if (p1.getGuesses().size() == 6 && p2.getGuesses().size() == 6) {
                                                    t = getFinishedSession(t);
                                                }
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }

                                    Log.e("","session state: "+sessionDB.get(i).getState_context());
                                    Log.e("", "sessionDB updated: " + sessionDB.get(i).getUpdated() + " - " + t.getUpdated());
                                    // Equal updated stamps count as already in sync, so only the
                                    // unread comment count is copied before saving.
                                    if (sessionDB.get(i).getUpdated() == t.getUpdated())
                                    {
                                        matched = true;
                                        sessionDB.get(i).setUnread_comments(t.getUnread_comments());
                                        sessionDao.createOrUpdate(sessionDB.get(i));

                                    }
                                    notUploadedRounds.clear();
                                    Log.e("", "Checking for flagged rounds");
                                    if (sessionDB.get(i).getGenerated_rounds() != null)
                                    {
                                        if(notUploadedRounds.size()!=0)
                                        {
                                            upload(new ArrayList<>(notUploadedRounds), sessionDB.get(i));
                                            continue;
                                        }
                                        else
                                        {
                                            // A changed server stamp means the server has news, so
                                            // generated rounds are rebuilt from the server rounds
                                            // and the new stamp is stored.
                                            if (t.getUpdated() != sessionDB.get(i).getUpdated())
                                            {
                                                Log.e("", "not updated");
                                                sessionDB.get(i).setGenerated_rounds(addMissingRounds(t));
                                                sessionDB.get(i).setUpdated(t.getUpdated());
                                            }
                                            else
                                            {
                                                // With equal stamps, the current user's guess groups
                                                // are counted locally and on the server. If the
                                                // local count is higher, those trailing rounds never
                                                // reached the server.
                                                int mySession=0;
                                                int serverSession=0;
                                                for(PlayerServer p : sessionDB.get(i).getPlayers())
                                                {
                                                    if(p.getId()==prefs.userId().get())
                                                    {
                                                        for(ArrayList<Guess> g : p.getGuesses())
                                                        {
                                                            mySession++;
                                                        }
                                                    }
                                                }
                                                for(PlayerServer p : t.getPlayers())
                                                {
                                                    if(p.getId()==prefs.userId().get())
                                                    {
                                                        for(ArrayList<Guess> g : p.getGuesses())
                                                        {
                                                            serverSession++;
                                                        }
                                                    }
                                                }
                                                if(mySession>serverSession)
                                                {
                                                    // The missing rounds are taken from the end of the
                                                    // generated list, oldest first. For example, 5
                                                    // generated rounds with local 4 and server 2 give
                                                    // diff 2, which adds index 3 and then index 4 before
                                                    // upload.
                                                    int diff=mySession-serverSession;
                                                    Log.e("","diff: "+diff);
                                                    for(;diff>0;diff--)
                                                    {
                                                        notUploadedRounds.add(sessionDB.get(i).getGenerated_rounds().get(sessionDB.get(i).getGenerated_rounds().size()-diff));
                                                    }
                                                    Log.e("","notupploadedrounds siiize"+notUploadedRounds.size());
                                                    upload(new ArrayList<>(notUploadedRounds), sessionDB.get(i));
                                                    // Continue moves on to the next local index. matched
                                                    // keeps its value, so the server copy can still be
                                                    // written by the new-session path after the loop.
                                                    continue;
                                                }

                                            }
                                        }
                                    }
                                    Log.e("", "not new");
                                    // Rounds are rebuilt when none were generated but the row has
                                    // server rounds, or when the server now has more rounds than
                                    // were generated.
                                    if (sessionDB.get(i).getGenerated_rounds() == null)
                                    {
                                        if (sessionDB.get(i).getRounds().size() != 0)
                                        {
                                            sessionDB.get(i).setGenerated_rounds(addMissingRounds(t));
                                        }
                                    }
                                    else if (t.getRounds().size() > sessionDB.get(i).getGenerated_rounds().size())
                                    {
                                        sessionDB.get(i).setGenerated_rounds(addMissingRounds(t));
                                    }
                                    // Tags the row with the current account so the account-scoped
                                    // queries in this fragment find it.
                                    sessionDB.get(i).setAccount_id(prefs.userId().get());


                                        // An ENDED state is never overwritten here; any other
                                        // state is recomputed from the server copy.
                                        if (((sessionDB.get(i).getState_context() == null)) || (!sessionDB.get(i).getState_context().equals("ENDED")))
                                        {
                                            sessionDB.get(i).setState_context(checkStateContext(t));
                                        }


                                    // A challenge where the other player's status is 2 is removed
                                    // on the server and locally. deleteSession also starts another
                                    // fetch.
                                    if (sessionDB.get(i).getState_context().equals("CHALLENGE"))
                                    {
                                        if (checkForRemoval(sessionDB.get(i)))
                                        {
                                            deleteSession(sessionDB.get(i));
                                            continue;
                                        }
                                    }
                                    // The sort in loadDataFromDB reads modified on every row, so a
                                    // missing date is filled with the current time.
                                    if (sessionDB.get(i).getModified() == null)
                                    {
                                        Calendar c = Calendar.getInstance();
                                        sessionDB.get(i).setModified(c.getTime());
                                    }
                                    if (sessionDB.get(i).getState() == null)
                                    {
                                            sessionDB.get(i).setState("ongoing");
                                    }
                                    else{
                                            Log.e("","state: "+sessionDB.get(i).getState());
                                        }

                                    sessionDao.createOrUpdate(sessionDB.get(i));
                                    // Ids are unique, so scanning stops at the first local row
                                    // with this id.
                                    break;
                                }
                            }

                            // New-session path. It is reached for server sessions with no local
                            // row, and also for those whose local row had a different updated
                            // stamp.
                            if (!matched)
                            {
                                Log.e("","not matched");
                                for (PlayerServer s : t.getPlayers())
                                {
                                    // Players not yet stored are downloaded along with their
                                    // category statistics from the configured statistics URL, so
                                    // the list can show them.
                                    if (playerDao.queryForId((long) s.getId()) == null)
                                    {
                                        try {
                                            Config c=apiServer.getConfig();
                                            Player p = api.getPlayer(s.getId());
                                            playerDao.create(p);

                                            String json=downloadJson(c.getStatistics_url(), p.getId());
                                            ObjectMapper mapper = new ObjectMapper();
                                            CategoryData catUser= mapper.readValue(json, CategoryData.class);
                                            catUser.setUserId(p.getId());
                                            setCategoryData(catUser);
                                        }catch (RestClientException f){
                                            // A client error whose message contains 406 triggers
                                            // showGoToPlay. Every other error only skips storing
                                            // that player.
                                            if(f.getMessage().contains("406")){
                                                showGoToPlay();
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                                // Finished sessions get their rounds rebuilt and become ENDED. All
                                // others get a state computed from players and guesses.
                                if (t.isFinished())
                                {
                                    Log.e("", "updating to ended");
                                    t.setGenerated_rounds(addMissingRounds(t));
                                    t.setState_context("ENDED");
                                }
                                else
                                {

                                    t.setState_context(checkStateContext(t));
                                }
                                // Same round rebuild rule as for stored rows, except that a null
                                // first server round skips it and any difference in count triggers
                                // it.
                                if (t.getGenerated_rounds() == null)
                                {
                                    if (t.getRounds().size() > 0 && !(t.getRounds().get(0)==null))
                                    {
                                        t.setGenerated_rounds(addMissingRounds(t));
                                    }
                                }
                                else if (t.getRounds().size() != t.getGenerated_rounds().size())
                                {
                                    t.setGenerated_rounds(addMissingRounds(t));
                                }
                                if (t.getModified() == null)
                                {
                                    Calendar c = Calendar.getInstance();
                                    t.setModified(c.getTime());
                                }
                                else
                                {
                                    Log.e("", "modded: " + t.getModified());
                                }
                                t.setAccount_id(prefs.userId().get());
                                // A challenge whose other player has status 2 is deleted instead
                                // of stored. Otherwise the session is saved, with "ongoing" as the
                                // state if none came from the server.
                                if (t.getState_context().equals("CHALLENGE"))
                                {
                                    if (checkForRemoval(t))
                                    {
                                        deleteSession(t);
                                    }
                                    else
                                    {
                                        if (t.getState() == null)
                                        {

                                                t.setState("ongoing");


                                        }
                                            Log.e("", "state: " + t.getState());
                                            sessionDao.createOrUpdate(t);

                                    }
                                }
                                else
                                {
                                    if (t.getState() == null)
                                    {
                                            t.setState("ongoing");


                                    }
                                    Log.e("","state: "+t.getState());
                                    sessionDao.createOrUpdate(t);
                                }
                            }
                        }

                            return null;
                        }
                });
        } catch (Exception e1) {
        e1.printStackTrace();
        }
		// Stamped even when the download failed, so onResume waits the full minute before trying
		// again unless the refresh flag is set.
		prefs.lastRefresh().put(System.currentTimeMillis());
        // The spinner is hidden 600 ms after the work ends. That is always later than the show
        // scheduled 500 ms after the start, so a late show cannot leave it spinning.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try
                {
                    swipeLayout.setRefreshing(false);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }
        }, 600);




		loadDataFromDB();
		fetching=false;
	}



    /**
     * For a sent challenge, the message depends on whether any player has status 2. With one, the
     * dialog offers delete; otherwise it offers to cancel the challenge. Yes calls deleteSession.
     */
    public void showDeleteInvite(final Session result){
        boolean declined=false;
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        for(PlayerServer p : result.getPlayers()){
            if(p.getStatus()==2){
                declined=true;
            }
        }
        if(declined){
            alert.setMessage(getString(R.string.DELETE_BUTTON_TITLE));
        }else {
            alert.setMessage(getString(R.string.PLAYER_PROFILE_CANCEL_CHALLENGE_BUTTON_TITLE));
        }
        alert.setPositiveButton(getString(R.string.YES_BUTTON_TITLE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteSession(result);
            }
        });
        alert.setNegativeButton(getString(R.string.NO_BUTTON_TITLE), null);
        AlertDialog a = alert.create();
        a.show();
    }

    /**
     * Both answers are sent through respondInvitation, which starts a fetch once the server has
     * replied. The local row is deleted at once, so the list drops the challenge until that fetch
     * stores the server's updated copy.
     */
    public void showInviteDialog(final Session result){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(getString(R.string.GAME_SCOREBOARD_ACCEPT_CHALLENGE_BUTTON_TITLE));
        alert.setPositiveButton(getString(R.string.YES_BUTTON_TITLE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                respondInvitation(String.valueOf(result.getId()),"accept");
                Answers.getInstance().logCustom(new CustomEvent("Accept challenge"));
                if(BuildConfig.FLAVOR.equals("Trivia40"))
                    comScore.setAutoStartLabel("Match", "Accept challenge");
                try {
                    sessionDao.deleteById(result.getId());
                    loadDataFromDB();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }
        });
        alert.setNegativeButton(getString(R.string.NO_BUTTON_TITLE), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                respondInvitation(String.valueOf(result.getId()),"decline");
                Answers.getInstance().logCustom(new CustomEvent("Decline challenge"));
                try {
                    sessionDao.deleteById(result.getId());
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                loadDataFromDB();
                fetchNewData();

            }
        });
        AlertDialog a = alert.create();
        a.show();
    }

    @Override
    public void onResume(){
    	super.onResume();
        sendStatistics("MatchesFragment", "");
        // Registered here and unregistered in onPause. The two calls must stay paired, because
        // unregistering a receiver that is not registered throws.
        getActivity().registerReceiver(mMessageReceiver,new IntentFilter("update"));
        loadDataFromDB();

        Log.d("","firstTime: "+String.valueOf(prefs.firstTime().get())+" firstViewActive: "+String.valueOf(prefs.firstViewActive().get()));

        if(!prefs.firstTime().get() && prefs.firstViewActive().get()){
            setHeaderToStandard();

        }
        // Fetches when the last refresh is over 60 000 ms old or the refresh flag is set. For
        // example, a refresh 30 s ago with the flag false fetches nothing.
        if (System.currentTimeMillis() - prefs.lastRefresh().get() > 60000 || prefs.refresh().get())
		{
			fetchNewData();
		}
		// A pending drawer update requested elsewhere is applied once and the flag cleared.
		if(prefs.updateDrawer().get()){
		 	((MainActivity)getActivity()).updateDrawer();
            ((MainActivity)getActivity()).updateTeamDrawer();
			prefs.updateDrawer().put(false);
		}
        downloadDatabase();
        verifyReceipt();
    }

    /**
     * Sends a stored purchase receipt only when it was recorded for the current user. Both prefs
     * are cleared only after the post returns, so a failure leaves the receipt for the next
     * resume.
     */
    public void verifyReceipt(){
        if (prefs.userId().get().intValue() == prefs.NotValidatedUserId().get().intValue()) {
            String jsonString = prefs.VerifyReceipt().get();
            try{
                JSONObject json = new JSONObject(jsonString);
                Log.e("", "json: "+json.toString());
                String response = api.postPurchaseData(json.toString());
                prefs.VerifyReceipt().put("");
                prefs.NotValidatedUserId().put(0);
                Log.e("", "response" + response);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

	@Override
	public void onPause(){
    	super.onPause();
        getActivity().unregisterReceiver(mMessageReceiver);
		// Cancels a running fetch, interrupting it, so it does not keep working against a paused
		// fragment.
		BackgroundExecutor.cancelAll("fetch", true);
        if(swipeLayout != null) {
            try {
                swipeLayout.setRefreshing(false);
                swipeLayout.destroyDrawingCache();
                swipeLayout.clearAnimation();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
	}

    /**
     * The server delete and the local delete are tried independently. If the server call fails,
     * the row is still removed locally and the fetch started below stores it again if the server
     * still lists it.
     */
    protected void deleteSession(Session session) {
        try {
            apiServer.deleteChallenge(session.getId());
            Answers.getInstance().logCustom(new CustomEvent("Cancel challenge"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            sessionDao.deleteById(session.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        loadDataFromDB();
        fetchNewData();
    }
	
	/**
	 * Runs in the background, schedules the spinner if it is not already showing, and posts the
	 * answer ("accept" or "decline") with a body holding comments_enabled as 1 or 0, the display
	 * name and, in one flavor, team_id. It then refreshes with a fetch.
	 */
	@Background
    public void respondInvitation(String session, String answer){
		try {

            if (!swipeLayout.isRefreshing()) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            swipeLayout.setRefreshing(true);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
            JSONObject match=new JSONObject();
            Account acc= accountDao.queryForId((long) prefs.userId().get());
            match.put("comments_enabled", prefs.enableComments().get() ? 1 : 0);
            match.put("display_name", acc.getDisplay_name());
            if(BuildConfig.FLAVOR.equals("Fotbollskampen"))
            match.put("team_id", acc.getTeam());
			apiServer.respondToChallenge(session, answer, match.toString());
            fetchNewData();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Rebuilds the list from local rows only, with no network. It sorts the sessions, works out
     * where each section starts, picks the header and passes both lists to the adapter.
     */
    protected void loadDataFromDB() {
    	try {
            Log.d("debug", "My account id: " + String.valueOf(prefs.userId().get()));

            //Get all sessions from my account id
                 ArrayList<Session> sessions = new ArrayList<>(sessionDao.query(sessionDao.queryBuilder().where().eq("account_id", prefs.userId().get()).prepare()));
            // firstTime turns false as soon as this account has any stored session; nothing here
            // sets it back to true.
            if((sessions.size()>0) && (prefs.firstTime().get())){
                prefs.firstTime().put(false);
            }

            //Sort sessions depending on state context then on latest modified date
            Collections.sort(sessions, new Comparator<Session>() {

                // Higher rank sorts first: CHALLENGE 5, YOU 4, OPPONENT 3, WAITING 2, ENDED 1,
                // unknown 0. A YOU session whose state is "waiting for players" ranks 3, so it is
                // ordered by date among OPPONENT sessions.
                public int getRank(Session s){
                    int rank = 0;
                    switch (s.getState_context()) {
                        case "ENDED":
                            rank = 1;
                            break;
                        case "OPPONENT":
                            rank = 3;
                            break;
                        case "WAITING":
                            rank = 2;
                            break;
                        case "YOU":
                            if(s.getState().equals("waiting for players")){
                                rank=3;
                            }else{
                                rank = 4;
                            }
                            break;
                        case "CHALLENGE":
                            rank = 5;
                            break;
                    }
                    return rank;
                }
                @Override
                public int compare(Session lhs, Session rhs) {
                    int r1 = getRank(lhs);
                    int r2 = getRank(rhs);
                    if (r1 == r2) {
                        if (lhs.getModified().getTime() >= rhs.getModified().getTime()) {
                            if(lhs.getModified().getTime() > rhs.getModified().getTime()) {
                                return -1;
                            }
                            if(lhs.getModified().getTime() == rhs.getModified().getTime()){
                                return 0;
                            }
                        }
                    } else {
                        // Inside this branch the ranks differ, so r1 >= r2 effectively means r1 >
                        // r2.
                        if (r1 >= r2) {
                            return -1;
                        } else {

                            return 1;
                        }
                    }
                    // Reached only when the ranks are equal and lhs is older, so lhs goes after
                    // rhs.
                    return 1;
                }
            });
            int indexActive=-1;
            int indexOpponent=-1;
            int indexChallenge=-1;
            int indexHistory=-1;
            int indexWaiting=-1;
            // Each pair holds a sorted-list index where a heading starts and the string resource
            // for that heading. For example, sorted [CHALLENGE, YOU, YOU, ENDED] gives (0,
            // received), (1, your turn), (3, ended).
            ArrayList<Pair<Integer,Integer>> sections=new ArrayList<>();
            if(sessions.size()>0){
                setHeaderToStandard();
            }else{
                setHeaderToFirstTime();
            }
            // Only the first session of each state context opens a section. The -1 starting values
            // mark a context not seen yet.
            for(int i=0;i<sessions.size();i++) {
                switch (sessions.get(i).getState_context()) {
                    case "YOU":
                        if(indexActive==-1) {
                            indexActive = i;
                            sections.add(new Pair<>(indexActive, R.string.GAME_LIST_YOUR_TURN_SECTION));
                        }else{
                            Log.e("error","waiting for players");
                    }
                        break;
                    case "OPPONENT":
                        if(indexOpponent==-1) {
                            indexOpponent = i;
                            sections.add(new Pair<>(indexOpponent, R.string.GAME_LIST_OPPONENT_TURN_SECTION));
                        }
                        break;
                    case "CHALLENGE":
                        if(indexChallenge==-1) {
                            indexChallenge = i;
                            sections.add(new Pair<>(indexChallenge, R.string.GAME_LIST_RECEIVED_CHALLENGES_SECTION));
                        }
                        break;
                    case "WAITING":
                        if(indexWaiting==-1) {
                            indexWaiting = i;
                            sections.add(new Pair<>(indexWaiting, R.string.GAME_LIST_SENT_CHALLENGES_SECTION));
                        }
                        break;
                    case "ENDED":
                        if(indexHistory==-1) {
                            indexHistory = i;
                            sections.add(new Pair<>(indexHistory, R.string.GAME_LIST_ENDED_SECTION));
                        }
                        break;
                    default:
                        Log.e("error", "unknown state context: "+sessions.get(i).getState_context());
                }
            }
            Log.d("Debug", "Setting "+sessions.size()+" sessions to adapter");
            Log.d("Debug", "header indices: ["+indexActive+","+indexOpponent+","+indexChallenge+","+indexHistory+"]");
            updateAdapter(sessions,sections);

		} catch (SQLException e1) {
			e1.printStackTrace();
		}

    }

    protected void updateAdapter(ArrayList<Session> items,ArrayList<Pair<Integer,Integer>> sections){
        adapter.setData(items,sections);
        adapter.notifyDataSetChanged();
    }


	/**
	 * Posts each round's guesses to the server, one request per round. A failed round sets success
	 * false, but the remaining rounds are still tried.
	 */
	public void upload(ArrayList<Round> rounds, Session s) {
        try {
            boolean success = true;
            Log.e("", "upload: " + rounds.size());
            for (Round r : rounds) {
                try {
                    JSONObject json = new JSONObject();
                    JSONObject data = new JSONObject();

                    data.put("category", r.getSelected_category());
                    JSONArray jQuestions = new JSONArray();

                    // Question and answer ids are sent only for rounds generated on this device;
                    // other rounds send an empty questions array.
                    if (r.isGenerated()) {
                        for (Question q : r.getQuestions()) {

                            JSONObject question = new JSONObject();
                            question.put("id", q.getId());
                            JSONArray answers = new JSONArray();
                            // Answers are grouped under their question by comparing each answer's
                            // question field with the question id.
                            for (Answer a : r.getAnswers()) {
                                if (a.getQuestion() == q.getId()) {
                                    answers.put(a.getId());
                                }
                            }
                            question.put("answers", answers);
                            jQuestions.put(question);
                        }
                    }
                    data.put("questions", jQuestions);
                    JSONArray jGuesses = new JSONArray();
                    for (Guess g : r.getGuesses()) {
                        Log.e("", "g.getplayer: " + g.getPlayer());
                        // Only the current user's guesses are sent; the opponent's guesses in the
                        // same round are skipped.
                        if (g.getPlayer() == prefs.userId().get()) {
                            JSONObject j = new JSONObject();
                            j.put("id", g.getGuess());
                            j.put("question_id", g.getQuestion_id());
                            j.put("correct", g.getCorrect());
                            jGuesses.put(j);
                        }
                    }
                    json.put("guesses", jGuesses);
                    json.put("data", data);
                    Log.e("", "Json matchesfragment: " + json.toString());
                    apiServer.postGuesses(s.getId(), json.toString());

                } catch (Exception e1) {
                    success = false;
                    e1.printStackTrace();
                }

            }
            // Only when every post returned without an exception are the round flags cleared and
            // the session saved. A partial failure leaves the row as it was.
            if (success) {
                ArrayList<Round> newRounds = new ArrayList<Round>();
                for (Round r : s.getGenerated_rounds()) {
                    if (r.is_flagged()) {
                        r.setIs_flagged(false);
                    }
                    newRounds.add(r);
                }
                s.setGenerated_rounds(newRounds);
                boolean me = false;
                boolean op = false;
                for (PlayerServer p : s.getPlayers()) {
                    if (p.getId() == prefs.userId().get() && p.getGuesses().size() == 6) {
                        me = true;
                    } else if (p.getGuesses().size() == 6) {
                        op = true;
                    }
                }
                // After a successful upload, if both players now have six guess groups, the
                // session is ended on the server before the row is saved.
                if (me && op) {
                    s = getFinishedSession(s);
                }
                try {
                    sessionDao.update(s);
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
        }
        catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any current header with the start-match button, which opens NewMatchActivity.
     * Nothing happens once the activity is gone or finishing.
     */
    @UiThread
   public void setHeaderToStandard(){
        if(getActivity()!=null && !getActivity().isFinishing()) {
            Log.d("", "setHeaderToStandard");
            // This fragment only ever adds bigHeader as a header, so a non-zero count means
            // bigHeader is the header to remove.
            if (listView.getHeaderViewsCount() > 0) {
                listView.removeHeaderView(bigHeader);
            }
            bigHeader = LayoutInflater.from(getActivity()).inflate(R.layout.layout_startmatch_button, null, false);
            AnyButton button = (AnyButton) bigHeader.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewMatchActivity_.intent(getActivity()).start();
                }
            });
            listView.addHeaderView(bigHeader);

        }
    }

    /**
     * Builds the first-time panel: team logo and name, a premium prompt hidden for premium
     * accounts, and a level progress bar. A database error leaves the old header in place.
     */
    @UiThread
   public void setHeaderToFirstTime(){
        if(getActivity()!=null && !getActivity().isFinishing()) {
            Account acc = null;
            try {
                acc = accountDao.queryForId((long) prefs.userId().get());
                Team team = teamDao.queryForId((long) acc.getTeam());

                if (listView.getHeaderViewsCount() > 0) {
                    listView.removeHeaderView(bigHeader);
                }
                bigHeader = LayoutInflater.from(getActivity()).inflate(R.layout.layout_first_time, null, false);
                AnyButton button = (AnyButton) bigHeader.findViewById(R.id.button);


                LinearLayout premium = (LinearLayout) bigHeader.findViewById(R.id.getPremiumHeader);
                AnyButton getpremiumButton = (AnyButton) bigHeader.findViewById(R.id.getPremiumButton);
                ImageView teamLogo = (ImageView) bigHeader.findViewById(R.id.teamLogo);
                TextView teamText = (TextView) bigHeader.findViewById(R.id.teamText);
                TextView matchesCap = (TextView) bigHeader.findViewById(R.id.matchesCap);
                // The games-count bullet is formatted with the number 20.
                matchesCap.setText(getString(R.string.BECOME_PREMIUM_FEATURE_NUMBER_OF_GAMES_BULLET, 20));
                TextView sefsText = (TextView) bigHeader.findViewById(R.id.sefsText);
                TextView teamTextBackground = (TextView) bigHeader.findViewById(R.id.teamTextBackground);
                TextView desc = (TextView) bigHeader.findViewById(R.id.descriptionText);

                ProgressBar levelProgressBar = (ProgressBar) bigHeader.findViewById(R.id.levelProgressBar);
                TextView levelProgressText = (TextView) bigHeader.findViewById(R.id.levelProgressText);

                getpremiumButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PremiumActivity_.intent(getActivity()).start();
                    }
                });

                // Two team-related texts are shown only in one flavor.
                if (!BuildConfig.FLAVOR.equals("Fotbollskampen")) {
                    sefsText.setVisibility(View.GONE);
                    teamTextBackground.setVisibility(View.GONE);
                }

                if (acc.is_premium()) {
                    premium.setVisibility(View.GONE);
                }
                // Without a stored team, a circle-cropped placeholder image and the no-team title
                // are shown instead of the logo and name.
                if (team != null) {
                    teamText.setText(team.getName());
                    Picasso.with(getActivity()).load(team.getLogo()).into(teamLogo);
                    desc.setText(R.string.GAME_LIST_HEADER_FIRST_PARAGRAPH);
                } else {
                    Picasso.with(getActivity()).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(teamLogo);
                    teamText.setText(R.string.GAME_LIST_NO_TEAM_TITLE);
                }

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NewMatchActivity_.intent(getActivity()).start();
                    }
                });
                //levelprogress
                try {
                    // Missing stored category stats fall back to a zero score, so the bar shows
                    // the first level's progress.
                    playerstats = getCategoryData(prefs.userId().get()).getForever();
                } catch (NullPointerException e) {
                    playerstats = new PlayerStatistics();
                    playerstats.setScores(0);
                    e.printStackTrace();
                }

                try {
                    // Levels are walked in ascending order until one's min/max range contains the
                    // score. For example, min 100, max 199 and score 150 give cap 99 and points
                    // 50, shown as "50/99" in one flavor and "50/100" elsewhere.
                    ArrayList<Level> levels = new ArrayList<>(levelDao.query(levelDao.queryBuilder().orderBy("level", true).prepare()));
                    int points;
                    int levelCap;
                    if (levels != null) {
                        for (int i = 0; i < levels.size(); i++) {
                            points = playerstats.getScores() - levels.get(i).getMinimum_points_needed();
                            levelCap = levels.get(i).getMaximum_points_needed() - levels.get(i).getMinimum_points_needed();
                            if ((playerstats.getScores() <= levels.get(i).getMaximum_points_needed()) && (playerstats.getScores() >= levels.get(i).getMinimum_points_needed())) {
                                levelProgressBar.setMax(levelCap);
                                levelProgressBar.setProgress(points);
                                if (BuildConfig.FLAVOR.equals("Trivia40")){
                                    levelProgressText.setText(points + "/" + levelCap);
                                }
                                else{
                                    levelProgressText.setText(points + "/" + (levelCap + 1));
                                }
                                break;
                            } else if (levels.get(i).getMaximum_points_needed() == 0) {
                                levelProgressText.setText(String.valueOf(playerstats.getScores()));
                                levelProgressBar.setProgress(levelProgressBar.getMax());
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Marks the first-time panel as shown, so onResume swaps in the standard header
                // once firstTime has turned false.
                prefs.firstViewActive().put(true);
                listView.addHeaderView(bigHeader);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void failedToUpdate() {
        if(getActivity()!=null && !getActivity().isFinishing()) {
            Toast toast = Toast.makeText(getActivity(), R.string.ROUTER_INTERNET_CONNECTION_ERROR, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Maps a server session to a list state. Any player with status 0 decides at once: CHALLENGE
     * if it is the current user, WAITING otherwise. Another player with status 2 also gives
     * WAITING.
     */
    public String checkStateContext(Session t)
    {
        String s = "";
        Log.e("", "checking state context");
        for (PlayerServer p : t.getPlayers()) {
            Log.e("", "p status for session: " + t.getId() + " playerstatus" + p.getStatus());
            if (p.getStatus() == 0) {
                if(p.getId() == prefs.userId().get())
                {
                    s = "CHALLENGE";
                }
                else
                {
                    s = "WAITING";
                }
                return s;
            }
            else if (p.getStatus() == 2 && p.getId() != prefs.userId().get()) {
                s = "WAITING";
                return s;
            }
        }
        ArrayList<PlayerServer> p = new ArrayList<>();
        p.addAll(t.getPlayers());


        // With no rounds yet, it is the current user's turn if they are the first player, or if
        // the first player already has guesses.
        if (t.getRounds().size() == 0) {
            if (p.get(0).getId() == prefs.userId().get()) {
                s = "YOU";
            } else {
                if (p.get(0).getGuesses().size() != 0) {
                    s = "YOU";
                } else {
                    s = "OPPONENT";
                }
            }
        } else {

            if (p.size() > 1) {
                // With two players, six guess groups each means ENDED. Otherwise the player with
                // fewer groups moves next. For example, 3 against 2 with the current user first
                // gives OPPONENT.
                if (p.get(0).getGuesses().size() == 6 && p.get(1).getGuesses().size() == 6) {
                    s = "ENDED";
                } else {
                    if (p.get(0).getGuesses().size() > p.get(1).getGuesses().size()) {
                        if (p.get(0).getId() == prefs.userId().get()) {
                            s = "OPPONENT";
                        } else {
                            s = "YOU";
                        }
                    } else if (p.get(0).getGuesses().size() == p.get(1).getGuesses().size()) {
                        // With equal guess counts, the parity of the round count decides. With 4
                        // rounds (even), the first player moves: YOU if that is the current user.
                        // With 3 rounds, the second player moves.
                        int roundSize = t.getRounds().size();
                        if (roundSize % 2 == 0) {
                            if (p.get(0).getId() == prefs.userId().get()) {
                                s = "YOU";
                            } else {
                                s = "OPPONENT";
                            }
                        } else {
                            if (p.get(0).getId() == prefs.userId().get()) {
                                s = "OPPONENT";
                            } else {
                                s = "YOU";
                            }
                        }

                    } else {
                        if (p.get(0).getId() == prefs.userId().get()) {
                            s = "YOU";
                        } else {
                            s = "OPPONENT";
                        }
                    }
                }
            } else {
                // A single-player session is the user's turn only until that player has guesses.
                if (p.get(0).getGuesses().size() == 0) {
                    s = "YOU";
                } else {
                    s = "OPPONENT";
                }
            }
        }
        return s;
    }

    /**
     * Wraps one Round in a list. Its questions and answers are looked up from their ids, it is
     * given guesses from every player, it gets a category only when the category is non-zero, and
     * it is marked not generated on this device.
     */
    public ArrayList<Round> getRound(ArrayList<Integer> questionids, ArrayList<Integer> answerIds, Collection<PlayerServer> players, int selected_category, ArrayList<QuestionServer> qs) {

        ArrayList<Round> t = new ArrayList<Round>();

        Round r = new Round();
        r.setQuestions(getQuestionFromId(questionids));
        r.setAnswers(getAnswersFromId(answerIds));
        r.setGuesses(addGuessesToRound(players, questionids, qs));
        if (selected_category != 0) {
            r.setSelected_category(selected_category);
        }
        r.setGenerated(false);
        t.add(r);


        return t;
    }

    /**
     * Builds one local Round per server round, in server order. Any NullPointerException in the
     * process makes the whole result null; callers then store null as the generated rounds.
     */
    public ArrayList<Round> addMissingRounds(Session s) {

        ArrayList<Round> holder;
        try {
            Log.e("", "adding missing rounds");
            holder = new ArrayList<Round>();

            ArrayList<Integer> questionids = new ArrayList<Integer>();
            ArrayList<Integer> answerIds = new ArrayList<Integer>();
            ArrayList<QuestionServer> qs = new ArrayList<>();

            for(RoundServer rs : s.getRounds())
            {
                int category=0;
                try
                {
                    // A missing category fails on unboxing and is caught, leaving 0, which
                    // getRound treats as no category.
                    category = rs.getCategory();
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }

                questionids.clear();
                answerIds.clear();

                for(QuestionServer q : rs.getQuestions())
                {
                    questionids.add(q.getId());
                    answerIds.addAll(q.getAnswers());
                }
                // qs is never cleared, so guesses for round n are matched against the questions of
                // rounds 1 to n.
                qs.addAll(rs.getQuestions());
                holder.addAll(getRound(questionids, answerIds, s.getPlayers(), category, qs));
                Log.e("", "holder: " + holder.size());
                Log.e("", "holder: " + holder.get(0).getQuestions());

            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            holder = null;
        }

        return holder;
    }



    /**
     * Returns every guess of every player, each tagged with its player id. A guess gets the id of
     * the first question in qs whose answer ids contain the guess id; otherwise its question_id is
     * unchanged. The Guess objects from the server players are modified in place.
     */
    public ArrayList<Guess> addGuessesToRound(Collection<PlayerServer> players, ArrayList<Integer> questionIds, ArrayList<QuestionServer> qs) {

        Log.e("","adding guesses");

        ArrayList<Guess> guesses = new ArrayList<Guess>();
        for(PlayerServer ps : players)
        {
            for(ArrayList<Guess> g : ps.getGuesses())
            {
                for(Guess gi : g)
                {
                    gi.setPlayer(ps.getId());
                    for(QuestionServer q : qs)
                    {
                        for(Integer i : q.getAnswers())
                        {
                            if(i==gi.getId()){
                                gi.setQuestion_id(q.getId());
                                break;
                            }
                        }
                    }
                    guesses.add(gi);
                }
            }

        }

        return guesses;
    }

    /**
     * Asks the server to end the session, loads the final copy from the returned URL and copies
     * score, result and rounds onto ses. Returns ses unchanged if any step fails.
     */
    public Session getFinishedSession(Session ses) {
        try {
            Account account = accountDao.queryForId((long) prefs.userId().get());

            Log.e("", "getfinished");
            FkUrl url = apiServer.endSession(ses.getId());

            Session s=apiServer.getSessionFromUrl(url.getUrl());

            // The fields are set only after both server calls return. If either call throws, ses
            // comes back with none of these changes.
            ses.setState_context("ENDED");
            ses.setState("finished");
            ses.setScore(s.getScore());
            ses.setResult(s.getResult());
            ses.setFinished(true);
            ses.setRounds(s.getRounds());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ses;

    }

    /**
     * Stores a session from the server. It downloads any unknown players, rebuilds rounds the same
     * way as fetchNewData's new-session path, fills a missing modified date, tags the account and
     * uses "finished" as the default state.
     */
    public void addSessionToDb(Session t) {
        try
        {
            Log.e("", "adding history");
            for (PlayerServer s : t.getPlayers())
            {//get playerlist
                if (playerDao.queryForId((long) s.getId()) == null)
                {
                    try
                    {
                        Player p = api.getPlayer(s.getId());
                        playerDao.create(p);

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if (t.getGenerated_rounds() == null)
            {
                try
                {
                    if (t.getRounds().size() > 0 && !(t.getRounds().get(0)==null))
                    {
                        t.setGenerated_rounds(addMissingRounds(t));
                    }
                } catch (IndexOutOfBoundsException e)
                {
                    e.printStackTrace();
                }

            }
            else if (t.getRounds().size() != t.getGenerated_rounds().size())
            {
                t.setGenerated_rounds(addMissingRounds(t));
            }
            if (t.getModified() == null)
            {
                Calendar c = Calendar.getInstance();
                t.setModified(c.getTime());
            }
            else
            {
                Log.e("", "modded: " + t.getModified());
            }
            t.setAccount_id(prefs.userId().get());
            if (t.getState() == null)
            {
                    t.setState("finished");

            }
            sessionDao.createOrUpdate(t);
        } catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks only at the first player who is not the current user and returns true if that player's
     * status is 2. A session with no other player returns false.
     */
    public boolean checkForRemoval(Session s) {
        boolean b = false;
        for (PlayerServer p : s.getPlayers()) {
            if (p.getId() != prefs.userId().get()) {
                if (p.getStatus() == 2) {
                    b = true;
                } else {
                    b = false;

                }
                break;
            }
        }

        return b;
    }
    /**
     * Tries to refresh the user's stats from the configured statistics URL. If anything throws, it
     * falls back to updating the stored stats with this session's score and the account name. A
     * null account in the fallback is caught.
     */
    public void updateDrawer(Session s,Account acc)
    {
        Log.e("","updating playerstats matchesfragment");

        try {
            Config c=apiServer.getConfig();
            initJson(c.getStatistics_url(), prefs.userId().get());
            ((MainActivity)getActivity()).updateDrawer();
        }catch (Exception e1) {
            try {
                updatePlayerStats(prefs.userId().get(), s.getScore(), acc.getDisplay_name());
                e1.printStackTrace();
                ((MainActivity)getActivity()).updateDrawer();
            }catch (NullPointerException f) {
                f.printStackTrace();
            }
        }
    }

    @Background
    public void downloadDatabase() {
        // Downloads only when the local question database is empty, the activity is alive and no
        // other download is running.
        if (isQuestionDBEmpty() && getActivity()!=null && !getActivity().isFinishing() && !downloading) {
            downloading = true;
            try {
                Config c=apiServer.getConfig();

                // Sends the stored ETag so the server can answer 304 Not Modified. Only a 200
                // response writes the file, so an unchanged database is not downloaded again.
                apiDB.setHeader("If-None-Match", prefs.etag().get());
                ResponseEntity<byte[]> response=apiDB.downloadDatabase(c.getTrivia_db_url());

                Log.d("download", "response: " + response.getStatusCode());
                if(response.getStatusCode()==HttpStatus.OK)
                {
                    Log.e("", "Response OK!1"+prefs.etag().get());
                    showAlert(true);
                    // getDir("databases") creates an "app_" prefixed folder. Its parent is the
                    // app's data directory, so the file lands in databases/trivia.db, where the
                    // platform keeps SQLite databases.
                    File dbDir = getActivity().getDir("databases", Context.MODE_PRIVATE);
                    String path = dbDir.getParentFile().getAbsolutePath();
                    File file = new File(path+"/databases/", "trivia.db");
                    BufferedOutputStream bos = null;
                    try
                    {
                        // mkdirs also creates a directory named trivia.db. The exists/delete step
                        // removes it, or an older file, while the parent folders stay for the
                        // stream.
                        file.mkdirs();
                        if(file.exists()) file.delete();
                        bos = new BufferedOutputStream(new FileOutputStream(file));
                        bos.write(response.getBody());
                        bos.flush();
                        // The new ETag is saved only after the bytes are written and flushed, so a
                        // failed write is retried on a later resume.
                        prefs.etag().put(response.getHeaders().getETag());
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (bos != null)
                        {
                            try
                            {
                                bos.close();
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            // Runs after success and failure alike, closing the dialog and releasing the download
            // guard.
            showAlert(false);
            downloading = false;
        }
    }
    @UiThread
    public void showAlert(boolean show){
        if(show){
            progress = ProgressDialog.show(getActivity(), getString(R.string.ROUTER_READING_DATA), getString(R.string.PLEASE_WAIT), true);
        }else{
            if(progress != null){
                progress.dismiss();
            }
        }

    }

    /**
     * Starts a fetch for turn, challenge and session-outcome push messages unless one is already
     * running. Other messages are only logged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("", "broadcastreciever: "+message);
            if (((message.contains("yourTurn") || message.contains("challenge") || message.contains("sessionWalkover") || message
                    .contains("sessionTimeOut") || message.contains("sessionLost") || message.contains("sessionDraw") || message
                    .contains("sessionWon"))) && !fetching) {
                fetchNewData();
            }
        }
    };

    /**
     * The newsletterUsers pref is a JSON object keyed by user id. The prompt appears only when the
     * current user has no entry, and a stored "yes" or "no" stops it for good. Unparsable pref
     * text skips the prompt.
     */
    public void askForMail() {
        try {
            final JSONObject j = new JSONObject(prefs.newsletterUsers().get());
            if (!j.has(String.valueOf(prefs.userId().get()))) {
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
                dlgBuilder.setCancelable(true);
                dlgBuilder.setMessage(R.string.NEWSLETTER_POPUP_TEXT);
                dlgBuilder.setPositiveButton(R.string.YES_BUTTON_TITLE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            j.put(String.valueOf(prefs.userId().get()), "yes");
                            prefs.newsletterUsers().put(j.toString());
                            updateNewsletter(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                dlgBuilder.setNegativeButton(R.string.NO_BUTTON_TITLE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            j.put(String.valueOf(prefs.userId().get()), "no");
                            prefs.newsletterUsers().put(j.toString());
                            updateNewsletter(false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                dlgBuilder.show();
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Sends only the subscription flag through updateAccount. Errors are logged, and because the
     * answer was already stored in prefs, the user is not asked again.
     */
    public void updateNewsletter(boolean getNewsletter){
        try {
            JSONObject json = new JSONObject();
            json.put("subscribe_to_newsletter", getNewsletter);

            api.updateAccount(json.toString());
        }
        catch (RestClientException | JSONException e){
            e.printStackTrace();
        }
    }
}
