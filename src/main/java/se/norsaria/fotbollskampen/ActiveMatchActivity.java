/*
 * Shows the scoreboard of one two-player quiz match held in a Session. Each round's guesses become
 * green or red circles for the local player (left table) and the opponent (right table), with a
 * comment thread, a result box and a play/challenge button. afterViews prepares the current round
 * and the button state. onResume registers the "update" broadcast receiver and calls init, which
 * redraws everything through fillTable and initPlayers. fetchNewData, run by pull-to-refresh or a
 * broadcast, first uploads rounds the server lacks, otherwise merges the server's session into the
 * local database; once both players have six rounds, endSession or finishSession settles the score
 * and showResults/showAlert present it.
 */
package se.norsaria.fotbollskampen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.comscore.analytics.comScore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.ormlite.annotations.OrmLiteDao;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Answer;
import se.norsaria.fotbollskampen.Objects.Comment;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.DbInteger;
import se.norsaria.fotbollskampen.Objects.FkUrl;
import se.norsaria.fotbollskampen.Objects.Guess;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.PlayerServer;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.Objects.QuestionServer;
import se.norsaria.fotbollskampen.Objects.Round;
import se.norsaria.fotbollskampen.Objects.RoundServer;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.SimpleCrypto;

@EActivity
public class ActiveMatchActivity extends BaseABActivity {

    /**
     * Round the local player plays next; chosen in afterViews and play, replaced by addRound when
     * the last stored round already holds six guesses.
     */
    Round currentRound;
	@Pref
	FKPreferences_ prefs;
	ProgressDialog progress;
	@ViewById
	RelativeLayout root;
	@ViewById
	LinearLayout matchStatusHolder;
	@ViewById
	Button walkoverButton;
	@ViewById
	LinearLayout bottomComment;
	@ViewById
	TextView roundText,myName,opponentName;
	@ViewById
	ImageView team,oteam,bannerMe,bannerOp,smallTeamOp,smallTeamMe;
	@ViewById
	TableLayout p1Table,p2Table;
	@ViewById
	Button play;
	/**
	 * walkover only shows its confirmation while this is below 6.
	 */
	int matchRound = 0;
	/**
	 * Copy of the session's generated rounds, refreshed by init; fillTable reads it by round index
	 * when hooking circles to questions.
	 */
	ArrayList<Round> rounds = new ArrayList<Round>();
    LayoutInflater inflater;
	/**
	 * Counts of correct guesses for the local player (p1) and the opponent (p2); fillTable resets
	 * both to 0 and recounts them on every redraw.
	 */
	int p1score = 0;
	int p2score = 0;
	/**
	 * Set while fetchNewData is running so a second refresh or broadcast arriving meanwhile skips
	 * the whole body instead of uploading the same rounds twice.
	 */
	boolean fetching = false;
	@ViewById
	SwipeRefreshLayout swipeLayout;
    
    Session session;
	TextView scoretext;
	LinearLayout commentGroup;
    TextView comment;
	@ViewById
	EditText commentText;
	@ViewById
	ImageView send;
	@ViewById
	ScrollView scroll;
	/**
	 * Set by the fillTable loop when a "your turn" row should follow the drawn rows; read after
	 * the loop ends.
	 */
	boolean addText = false;
	/**
	 * Rounds to send to the server; fetchNewData clears and refills it on each run before handing
	 * it to upload.
	 */
	ArrayList<Round> notUploadedRounds = new ArrayList<>();
	/**
	 * Keeps showAlert from opening its dialog more than once for this activity instance, on top of
	 * the per-session is_shown flag it also sets.
	 */
	boolean shown = false;
	@ViewById
	RelativeLayout resultsRelative;
	@ViewById
	TextView myRank,opponentRank;
	@ViewById
	TextView addedPoints,statusContent,statusTitle;
	@ViewById
	TextView boxHeader;
	@ViewById
	ImageView background,result_img;
	SoundPool mp;
	int soundId;
	/**
	 * Shared guard for endSession and finishSession so only one of them settles the session at a
	 * time; each resets it when done.
	 */
	private boolean ending = false;
	private Handler handler = new Handler();
	private Player myPlayer,opPlayer;
	private PlayerServer myPlayerServer,opPlayerServer;
	/**
	 * True once state_context is "ENDED" or init sees six guess lists for both players; it hides
	 * status texts and switches the button to challenge.
	 */
	private boolean hasEnded = false;
	private boolean adIsShowing = false;
	private boolean adIsReady = false;
	/**
	 * Read and cleared in onResume, so the ad screen opens at most once per time this is set; a
	 * premium account clears it first.
	 */
	boolean showAd;
	private static String AD_TAG = "Bellemex";
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    /**
     * One spring system shared by every animateRow call; each row gets its own spring from it.
     */
    private SpringSystem springSystem = SpringSystem.create();

	/**
	 * DAOs injected from the ORMLite helper; every local read and write of accounts, questions,
	 * sessions, players, comments and teams goes through them.
	 */
	@OrmLiteDao(helper = ORMLiteHelper.class)
	protected Dao<Account, Long> accountDao;
	@OrmLiteDao(helper = ORMLiteHelper.class)
	protected Dao<Question, Long> questionDao;
	@OrmLiteDao(helper = ORMLiteHelper.class)
	protected Dao<Answer, Long> answerDao;
	@OrmLiteDao(helper = ORMLiteHelper.class)
	protected Dao<Session, String> sessionDao;
	@OrmLiteDao(helper = ORMLiteHelper.class)
	protected Dao<Player, Long> playerDao;
	@OrmLiteDao(helper = ORMLiteHelper.class)
	protected Dao<Comment, Long> commentDao;
	@OrmLiteDao(helper = ORMLiteHelper.class)
	protected Dao<Team, Long> teamDao;
	Team teamAccount;

    /**
     * Registered in onResume for the "update" action and unregistered in onPause. It only
     * refreshes for messages naming a turn change or one of the session-ending events; any other
     * message is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Log.d("", "broadcastreciever: " + message);
            if (message.contains("yourTurn") || message.contains("sessionWalkover") ||
                    message.contains("sessionTimeOut") || message.contains("sessionLost")
                    || message.contains("sessionDraw") || message.contains("sessionWon")) {
                fetchNewData();
            }
        }
    };
	/**
	 * The signed-in account, loaded in afterViews and reloaded by showAlert and finishSession;
	 * onResume, addCommentView, getResultsText and updateDrawer read it.
	 */
	Account acc;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);


    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    /**
     * Runs once the injected views are bound, before onResume, so init and the broadcast receiver
     * already see the chosen round, the button state and both players.
     */
    @AfterViews
    protected void afterViews(){
        if (BuildConfig.FLAVOR.equals("Trivia40")) {
            send.setColorFilter(Color.BLACK);
        }
        // Up to 10 simultaneous streams on the music channel; performWalkover and showAlert load
        // their end sounds into it.
        mp = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        try {
            // The last generated round is the one in progress. If the list is null the
            // NullPointerException is caught and currentRound stays null, so the block below
            // creates and stores a first round.
            currentRound = session.getGenerated_rounds().get(session.getGenerated_rounds().size()-1);
            // Six guesses are treated as a finished round, so a fresh round is appended and saved
            // before anything else uses currentRound.
            if(currentRound.getGuesses().size()==6){
                addRound();
            }
            Log.d("","currentround"+session.getCurrent_round());
            Log.e("","currentround categories: "+currentRound.getCategories());
        }catch (NullPointerException |ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }
        // No usable round was found: a new one is appended to a copy of the stored list (or to an
        // empty list when none exists) and the session row is updated so the round survives a
        // restart.
        if (currentRound == null) {
            currentRound = generateRound();
            ArrayList<Round> rs = new ArrayList<>();
            try {
                rs.addAll(session.getGenerated_rounds());
            }catch (NullPointerException e){
                e.printStackTrace();
            }
            rs.add(currentRound);
            session.setGenerated_rounds(rs);
            try {
                sessionDao.update(session);
            }catch(SQLException e){
                e.printStackTrace();
            }

        }
        Log.e("","isEnabled" +session.isComments_enabled());
        Log.d("","session: " + session.getId());
        // Pulling the list down runs the same refresh as a push broadcast.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                fetchNewData();
            }

        });
        swipeLayout.setColorSchemeResources(
                R.color.quiz_green,
                R.color.fk_dkgreen);

	setTeamBackground(accountDao,teamDao,prefs,background);

        // The action bar height is read from the theme in pixels and 12dp is converted with the
        // display density, so the spinner starts just below the bar. For example, at density 3.0
        // with a 168px bar, extraOffset is 36 and the spinner ends at 204px.
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        int extraOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                12, getResources().getDisplayMetrics());

        swipeLayout.setProgressViewOffset(true, extraOffset, mActionBarSize + extraOffset);


        // The badge name picks one of three banners for a premium account; any other name leaves
        // the banner empty. A failure here, including a missing account, is caught and also skips
        // enableHomeAsUp.
        try {
            acc = accountDao.queryForId((long) prefs.userId().get());
            if (acc.is_premium() && acc.getBadge_image_name() != null) {
                switch (acc.getBadge_image_name()) {
                    case "PremiumLevel1":
                        Picasso.with(this).load(R.drawable.banner1).into(bannerMe);

                        break;
                    case "PremiumLevel2":
                        Picasso.with(this).load(R.drawable.banner2).into(bannerMe);

                        break;
                    case "PremiumLevel3":
                        Picasso.with(this).load(R.drawable.banner3).into(bannerMe);

                        break;
                }
            }
            enableHomeAsUp();
        }catch (Exception e){
            e.printStackTrace();
        }
        // While it is not the local player's turn and the match is running, the button is dimmed
        // and disabled; init applies the same rule again on each redraw.
        hasEnded = session.getState_context().equals("ENDED");
        if (!session.getState_context().equals("YOU") && !(hasEnded)) {
            play.setText(R.string.GAME_SCOREBOARD_WAITING_FOR_OPPONENT_BUTTON_TITLE);
            play.setAlpha(0.5f);
            play.setEnabled(false);

        }

        // Ended match: the button becomes a challenge button. Its background warns when the
        // account is at its limit of running matches, counted as this account's sessions whose
        // state_context is not "ENDED"; the two literals compared never match, so the limits are 5
        // without a badge and 30 with one.
        if (hasEnded || session.isFinished()) {
            try {
                Account acc = accountDao.queryForId((long) prefs.userId().get());
                int maxMatches;
                int premiumMatches;
                if ("Fotbollskampen".equals("Trivia40")) {
                    maxMatches = 10;
                    premiumMatches = 30;
                } else {
                    maxMatches = 5;
                    premiumMatches = 30;
                }
                int numberOfMatches = (int) sessionDao.queryBuilder().where().eq("account_id", prefs.userId().get()).and().ne("state_context", "ENDED").countOf();
                if (acc.getBadge_image_name() == null) {
                    if (numberOfMatches >= maxMatches) {
                        play.setBackgroundResource(R.drawable.goldbutton_rounded);
                    }

                } else {
                    if (numberOfMatches >= premiumMatches) {
                        play.setBackgroundResource(R.drawable.graybutton);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            play.setText(R.string.PLAYER_PROFILE_CHALLENGE_BUTTON_TITLE);
            walkoverButton.setVisibility(View.GONE);
        }
        if(session.getGenerated_rounds()!=null) {
            rounds = new ArrayList<>(session.getGenerated_rounds());
        }

        // Any player whose id differs from the stored user id counts as the opponent; the database
        // rows may be missing here, which initPlayers handles by fetching them.
        for (PlayerServer ps : session.getPlayers()) {
            if (ps.getId() == prefs.userId().get()) {
               try {
                   myPlayer = playerDao.queryForId((long) ps.getId());
                   myPlayerServer = ps;
               }catch (SQLException e){
                   e.printStackTrace();
               }
            } else {
                try {
                    opPlayerServer =ps;
                    opPlayer = playerDao.queryForId((long) ps.getId());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        // Tapping the opponent's avatar or name opens their profile, but only once the opponent's
        // player row has been loaded.
        View.OnClickListener listen = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(opPlayer!=null) {
                    ProfileActivity_.intent(ActiveMatchActivity.this).player(opPlayer).start();
                }
            }
        };
        oteam.setOnClickListener(listen);
        opponentName.setOnClickListener(listen);
    }

    /**
     * Fills in both players' names, avatars, banners and comment areas. A player missing from the
     * database is fetched, and fetchPlayer calls this method again once it has stored the player;
     * a database error returns early.
     */
    public void initPlayers(){
        // Each database miss starts fetchPlayer in the background, which stores the player and
        // calls this method again; the current pass carries on and draws what it has.
        for (PlayerServer ps : session.getPlayers()) {
            if (ps.getId() == prefs.userId().get()) {
                try {
                    myPlayer = playerDao.queryForId((long) ps.getId());
                    if(myPlayer==null){
                        fetchPlayer(ps.getId());
                    }else{
                        Log.e("","myPlayer: "+myPlayer.getDisplay_name());
                    }
                }catch (SQLException e){
                    e.printStackTrace();
                    fetchPlayer(ps.getId());
                    return;
                }
                myPlayerServer = ps;
            } else {
                try {
                    opPlayer = playerDao.queryForId((long) ps.getId());
                    if(opPlayer==null){
                        fetchPlayer(ps.getId());
                    }else{
                        Log.e("","opPlayer: "+opPlayer.getDisplay_name());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    fetchPlayer(ps.getId());
                    return;
                }
                opPlayerServer = ps;
            }
        }


        try {
            // A missing local player throws here and the catch leaves the header empty until the
            // background fetch calls this method again.
            myName.setText(myPlayer.getDisplay_name());

            if(myPlayer.getAvatar()!=null){
                // Avatars whose URL contains "team_logotypes" are drawn uncropped; other avatars
                // are cropped to a circle and the player's team logo is loaded into the small
                // badge, with a placeholder when the team row is missing.
                if(!myPlayer.getAvatar().contains("team_logotypes")){
                    Picasso.with(ActiveMatchActivity.this).load(myPlayer.getAvatar()).error(R.drawable.ic_container)
                            .transform(new CropCircleTransformation()).into(team);
                    try {
                        Log.d("","myplayerses"+myPlayer.getTeam());
                        Team teamDB = teamDao.queryForId((long)myPlayer.getTeam());
                        if (teamDB== null) {
                            Picasso.with(ActiveMatchActivity.this).load(R.drawable.ic_container).into(smallTeamMe);
                        } else {
                            Picasso.with(ActiveMatchActivity.this).load(teamDB.getLogo()).error(R.drawable.ic_container).into(smallTeamMe);
                        }
                    }catch (SQLException e){
                        e.printStackTrace();
                    }
                }else{
                    Picasso.with(ActiveMatchActivity.this).load(myPlayer.getAvatar()).error(R.drawable.ic_container).into(team);
                }
            }else{
                Picasso.with(ActiveMatchActivity.this).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(team);
            }

        }catch (NullPointerException e){
            e.printStackTrace();
        }
        // The opponent gets the same banner, avatar and team badge rules as the local player.
        if(opPlayer!=null) {
            if(opPlayer.getBadge_image_name() !=null){
                switch (opPlayer.getBadge_image_name()){
                    case "PremiumLevel1":
                        Picasso.with(this).load(R.drawable.banner1).into(bannerOp);

                        break;
                    case "PremiumLevel2":
                        Picasso.with(this).load(R.drawable.banner2).into(bannerOp);

                        break;
                    case "PremiumLevel3":
                        Picasso.with(this).load(R.drawable.banner3).into(bannerOp);

                        break;
                }
            }

            opponentName.setText(opPlayer.getDisplay_name());
            if(opPlayer.getAvatar()!=null){
                if(!opPlayer.getAvatar().contains("team_logotypes")){
                    Picasso.with(ActiveMatchActivity.this).load(opPlayer.getAvatar()).error(R.drawable.ic_container)
                            .transform(new CropCircleTransformation()).into(oteam);
                    try {
                        Team teamDB = teamDao.queryForId((long) opPlayer.getTeam());
                        if(teamDB== null){
                            Picasso.with(ActiveMatchActivity.this).load(R.drawable.ic_container).into(smallTeamOp);
                        }else{
                            Picasso.with(ActiveMatchActivity.this).load(teamDB.getLogo()).error(R.drawable.ic_container).into(smallTeamOp);
                        }
                    }catch (SQLException e){
                        e.printStackTrace();
                    }

                }else{
                    Picasso.with(ActiveMatchActivity.this).load(opPlayer.getAvatar()).error(R.drawable.ic_container).into(oteam);
                }
            }else{
                Picasso.with(ActiveMatchActivity.this).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(oteam);
            }
        }else{
            Picasso.with(ActiveMatchActivity.this).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(oteam);
            opponentName.setText(getString(R.string.RANDOM_PLAYER_TITLE));
        }
        // Comments appear only with a known opponent and comments enabled for the session; the
        // typing bar is hidden once the match has ended so old matches stay read-only.
        if(opPlayer!=null && session.isComments_enabled()){
            commentGroup.setVisibility(View.VISIBLE);
            if (BuildConfig.FLAVOR.equals("Fotbollskampen")) {
                comment.setVisibility(View.VISIBLE);
            }
            getComments(myPlayerServer);
            if(session.getState_context().equals("ENDED")){
                bottomComment.setVisibility(View.GONE);
            }else{
                bottomComment.setVisibility(View.VISIBLE);
            }
        }else{
            commentGroup.setVisibility(View.GONE);
            bottomComment.setVisibility(View.GONE);
            if (BuildConfig.FLAVOR.equals("Fotbollskampen")) {
                comment.setVisibility(View.GONE);
            }
        }
    }

    @Override
	public void onPause(){
		super.onPause();

		// Pairs with the registration in onResume, so broadcasts arriving while the screen is
		// paused trigger no refresh.
		unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onResume(){
		super.onResume();
		// acc must have been loaded by afterViews; a premium account never gets the ad screen.
		if(acc.is_premium()){
			showAd=false;
		}
		if(showAd){
			Log.e("asd","Buildversion72");
			showAd=false;
			// The ad screen opens only above Jelly Bean, or in the Trivia40 flavor on any version.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {

				AdActivity_.intent(this).start();
			}else if (BuildConfig.FLAVOR.equals("Trivia40")) {
				AdActivity_.intent(this).start();
			}
		}
		// A finished session always gets the result box; the popup only appears while the session
		// is not yet marked shown, and showAlert sets that mark.
		if(session.isFinished()){
			if(!session.is_shown()){
				showResults();
				showAlert();
			}else{
				showResults();
			}
		}

        registerReceiver(mMessageReceiver,
                new IntentFilter("update"));
		// init redraws the tables and players from the local session each time the screen returns.
		init();
	}



	/**
	 * Rebuilds both tables from rounds, one row per round, until it reaches a round where the two
	 * players are out of step; that round gets a status text and the loop stops, so later rounds
	 * are never drawn. The width size*3+6*hMargin fits three circles with a margin on each side,
	 * for example 3*40 + 6*4 = 144 pixels.
	 */
	public void fillTable(){
		int size = getResources().getDimensionPixelSize(R.dimen.table_item_size);
		int margin = getResources().getDimensionPixelSize(R.dimen.table_item_margins);
		int hMargin = getResources().getDimensionPixelSize(R.dimen.table_item_horizontal_margins);
		p1Table.removeAllViews();
		p2Table.removeAllViews();
		p1score = 0;
		p2score = 0;
		Log.e("","rounds size: "+rounds.size());
		// For round i, every player's i-th guess list is split into the local player's guesses
		// (p1) and everyone else's (p2). A player with fewer lists throws IndexOutOfBounds, which
		// is caught, so that player adds nothing for this round.
		for(int i=0;i<rounds.size();i++){
			TableRow p1Row = new TableRow(this);
			p1Row.setGravity(Gravity.CENTER_HORIZONTAL);
			p1Row.setOrientation(LinearLayout.HORIZONTAL);
			TableRow p2Row = new TableRow(this);
			p2Row.setGravity(Gravity.CENTER_HORIZONTAL);
			p2Row.setOrientation(LinearLayout.HORIZONTAL);
			ArrayList<Guess> p1Guesses = new ArrayList<Guess>();
			ArrayList<Guess> p2Guesses = new ArrayList<Guess>();
			try {
				Log.e("","Players size:"+session.getPlayers().size());
				for(PlayerServer p : session.getPlayers()){
					try {
						Log.e("","p guesses _"+p.getGuesses().get(i).size());
						for(int j=0;j<p.getGuesses().get(i).size();j++){
							if(prefs.userId().get()==p.getGuesses().get(i).get(j).getPlayer()){
								p1Guesses.add(p.getGuesses().get(i).get(j));
							}else{
								p2Guesses.add(p.getGuesses().get(i).get(j));
							}
						}
					}catch (IndexOutOfBoundsException e){
						e.printStackTrace();
					}
				}
			}catch (NullPointerException e){
				e.printStackTrace();
			}
			// The local player has answered and the opponent has not: only p1's circles are drawn,
			// the opponent side shows "opponent playing", and the loop stops. The score text
			// therefore omits the opponent's guesses for this round.
			if(p1Guesses.size()>p2Guesses.size()){
				if(i==0){
					p2Row.setLayoutParams(new LinearLayout.LayoutParams(size*3+(6*hMargin),size));
				}else{
					p2Row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

				}
				TextView tv = new TextView(this);
				tv.setText(getString(R.string.GAME_SCOREBOARD_OPPONENT_PLAYING));
				tv.setWidth(size*3+(6*hMargin));
				tv.setHeight(size);
				tv.setGravity(Gravity.CENTER);
				if(hasEnded){
					tv.setVisibility(View.INVISIBLE);
				}
				p2Table.addView(tv);
				for(Guess g : p1Guesses){
					if(g.getCorrect()==1){
						p1score++;
					}
					Log.d("debug", "Adding p1 circle");
					View v = new View(this);
					v.setBackgroundResource(g.getCorrect()==1?R.drawable.green_circle:R.drawable.red_circle);
					TableRow.LayoutParams params = new TableRow.LayoutParams(size, size);
					params.setMargins(hMargin, margin, hMargin, margin);
					hookViewToQuestion(v,rounds.get(i),g,null,i);
					p1Row.addView(v, params);

				}
				scoretext.setText(p1score + " - " + p2score);
				p1Table.addView(p1Row);
				animateRow(p1Row, i * 70);
				addText = false;
				break;
			}else if(p2Guesses.size()>p1Guesses.size()){

				p2Row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

				TextView tv = new TextView(this);
				tv.setText(getString(R.string.GAME_SCOREBOARD_OPPONENT_RESULTS_HIDDEN));
				tv.setWidth(size*3+(6*hMargin));
				tv.setHeight(size);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(Color.BLACK);
				if(hasEnded){
					tv.setVisibility(View.INVISIBLE);
				}
				p2Table.addView(tv);
				p1Row.setLayoutParams(new LinearLayout.LayoutParams(size*3+(6*hMargin),size));

				TextView tv2 = new TextView(this);
				tv2.setText(getString(R.string.GAME_LIST_YOUR_TURN_SECTION));
				tv2.setWidth(size*3+(6*hMargin));
				tv2.setHeight(size);
				tv2.setGravity(Gravity.CENTER);
				tv2.setTextColor(Color.BLACK);
				if(hasEnded){
					tv2.setVisibility(View.INVISIBLE);
				}
				p1Table.addView(tv2);
				addText = false;
				break;
			}else if(p1Guesses.size()==p2Guesses.size()){
				// Neither player has answered round i. On the opponent's turn a waiting text is
				// shown, with an empty sized row on the first round to keep the tables aligned; on
				// the local player's turn the loop stops and the trailing "your turn" row is added
				// after it.
				if(p1Guesses.size()==0 && p2Guesses.size()==0){
					if(!session.getState_context().equals("YOU")) {
						if (i == 0) {
							p2Row.setLayoutParams(new LinearLayout.LayoutParams(size * 3 + (6 * hMargin), size));
						} else {
							p2Row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						}
						TextView tv = new TextView(this);
						tv.setText(getString(R.string.GAME_SCOREBOARD_OPPONENT_PLAYING));
						tv.setWidth(size * 3 + (6 * hMargin));
						tv.setHeight(size);
						tv.setGravity(Gravity.CENTER);
						if(hasEnded){
							tv.setVisibility(View.INVISIBLE);
						}
						p2Table.addView(tv);
						if (i == 0) {
							p1Row.setLayoutParams(new LinearLayout.LayoutParams(size * 3 + (6 * hMargin), size));
							p1Table.addView(p1Row);
							animateRow(p1Row, i * 70);
						}
						addText = false;
						break;
					}else{
						addText = true;
						break;
					}
				}else if(p1Guesses.size()!=0){

					int iterator = 0;
					for(Guess g : p1Guesses){
						if(g.getCorrect()==1){
							p1score++;
						}
						Log.d("debug", "Adding p1 circle");
						View v = new View(this);
						v.setBackgroundResource(g.getCorrect()==1?R.drawable.green_circle:R.drawable.red_circle);
						TableRow.LayoutParams params = new TableRow.LayoutParams(size, size);
						params.setMargins(hMargin, margin, hMargin, margin);
						hookViewToQuestion(v,rounds.get(i),g,p2Guesses.get(iterator),i);

						p1Row.addView(v, params);
						iterator++;
					}
					iterator=0;
					for(Guess g : p2Guesses){
						if(g.getCorrect()==1){
							p2score++;
						}
						Log.d("debug", "Adding p2 circle");
						View v = new View(this);
						v.setBackgroundResource(g.getCorrect()==1?R.drawable.green_circle:R.drawable.red_circle);
						TableRow.LayoutParams params = new TableRow.LayoutParams(size, size);
						params.setMargins(hMargin, margin, hMargin, margin);
						hookViewToQuestion(v,rounds.get(i),p1Guesses.get(iterator),g,i);
						p2Row.addView(v, params);
						iterator++;
					}
					p1Table.addView(p1Row);
					p2Table.addView(p2Row);
					animateRow(p1Row,i*70);
					animateRow(p2Row,i*70);
					scoretext.setText(p1score+" - "+p2score);

					// After a fully drawn round the loop continues; on the local player's turn,
					// addText makes the trailing "your turn" row appear after the last round.
					if(session.getState_context().equals("YOU")){
						addText = true;
					}

				}

			}
		}
		// Adds the "your turn" text on the local side and an empty text of the same size on the
		// opponent side so both tables keep the same row count.
		if(addText && !hasEnded){
			TableRow p1Row = new TableRow(this);
			p1Row.setGravity(Gravity.CENTER_HORIZONTAL);
			p1Row.setOrientation(LinearLayout.HORIZONTAL);
			TableRow p2Row = new TableRow(this);
			p2Row.setGravity(Gravity.CENTER_HORIZONTAL);
			p2Row.setOrientation(LinearLayout.HORIZONTAL);
			TextView tv = new TextView(this);
			TextView tv2 = new TextView(this);
			tv.setText(getString(R.string.GAME_LIST_YOUR_TURN_SECTION));
			tv.setWidth(size*3+(6*hMargin));
			tv.setHeight(size);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.BLACK);
			tv2.setText("");
			tv2.setWidth(size*3+(6*hMargin));
			tv2.setHeight(size);
			tv2.setGravity(Gravity.CENTER);
			tv2.setTextColor(Color.BLACK);
			if(hasEnded){
				tv.setVisibility(View.GONE);
				tv2.setVisibility(View.GONE);
			}
			p1Row.setLayoutParams(new LinearLayout.LayoutParams(size*3+(6*hMargin),size));
			p1Table.addView(tv);
			p2Table.addView(tv2);
		}
		// A finished match is padded to six rows of three gray circles in both tables, so unplayed
		// rounds are still visible.
		if(hasEnded){
			fillEmptySlots(p1Table,size);
			fillEmptySlots(p2Table,size);
		}
	}


	/**
	 * The row stays invisible until the spring first updates, then every child is scaled by the
	 * spring's current value. The spring is driven to 1 after 350 ms plus the delay, so with
	 * fillTable's i*70 the fourth row (i=3) starts at 560 ms; the low friction gives the circles a
	 * bounce.
	 */
	protected void animateRow(final TableRow row,long delay){
		//Animate
		row.setVisibility(View.INVISIBLE);
		final Spring spring = springSystem.createSpring();
		spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(60, 5));
		spring.addListener(new SimpleSpringListener() {
			@Override
			public void onSpringUpdate(Spring spring) {
				if(row.getVisibility()==View.INVISIBLE){
					row.setVisibility(View.VISIBLE);
				}
				float scale = (float) spring.getCurrentValue();
				for(int i=0;i<row.getChildCount();i++){
					row.getChildAt(i).setScaleX(scale);
					row.getChildAt(i).setScaleY(scale);
				}
			}
		});
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				spring.setEndValue(1);
			}
		}, 350+delay);

	}
	/**
	 * Walks the first six table positions. An existing TableRow is kept, a non-row child such as a
	 * status text is removed and an empty row is appended, and a missing position gets a new
	 * animated row. Every row is then filled with gray circles until it has three children, so a
	 * row with two answered circles gains one.
	 */
	protected void fillEmptySlots(TableLayout table, int size){
		int margin = getResources().getDimensionPixelSize(R.dimen.table_item_margins);
		int hMargin = getResources().getDimensionPixelSize(R.dimen.table_item_horizontal_margins);
		for(int i =0;i<6;i++){
			TableRow row;
			if(i<table.getChildCount()) {
				if (table.getChildAt(i) instanceof TableRow) {
					row = (TableRow) table.getChildAt(i);
				}
				else{
					table.removeViewAt(i);
					row = new TableRow(this);
					row.setGravity(Gravity.CENTER_HORIZONTAL);
					row.setOrientation(LinearLayout.HORIZONTAL);
					table.addView(row);
					animateRow(row,i*100);
				}
			}else{
				row = new TableRow(this);
				row.setGravity(Gravity.CENTER_HORIZONTAL);
				row.setOrientation(LinearLayout.HORIZONTAL);
				table.addView(row);
				animateRow(row,i*100);
			}
			while(row.getChildCount()<3){
				View v = new View(this);
				v.setBackgroundResource(R.drawable.lt_gray_circle);
				TableRow.LayoutParams params = new TableRow.LayoutParams(size, size);
				params.setMargins(hMargin, margin, hMargin, margin);
				row.addView(v,params);

			}
		}
	}

	/**
	 * The listener captures both players' guesses for one question. When clicked it looks the
	 * question up in the session's generated rounds and shows the question title, each player's
	 * chosen answer (or a not-answered note) and the correct answer.
	 */
	protected void hookViewToQuestion(View v,Round round,final Guess p1Guess,final Guess p2Guess,final int roundIndex){
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The question id comes from the local guess first and from the opponent's guess
				// when the local one is null; with neither it stays 0 and matches no question.
				int questionid = 0;
				if(p1Guess!=null) {
					questionid = p1Guess.getQuestion_id();
				}else if(p2Guess!=null){
					questionid = p2Guess.getQuestion_id();
				}
				Log.e("","questionid"+questionid);

				ArrayList<Answer> answers = new ArrayList<Answer>();
				Question questionTemp = null;
				// qIndex ends as the 1-based number of the question in the whole match: for
				// roundIndex 1 the count starts at 3, so the second question of that round is
				// number 5. If no question matches, questionTemp stays null and showQuestionDialog
				// catches the resulting NullPointerException, so no dialog appears.
				int qIndex = roundIndex*3;
				String message="",s="",s1="",correctAnswer="";
				Log.e("","roundIndex: "+ roundIndex);
				Round r = session.getGenerated_rounds().get(roundIndex);
                Log.e("","r: "+r.getQuestions().size());

				Log.e("","r size: "+ session.getRounds().size());
                Log.e("","r guesses size"+session.getGenerated_rounds().get(roundIndex).getGuesses());

				for(Question q : r.getQuestions()){
					qIndex++;
					Log.e("","questionid: "+questionid+" - q id: "+q.getId());
					if(q.getId()==questionid){

						Log.e("","q.getid == questionid");
						ArrayList<Integer> y = new ArrayList<>();
						y.add(q.getId());
						questionTemp = getQuestionFromId(y).get(0);
						message = getQuestionFromId(y).get(0).getTitle();
						answers = new ArrayList<>();
						// Only answers belonging to this question are kept. A guess's id is
						// compared with answer ids because a guess stores the id of the chosen
						// answer, so s and s1 hold the titles each player picked.
						for(Answer a : r.getAnswers()){
							if(a.getQuestion()==q.getId()){

								answers.add(a);
							}
						}

						Log.e("","answers size: "+answers.size());
						for(Answer a : answers){

							if(p1Guess !=null&& p1Guess.getId()==a.getId()){
								s=a.getTitle();
							}
							if(p2Guess !=null&&p2Guess.getId()==a.getId()){
								s1=a.getTitle();
							}
							if(a.is_correct_answer()){
								correctAnswer=a.getTitle();
							}
						}
						break;
					}
				}
				// The opponent block is left out when the opponent's player row is unknown.
				message = message + "\n\n"+myPlayer.getDisplay_name() + ":\n";
				message = message + (p1Guess ==null?getString(R.string.GAME_SCOREBOARD_PLAYER_HAVENT_ANSWERED_YET):s);
				message = message + "\n\n";
				if(opPlayer!=null) {
					message = message + opPlayer.getDisplay_name() + ":\n";
					message = message + (p2Guess ==null?getString(R.string.GAME_SCOREBOARD_PLAYER_HAVENT_ANSWERED_YET):s1);
					message = message + "\n\n";
				}

				message = message + getString(R.string.GAME_SCOREBOARD_CORRECT_ANSWER,correctAnswer);
				showQuestionDialog(qIndex,message,questionTemp);
			}
		});
	}
	/**
	 * The report button is offered only when the question id is not yet in the session's reported
	 * list; a null list throws inside the inner try and is treated as nothing reported. The
	 * message text is centered after the dialog is shown, because the view only exists then.
	 */
	protected void showQuestionDialog(int qIndex,String message,Question q){
		try {
			boolean isreported = false;
			final int id = q.getId();
			ArrayList<DbInteger> reported_questions = session.getReported_questions();
			try {
				for (DbInteger i : reported_questions) {
					if (i.getId() == q.getId()) {
						isreported = true;
						break;
					}
				}
			}catch (NullPointerException e){
				e.printStackTrace();
			}
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			bld.setTitle(getString(R.string.GAME_SCOREBOARD_QUESTION_NUMBER,qIndex));
			bld.setPositiveButton(R.string.OK_BUTTON_TITLE, null);
			if (!isreported) {
				bld.setNegativeButton(R.string.GAME_SCOREBOARD_REPORT_QUESTION_BUTTON_TITLE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						reportQuestion(id);


					}
				});
			}
			bld.setMessage(message);
			AlertDialog alert11 = bld.show();
			TextView messageText = (TextView) alert11.findViewById(android.R.id.message);
			if(messageText!=null) {
			messageText.setGravity(Gravity.CENTER);
			}
		}catch (NullPointerException e){
			e.printStackTrace();
		}

	}

	/**
	 * Asks for confirmation before giving up the match; only the positive button calls
	 * performWalkover.
	 */
	protected void walkover(){
		if(matchRound<6) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.GAME_SCOREBOARD_WALKOVER_WARNING));
			alert.setPositiveButton(R.string.GAME_SCOREBOARD_WALKOVER_BUTTON_TITLE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					performWalkover();
				}
			});
			alert.setNegativeButton(R.string.CANCEL_BUTTON_TITLE, null);
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}
	}

	/**
	 * The server call and the analytics event come first; if either throws, the error is only
	 * logged and the session is still marked locally as ended with result -2 and score 0, the
	 * value getResultsText and calculateScores treat as a walkover.
	 */
	protected void performWalkover(){
		try {
			apiServer.walkOver(session.getId());
            Answers.getInstance().logCustom(new CustomEvent("Walkover"));
        } catch (Exception e) {
			e.printStackTrace();
		}
		try{
			session.setState_context("ENDED");
			session.setState("walkover");
			session.setScore(0);
			session.setResult(-2);
			sessionDao.createOrUpdate(session);

		}catch (SQLException e){
			e.printStackTrace();
		}
		try {

			Account account = accountDao.queryForId((long) prefs.userId().get());
			// Math.random()*3 lies in [0, 3), so the cast yields 0, 1 or 2 and picks one of three
			// whistles. The sound plays 200 ms after load so the pool has time to decode it;
			// finish runs whether or not sound is enabled.
			if(prefs.soundEnabled().get()) {
				if (BuildConfig.FLAVOR.equals("Fotbollskampen")){
					int rando = (int)((Math.random() * 3)+0);
					switch (rando){
						case 0:
							soundId = mp.load(getApplicationContext(), R.raw.whistleend1, 1);
							break;
						case 1:
							soundId = mp.load(getApplicationContext(), R.raw.whistleend2, 1);
							break;
						case 2:
							soundId = mp.load(getApplicationContext(), R.raw.whistleend3, 1);
							break;
						default:
							soundId = mp.load(getApplicationContext(), R.raw.whistleend1, 1);
							break;
					}

				}else {
					soundId = mp.load(getApplicationContext(), R.raw.sessionwalkover, 1);
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mp.play(soundId, 1, 1, 1, 0, 1);
					}
				}, 200);
			}
			finish();
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	protected void fetchMissingRound(){

	}

	/**
	 * Bound to the play button. While the match runs it finds the round to play from the number of
	 * guess lists the local player already has, for example two lists select round index 2; when
	 * that index is past the stored rounds a new round is appended and saved.
	 */
	@Click
	protected void play(){

		if (!session.getState_context().equals("ENDED")) {
			try{
				currentRound = session.getGenerated_rounds().get(myPlayerServer.getGuesses().size());
			}catch (NullPointerException e){
				e.printStackTrace();
			}catch (IndexOutOfBoundsException e){
				Round newRound = generateRound();
				ArrayList<Round> temp =new ArrayList<>();
				temp.addAll(session.getGenerated_rounds());
				temp.add(newRound);
				session.setGenerated_rounds(temp);
				try {
					sessionDao.update(session);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				currentRound = newRound;
			}
			// A round without a selected category (0) sends the player to the category screen
			// first; otherwise the match screen opens directly. This screen closes in both cases.
			if (currentRound.getSelected_category() == 0) {
				CategoryActivity_.intent(this).session(session).start();
				finish();
			} else if (!hasEnded) {
				Log.e("","category: "+currentRound.getSelected_category());
				MatchActivity_.intent(this).session(session).start();
				finish();
			}
		}else{
			challenge();
		}
	}

	/**
	 * Runs in the background because it reads the database and calls the server. It refuses when
	 * the running-match count is at 5 (no badge) or 20 (badge), then posts a challenge to the same
	 * opponent.
	 */
	@Background
	public void challenge() {
        if (BuildConfig.FLAVOR.equals("Trivia40")) {
            comScore.setAutoStartLabel("Match", "Challenge");
        }
		try {
			Account acc = accountDao.queryForId((long) prefs.userId().get());
			int numberOfMatches = (int) sessionDao.queryBuilder().where().eq("account_id", prefs.userId().get()).and().ne("state_context", "ENDED").countOf();
			if (acc.getBadge_image_name() == null) {
				if (numberOfMatches >= 5) {
					failed(3);
					// Started from the base context, so the new-task flag is set.
					PremiumActivity_.intent(getBaseContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
					finish();
					return;
				}

			} else {
				if (numberOfMatches >= 20) {
					failed(4);
					finish();
					return;
				}
			}
			// Request body: {"settings":{"comments_enabled":0 or
			// 1,"display_name":...,"team_id":... (Fotbollskampen flavor
			// only)},"players":[opponentId]}.
			JSONObject challenge = new JSONObject();
			JSONObject settings = new JSONObject();
			settings.put("comments_enabled", (prefs.enableComments().get() ? 1 : 0));
			settings.put("display_name", acc.getDisplay_name());
			if (BuildConfig.FLAVOR.equals("Fotbollskampen")) {
				settings.put("team_id", acc.getTeam());
			}
			challenge.put("settings", settings);
			JSONArray players = new JSONArray();
			players.put(opPlayer.getId());
			challenge.put("players", players);
			ResponseEntity<String> answer = apiServer.challengePlayer(challenge.toString());
            Answers.getInstance().logCustom(new CustomEvent("Challenge player"));

			// Only a 200 reply sets the refresh preference, shows the confirmation and closes the
			// screen; other replies leave everything as it is.
			if (answer.getStatusCode().value() == 200) {
				prefs.refresh().put(true);
				showToast(R.string.GAME_LIST_CHALLENGE_CELL_YOU_CHALLENGED);
				finish();
			}


		} catch (Exception e) {
			// The HTTP status is recognised by searching the exception message: "400" maps to
			// failed(2), "402" to failed(3), anything else to the connection error.
			if(e.getMessage().toString().contains("400")){
				failed(2);
			}else if(e.getMessage().toString().contains("402")){
				failed(3);
			}else{
				failed(0);
			}
			e.printStackTrace();
		}
	}

	/**
	 * Maps challenge outcomes to toasts on the UI thread: 0 connection error, 2 already-challenged
	 * text, 3 premium-limit text with 20, 4 maximum-sessions text with 30. Any other status shows
	 * nothing.
	 */
	@UiThread
	public void failed(int status) {
		String temp;
		switch (status) {
			case 0:
				showToast(R.string.ROUTER_INTERNET_CONNECTION_ERROR);
				break;
			case 2:
				showToast(R.string.GAME_LIST_CHALLENGE_CELL_YOU_CHALLENGED);
				break;
			case 3:
				temp = getString(R.string.BECOME_PREMUM_BECAUSE_LIMIT_REACHED_TITLE, 20);
				showToast(temp);
				break;
			case 4:
				final int premiumMatches;
				// The two literals never match, so premiumMatches is 30 either way.
				if ("Fotbollskampen".equals("Trivia40")) {
					premiumMatches = 30;
				} else {
					premiumMatches = 30;
				}
				temp = getString(R.string.PREMIUM_MAXIMUM_NUMBER_OF_SESSIONS_REACHED_ERROR, premiumMatches);
				showToast(temp);
				break;
		}
	}
	@UiThread
	public void showToast(int textResource){
		Toast toast = Toast.makeText(this, textResource, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Unlike the int overload this one is not posted to the UI thread, so it must be called from
	 * it; failed already runs there.
	 */
	public void showToast(String textResource) {
		Toast toast = Toast.makeText(this, textResource, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * The question is stored as reported before the server call, so the report button disappears
	 * on the next dialog even if the request fails. A null stored list is caught and the new list
	 * starts empty.
	 */
	public void reportQuestion(int id){
		ArrayList<DbInteger> reported_questions = new ArrayList<>();
		try{
			reported_questions.addAll(session.getReported_questions());
		}catch (NullPointerException e){
			e.printStackTrace();
		}
		DbInteger db = new DbInteger();
		db.setId(id);
		reported_questions.add(db);
		session.setReported_questions(reported_questions);
		try {
			sessionDao.update(session);
			Log.e("","session reported_q"+session.getReported_questions().toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			Log.d("","onclick");
			ResponseEntity<String> result = api.reportQuestion(id);
			Log.d("","result"+result.getStatusCode().toString());
			showToast(R.string.GAME_SCOREBOARD_QUESTION_REPORTED_TOAST);
		}catch (Exception ew){
			ew.printStackTrace();
		}
	}
	/**
	 * Opens the end-of-match popup at most once: shown guards this activity instance and the
	 * persisted is_shown flag guards later visits. The drawer statistics are refreshed and the
	 * account reloaded before the result is presented.
	 */
	public void showAlert(){
		if (!isFinishing() && !(shown)) {
			Log.e("","ShowAlert");
			shown=true;
			updateDrawer();
			session.setIs_shown(true);
			try {
				sessionDao.createOrUpdate(session);
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
            try {
                acc = accountDao.queryForId((long) prefs.userId().get());
            } catch (SQLException e2) {
                e2.printStackTrace();
            }
			// The Fotbollskampen flavor plays one of three whistles at random; other flavors pick
			// the won, lost or draw sound from the sign of the result. Playback waits 200 ms so
			// the pool can finish loading.
			if (prefs.soundEnabled().get()) {
				if (BuildConfig.FLAVOR.equals("Fotbollskampen")) {
					int rando = (int)((Math.random() * 3)+0);
					switch (rando){
						case 0:
							soundId = mp.load(getApplicationContext(), R.raw.whistleend1, 1);
							break;
						case 1:
							soundId = mp.load(getApplicationContext(), R.raw.whistleend2, 1);
							break;
						case 2:
							soundId = mp.load(getApplicationContext(), R.raw.whistleend3, 1);
							break;
						default:
							soundId = mp.load(getApplicationContext(), R.raw.whistleend1, 1);
							break;
					}
				} else {
					if (session.getResult() > 0) {
						soundId = mp.load(getApplicationContext(), R.raw.sessionwon, 1);
					} else if (session.getResult() < 0) {
						soundId = mp.load(getApplicationContext(), R.raw.sessionlost, 1);
					} else {
						soundId = mp.load(getApplicationContext(), R.raw.sessiondraw, 1);
					}
				}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mp.play(soundId, 1, 1, 1, 0, 1);
						}
					}, 200);





			}
			final AlertDialog.Builder builder;
			final Dialog t40dialog;
			ImageView smiley;
			TextView bold,playerText;
			View customView = null;
			// Trivia40 uses a plain dialog with a transparent window around the custom layout;
			// other flavors wrap the same layout in an alert dialog with an OK button. Both paths
			// fill the same smiley, title and player text views.
			if (BuildConfig.FLAVOR.equals("Trivia40")) {
				t40dialog = new Dialog(this);
				t40dialog.setContentView(R.layout.layout_custom_alert);
				t40dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				smiley = (ImageView) t40dialog.findViewById(R.id.image);
				bold = (TextView) t40dialog.findViewById(R.id.alertBold);
				playerText = (TextView) t40dialog.findViewById(R.id.playertext);
				builder = null;

			}else {
				builder = new AlertDialog.Builder(this);
				t40dialog = null;
				customView = getLayoutInflater().inflate(R.layout.layout_custom_alert, null);
				smiley = (ImageView) customView.findViewById(R.id.image);
				bold = (TextView) customView.findViewById(R.id.alertBold);
				playerText = (TextView) customView.findViewById(R.id.playertext);
			}

			// A positive result is a win and zero a draw; any negative result, including walkover
			// -2, is a loss.
			if(session.getResult()>0){
				smiley.setImageResource(R.drawable.ic_victory_smiley);
				bold.setText(getString(R.string.GAME_OUTCOME_POPUP_WON_TITLE));
			}else if(session.getResult()<0){
				if (BuildConfig.FLAVOR.equals("Trivia40")) result_img.setImageResource(R.drawable.ic_loss_smiley);
				smiley.setImageResource(R.drawable.ic_loss_smiley);
				bold.setText(getString(R.string.GAME_OUTCOME_POPUP_LOSS_TITLE));
			}else{
				if (BuildConfig.FLAVOR.equals("Trivia40")) result_img.setImageResource(R.drawable.ic_draw_smiley);
				smiley.setImageResource(R.drawable.ic_draw_smiley);
				bold.setText(getString(R.string.GAME_OUTCOME_POPUP_DRAW_TITLE));
			}
			playerText.setText(getResultsText());
			if (BuildConfig.FLAVOR.equals("Trivia40")) {
				t40dialog.show();
			}else {
                builder.setView(customView)
                        // Add action buttons
                        .setPositiveButton(R.string.OK_BUTTON_TITLE, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d("","ok");

                            }
                        });

                builder.show();
            }

		}

	}
    /**
     * Runs in the background. UI changes go through the handler, which was created with the
     * activity on the main thread. Flow: restore the token, upload flagged rounds or rounds the
     * server lacks, otherwise replace the local session with a newer server copy, then redraw and
     * stop the spinner.
     */
    @Background
	protected void fetchNewData(){

            if(!fetching){
                fetching = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(opPlayer!=null && session.isComments_enabled()){
                            commentGroup.setVisibility(View.VISIBLE);
                            if (BuildConfig.FLAVOR.equals("Fotbollskampen")) {
                                comment.setVisibility(View.VISIBLE);
                            }
                            if(session.getState_context().equals("ENDED")){
                                bottomComment.setVisibility(View.GONE);
                            }else{
                                bottomComment.setVisibility(View.VISIBLE);
                            }
                            getComments(myPlayerServer);
                        }else{
                            commentGroup.setVisibility(View.GONE);
                            bottomComment.setVisibility(View.GONE);
                            if (BuildConfig.FLAVOR.equals("Fotbollskampen")) {
                                comment.setVisibility(View.GONE);
                            }
                        }
                        // The spinner is only started after 500 ms, and only when it is not
                        // already showing, as it is after a manual pull.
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
                });
                // Requests need the token, which is restored from preferences when the in-memory
                // copy is empty; a decryption failure is only logged.
                if (FKApplication.TOKEN.isEmpty()) {
                    Log.d("","Setting token");
                    try {
                        FKApplication.TOKEN = SimpleCrypto.decrypt(prefs.token().get());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {

                    // Flagged rounds were saved locally without reaching the server; they are sent
                    // first, and the server copy is not fetched in that pass.
                    notUploadedRounds.clear();
                    Log.e("","Checking for flagged rounds");
                    if(session.getGenerated_rounds()!=null) {
                        for (Round round : session.getGenerated_rounds()) {
                            if (round.is_flagged()) {
                                notUploadedRounds.add(round);
                            }
                        }
                    }

                    if(notUploadedRounds.size()!=0){
                        Log.e("","upload");
                        upload(notUploadedRounds,session);
                    }else{
                        // The number of guess lists held by the local player, locally and on the
                        // server, is compared to detect rounds the server has not received.
                        Session temp = apiServer.getSessionsId(session.getId());
                        int mySession = 0;
                        int serverSession = 0;
                        for(PlayerServer p : session.getPlayers()){
                            if(p.getId()==prefs.userId().get()){
                                for(ArrayList<Guess> list : p.getGuesses()){
                                    mySession++;
                                }
                            }

                        }
                        for(PlayerServer p : temp.getPlayers()){
                            if(p.getId()==prefs.userId().get()){
                                for(ArrayList<Guess> list : p.getGuesses()){
                                    serverSession++;
                                }
                            }

                        }

                        // Rounds played locally but missing on the server get uploaded again
                        if(mySession>serverSession){
                            // For example, 4 rounds played locally against 3 on the server give
                            // diff 1, so only the last generated round is uploaded. The method
                            // then returns early, skipping the merge and init.
                            int diff = mySession-serverSession;
                            Log.e("","diff: "+diff);
                            for(int i = diff;i>0;i--){
                                notUploadedRounds.add(session.getGenerated_rounds().get(session.getGenerated_rounds().size()-i));
                            }
                            Log.e("","notupploadedrounds siiize" + notUploadedRounds.size());
                            upload(notUploadedRounds,session);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        swipeLayout.setRefreshing(false);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 600);
                            fetching = false;
                            return;
                        }

                        // Only a changed updated value replaces the local session. Fields that
                        // exist only locally (reported questions, is_shown, account id, modified
                        // and state) are copied from the old session, the rounds are rebuilt from
                        // the server's rounds, and the turn is recomputed.
                        if (temp.getUpdated() != session.getUpdated()) {
                            temp.setReported_questions(session.getReported_questions());
                            temp.setIs_shown(session.isIs_shown());
                            temp.setAccount_id(prefs.userId().get());
                            temp.setGenerated_rounds(addMissingRounds(temp));
                            Log.e("", "missing rounds size:" + temp.getGenerated_rounds().size());
                            temp.setState_context(checkStateContext(temp));
                            temp.setState(session.getState());
                            temp.setModified(session.getModified());
                            session = temp;
                            Log.e("", "new session" + session.getGenerated_rounds().size());
                            try {
                                sessionDao.update(session);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }catch (HttpClientErrorException e){
                    Session temp;
                    try {
                        temp = apiServer.getSessionResultsFromId(session.getId());
                        Log.e("", "updated!=");
                        temp.setReported_questions(session.getReported_questions());
                        temp.setIs_shown(session.isIs_shown());
                        temp.setAccount_id(prefs.userId().get());
                        temp.setGenerated_rounds(addMissingRounds(temp));
                        temp.setFinished(true);
                        Log.e("", "missing rounds size:" + temp.getGenerated_rounds().size());
                        temp.setState_context("ENDED");
                        temp.setState("finished");
                        temp.setModified(session.getModified());
                        session = temp;
                        Log.e("", "new session" + session.getGenerated_rounds().size());
                        try {
                            sessionDao.update(session);
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                        }
                        if(!session.isIs_shown()){

                            showResults();
                            showAlert();
                        }else{
                            showResults();
                        }
                    }catch (Exception f){
                        f.printStackTrace();
                    }



                }catch (ResourceAccessException |HttpServerErrorException e){
                    e.printStackTrace();
                }
                init();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{

                            swipeLayout.setRefreshing(false);
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }
                    }
                }, 600);
                fetching = false;
            }
    }
    /**
     * Sends each round as
     * {"guesses":[{"id","question_id","correct"}],"data":{"category","questions":[{"id","answers":[...]}]}}.
     * Question data is only included for rounds generated on this device, and only the local
     * player's guesses are sent.
     */
    @Background
    public void upload(ArrayList<Round> rounds,Session s){
        boolean success = true;
        Log.e("","upload: "+rounds.size());
        for(Round r : rounds){
            try {
                JSONObject json = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("category", r.getSelected_category());
                JSONArray jQuestions = new JSONArray();
                if(r.isGenerated()) {
                    try {
                        for (Question q : r.getQuestions()) {
                            JSONObject question = new JSONObject();
                            question.put("id", q.getId());
                            JSONArray answers = new JSONArray();
                            for (Answer a : r.getAnswers()) {
                                if (a.getQuestion() == q.getId()) {
                                    answers.put(a.getId());
                                }
                            }
                            question.put("answers", answers);
                            jQuestions.put(question);
                        }
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }
                }
                data.put("questions", jQuestions);
                JSONArray jGuesses = new JSONArray();
                for (Guess g : r.getGuesses()) {
                    Log.e("","g.getplayer: "+g.getPlayer());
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
                Log.e("","Json matchesfragment: " + json.toString());
                apiServer.postGuesses(s.getId(), json.toString());
            }catch (Exception e){
                // One failed round stops the flags from being cleared, so the next fetchNewData
                // sends all flagged rounds again.
                success = false;
                e.printStackTrace();
            }
        }

        // After a fully successful upload every round is unflagged. When both players hold six
        // guess lists the server is asked to end the session, and the session row is saved in
        // either case.
        if(success){
            ArrayList<Round> newRounds = new ArrayList<>();
            for(Round r : s.getGenerated_rounds()){
                if(r.is_flagged()){
                    r.setIs_flagged(false);
                }
                newRounds.add(r);
            }
            s.setGenerated_rounds(newRounds);
            boolean me=false, op=false;
            for(PlayerServer p : s.getPlayers()){
               if(p.getId()==prefs.userId().get() && p.getGuesses().size()==6){
                   me=true;
               }else if(p.getGuesses().size()==6){
                   op = true;
               }
            }

            if(me && op){
                finishSession();
            }

            try {
                sessionDao.update(s);
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Re-derives hasEnded, the button state and the end-of-match handling from the current
     * session, then redraws the table and the players. Missing players throw a
     * NullPointerException inside the first try, which is caught, leaving hasEnded as read from
     * state_context.
     */
    public void init(){
        if(session.getGenerated_rounds() !=null) {
            rounds = new ArrayList<>(session.getGenerated_rounds());
        }
        try {
            hasEnded = session.getState_context().equals("ENDED");
            if(!hasEnded){
                PlayerServer p1 =null,p2=null;
                for(PlayerServer p : session.getPlayers()){
                    if(p.getId()==prefs.userId().get()){
                        p1 = p;
                    }else{
                        p2 = p;
                    }
                }
                Log.e("","p1 size: "+p1.getGuesses().size() +" p2 size: "+ p2.getGuesses().size());
                // Six guess lists each means all six rounds are played even if the state has not
                // caught up, so the session is ended here.
                if(p1.getGuesses().size()==6 && p2.getGuesses().size()==6){
                    hasEnded=true;
                    endSession();
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }


        if (!session.getState_context().equals("YOU") && !(hasEnded)) {
            play.setText(R.string.GAME_SCOREBOARD_WAITING_FOR_OPPONENT_BUTTON_TITLE);
            play.setAlpha(0.5f);
            play.setEnabled(false);

        }else{
            play.setText(R.string.PLAY_BUTTON_TITLE);
            play.setEnabled(true);
            play.setAlpha(1f);
        }

        if (hasEnded) {
            try {
                Account acc = accountDao.queryForId((long) prefs.userId().get());
                int numberOfMatches = (int) sessionDao.queryBuilder().where().eq("account_id", prefs.userId().get()).and().ne("state_context", "ENDED").countOf();
                // Same warning colors as afterViews, but with limits of 5 and 20 running matches.
                if(acc.getBadge_image_name()==null){
                    if(numberOfMatches>=5){
                        play.setBackgroundResource(R.drawable.goldbutton_rounded);
                    }

                }else{
                    if(numberOfMatches>=20){
                        play.setBackgroundResource(R.drawable.graybutton);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            play.setText(R.string.PLAYER_PROFILE_CHALLENGE_BUTTON_TITLE);
            walkoverButton.setVisibility(View.GONE);
            Log.d("","session_shown: "+session.isIs_shown());
            // An ended but unfinished session is scored in the background by endSession; a
            // finished one only needs its popup if it has not been shown.
            if(!session.isFinished()){
                endSession();
            }else{
                if(!session.isIs_shown()){

                    showResults();
                    showAlert();
                }
            }
        }
        fillTable();
        initPlayers();
    }

    public void reported(){
        Toast toast = Toast.makeText(this, getString(R.string.GAME_SCOREBOARD_QUESTION_REPORTED_TOAST), Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Result -2 gives the walkover text. Otherwise the points text includes the team name when the
     * account has a team id other than 0; a database error falls back to the text without a team.
     */
    public String getResultsText(){
        String string ="";
        if(session.getResult()==-2){
            string = getString(R.string.POST_GAME_WALKOVER_POINTS);
        }else {
            Team team;
            try {
                team = teamDao.queryForId((long) acc.getTeam());

                if (acc.getTeam() == 0) {
                    string = getString(R.string.POST_GAME_WITHOUT_TEAM_GAIN_POINTS, session.getScore());

                } else {
                    string = getString(R.string.POST_GAME_WITH_TEAM_GAIN_POINTS, team.getName(), session.getScore());

                }
            } catch (SQLException e) {
                e.printStackTrace();
                string = getString(R.string.POST_GAME_WITHOUT_TEAM_GAIN_POINTS, session.getScore());

            }
        }
        return string;
    }

    /**
     * Same sign rule as the popup: positive won, negative lost, zero draw.
     */
    public String getHeaderText(){
        String string="";
        if(session.getResult()>0){
            string = getString(R.string.GAME_OUTCOME_POPUP_WON_TITLE);
        }else if(session.getResult()<0){
            string = getString(R.string.GAME_OUTCOME_POPUP_LOSS_TITLE);
        }else{
            string = getString(R.string.GAME_OUTCOME_POPUP_DRAW_TITLE);
        }
        return string;
    }
    /**
     * The result box is always shown; the result image changes only in the Trivia40 flavor.
     */
    public void showResults(){
        resultsRelative.setVisibility(View.VISIBLE);
        addedPoints.setText(getResultsText());
        boxHeader.setText(getHeaderText());
        if(session.getResult()>0){
            if (BuildConfig.FLAVOR.equals("Trivia40")) result_img.setImageResource(R.drawable.ic_victory_smiley);
        }else if(session.getResult()<0){
            if (BuildConfig.FLAVOR.equals("Trivia40")) result_img.setImageResource(R.drawable.ic_loss_smiley);
        }else{
            if (BuildConfig.FLAVOR.equals("Trivia40")) result_img.setImageResource(R.drawable.ic_draw_smiley);
        }
    }


    /**
     * Redraws the whole thread in the order given. Own comments use the outgoing bubble and the
     * local avatar; others use the incoming bubble and open a report dialog when tapped. Each
     * comment sits in its own try, so a failing one is skipped and the rest still show.
     */
    public void initComments(ArrayList<Comment> comments) {
        Log.e("","initcomments"+comments.size());
        commentGroup.removeAllViews();
        for (int i = 0; i < comments.size(); i++) {
            try {

                View view = inflater.inflate(R.layout.comment_layout,commentGroup,false);
                TextView comment = (TextView) view.findViewById(R.id.comment);
                RelativeLayout area = (RelativeLayout) view.findViewById(R.id.area);
                TextView time = (TextView) view.findViewById(R.id.time);
                ImageView Me = (ImageView) view.findViewById(R.id.imageMe);
                ImageView Op = (ImageView) view.findViewById(R.id.imageOp);


                Player p = playerDao.queryForId((long)comments.get(i).getAuthor());
                if (comments.get(i).getAuthor() == prefs.userId().get()) {

                    area.setBackgroundResource(R.drawable.msg_out);
                    Me.setVisibility(View.VISIBLE);
                    try {

                        if(p.getAvatar()==null){
                            Picasso.with(ActiveMatchActivity.this).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(Me);
                        }else {
                            if (p.getAvatar().contains("team_logotypes")) {

                                Picasso.with(ActiveMatchActivity.this).load(p.getAvatar()).error(R.drawable.ic_container).into(Me);
                            } else {
                                Picasso.with(ActiveMatchActivity.this).load(p.getAvatar()).error(R.drawable.ic_container)
                                        .transform(new CropCircleTransformation()).into(Me);
                            }
                        }
                    }catch (NullPointerException e){
                        e.printStackTrace();
                        Picasso.with(ActiveMatchActivity.this).load(R.drawable.ic_container).into(Me);
                    }
                } else {
                    //NOT ME
                    Op.setVisibility(View.VISIBLE);
                    area.setBackgroundResource(R.drawable.msg_in);
                    try {
                        if(p.getAvatar().contains("team_logotypes")) {
                            Picasso.with(ActiveMatchActivity.this).load(p.getAvatar()).error(R.drawable.ic_container).into(Op);
                        }else {
                            Picasso.with(ActiveMatchActivity.this).load(p.getAvatar()).error(R.drawable.ic_container)
                                    .transform(new CropCircleTransformation()).into(Op);
                        }
                    }catch (NullPointerException e){
                        Picasso.with(ActiveMatchActivity.this).load(R.drawable.ic_container).into(Op);
                        e.printStackTrace();
                    }
                    final Comment c = comments.get(i);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            reportComment(c);
                        }
                    });
                }
                comment.setText(comments.get(i).getContent());
                // created is in milliseconds and getTimeDiffString expects seconds, hence the
                // division by 1000.
                time.setText(String.valueOf(getTimeDiffString(comments.get(i).getCreated().getTime() / 1000)));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 20);

                commentGroup.addView(view, layoutParams);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty field only calls noTextWarning. The field is cleared before sending and refilled if
     * the request throws, so the text is not lost; the server's new comment id comes back in the
     * response.
     */
    public void addComment(){
        if(commentText.getText().toString().equals("")){
            noTextWarning();
        }else{
            String comment = commentText.getText().toString();
            if(session.getState_context().equals("ENDED")){
                hideTypeField();
            }
            try{
                setCommentText("");
                JSONObject json = new JSONObject();
                json.put("content",comment);
                Log.e("","Comment: "+json.toString());
                ResponseEntity<Comment> c = apiServer.addComment(json.toString(), session.getId());
                addCommentView(c.getBody().getId(), comment);

            }catch (Exception e){
                setCommentText(comment);
                alertComment();
                e.printStackTrace();
            }
        }
    }
    /**
     * Adds the just-sent comment at index 0, matching the newest-first order getComments uses,
     * with the account's avatar and an age of "0s"; it then scrolls to it and hides the keyboard.
     */
    @UiThread
    public void addCommentView(String id, String commentText) {

        View v = inflater.inflate(R.layout.comment_layout,null, true);
        TextView comment = (TextView) v.findViewById(R.id.comment);
        ImageView imageMe = (ImageView) v.findViewById(R.id.imageMe);
        RelativeLayout area = (RelativeLayout) v.findViewById(R.id.area);
        TextView time = (TextView) v.findViewById(R.id.time);
        area.setBackgroundResource(R.drawable.msg_out);

        imageMe.setVisibility(View.VISIBLE);
        if (acc.getAvatar() != null) {
            if (acc.getAvatar().contains("team_logotypes")) {
                Picasso.with(ActiveMatchActivity.this).load(acc.getAvatar()).error(R.drawable.ic_container).into(imageMe);
            } else {
                Picasso.with(ActiveMatchActivity.this).load(acc.getAvatar()).error(R.drawable.ic_container)
                        .transform(new CropCircleTransformation()).into(imageMe);
            }
        } else {
            Picasso.with(ActiveMatchActivity.this).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(imageMe);
        }
        comment.setText(commentText);
        time.setText("0s");

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 20);
        commentGroup.addView(v, 0, layoutParams);

        scroll.smoothScrollTo(0, commentGroup.getTop() + v.getBottom());
        hideKeyboard();
    }

    @UiThread
    public void alertComment(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert
                .setMessage(getString(R.string.LOGIN_UNKNOWN_ERROR));
        alert.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }


    /**
     * The keyboard can only be hidden through the window token of a focused view, so nothing
     * happens when no view has focus.
     */
    private void hideKeyboard(){
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Asks before reporting; only the OK button sends the report.
     */
    public void reportComment(final Comment c){
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(R.string.REPORT_BUTTON_TITLE);
        bld.setPositiveButton(R.string.OK_BUTTON_TITLE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendReport(c);

            }
        });
        bld.setNegativeButton(R.string.NO_BUTTON_TITLE,null);
        bld.show();

    }


    /**
     * Sends the comment's author and content, not its id; errors are only logged.
     */
    @Background
    public void sendReport(Comment c){
        try{
            JSONObject json = new JSONObject();
            json.put("author",c.getAuthor());
            json.put("comment",c.getContent());
            api.reportComment(json.toString());
            Log.e("","show toast:");
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shows the cached comments at once, newest first, then fetches the server list and stores it
     * in one batch. Each comment gets the id sessionId-index, for example "s1-2" for the third, so
     * refetching overwrites the same rows as long as the server keeps its order. The unread count
     * is reset and the thread redrawn from the database.
     */
    @Background
    public void getComments(PlayerServer pses){
        try {
            ArrayList<Comment> temp = new ArrayList<>();
            temp.addAll(commentDao.query(commentDao.queryBuilder().orderBy("created", false).where().eq("session", session.getId()).prepare()));
            initComments(temp);
        }catch (SQLException e){
            e.printStackTrace();
        }
        try{
            final ArrayList<Comment> comments = apiServer.getComments(session.getId());
            commentDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    Log.e("","comments size:"+comments.size());
                    for(int i=0; i<comments.size();i++) {
                        Log.e("","i: "+i);
                        comments.get(i).setId(session.getId() + "-" + i);
                        comments.get(i).setSession(session.getId());
                        commentDao.createOrUpdate(comments.get(i));
                    }
                    return null;
                }
            });

            session.setUnread_comments(0);
            // The players are copied into a fresh list before the session row is updated.
            ArrayList<PlayerServer> players = new ArrayList<>();
            for(PlayerServer p : session.getPlayers()){
                players.add(p);
            }
            session.setPlayers(players);
            sessionDao.update(session);
            try{
                ArrayList<Comment> temp = new ArrayList<>();
                temp.addAll(commentDao.query(commentDao.queryBuilder().orderBy("created", false).where().eq("session", session.getId()).prepare()));
            initComments(temp);
            }catch (SQLException e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public void hideTypeField() {
            bottomComment.setVisibility(View.GONE);
    }
    /**
     * Takes seconds since the epoch and picks the largest unit reached, truncating: 7300 s ago
     * gives "2h", 90 s gives "1m", 45 s gives "45s". Math.abs only chooses the unit, so a future
     * time keeps its sign, for example "-2m".
     */
    protected String getTimeDiffString(long time){
        long current = Calendar.getInstance().getTimeInMillis()/1000;
        long timeDiff = current-time;
        return Math.abs(timeDiff)>=86400?TimeUnit.SECONDS.toDays(timeDiff)+"d":Math.abs(timeDiff)>=3600?TimeUnit.SECONDS.toHours(timeDiff)+"h":(Math.abs(timeDiff)>=60?TimeUnit.SECONDS.toMinutes(timeDiff)+"m":timeDiff+"s");
    }



    /**
     * A round created on the device: marked generated, so upload includes its questions, not
     * flagged, and given fresh categories to choose from.
     */
    public Round generateRound() {
        Log.e("","generating round");
        Round r = new Round();
        r.setGenerated(true);
        r.setIs_flagged(false);
        r.setCategories(generateCategories());
        return r;
    }

    /**
     * Appends a generated round to a copy of the stored list (an empty list when none exists) and
     * saves the session so the new round survives a restart.
     */
    public void addRound(){
        currentRound = generateRound();
        ArrayList<Round> rs = new ArrayList<>();
        try {
            rs.addAll(session.getGenerated_rounds());
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        rs.add(currentRound);
        session.setGenerated_rounds(rs);
        try {
            sessionDao.update(session);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Log.e("","adding round in activematch");
    }
    /**
     * Scores the session locally, marks it finished and ended, saves it and shows the result. Any
     * exception is swallowed silently; ending is reset afterwards in either case.
     */
    @Background
    public void endSession(){
        if(!ending){
            ending = true;
            try{
                session = calculateScores(session);
                session.setFinished(true);
                session.setAccount_id(prefs.userId().get());
                session.setState_context("ENDED");
                sessionDao.update(session);
                Log.e("","sessionIsEnded");
                if(!session.isIs_shown()){
                    showResults();
                    showAlert();
                }else{
                    showResults();
                }
            }catch (Exception ee){

            }

            ending=false;
        }
    }

    /**
     * Rebuilds local rounds from the server's rounds. Question and answer ids are collected per
     * round, while qs keeps growing across rounds so guesses can be matched against any question
     * seen so far. A NullPointerException anywhere makes the whole result null.
     */
    public ArrayList<Round> addMissingRounds(Session s){
        ArrayList<Round> holder = null;
        try {

            Log.e("", "adding missing rounds");
            holder = new ArrayList<>();
            ArrayList<Integer> questionids = new ArrayList<>();
            ArrayList<Integer> answerIds = new ArrayList<>();
            ArrayList<QuestionServer> qs = new ArrayList<>();
            for (RoundServer rs : s.getRounds()) {
                int category = 0;
                try {
                    category = rs.getCategory();
                } catch (NullPointerException e) {
                    Log.e("", "NO CATEGORY");
                    e.printStackTrace();
                }
                questionids.clear();
                answerIds.clear();
                for (QuestionServer q : rs.getQuestions()) {
                    questionids.add(q.getId());
                    answerIds.addAll(q.getAnswers());
                }
                qs.addAll(rs.getQuestions());

                holder.addAll(getRound(questionids, answerIds, s.getPlayers(), category, qs));
                Log.e("","holder: "+holder.size());
                if (!holder.isEmpty()) {
                    Log.e("","holder: "+holder.get(0).getQuestions());
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
            holder = null;
        }

        return holder;
    }
    /**
     * Builds one local round from the stored questions and answers. It is returned only when more
     * than two questions were resolved, so the list holds zero or one round; category 0 leaves the
     * selected category unset.
     */
    public ArrayList<Round> getRound(ArrayList<Integer> questionids, ArrayList<Integer> answerIds, Collection<PlayerServer> players, int selected_category,ArrayList<QuestionServer> qs) {
        ArrayList<Round> t = new ArrayList<>();
        Round r = new Round();
        r.setQuestions(getQuestionFromId(questionids));
        r.setAnswers(getAnswersFromId(answerIds));
        r.setGuesses(addGuessesToRound(players, questionids,qs));
        if (selected_category != 0) {
            r.setSelected_category(selected_category);
        }
        r.setGenerated(false);
        if(r.getQuestions().size()>2){
            t.add(r);
        }
        return t;
    }
    /**
     * Walks every guess list of every player, tags each guess with that player's id and with the
     * id of the question whose answer list contains the guess id, then collects them all into one
     * list.
     */
    public ArrayList<Guess> addGuessesToRound(Collection<PlayerServer> players, ArrayList<Integer> questionIds,ArrayList<QuestionServer> qs){
        Log.e("","adding guesses");
        ArrayList<Guess> guesses = new ArrayList<>();
        for (PlayerServer ps : players) {
                for(ArrayList<Guess> g : ps.getGuesses()) {
                    for (Guess gi : g) {
                        gi.setPlayer(ps.getId());

                                for (QuestionServer q : qs) {
                                    for (Integer i : q.getAnswers()) {
                                        if(i ==gi.getId()){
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
     * A player with status 0 decides first: "WAITING" if it is the opponent, "CHALLENGE" if it is
     * the local player; an opponent with status 2 also gives "WAITING". Otherwise the turn follows
     * from guess counts. With no rounds, the first listed player moves first. With rounds, whoever
     * has fewer guess lists moves; on a tie, an even round count gives the first player the turn.
     * For example, 2 rounds, two lists each and the local player listed first give "YOU".
     */
    public String checkStateContext(Session t){
        String s = "";
        for(PlayerServer p : t.getPlayers()){
            if (p.getStatus()==0){
                if (p.getId()!=prefs.userId().get()){
                    s="WAITING";
                }else{
                    s="CHALLENGE";
                }
                return s;
            }else if(p.getStatus()==2 && p.getId()!=prefs.userId().get()){
                s = "WAITING";
                return s;
            }
        }
        ArrayList<PlayerServer> p = new ArrayList<>();
        p.addAll(t.getPlayers());
        if(t.getRounds().size()==0){
            if(p.get(0).getId()==prefs.userId().get()){
                s = "YOU";
            }else{
                if(p.get(0).getGuesses().size()!=0){
                    s = "YOU";
                }else{
                    s = "OPPONENT";
                }
            }
        }else {
            if (p.size() > 1) {
                if (p.get(0).getGuesses().size() > p.get(1).getGuesses().size()) {
                    if (p.get(0).getId() == prefs.userId().get()) {
                        s = "OPPONENT";
                    } else {
                        s = "YOU";
                    }
                } else if (p.get(0).getGuesses().size() == p.get(1).getGuesses().size()) {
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
            } else {
                if (p.get(0).getGuesses().size() == 0) {
                    s = "YOU";
                } else {
                    s = "OPPONENT";
                }
            }
        }
        return s;
    }

    public void setCommentText(String s){
        commentText.setText(s);
    }

    @UiThread
    public void noTextWarning(){ }
    /**
     * Runs in the background. After storing the player it calls initPlayers again so the header
     * fills in; a failure is only logged and no further retry follows.
     */
    @Background
    public void fetchPlayer(int id){
        try {
            Player p = api.getPlayer(id);
            playerDao.createOrUpdate(p);
            initPlayers();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Opens the local player's own profile. Only a database exception triggers a server fetch; a
     * missing row opens the profile with a null player.
     */
    @Click
    protected void myRelative(){
        Player p = null;
        try {
            p=playerDao.queryForId((long)prefs.userId().get());
        } catch (SQLException | NullPointerException e) {
            try {
                p = api.getPlayer(prefs.userId().get());
                playerDao.createOrUpdate(p);
            } catch (Exception f) {
                f.printStackTrace();
            }
           e.printStackTrace();
        }

        ProfileActivity_.intent(ActiveMatchActivity.this).player(p).start();
    }
    /**
     * Each correct guess is worth 2 points, and the winner gets 10 extra: 7 correct against 5
     * gives 14 against 10, so result 1 and score 24. Equal scores give a draw (0). A walkover (-2)
     * sets the score to 0 and writes result 0.
     */
    public Session calculateScores(Session s){
        int result= 0, myScore=0, opScore = 0;
        for(PlayerServer p : s.getPlayers()){
            if(p.getId()==prefs.userId().get()){

            }
            for(ArrayList<Guess> g : p.getGuesses()){
                for(Guess gi : g){
                    if(gi.getCorrect()==1){
                        if(p.getId()==prefs.userId().get()){
                            myScore += 2;
                        }else{
                            opScore +=2;
                        }
                    }
                }
            }
        }
        if(s.getResult()==-2){
            myScore=0;
        }else{
            if(myScore>opScore){
                result=1;
                myScore+=10;
            }else if(myScore<opScore){
                result=-1;
            }
        }

        s.setScore(myScore);
        s.setResult(result);
        return s;
    }

    /**
     * Asks the server to end the session, loads the returned session for the official score and
     * result, and saves them locally with the session marked finished. Errors are only logged, and
     * ending is released either way.
     */
    @Background
    public void finishSession(){
        if(!ending){
            ending = true;
            try{
                if (acc == null) {
                    acc = accountDao.queryForId((long) prefs.userId().get());
                }
                FkUrl url = apiServer.endSession(session.getId());
                Session s= apiServer.getSessionFromUrl(url.getUrl());
                session.setScore(s.getScore());
                session.setResult(s.getResult());
                session.setFinished(true);
                session.setState("ENDED");
                session.setAccount_id(prefs.userId().get());
                sessionDao.update(session);

            }catch (Exception e){
                e.printStackTrace();
            }
            ending = false;
        }
    }

    /**
     * Refreshes the drawer statistics from the configured URLs, including the team statistics when
     * the account has a team. If that fails, the match score is added to the player statistics
     * once; drawerUpdated keeps it from being added again on a later failure.
     */
    public void updateDrawer(){
        try {
            Config c = apiServer.getConfig();
            initJson(c.getStatistics_url(),prefs.userId().get());
            if(acc.getTeam()!=0){
                initTeamJson(c.getTeam_statistics_url(),acc.getTeam());
            }
            session.setDrawerUpdated(true);
            prefs.updateDrawer().put(true);
        } catch (Exception e) {
            e.printStackTrace();
            if(!session.isDrawerUpdated()){
                Log.e("","updating playerstats activematch");
                updatePlayerStats(prefs.userId().get(),session.getScore(),acc.getDisplay_name());
                prefs.updateDrawer().put(true);
                session.setDrawerUpdated(true);
            }
        }
    }
}
