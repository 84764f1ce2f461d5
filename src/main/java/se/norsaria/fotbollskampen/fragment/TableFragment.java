/*
 * Shows a leaderboard list of individual players, whole teams, or members of the user's own team.
 * It covers a week, month or season period. A header segment picks the list type and its adapter.
 * A second segment picks the period, with week and season gated behind premium. Each load runs
 * getData or fetchStatistics, stores rows in the Stats or teamStats fields, then runs
 * updateAdapter to drop zero-score rows and push the rest into the chosen adapter. A background
 * download refreshes the leaderboard database file and then fetches statistics again.
 */
package se.norsaria.fotbollskampen.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.ormlite.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.MainActivity;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Stats;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.Objects.TeamLeaderboard;
import se.norsaria.fotbollskampen.Objects.TeamStats;
import se.norsaria.fotbollskampen.Objects.Team_stats;
import se.norsaria.fotbollskampen.PremiumActivity_;
import se.norsaria.fotbollskampen.ProfileActivity_;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.TeamActivity_;
import se.norsaria.fotbollskampen.adapters.TableIndividAdapter;
import se.norsaria.fotbollskampen.adapters.TableTeamAdapter;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

/**
 * The player and yourTeam views both use padapter and share the Stats field, while team uses
 * tadapter and teamStats. Period codes are 0 for week, 1 for month and 2 for season throughout the
 * class.
 */
@EFragment(R.layout.activity_table)
public class TableFragment extends BaseFragment {
    /**
     * Passed to MainActivity.onSectionAttached in afterViews.
     */
    int fragmentIndex = 0;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    TeamLeaderboard[] TeamLeaderboard;
    /**
     * teamStats is filled by getData or fetchStatistics and read by updateAdapter.
     */
    ArrayList<TeamStats> // Used to contain stat objects
            teamStats,
            ts;
    /**
     * Holds the player rows for whichever of player or yourTeam was loaded last.
     */
    ArrayList<Stats> Stats;
    Account acc;

    @ViewById
    LinearLayout logoFooter;
    @ViewById
    RadioButton week,
            radioWeek,
            radioMonth,
            radioSeason,
            month,
            season,
            player,
            team,
            yourTeam;
    @ViewById
    SegmentedGroup segmentHeader,
            segment;
    @ViewById
    View header;
    @ViewById
    ImageView background;
    @ViewById
    RelativeLayout root;
    @ViewById
    ListView table;
    @ViewById
    TextView emptyView;

    /**
     * Picks the initial header segment: "player", "teamMonth" or "teamPlayer". Any other value
     * keeps the layout's default selection.
     */
    @FragmentArg
    String extraSegment;

    @Pref
    FKPreferences_ prefs; // Preferences

    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Account, Long> accountDao; // Dao's
    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Player, Long> PlayerDao;
    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Team, Long> teamDao;
    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Level, Long> LevelDao;
    @Bean
    TableTeamAdapter tadapter;
    @Bean
    TableIndividAdapter padapter;

    @Override
    public void onResume() {
        // Coming back to the fragment reloads the account only if it is missing, but always
        // refetches statistics for the period currently checked.
        super.onResume();

        //------------------------------Account------------------------
        if (acc == null) {
            getAccount();
        }

        //------------------------Segment selection-----------------------------
        if (week.isChecked()) {
            // Check statistics
            fetchStatistics(0);
        } else if (month.isChecked()) {
            fetchStatistics(1);
        } else {
            fetchStatistics(2);
        }
    }

    /**
     * getAccount runs before the listeners and before the wallpaper block because both dereference
     * acc. downloadDatabase is asynchronous, so getData here works on whatever data is already
     * present.
     */
    @AfterViews
    protected void afterViews() {
        // Show or hide items
        table.setEmptyView(emptyView);
        // Set account object
        getAccount();

        // Download all data
        downloadDatabase();

        ((MainActivity) getActivity()).onSectionAttached(fragmentIndex);

        //------------------------Segment-----------------------------
        //Apply tint
        segment.setTintColor(Color.DKGRAY);
        //Apply tint
        segmentHeader.setTintColor(Color.WHITE, Color.BLACK);
        //Header background color
        segmentHeader.setBackgroundColor(getResources().getColor(R.color.gray_transparent));

        //------------------------List View---------------------------
        table.setOnItemClickListener(new OnItemClickListener() {
            // For player and yourTeam, a Player carrying only the row's user id is passed to the
            // profile screen. For team, a Team carrying only the row's team id is passed to the
            // team screen.
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Check which adapter is used to find which view to open
                if (player.isChecked()) {
                    Player p = new Player();
                    p.setId(padapter.getItem(position).getUser_id());
                    ProfileActivity_.intent(getActivity()).player(p).start();
                }
                if (team.isChecked()) {
                    Team t = new Team();
                    t.setId(tadapter.getItem(position).getTeam_id());
                    TeamActivity_.intent(getActivity()).team(t).start();
                }
                if (yourTeam.isChecked()) {
                    Player p = new Player();
                    p.setId(padapter.getItem(position).getUser_id());
                    ProfileActivity_.intent(getActivity()).player(p).start();
                }
            }
        });

        // Check which segment to use
        if (extraSegment != null) {
            // A string switch throws on null, hence the null check above.
            switch (extraSegment) {
                case "player":
                    this.player.setChecked(true);
                    break;
                case "teamMonth":
                    team.setChecked(true);
                    break;
                case "teamPlayer":
                    yourTeam.setChecked(true);
                    break;
                default:
                    break;
            }
        }

        // Decide which adapter to use
        if (team.isChecked()) {
            // Adapter choice follows the header segment after extraSegment has been applied, so an
            // argument of "teamMonth" starts on tadapter.
            table.setAdapter(tadapter);
        }
        if (player.isChecked()) {
            table.setAdapter(padapter);
        }
        if (yourTeam.isChecked()) {
            table.setAdapter(padapter);
        }

        // Load data
        getData();

        // Switching list type shows the loading text, swaps the adapter, then reloads
        // synchronously through getData for the current period.
        segmentHeader.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup checkedRadioGroup, int checkedId) {
                // Set empty view
                emptyView.setText(R.string.GAME_SCOREBOARD_LOADING_TOAST);
                if (team.isChecked()) {
                    table.invalidate();
                    table.setAdapter(tadapter);

                }
                if (player.isChecked()) {
                    table.invalidate();
                    table.setAdapter(padapter);
                }
                if (yourTeam.isChecked()) {
                    table.invalidate();
                    table.setAdapter(padapter);
                }
                getData();
            }
        });

        // The adapters' time is set before fetchStatistics so the rows and the adapter agree on
        // the period.
        segment.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup checkedRadioGroup, int checkedId) {
                switch (checkedId) {
                    // A non-premium user tapping season is sent to the premium screen. Checking
                    // radioMonth then fires this listener again with the month id, which loads the
                    // month data instead.
                    case R.id.radioSeason:
                        if (acc.is_premium() == false) {
                            // Send the user to the premium screen
                            PremiumActivity_.intent(getActivity()).start();
                            radioMonth.setChecked(true);
                        } else {
                            padapter.setTime(2);
                            tadapter.setTime(2);
                            fetchStatistics(2);
                        }
                        break;
                    case R.id.radioWeek:
                        if (acc.is_premium() == false) {
                            // Send the user to the premium screen
                            PremiumActivity_.intent(getActivity()).start();
                            radioMonth.setChecked(true);
                        } else {
                            tadapter.setTime(0);
                            padapter.setTime(0);
                            fetchStatistics(0);
                        }
                        break;
                    // Month has no premium check, so it is the fallback period for free accounts.
                    case R.id.radioMonth:
                        padapter.setTime(1);
                        tadapter.setTime(1);
                        fetchStatistics(1);
                        break;
                    default:
                        break;
                }
            }
        });

        // Set team wallpaper if premium and in a team
        try {
            // Only a premium account with a nonzero team id gets a custom wallpaper. The outer
            // catch also covers a null acc or team, leaving the layout's background.
            if (acc.is_premium() && acc.getTeam() != 0) {
                // Get team object
                Team t = teamDao.queryForId((long) acc.getTeam());
                // The filename is the part of the background image URL after its last '/'. For
                // example, ".../bg/stadium.png" gives "stadium.png". If the background is missing,
                // it stays empty.
                String filename = "";
                try {
                    // If team exist check which image the user has
                    filename = t.getSelected_background().getImage().substring(
                            t.getSelected_background().getImage().lastIndexOf('/') + 1,
                            t.getSelected_background().getImage().length());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A cached copy is loaded if present, otherwise the URL is loaded. In both cases
                // R.drawable.background shows while loading and on error.
                File cacheFile = getCacheImageFile(filename);
                if (cacheFile.exists()) {
                    Picasso.with(getActivity()).load(cacheFile).placeholder(R.drawable.background).error(R.drawable.background).into(background);
                } else {
                    Picasso.with(getActivity()).load(t.getSelected_background().getImage()).placeholder(R.drawable.background).error(R.drawable.background).into(background);
                }
            } // Else use standard background
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the same fetch as fetchStatistics but on the calling thread. Any exception routes to
     * failed, which shows the connection error text.
     */
    public void getData() {
        try {
            // Week wins over month, and anything else counts as season.
            int time; // Select which time to fetch
            if (week.isChecked()) {
                time = 0;

            } else if (month.isChecked()) {
                time = 1;

            } else {
                time = 2;
            }
            // Each fetch requests up to 100 rows. The yourTeam variant also passes the account's
            // team id.
            if (player.isChecked()) {
                //Fetch all individual stats
                Stats = getPlayerIndividualStats(time, 100L);
            }
            if (team.isChecked()) {
                // Call generate team stat with team leaderboard
                teamStats = generateTeamStats(getTeamLeaderboard(time, 100), time);
            }
            if (yourTeam.isChecked()) {
                //Fetch all individual stats with teams
                Stats = getPlayerIndividualStats(time, 100, acc.getTeam());
            }
            updateAdapter(); // Update list
        } catch (Exception e) {
            failed();
            e.printStackTrace();
        }
    }

    /**
     * Skipped once the activity is gone or finishing, so a late background result does not touch
     * detached views.
     */
    public void updateAdapter() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (player.isChecked()) {
                // 1. Append all users to a temporary arraylist
                // 2. Convert the temporary users to array
                // 3. Set the adapter to and array of users

                ArrayList<Stats> temp = new ArrayList<>();
                try {
                    // An empty list keeps the loading text on the empty view instead of showing no
                    // rows.
                    if (Stats.size() == 0) {
                        table.setEmptyView(emptyView);
                        emptyView.setText(getString(R.string.LOADING_TOAST));
                    } else {

                        // Only players with a nonzero score for the checked period are kept. For
                        // example, week scores of 0, 5 and 3 leave two rows.
                        for (int i = 0; i < Stats.size(); i++) {
                            if (week.isChecked()) {
                                if (Stats.get(i).getW_scores() != 0) {
                                    temp.add(Stats.get(i));
                                }
                            } else if (month.isChecked()) {
                                if (Stats.get(i).getM_scores() != 0) {
                                    temp.add(Stats.get(i));
                                }
                            } else {
                                if (Stats.get(i).getY_scores() != 0) {
                                    temp.add(Stats.get(i));
                                }
                            }

                        }
                        Stats[] temp2 = temp
                                .toArray(new Stats[temp.size()]);
                        // Update adapter
                        padapter.init(temp2);
                        padapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (team.isChecked()) {
                // Update adapter with needed objects (Duplicate)
                ArrayList<TeamStats> temp = new ArrayList<>();
                try {
                    // An empty team list shows the loading text, the same as the player branch.
                    if (teamStats.size() == 0) {
                        table.setEmptyView(emptyView);
                        emptyView.setText(getString(R.string.LOADING_TOAST));
                    } else {
                        // generateTeamStats already put the period's score into getScore, so every
                        // period applies the same nonzero filter.
                        for (int i = 0; i < teamStats.size(); i++) {
                            // Check view status and display rows
                            if (week.isChecked()) {
                                if (teamStats.get(i).getScore() != 0) {
                                    temp.add(teamStats.get(i));
                                }
                            } else if (month.isChecked()) {
                                if (teamStats.get(i).getScore() != 0) {
                                    temp.add(teamStats.get(i));
                                }
                            } else {
                                if (teamStats.get(i).getScore() != 0) {
                                    temp.add(teamStats.get(i));
                                }
                            }
                        }
                        TeamStats[] temp2 = temp
                                .toArray(new TeamStats[temp.size()]);
                        tadapter.init(temp2);
                        tadapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Filtering for yourTeam matches the player branch, using the weekly, monthly or
            // season score of each row.
            if (yourTeam.isChecked()) {
                // 1. Append all users to a temporary arraylist
                // 2. Convert the temporary users to array
                // 3. Set the adapter to and array of users

                ArrayList<Stats> temp = new ArrayList<>();
                try {
                    if (Stats.size() == 0) {
                        table.setEmptyView(emptyView);
                        emptyView.setText(getString(R.string.LOADING_TOAST));
                    } else {

                        for (int i = 0; i < Stats.size(); i++) {
                            if (week.isChecked()) {
                                if (Stats.get(i).getW_scores() != 0) {
                                    temp.add(Stats.get(i));
                                }
                            } else if (month.isChecked()) {
                                if (Stats.get(i).getM_scores() != 0) {
                                    temp.add(Stats.get(i));
                                }
                            } else {
                                if (Stats.get(i).getY_scores() != 0) {
                                    temp.add(Stats.get(i));
                                }
                            }

                        }
                        Stats[] temp2 = temp
                                .toArray(new Stats[temp.size()]);
                        // Update adapter
                        padapter.init(temp2);
                        padapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the stored account, marks week and season with a lock icon for free users, and hides
     * yourTeam for users without a team.
     */
    public void getAccount() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                // queryForFirst returns the first account row in the local database.
                acc = accountDao.queryForFirst(accountDao.queryBuilder().prepare());
                // Check if user is premium
                if (acc.is_premium() == false) {
                    // Change drawable and set it
                    float pxs1 = 10 * (getResources().getDisplayMetrics().density);
                    float pxs2 = 15 * (getResources().getDisplayMetrics().density);

                    // The icon is sized 10 by 15 density-independent pixels. At density 2.0, that
                    // is 20 by 30 pixels. One drawable instance is shared by both buttons.
                    Drawable drawable = getResources().getDrawable(R.drawable.lock);
                    drawable.setBounds(0, 0, (int) pxs1, (int) pxs2);
                    radioWeek.setCompoundDrawables(null, null, drawable, null);
                    radioSeason.setCompoundDrawables(null, null, drawable, null);
                }
                // Check if user should see your team
                if (acc.getTeam() == 0) {
                    // A team id of 0 means no team, so the own-team list is not offered.
                    yourTeam.setVisibility(View.GONE);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // When opened on the own-team segment, the list is loaded here right away with the
            // loading text showing.
            if (extraSegment != null && extraSegment.equals("teamPlayer") || extraSegment != null && extraSegment.equals("teamPlayer")) {
                emptyView.setText(R.string.LOADING_TOAST);
                getData();
            }
        }
    }

    /**
     * Runs on a background thread. It stores fresh rows for the checked list type and then calls
     * updateAdapter. Errors are only logged.
     */
    @Background
    protected void fetchStatistics(int time) {
        try {
            if (player.isChecked()) {
                //Fetch all individual stats
                Stats = getPlayerIndividualStats(time, 100L);
            }
            if (team.isChecked()) {
                // Call generate team stat with team leaderboard
                teamStats = generateTeamStats(getTeamLeaderboard(time, 100), time);
            }
            if (yourTeam.isChecked()) {
                //Fetch all individual stats with teams
                Stats = getPlayerIndividualStats(time, 100, acc.getTeam());
            }
            updateAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Notify fragment that statistics have failed
     */
    @UiThread
    public void failed() {
        // Does nothing if the activity is gone or finishing. @UiThread means this is posted to the
        // main thread, so it is safe to call from getData.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Notify user
            emptyView.setText(R.string.ROUTER_INTERNET_CONNECTION_ERROR);
            table.setEmptyView(emptyView);
        }
    }

    /**
     * Download the leaderboard database as byte[], save it to the databases directory and refresh the statistics
     */
    @SneakyThrows
    @Background
    public void downloadDatabase() {
        // @SneakyThrows lets checked exceptions leave this background method without being
        // declared. Only HTTP client errors and access failures are caught below.
        if (getActivity() != null) {
            try {
                Config c = apiServer.getConfig();
                // The stored ETag is sent as If-None-Match, so an unchanged database can come back
                // with a status other than 200 and skip the rewrite.
                apiDB.setHeader("If-None-Match", prefs.LeaderBoardetag().get());
                ResponseEntity<byte[]> LeaderboardBytes = apiDB.downloadLeaderBoard(c.getLeaderboard_db_url());
                // Only a 200 response writes the file and refreshes statistics. Any other status
                // leaves the existing lb.db in place.
                if (LeaderboardBytes.getStatusCode() == HttpStatus.OK) { //only when 200

                    // Needed to get path
                    File dbDir = getActivity().getDir("databases", Context.MODE_PRIVATE);
                    // getDir creates an app_databases folder. Its parent is the app data
                    // directory, so the file ends up at <data>/databases/lb.db.
                    String path = dbDir.getParentFile().getAbsolutePath();
                    File file = new File(path + "/databases/", "lb.db");

                    BufferedOutputStream bos = null;
                    try {
                        // mkdirs creates the path including an entry named lb.db. The
                        // exists-then-delete step clears that entry or an older file before the
                        // stream recreates it.
                        file.mkdirs();
                        if (file.exists()) {
                            file.delete();
                        }
                        bos = new BufferedOutputStream(new FileOutputStream(file));
                        bos.write(LeaderboardBytes.getBody());
                        bos.flush();
                        // The new ETag is stored only after the bytes are written and flushed, so
                        // a failed write is fetched again next time.
                        prefs.LeaderBoardetag().put(LeaderboardBytes.getHeaders().getETag());

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (bos != null) {
                            try {
                                bos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // When the database is downloaded we refresh the display
                    if (week.isChecked()) {
                        // Check statistics
                        fetchStatistics(0);
                    } else if (month.isChecked()) {

                        // After the new file is written, statistics are fetched again for the
                        // checked period. Week is 0, month is 1 and anything else is 2.
                        fetchStatistics(1);
                    } else {
                        fetchStatistics(2);
                    }
                }
            } catch (HttpClientErrorException | ResourceAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns raw team leaderboard rows into list rows. Each row gets the team name from the local
     * team table, the score for the given period and the team id.
     */
    public ArrayList<TeamStats> generateTeamStats(ArrayList<Team_stats> t, int time) {
        ArrayList<TeamStats> teamStats = new ArrayList<>();
        for (Team_stats ts : t) {
            TeamStats team = new TeamStats();
            try {
                // If the team id has no local row, getName throws NullPointerException and the
                // team is skipped. An SQLException is logged, and the row is still added without a
                // name.
                team.setName(teamDao.queryForId((long) ts.getTeam_id()).getName());
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (NullPointerException ex) {
                continue;
            }
            // For example, time 1 with m_scores 42 gives score 42. Any time outside 0 to 2 leaves
            // the score at its default.
            switch (time) {
                case 0:
                    team.setScore(ts.getW_scores());
                    break;
                case 1:
                    team.setScore(ts.getM_scores());
                    break;
                case 2:
                    team.setScore(ts.getY_scores());
                    break;
                default:
                    break;
            }
            // The team id is kept so a click on the row can open that team.
            team.setTeam_id(ts.getTeam_id());
            teamStats.add(team);
        }
        return teamStats;
    }
}
