/*
 * Shows a football team's statistics screen: its logo, win/draw/loss bars, up to five head-to-head
 * records, a score list with the team highlighted, and the user's own monthly points. afterViews
 * loads the account and the stored team from the ORMLite DAOs, and it calls init only when that
 * team row exists. init wires the week/month/season selector, with week and season kept for
 * premium accounts, then loads the logo and fetches month statistics. fetchStatistics downloads
 * and parses the team JSON, fills the contribution text, versus list and bars for the chosen
 * period, and ends in fetchScores, which rebuilds the score list. The working and refreshing flags
 * keep the score fetch and the score list from re-entering while one is in progress.
 */
package se.norsaria.fotbollskampen.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.MainActivity;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.CategoryData;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.Stats_vs_teams;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.Objects.TeamCategoryData;
import se.norsaria.fotbollskampen.Objects.TeamLeaderboard;
import se.norsaria.fotbollskampen.Objects.TeamStats;
import se.norsaria.fotbollskampen.Objects.TeamVersusStatistics;
import se.norsaria.fotbollskampen.PremiumActivity_;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.misc.ExpandAnimation;
import se.norsaria.fotbollskampen.misc.ProgressBarAnimation;

public class TeamFragment extends BaseFragment {

    /**
     * Set while fetchScores runs, so a nested or repeated call returns at once instead of clearing
     * teamStatses mid-build.
     */
    boolean working = false;
    LayoutInflater inflater;
    TextView arrowText;
    TextView lossText;
    TextView drawText;
    TextView victoryText;
    TextView matchesPlayed;
    TextView lossPos;
    TextView drawPos;
    TextView victoryPos;
    TextView pCount;
    TextView completionText;
    ImageView placementArrow;
    LinearLayout scoreHolder;
    LinearLayout scoreHolder2;
    TextView loadingFirst;
    TextView loading;
    SegmentedGroup segment;
    RadioButton radioWeek;
    RadioButton radioMonth;
    RadioButton radioSeason;
    ImageView background;
    TextView progressText;
    ProgressBar progress;
    ScrollView scroll;
    ImageView teamPic;
    ImageView teamPlayerArrow;
    Team team;
    TeamCategoryData catTeam;
    /**
     * Filled by fetchScores from the network and then named from teamDao before refreshScoreList
     * draws it.
     */
    ArrayList<TeamStats> teamStatses = new ArrayList<TeamStats>();
    ArrayList<TeamVersusStatistics> teamVS = new ArrayList<TeamVersusStatistics>();
    ArrayList<TeamLeaderboard> teamLeaderboards = new ArrayList<TeamLeaderboard>();
    /**
     * Passed to MainActivity.onSectionAttached in init to tell the host which section this screen
     * is.
     */
    int fragmentIndex = 0;
    int contributed_rating;
    //ORMLite setup and objects
    protected Dao<Team, Long> teamDao;
    protected Dao<Account, Long> accountDao;
    Account acc;
    FKPreferences_ prefs;
    /**
     * Set while refreshScoreList rebuilds scoreHolder, so an overlapping call skips rather than
     * mixing rows.
     */
    boolean refreshing = false;
    /**
     * Created with the looper of the thread that builds the fragment; loadFromDB posts the logo
     * load through it.
     */
    private Handler handler = new Handler();

    /**
     * Entry point after the views are bound; acc and team must already hold values, because init
     * dereferences both.
     */
    protected void afterViews() {
        sendStatistics("TeamFragment", "");
        //Load from Database
        //ORMLITE
        try {
            acc = accountDao.queryForId((long) prefs.userId().get());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Team t = null;
        // A null team raises a NullPointerException here, which is caught and leaves t null, so
        // init is not run.
        try {
            t = teamDao.queryForId((long) team.getId());
        } catch (SQLException | NullPointerException e) {
            e.printStackTrace();
        }
        // The background is set in both branches, but only a stored row replaces team with the
        // database copy and starts init.
        if (t == null) {
            setTeamBackground(accountDao, teamDao, prefs.userId().get(), background);
        } else {
            setTeamBackground(accountDao, teamDao, prefs.userId().get(), background);
            team = t;
            init();
        }
    }

    public void init() {
        // Non-premium accounts get a lock icon on week and season; at a density of 2.0 the icon is
        // bounded to 20 by 30 pixels.
        if (!acc.is_premium()) {
            float pxs1 = 10 * this.getResources().getDisplayMetrics().density;
            float pxs2 = 15 * this.getResources().getDisplayMetrics().density;
            Drawable drawable = getResources().getDrawable(R.drawable.lock);
            drawable.setBounds(0, 0, (int) pxs1, (int) pxs2);
            radioWeek.setCompoundDrawables(null, null, drawable, null);
            radioSeason.setCompoundDrawables(null, null, drawable, null);
        }
        segment.setTintColor(Color.DKGRAY);
        // Maps the choice to a period code: week 0, month 1, season 2, which fetchStatistics uses
        // to pick the data block.
        segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioWeek:
                        // For non-premium users the premium screen opens and month is re-checked;
                        // that fires this listener again with radioMonth, so month statistics load
                        // instead.
                        if (!acc.is_premium()) {
                            PremiumActivity_
                                    .intent(TeamFragment.this.getActivity())
                                    .start();
                            radioMonth.setChecked(true);
                            break;
                        } else {
                            fetchStatistics(0);
                        }
                        break;
                    case R.id.radioMonth:
                        fetchStatistics(1);
                        break;
                    case R.id.radioSeason:
                        if (!acc.is_premium()) {
                            PremiumActivity_
                                    .intent(TeamFragment.this.getActivity())
                                    .start();
                            radioMonth.setChecked(true);
                            break;
                        } else {
                            fetchStatistics(2);
                        }
                        break;
                }
            }
        });

        //Set up Fragment and ActionBar
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onSectionAttached(fragmentIndex);
            // Inside MainActivity the placement and player arrows are shown, and the title goes
            // through the host's own setter.
            arrowText.setVisibility(View.VISIBLE);
            teamPlayerArrow.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).setActionBarTitle(team.getName());
            placementArrow.setVisibility(View.VISIBLE);

        } else {
            (((ActionBarActivity) getActivity())).getSupportActionBar().setTitle(team.getName());
            placementArrow.setVisibility(View.GONE);
            arrowText.setVisibility(View.GONE);
            teamPlayerArrow.setVisibility(View.GONE);
        }
        //Load
        loadFromDB();
        // Month is the period loaded when the screen first opens.
        fetchStatistics(1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Always asks for the month period (time 1), whatever the selector shows.
     */
    protected void fetchScores() {
        if (!working) {
            working = true;
            try {
                int time = 1;
                teamStatses.clear();
                teamStatses.addAll(getFocusedTeamStats(team.getId(), time));
                // Set team name on TeamStats
                for (TeamStats t : teamStatses) {
                    try {
                        // A team missing from the database raises a NullPointerException that is
                        // caught per item, so that row keeps no name while the rest still get
                        // theirs.
                        t.setName(teamDao.queryForId((long) t.getTeam_id()).getName());
                    } catch (SQLException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                refreshScoreList(teamStatses);
            } catch (HttpClientErrorException | ResourceAccessException | HttpServerErrorException | NullPointerException e) {
                e.printStackTrace();
            }
            working = false;
        }
    }

    /**
     * Rebuilds the score rows and sets the progress bar from where this team's score sits between
     * the lowest and highest score shown.
     */
    protected void refreshScoreList(ArrayList<TeamStats> teamleaderboards) {
        // Skips all work once the activity is gone or finishing, since inflating and getResources
        // need a live host.
        if (getActivity() != null && !getActivity().isFinishing() && !refreshing) {
            refreshing = true;
            int myScore = 0, maxScore = 0, minScore = Integer.MAX_VALUE;
            loadingFirst.setVisibility(View.GONE);
            // With an empty list, the old rows and progress bar stay as they were; only the
            // first-load text is hidden.
            if (teamleaderboards.size() > 0) {
                try {
                    scoreHolder.removeAllViews();
                    for (final TeamStats p : teamleaderboards) {
                        View view = inflater.inflate(R.layout.layout_score_item, scoreHolder, false);
                        TextView pos = (TextView) view.findViewById(R.id.position);
                        TextView name = (TextView) view.findViewById(R.id.name);
                        TextView points = (TextView) view.findViewById(R.id.points);
                        pos.setText(String.valueOf(p.getPosition()));
                        name.setText(p.getName());
                        points.setText(String.valueOf(p.getScore()));
                        maxScore = Math.max(maxScore, p.getScore());
                        minScore = Math.min(minScore, p.getScore());
                        // Rows are matched to this team by id, and the matching score becomes
                        // myScore for the progress bar.
                        if (p.getTeam_id() == team.getId()) {
                            myScore = p.getScore();
                            pos.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                            name.setText(p.getName());
                            name.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                            points.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                        }
                        scoreHolder.addView(view);
                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
                // A team at or above the top score fills the bar to 100.
                if (myScore >= maxScore) {
                    progressText.setText(String.valueOf(myScore) + " " + getString(R.string.POINTS_PLURAL));
                    ProgressBarAnimation anim = new ProgressBarAnimation(progress, 0, 100);
                    anim.setDuration(600);
                    progress.startAnimation(anim);
                } else if (maxScore > myScore) {
                    progressText.setText(String.valueOf(myScore) + " " + getString(R.string.POINTS_PLURAL));
                    // Scales linearly between the lowest and highest score: min 10, max 50, own 30
                    // gives (30-10)/(50-10)*100 = 50.
                    float currProgress = ((float) (myScore - minScore) / (float) (maxScore - minScore)) * 100;
                    ProgressBarAnimation anim = new ProgressBarAnimation(progress, 0, (int) currProgress);
                    anim.setDuration(600);
                    progress.startAnimation(anim);
                    Log.d("", "p: " + myScore);
                } else {
                    progressText.setText(String.valueOf(myScore) + " " + getString(R.string.POINTS_PLURAL));
                    progress.setProgress(0);
                }
            }
            refreshing = false;
        }
    }

    /*
    LOAD DATA
     */
    public void loadFromDB() {
        // Posts the Picasso logo load to the handler's thread, so it runs after the current
        // message finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Picasso.with(getActivity()).load(team.getLogo()).into(teamPic);
            }
        });
    }

    /**
     * time selects the block for the versus list and bars: 0 week, 1 month, 2 year; any other
     * value updates neither.
     */
    protected void fetchStatistics(int time) {
        Log.e("", "Fetching json");
        try {
            Config c = apiServer.getConfig();
            String json = downloadJson(c.getTeam_statistics_url(), team.getId());
            Log.e("", "json" + json);
            ObjectMapper mapper = new ObjectMapper();
            // Jackson maps the downloaded JSON into TeamCategoryData; malformed JSON throws an
            // IOException, caught below.
            catTeam = mapper.readValue(json, TeamCategoryData.class);
            // Stamps the current team's id onto the parsed data before it is stored and used.
            catTeam.setTeam_id(team.getId());
            setTeamCategoryData(catTeam);
            // setContributedRating also calls fetchScores, which runs again at the end of this
            // method.
            setContributedRating();
            setTeamStats(catTeam);

            try {
                if (getActivity() instanceof MainActivity) {
                    // Reloads the account here; the navigation drawer is refreshed only when the
                    // shown team is the user's own team.
                    Account acc = accountDao.queryForId((long) prefs.userId().get());
                    if (team.getId() == acc.getTeam())
                        ((MainActivity) getActivity()).updateTeamDrawer();
                }
            } catch (SQLException | NullPointerException e) {
                e.printStackTrace();
            }


            switch (time) {
                case 0:
                    refreshVersusList(catTeam.getWeek().getStats_vs_teams());
                    setDrawerWidths(catTeam.getWeek().getWon_games(), catTeam.getWeek().getDrawn_games(), catTeam.getWeek().getLost_games());
                    break;
                case 1:
                    refreshVersusList(catTeam.getMonth().getStats_vs_teams());
                    setDrawerWidths(catTeam.getMonth().getWon_games(), catTeam.getMonth().getDrawn_games(), catTeam.getMonth().getLost_games());
                    break;
                case 2:
                    refreshVersusList(catTeam.getYear().getStats_vs_teams());
                    setDrawerWidths(catTeam.getYear().getWon_games(), catTeam.getYear().getDrawn_games(), catTeam.getYear().getLost_games());
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ResourceAccessException e) {
            e.printStackTrace();
        } catch (HttpServerErrorException e) {
            e.printStackTrace();
        } catch (HttpClientErrorException e) {
            e.printStackTrace();
        }

        fetchScores();
    }

    /**
     * Show the points the user has contributed this month and the team's player count
     */
    public void setContributedRating() {
        // Stays 0 if the user's category data is missing, so the text then reads zero points
        // rather than disappearing.
        int points = 0;
        try {
            CategoryData catMe = getCategoryData(prefs.userId().get());
            points = catMe.getMonth().getScores();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            // The text is hidden only when the reported month score is negative.
            if (points >= 0) {
                completionText.setVisibility(View.VISIBLE);
                completionText.setText(getString(R.string.TEAM_PLAYER_CONTRIBUTED) + " " + String.valueOf(points) + " " + getString(R.string.POINTS_PLURAL));
            } else {
                completionText.setVisibility(View.GONE);
            }
            pCount.setText(String.valueOf(team.getNumber_of_players()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The score list refreshes here as well, even when fetchStatistics is about to call
        // fetchScores itself.
        fetchScores();
    }

    /*
    Refresh list for Versus games
     */
    protected void refreshVersusList(ArrayList<Stats_vs_teams> versus) {
        // Rebuilds the head-to-head rows, each splitting a bar between wins and losses against one
        // opponent.
        if (getActivity() != null && !getActivity().isFinishing()) {
            int xTeam = 0, maxTeams = 5;
            // An empty list leaves the loading text and old rows in place.
            if (versus.size() > 0) {
                loading.setVisibility(View.GONE);
                scoreHolder2.removeAllViews();
                for (Stats_vs_teams p : versus) {
                    if (xTeam < maxTeams) {
                        // The slot is counted before the name lookup, so an opponent missing from
                        // teamDao still uses one of the five; if the second opponent is missing,
                        // four rows show.
                        xTeam++;
                        View view = inflater.inflate(R.layout.layout_score_versus, scoreHolder2, false);
                        TextView tname = (TextView) view.findViewById(R.id.teamName);
                        TextView tscore = (TextView) view.findViewById(R.id.teamVersusScore);
                        TextView victories = (TextView) view.findViewById(R.id.victories);
                        TextView losses = (TextView) view.findViewById(R.id.losses);
                        TextView vText = (TextView) view.findViewById(R.id.victoryText);
                        TextView lText = (TextView) view.findViewById(R.id.lossText);
                        try {
                            tname.setText(teamDao.queryForId(Long.valueOf(p.getTeam_id())).getName());
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            // An opponent absent from the database raises a NullPointerException
                            // and is left out without adding its view.
                            continue;
                        }
                        tscore.setText(String.valueOf(p.getScores()) + "p");
                        victories.setText(String.valueOf(p.getWon_games()));
                        losses.setText(String.valueOf(p.getLost_games()));

                        // With no wins, the loss part takes weight 2 and the win part is hidden;
                        // with no losses the reverse. Teams with both at zero take this first
                        // branch.
                        if (p.getWon_games() == 0) {
                            victories.setVisibility(View.GONE);
                            startExpandAnimation(losses, 2);
                            vText.setVisibility(View.GONE);
                            startExpandAnimation(lText, 2);
                        } else if (p.getLost_games() == 0) {
                            losses.setVisibility(View.GONE);
                            startExpandAnimation(victories, 2);
                            lText.setVisibility(View.GONE);
                            startExpandAnimation(vText, 2);
                        } else {
                            // Otherwise the weights equal the counts, so 3 wins and 1 loss split
                            // the bar 3 to 1.
                            startExpandAnimation(victories, p.getWon_games());
                            startExpandAnimation(losses, p.getLost_games());
                            startExpandAnimation(vText, p.getWon_games());
                            startExpandAnimation(lText, p.getLost_games());
                        }
                        scoreHolder2.addView(view);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Animates a view's LinearLayout weight from its current value to target, so the view must sit
     * in a LinearLayout or the cast fails.
     */
    private void startExpandAnimation(View v, int target) {
        // Stops a running animation first, so the new one starts from the weight currently laid
        // out.
        v.clearAnimation();
        ExpandAnimation anim = new ExpandAnimation(v, ((LinearLayout.LayoutParams) v.getLayoutParams()).weight, target);
        anim.setDuration(400);
        v.startAnimation(anim);
    }

    /**
     * Shows the win, draw and loss counts and their total, and sizes each bar segment by weight in
     * proportion to its count.
     */
    public void setDrawerWidths(int victory, int draw, int loss) {
        drawPos.setText(String.valueOf(draw));
        victoryPos.setText(String.valueOf(victory));
        lossPos.setText(String.valueOf(loss));
        matchesPlayed.setText(String.valueOf(victory + draw + loss));
        // With no matches played, all three segments get weight 1, splitting the bar into equal
        // thirds.
        if (victory == 0 && draw == 0 && loss == 0) {
            startExpandAnimation(victoryPos, 1);
            startExpandAnimation(drawPos, 1);
            startExpandAnimation(lossPos, 1);
            startExpandAnimation(victoryText, 1);
            startExpandAnimation(drawText, 1);
            startExpandAnimation(lossText, 1);
        } else {
            // Weights follow the counts and zero-count segments are hidden: 4 wins, 0 draws and 2
            // losses give wins two thirds and losses one third, with draws hidden.
            startExpandAnimation(victoryPos, victory);
            startExpandAnimation(drawPos, draw);
            startExpandAnimation(lossPos, loss);
            victoryPos.setVisibility((victory == 0) ? View.GONE : View.VISIBLE);
            drawPos.setVisibility((draw == 0) ? View.GONE : View.VISIBLE);
            lossPos.setVisibility((loss == 0) ? View.GONE : View.VISIBLE);
            victoryText.setVisibility((victory == 0) ? View.GONE : View.VISIBLE);
            drawText.setVisibility((draw == 0) ? View.GONE : View.VISIBLE);
            lossText.setVisibility((loss == 0) ? View.GONE : View.VISIBLE);
            startExpandAnimation(victoryText, victory);
            startExpandAnimation(drawText, draw);
            startExpandAnimation(lossText, loss);
        }
    }

    /**
     * Only inside MainActivity: selects menu item 1 and replaces the container with TableFragment
     * opened on its "teamMonth" segment.
     */
    public void teamMonth() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setSelected(1);
            ((MainActivity) getActivity()).restoreActionBar();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, TableFragment_.builder().extraSegment("teamMonth").build()).commit();
        }
    }

    /**
     * Same as teamMonth, but opens TableFragment on its "teamPlayer" segment.
     */
    public void teamPlayer() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setSelected(1);
            ((MainActivity) getActivity()).restoreActionBar();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, TableFragment_.builder().extraSegment("teamPlayer").build()).commit();
        }
    }
}
