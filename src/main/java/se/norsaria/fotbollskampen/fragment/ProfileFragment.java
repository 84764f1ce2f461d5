/*
 * Shows a player's profile: avatar and banner, level progress, win/draw/loss bars, personal
 * records, and a slice of the leaderboard around the player, plus a challenge button when the
 * profile belongs to someone else. After views are bound, the logged-in account is read from the
 * local database and the player is fetched again from the API and stored. init then styles the
 * screen and starts a background download of statistics. The parsed statistics are kept in catUser
 * and shared by the period switch, the history block, the level bar and the leaderboard slice. The
 * refreshingUI flag makes bar, level and navigation updates skip their work while avatar images
 * are loading.
 */
package se.norsaria.fotbollskampen.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.comscore.analytics.comScore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.ormlite.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.BuildConfig;
import se.norsaria.fotbollskampen.MainActivity;
import se.norsaria.fotbollskampen.MainActivity_;
import se.norsaria.fotbollskampen.MoreStatisticsActivity_;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.CategoryData;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.PlayerStatistics;
import se.norsaria.fotbollskampen.Objects.RoundMe;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.PremiumActivity_;
import se.norsaria.fotbollskampen.ProfileActivity;
import se.norsaria.fotbollskampen.ProfileActivity_;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.misc.ExpandAnimation;

@EFragment(R.layout.fragment_profile)
public class ProfileFragment extends BaseFragment {

    /**
     * Bound by id to layout views by AndroidAnnotations. The bar and label views here must sit in
     * a LinearLayout, because startExpandAnimation casts their layout params to that type.
     */
    @ViewById
    TextView perfectGames, maxScore, maxCorrect, nextLevelText, currentLevelText, drawText, lossText,victoryText, winBar, loseBar, drawBar,
            myFullPosition, loading, approvedQuestions;


    @ViewById
    LinearLayout scoreHolder, historyHolder, progressHolder, scoreHeader, linear, footer;

    @ViewById
    RelativeLayout moreStats, avatarRelative;

    @ViewById
    ScrollView scroll;

    @ViewById
    ProgressBar levelProgressBar;

    @ViewById
    RadioButton weekRadio, monthRadio, seasonRadio;

    @ViewById
    TextView placementSection, matchstatistics, emptyHistory,levelProgressText;

    @ViewById
    SegmentedGroup matchStatisticsSegment;

    @ViewById
    ImageView avatar,teamImage, banner, placementArrow, background;

    /**
     * Cached in onAttach from the host activity. The host must be an ActionBarActivity, or the
     * cast there throws.
     */
    ActionBar actionBar;
    /**
     * Holds the HTTP status code of the last challenge request as text, which is compared with
     * "200".
     */
    String response;

    /**
     * Set while refreshUI loads images. setDrawerWidths and yourposition skip their work while it
     * is set, and so does setLevel when hosted by MainActivity.
     */
    boolean refreshingUI = false;
    /**
     * The logged-in account, loaded by prefs.userId in afterViews. Its premium flag and badge name
     * gate week and season statistics, the more-statistics screen and the challenge limits. When
     * it is null, init gives it the non-premium styling.
     */
    Account acc;
    /**
     * The last parsed statistics response for the shown player. fetchStatistics writes it on a
     * background thread, and fetchScores reads it to pick the list for the selected period.
     */
    CategoryData catUser;
    @ViewById
    Button challengeButton;
    /**
     * The profile being shown. Its id must be set before afterViews runs, because getPlayer is
     * called with it. getPlayer replaces it with the server copy when that fetch succeeds.
     */
    Player player;
    int fragmentIndex = 0;
    LayoutInflater inflater;

    @Pref
    FKPreferences_ prefs;

    /**
     * Each DAO is built from the same ORMLite helper. Accounts, sessions, players, levels and
     * teams are read from, or written to, the local database through them.
     */
    @OrmLiteDao(helper = se.norsaria.fotbollskampen.helpers.ORMLiteHelper.class)
    protected Dao<Account, Long> accountDao;

    @OrmLiteDao(helper = se.norsaria.fotbollskampen.helpers.ORMLiteHelper.class)
    protected Dao<Session, Long> sessionDao;

    @OrmLiteDao(helper = se.norsaria.fotbollskampen.helpers.ORMLiteHelper.class)
    protected Dao<Player, Long> playerDao;

    @OrmLiteDao(helper = se.norsaria.fotbollskampen.helpers.ORMLiteHelper.class)
    protected Dao<Level, Long> levelDao;

    @OrmLiteDao(helper = se.norsaria.fotbollskampen.helpers.ORMLiteHelper.class)
    protected Dao<PlayerStatistics, Long> playerStatsDao;

    @OrmLiteDao(helper = se.norsaria.fotbollskampen.helpers.ORMLiteHelper.class)
    protected Dao<Team, Long> teamDao;

    /**
     * Runs once views are injected. The account lookup comes before getPlayer because init, which
     * getPlayer reaches, reads acc for its premium and badge checks. A failed lookup is only
     * logged and leaves acc as it was.
     */
    @AfterViews
    protected void afterViews() {
        sendStatistics("ProfileFragment", "");
        // Only the Fotbollskampen flavour keeps the footer visible.
        if (!BuildConfig.FLAVOR.equals("Fotbollskampen")) {
            footer.setVisibility(View.GONE);
        }
        try {
            Log.e("", "prefs: " + String.valueOf(prefs.userId().get()));
            acc = accountDao.queryForId(Long.valueOf(prefs.userId().get()));
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        // Fetches fresh player data in the background; init runs from there.
        getPlayer(player.getId());

    }

    /**
     * Builds the screen once the player is known, and does nothing when the fragment has no
     * activity. The avatar is loaded and month statistics are requested before the period listener
     * and the premium styling are applied.
     */
    public void init() {

        if (getActivity() != null) {

            Log.e("", "init");

            matchStatisticsSegment.setTintColor(getResources().getColor(R.color.g40), Color.WHITE);

            setTeamBackground(accountDao, teamDao, prefs.userId().get(), background);
            Log.d("", "playername" + player.getDisplay_name());

            // Viewing another player's profile: swap in the third-person section titles and show
            // the challenge button.
            if (player.getId() != prefs.userId().get()) {
                matchstatistics.setText(getString(R.string.PLAYER_PROFILE_MATCH_STATISTICS_SECTION));
                placementSection.setText(getString(R.string.PLAYER_PROFILE_PLACEMENT_SECTION));
                challengeButton.setVisibility(View.VISIBLE);
                try {
                    Account acc = accountDao.queryForId(Long.valueOf(prefs.userId().get()));
                    // The limits on unfinished matches resolve to 5 for accounts without a badge
                    // and 30 for accounts with one. Here they only change the button's look;
                    // challenge applies its own checks when the button is pressed.
                    int maxMatches = 0;
                    int premiumMatches = 0;
                    if ("Fotbollskampen".equals("Trivia40")) {

                        maxMatches = 10;
                        premiumMatches = 30;

                    } else {

                        maxMatches = 5;
                        premiumMatches = 30;
                    }
                    // Counts the logged-in user's sessions whose state_context is anything other
                    // than ENDED.
                    int numberOfMatches = (int) sessionDao.queryBuilder().where().eq("account_id", prefs.userId().get())
                            .and().ne("state_context", "ENDED").countOf();

                    // A null badge name takes the non-premium path. For example, 5 open matches
                    // against a limit of 5 turns the button gold. Accounts with a badge get a gray
                    // button once they reach 30.
                    if (acc.getBadge_image_name() == null) {

                        if (numberOfMatches >= maxMatches) {
                            challengeButton.setBackgroundResource(R.drawable.goldbutton_rounded);
                        }
                    } else {
                        if (numberOfMatches >= premiumMatches) {
                            challengeButton.setBackgroundResource(R.drawable.graybutton);
                        }
                    }


                } catch (SQLException e) {
                    e.printStackTrace();
                }

            }

            // Inside MainActivity the fixed account title is used and the placement arrow is
            // shown. In any other host the player's name becomes the title and the arrow is
            // hidden. A host without a support action bar raises NullPointerException here, which
            // is only logged.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.PLAYER_PROFILE_ACCOUNT_TITLE));
                placementArrow.setVisibility(View.VISIBLE);
            } else {
                try {
                    ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(player.getDisplay_name());
                    placementArrow.setVisibility(View.GONE);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }


            // Loads the avatar and team logo, then requests month statistics (index 1) in the
            // background.
            refreshUI(null);
            fetchStatistics(1);


            // Week and season need premium. A non-premium tap opens the premium screen and moves
            // the selection back to month. That fires this listener again with monthRadio, which
            // reloads the month data.
            matchStatisticsSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.weekRadio:
                            if (acc.is_premium()) {
                                fetchStatistics(0);
                            } else {
                                PremiumActivity_.intent(getActivity()).start();
                                monthRadio.setChecked(true);
                            }
                            break;

                        case R.id.monthRadio:
                            fetchStatistics(1);


                            break;
                        case R.id.seasonRadio:
                            if (acc.is_premium()) {
                                fetchStatistics(2);
                            } else {
                                PremiumActivity_.intent(getActivity()).start();
                                monthRadio.setChecked(true);
                            }
                            break;
                    }
                }
            });


            // Non-premium accounts get a lock icon on week and season, gold text, and a gold
            // more-statistics button. The icon is 10 by 15 dp scaled by screen density; for
            // example, density 2.0 gives 20 by 30 pixels.
            try {
                if (!acc.is_premium()) {
                    final float scale = getResources().getDisplayMetrics().density;
                    float pixels_to_dip_w = 10 * scale;
                    float pixels_to_dip_h = 15 * scale;
                    Drawable lkImg = getResources().getDrawable(
                            R.drawable.lock);

                    if (lkImg != null) {
                        lkImg.setBounds(0, 0, (int) pixels_to_dip_w, (int) pixels_to_dip_h);
                    }

                    weekRadio.setCompoundDrawables(null, null, lkImg, null);
                    seasonRadio.setCompoundDrawables(null, null, lkImg, null);
                    weekRadio.setTextColor(getResources().getColor(R.color.gold));
                    seasonRadio.setTextColor(getResources().getColor(R.color.gold));
                    moreStats.setBackgroundResource(R.drawable.goldbutton_rounded);
                }
            } catch (NullPointerException e) {

                // A null acc lands here, so a missing account gets the same locked styling as a
                // non-premium one.
                Log.e("ProfileFragment", "Nullpoint on Objects.Account.is_premium()");
                final float scale = getResources().getDisplayMetrics().density;
                float pixels_to_dip_w = 10 * scale;
                float pixels_to_dip_h = 15 * scale;
                Drawable lkImg = getResources().getDrawable(
                        R.drawable.lock);

                if (lkImg != null) {
                    lkImg.setBounds(0, 0, (int) pixels_to_dip_w, (int) pixels_to_dip_h);
                }

                weekRadio.setCompoundDrawables(null, null, lkImg, null);
                seasonRadio.setCompoundDrawables(null, null, lkImg, null);
                weekRadio.setTextColor(getResources().getColor(R.color.gold));
                seasonRadio.setTextColor(getResources().getColor(R.color.gold));
                moreStats.setBackgroundResource(R.drawable.goldbutton_rounded);
            }


            // Banners appear only on the user's own profile. The account's badge is checked first,
            // and the player's badge is used only when the account has none. Only the names
            // PremiumLevel1, PremiumLevel2 and PremiumLevel3 map to a banner; any other name
            // leaves the banner unchanged. Any exception in this block is only logged.
            try {
                if (player.getId() == acc.getId()) {

                    if (acc.getBadge_image_name() != null) {
                        Log.e("", "getBadgename !=null");
                        if (acc.getBadge_image_name().equals("PremiumLevel1")) {
                            Picasso.with(getActivity()).load(R.drawable.banner1).into(banner);
                        } else if (acc.getBadge_image_name().equals("PremiumLevel2")) {
                            Picasso.with(getActivity()).load(R.drawable.banner2).into(banner);

                        } else if (acc.getBadge_image_name().equals("PremiumLevel3")) {
                            Picasso.with(getActivity()).load(R.drawable.banner3).into(banner);
                        }
                    } else if (player.getBadge_image_name() != null) {
                        Log.e("", "getBadgename !=null");
                        if (player.getBadge_image_name().equals("PremiumLevel1")) {
                            Picasso.with(getActivity()).load(R.drawable.banner1).into(banner);
                        } else if (player.getBadge_image_name().equals("PremiumLevel2")) {
                            Picasso.with(getActivity()).load(R.drawable.banner2).into(banner);

                        } else if (player.getBadge_image_name().equals("PremiumLevel3")) {
                            Picasso.with(getActivity()).load(R.drawable.banner3).into(banner);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the shown player's statistics in the background and passes them to the history,
     * drawer, level and leaderboard code. The index picks the period for the history view: 0 week,
     * 1 month, 2 year, 3 forever; any other value leaves the history untouched. On a network,
     * parse or null failure, the level is shown at zero points and the history is hidden. Because
     * catUser keeps any earlier result, setLevel may then run again with those older forever
     * totals.
     */
    @Background
    protected void fetchStatistics(int i) {
        String response;
        Log.e("", "Fetching json");
        try {
            Config config = apiServer.getConfig();

            Log.e("server", "tja" + config.getStatistics_url() + player.getId());
            response = downloadJson(config.getStatistics_url(), player.getId());
            ObjectMapper mapper = new ObjectMapper();
            // Jackson maps the raw JSON text onto CategoryData. Malformed JSON raises an
            // IOException, which is caught below.
            catUser = mapper.readValue(response, CategoryData.class);

            Log.d("debug", response);
            // The player's id is stored on the data so fetchScores can find this player's row in
            // the leaderboard lists.
            catUser.setUserId(player.getId());
            setCategoryData(catUser);
            setPlayerStats(catUser);
            try {
                // Only the logged-in user's own profile, shown inside MainActivity, refreshes the
                // drawer.
                if (getActivity() instanceof MainActivity) {
                    if (player.getId() == prefs.userId().get()) {
                        ((MainActivity) getActivity()).updateDrawer();
                    }
                }
            } catch (ClassCastException c) {
                c.printStackTrace();
            }
            switch (i) {
                case 0:
                    this.updateStats(catUser.getWeek());
                    break;
                case 1:
                    this.updateStats(catUser.getMonth());
                    break;
                case 2:
                    this.updateStats(catUser.getYear());
                    break;
                case 3:
                    this.updateStats(catUser.getForever());
                    break;
            }
        } catch (IOException | NullPointerException | ResourceAccessException | HttpServerErrorException | HttpClientErrorException e) {
            PlayerStatistics empty = new PlayerStatistics();
            empty.setScores(0);
            setLevel(empty);
            setEmptyHistoryView();
            e.printStackTrace();
        }
        // When statistics exist, the level bar uses the forever totals, whichever period is
        // selected.
        if (catUser != null)
            setLevel(catUser.getForever());
        // Runs after both success and failure. With no statistics, the leaderboard falls back to
        // the empty view.
        fetchScores();
    }

    /**
     * Builds a window of at most three leaderboard rows around the shown player for the selected
     * period: week, month, or otherwise year. If the player is first, rows 0 to 2 are taken. If
     * the player is last, the window is the two rows before plus the player. Otherwise it is one
     * row on each side. For example, with five rows, index 4 gives rows 2, 3, 4, and index 2 gives
     * rows 1, 2, 3. A null catUser or period list reaches the catch and shows the empty view.
     */
    @UiThread
    protected void fetchScores() {
        try {
            PlayerStatistics stats;
            if (weekRadio.isChecked()) {
                stats = catUser.getWeek();
            } else if (monthRadio.isChecked()) {
                stats = catUser.getMonth();
            } else {
                stats = catUser.getYear();
            }
            ArrayList<RoundMe> rounds = new ArrayList<RoundMe>();
            if (stats.getRound_me() != null) {
                // Stays -1 when the player's id is not in the list; the window is then empty.
                int userPos = -1;
                for (int i = 0; i < stats.getRound_me().size(); i++) {
                    if (stats.getRound_me().get(i).getUser_id() == catUser.getUserId()) {
                        userPos = i;
                        break;
                    }
                }
                if (userPos != -1) {
                    // A one-row list matches this branch first and yields just that row.
                    if (userPos == 0) {
                        rounds.add(stats.getRound_me().get(0));
                        if (stats.getRound_me().size() > 1)
                            rounds.add(stats.getRound_me().get(1));
                        if (stats.getRound_me().size() > 2)
                            rounds.add(stats.getRound_me().get(2));
                    } else if (userPos == stats.getRound_me().size() - 1) {
                        if (userPos - 2 >= 0)
                            rounds.add(stats.getRound_me().get(userPos - 2));
                        if (userPos - 1 >= 0)
                            rounds.add(stats.getRound_me().get(userPos - 1));

                        rounds.add(stats.getRound_me().get(userPos));
                    } else {
                        if (userPos - 1 >= 0)
                            rounds.add(stats.getRound_me().get(userPos - 1));
                        rounds.add(stats.getRound_me().get(userPos));
                        if (userPos + 1 < stats.getRound_me().size())
                            rounds.add(stats.getRound_me().get(userPos + 1));
                    }
                }
            }
            refreshScoreList(rounds);


        } catch (NullPointerException e) {

            setEmptyListView();
            e.printStackTrace();
        }
    }

    /**
     * Reuses the loading label to show the no-results text and hides the column header.
     */
    @UiThread
    public void setEmptyListView() {
        loading.setVisibility(View.VISIBLE);
        loading.setText(getString(R.string.LEADERBOARD_NO_RESULTS_TITLE));
        scoreHeader.setVisibility(View.GONE);

    }

    /**
     * Hides the statistics block and shows the empty-history message; updateStats reverses both.
     */
    @UiThread
    public void setEmptyHistoryView() {
        historyHolder.setVisibility(View.GONE);
        emptyHistory.setVisibility(View.VISIBLE);
    }


    /**
     * Replaces the leaderboard rows with one inflated row per entry, and skips the work if the
     * activity is gone or finishing. An empty list shows the no-results view instead. Rows for
     * other users open their profile, but only when hosted by MainActivity.
     */
    @UiThread
    protected void refreshScoreList(ArrayList<RoundMe> roundMes) {

        if (getActivity() != null) {
            if (!getActivity().isFinishing()) {
                Log.e("", "settings statistics");
                if (roundMes.size() > 0) {
                    loading.setVisibility(View.GONE);
                    scoreHeader.setVisibility(View.VISIBLE);
                    // Old rows are cleared first so repeated fetches do not stack rows.
                    scoreHolder.removeAllViews();
                    for (RoundMe s : roundMes) {

                        // Inflated against scoreHolder for its layout params but not attached, so
                        // the row can be filled before addView.
                        View view = inflater.inflate(R.layout.layout_score_item, scoreHolder, false);
                        TextView pos = (TextView) view.findViewById(R.id.position);
                        TextView name = (TextView) view.findViewById(R.id.name);
                        TextView points = (TextView) view.findViewById(R.id.points);

                        pos.setText(String.valueOf(s.getRank()));
                        name.setText(s.getDisplayname());
                        points.setText(String.valueOf(s.getScores()));

                        if (getActivity() instanceof MainActivity) {

                            // Captured as final for the click listener, which starts the profile
                            // screen with a Player holding only this id.
                            final int id = s.getUser_id();
                            if (id != prefs.userId().get()) {

                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Player p = new Player();
                                        p.setId(id);
                                        ProfileActivity_.intent(getActivity()).player(p).start();
                                    }
                                });

                            }
                        }


                        // The shown player's row is highlighted: quiz_red in Trivia40, dark green
                        // in other flavours.
                        if (s.getUser_id() == player.getId()) {
                            if(BuildConfig.FLAVOR.equals("Trivia40")){

                                pos.setTextColor(getResources().getColor(R.color.quiz_red));
                                name.setText(s.getDisplayname());
                                name.setTextColor(getResources().getColor(R.color.quiz_red));
                                points.setTextColor(getResources().getColor(R.color.quiz_red));

                            } else {

                                pos.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                                name.setText(s.getDisplayname());
                                name.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                                points.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

                            }

                            // Outside Trivia40 the rank is also copied to the placement line,
                            // worded for one's own profile or for another player's.
                            if (!BuildConfig.FLAVOR.equals("Trivia40")) {
                                if (player.getId() == prefs.userId().get()) {
                                    myFullPosition.setText(getString(R.string.PLAYER_PROFILE_ACCOUNT_PLACEMENT_SECTION) + ": " + String.valueOf(s.getRank()));
                                } else {
                                    myFullPosition.setText(getString(R.string.PLAYER_PROFILE_PLACEMENT_SECTION) + ": " + String.valueOf(s.getRank()));
                                }
                            }
                        }
                        // Runs after the highlight above. On one's own profile in Trivia40, this
                        // colour therefore replaces quiz_red.
                        if (s.getUser_id() == prefs.userId().get()) {
                            if (BuildConfig.FLAVOR.equals("Trivia40")) {
                                pos.setTextColor(getResources().getColor(R.color.quiz_button_play));
                                name.setText(s.getDisplayname());
                                name.setTextColor(getResources().getColor(R.color.quiz_button_play));
                                points.setTextColor(getResources().getColor(R.color.quiz_button_play));
                            }
                        }
                        scoreHolder.addView(view);
                    }

                } else
                    setEmptyListView();
            }
        }
    }

    /**
     * Avatars whose URL contains team_logotypes are drawn as-is, and the team image stays hidden.
     * Other avatars are cropped to a circle, and the team logo from the local team table is shown
     * beside them. When no team is found, a placeholder is loaded into the still hidden image
     * view. Trivia40 also gives the avatar a thick ring background and padding. Exceptions are
     * only logged.
     */
    @UiThread
    protected void refreshUI(PlayerStatistics statistics) {
        try {
            refreshingUI = true;
            if (player != null) {
                Team team = null;
                teamImage.setVisibility(View.GONE);
                try {
                    // The player's int team id is widened to the table's long key. A failed lookup
                    // is logged and leaves team null.
                    team = teamDao.queryForId((long) player.getTeam());

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (BuildConfig.FLAVOR.equals("Trivia40")) {

                    avatar.setBackgroundResource(R.drawable.avatar_background_thick);
                    // This is 14 dp converted to pixels.
                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
                    avatar.setPadding(padding, padding, padding, padding);
                    if (player != null) {
                        if (player.getAvatar() != null) {
                            if (player.getAvatar().contains("team_logotypes")) {
                                Picasso.with(getActivity()).load(player.getAvatar()).error(R.drawable.ic_container).into(avatar);
                            } else {
                                Picasso.with(getActivity()).load(player.getAvatar()).error(R.drawable.ic_container).transform(new CropCircleTransformation()).into(avatar);
                                if (team != null) {
                                    teamImage.setVisibility(View.VISIBLE);
                                    Picasso.with(getActivity()).load(team.getLogo()).error(R.drawable.ic_container).into(teamImage);
                                } else {
                                    Picasso.with(getActivity()).load(R.drawable.ic_container).into(teamImage);
                                }
                            }

                        } else {
                            Picasso.with(getActivity()).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(avatar);
                        }
                    }
                }else{
                    if (player != null) {
                        if (player.getAvatar() != null) {
                            if (player.getAvatar().contains("team_logotypes")) {
                                Picasso.with(getActivity()).load(player.getAvatar()).error(R.drawable.ic_container).into(avatar);
                            } else {
                                Picasso.with(getActivity()).load(player.getAvatar()).error(R.drawable.ic_container).transform(new CropCircleTransformation()).into(avatar);
                                if (team != null) {
                                    teamImage.setVisibility(View.VISIBLE);
                                    Picasso.with(getActivity()).load(team.getLogo()).error(R.drawable.ic_container).into(teamImage);
                                } else {
                                    Picasso.with(getActivity()).load(R.drawable.ic_container).into(teamImage);
                                }
                            }

                        } else {
                            Picasso.with(getActivity()).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(avatar);
                        }
                    }
                }
                refreshingUI = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Animates a view's LinearLayout weight from its current value to target over 400 ms. Any
     * running animation on the view is cancelled first.
     */
    private void startExpandAnimation(View v, int target) {
        Log.e("", "target: " + target);
        v.clearAnimation();
        ExpandAnimation expandAni = new ExpandAnimation(v, ((LinearLayout.LayoutParams) v.getLayoutParams()).weight, target);
        expandAni.setDuration(400);
        v.startAnimation(expandAni);
    }



    /**
     * Sizes the win, draw and loss views as weights equal to their counts, raised to a floor so
     * small shares stay visible: 10 percent of the total for the bars and 20 percent for the
     * labels. For example, with 1 win, 0 draws and 19 losses the total is 20. The win bar gets
     * weight 2 and its label 4; the loss bar and label both get 19; the draw views are hidden.
     * Nothing is done outside MainActivity or ProfileActivity, or while refreshingUI is set.
     */
    @UiThread
    public void setDrawerWidths(int victory, int draw, int loss) {
        int widthWin = 0;
        int widthDraw = 0;
        int widthLoss = 0;
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity || getActivity() instanceof ProfileActivity) {
                if (!refreshingUI) {

                    // Each count passed to checkWidth is non-zero, so total is at least 1 there.
                    int total = victory + draw + loss;
                    victoryText.setVisibility((victory == 0 ? View.GONE : View.VISIBLE));
                    drawText.setVisibility(draw == 0 ? View.GONE : View.VISIBLE);
                    lossText.setVisibility(loss == 0 ? View.GONE : View.VISIBLE);
                    winBar.setVisibility(victory == 0 ? View.GONE : View.VISIBLE);
                    drawBar.setVisibility(draw == 0 ? View.GONE : View.VISIBLE);
                    loseBar.setVisibility(loss == 0 ? View.GONE : View.VISIBLE);

                    if (victory != 0) {
                        // In Trivia40, the user's own profile uses the "your" wording.
                        if (BuildConfig.FLAVOR.equals("Trivia40") && player.getId() == prefs.userId().get()) {
                            victoryText.setText(getString(R.string.MATCH_DISTRIBUTION_YOUR_WINS));

                        } else {
                            victoryText.setText(getString(R.string.MATCH_DISTRIBUTION_WINS));
                        }
                        widthWin = checkWidth(victory, total, 10);
                    }
                    if (draw != 0) {
                        if (BuildConfig.FLAVOR.equals("Trivia40") && player.getId() == prefs.userId().get()) {
                            drawText.setText(getString(R.string.MATCH_DISTRIBUTION_YOUR_DRAWS));
                        } else {
                            drawText.setText(getString(R.string.MATCH_DISTRIBUTION_DRAWS));
                        }
                        widthDraw = checkWidth(draw, total, 10);
                    }
                    if (loss != 0) {
                        if (BuildConfig.FLAVOR.equals("Trivia40") && player.getId() == prefs.userId().get()) {
                            lossText.setText(getString(R.string.MATCH_DISTRIBUTION_YOUR_LOSSES));
                        } else {
                            lossText.setText(getString(R.string.MATCH_DISTRIBUTION_LOSSES));
                        }
                        widthLoss = checkWidth(loss, total, 10);
                    }
                    drawBar.setText(String.valueOf(draw));
                    winBar.setText(String.valueOf(victory));
                    loseBar.setText(String.valueOf(loss));

                    if (draw != 0)
                        startExpandAnimation(drawText, checkWidth(draw, total, 20));
                    if (victory != 0)
                        startExpandAnimation(victoryText, checkWidth(victory, total, 20));
                    if (loss != 0)
                        startExpandAnimation(lossText, checkWidth(loss, total, 20));
                    // Bars with zero counts are still animated, to weight 0. Labels with zero
                    // counts are hidden but not animated.
                    startExpandAnimation(drawBar, widthDraw);
                    startExpandAnimation(winBar, widthWin);
                    startExpandAnimation(loseBar, widthLoss);

                }
            }
        }
    }

    /**
     * Sends a challenge to the shown player. First it counts the logged-in user's unfinished
     * sessions. Without a badge the limit is 5, and reaching it also opens the premium screen.
     * With a badge the limit is 20. On a 200 reply, it clears the last-refresh time and returns to
     * MainActivity with CLEAR_TOP.
     */
    @Click
    public void challenge() {
        if(BuildConfig.FLAVOR.equals("Trivia40")) {
            comScore.setAutoStartLabel("Match", "Challenge");
        }
        Log.d("", "challenge");

        try {
            int numberOfMatches = (int) sessionDao.queryBuilder().where().eq("account_id", prefs.userId().get())
                    .and().ne("state_context", "ENDED").countOf();
            if (acc.getBadge_image_name() == null) {
                if (numberOfMatches >= 5) {
                    failed(3);
                    PremiumActivity_.intent(getActivity()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    return;
                }
            } else {
                if(numberOfMatches >= 20){
                    failed(4);
                    return;
                }
            }

            // The request body has the form
            // {"settings":{"comments_enabled":1,"display_name":...,"team_id":...},"players":[id]}.
            // team_id is sent only in the Fotbollskampen flavour, and comments_enabled is 1 or 0
            // from the preference.
            JSONObject challenge = new JSONObject();
            JSONObject settings = new JSONObject();
            settings.put("comments_enabled", prefs.enableComments().get() ? 1 : 0);
            settings.put("display_name", acc.getDisplay_name());
            if (BuildConfig.FLAVOR.equals("Fotbollskampen"))
                settings.put("team_id", acc.getTeam());
            challenge.put("settings", settings);
            JSONArray players = new JSONArray();
            Log.e("", "json" + challenge.toString());
            players.put(player.getId());
            challenge.put("players", players);
            ResponseEntity<String> answer = apiServer.challengePlayer(challenge.toString());

            Answers.getInstance().logCustom(new CustomEvent("Challenge player"));
            response = String.valueOf(answer.getStatusCode().value());
            // Any other returned status leads to no further action.
            if (response.equals("200")) {
                // Reset last_refresh time
                prefs.lastRefresh().put(0L);
                success();
                Intent intent = new Intent(getActivity(), MainActivity_.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } catch (ResourceAccessException | JSONException | HttpClientErrorException | HttpServerErrorException | SQLException e) {
            // An error message containing 400 is shown as already challenged (code 2). Every other
            // listed failure, including database and network errors, shows code 3.
            if (e.getMessage().toString().contains("400")) {
                failed(2);
            } else {
                failed(3);
            }
            e.printStackTrace();
        } catch (NullPointerException npe) {
            // A null acc or player ends here and is only logged, with no message to the user.
            npe.printStackTrace();
        }
    }

    /**
     * Maps a failure code to a long toast. Code 0 is no connection, 2 is already challenged, 3 is
     * the non-premium match limit with 20 formatted in, and 4 is the premium maximum with 30
     * formatted in. Any other code shows an empty toast. It is posted to the UI thread, so the
     * background callers can use it.
     */
    @UiThread
    public void failed(int from) {
        String message = "";
        if (from == 0) {
            message = getString(R.string.ROUTER_INTERNET_CONNECTION_ERROR);
        } else if (from == 2) {
            message = getString(R.string.GAME_SCOREBOARD_HAS_ALREADY_CHALLENGED_PLAYER_ERROR);
        } else if (from == 3) {
            int premiumMatches = 0;
            if ("Fotbollskampen".equals("Trivia40")) {
                premiumMatches = 20;
            } else {
                premiumMatches = 20;
            }
            message = getString(R.string.BECOME_PREMUM_BECAUSE_LIMIT_REACHED_TITLE, premiumMatches);
        } else if (from == 4) {
            int premiumMatches = 0;
            if ("Fotbollskampen".equals("Trivia40")) {
                premiumMatches = 30;
            } else {
                premiumMatches = 30;
            }
            message = getString(R.string.PREMIUM_MAXIMUM_NUMBER_OF_SESSIONS_REACHED_ERROR, premiumMatches);
        }

        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    @UiThread
    public void success() {
        if (getActivity() != null) {
            if (getActivity().isFinishing()) {
            } else {

            }
        }
    }

    /**
     * Switches MainActivity to the leaderboard. It selects drawer item 1, restores the action bar,
     * and replaces the container with a TableFragment opened on the player segment. It does
     * nothing in other hosts or while refreshingUI is set.
     */
    public void yourposition() {
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                if (!refreshingUI) {
                    ((MainActivity) getActivity()).setSelected(1);
                    ((MainActivity) getActivity()).restoreActionBar();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, TableFragment_.builder().extraSegment("player").build())
                            .commit();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        actionBar = ((ActionBarActivity) activity).getSupportActionBar();
    }

    /**
     * Premium users open the extended statistics for the shown player; others are sent to the
     * premium screen. A null acc throws here.
     */
    @Click(R.id.moreStats)
    public void moreStatistics() {
        if(acc.is_premium()){
            MoreStatisticsActivity_.intent(this).player(player).start();
        }else{
            PremiumActivity_.intent(getActivity()).start();
        }
    }

    /**
     * Fetches the player by id from the API on a background thread and saves it locally with
     * createOrUpdate before using it. If any step fails, the exception is logged and the earlier
     * player object is kept. init runs either way, so the screen is built from fresh data or from
     * the old data.
     */
    @Background
    public void getPlayer(int id) {
        Log.e("", "getting player" + id);
        try {
            Player fetchedPlayer = api.getPlayer(id);
            playerDao.createOrUpdate(fetchedPlayer);
            player = fetchedPlayer;

        } catch (Exception e) {
            e.printStackTrace();
        }
        init();
    }


    /**
     * Fills the history block from one period's statistics, undoing setEmptyHistoryView. It skips
     * the work if the activity is gone or finishing. Approved questions are shown with their value
     * at 10 points each; for example, 7 approved gives "7 (70 " followed by the plural points word
     * and ")".
     */
    @UiThread
    public void updateStats(PlayerStatistics stats) {

        if (getActivity() != null) {
            if (!getActivity().isFinishing()) {

                historyHolder.setVisibility(View.VISIBLE);
                emptyHistory.setVisibility(View.GONE);
                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.setMaximumFractionDigits(2);


                setDrawerWidths(stats.getWon_games(), stats.getDrawn_games(), stats.getLost_games());

                perfectGames.setText(String.valueOf(stats.getPerfect_games()));
                maxCorrect.setText(String.valueOf(stats.getHighest_correct_answers()));
                maxScore.setText(String.valueOf(stats.getHighest_score()));

                int xp = stats.getApproved_questions() * 10;
                String xpText;
                xpText = " (" + String.valueOf(xp)+" " + getString(R.string.POINTS_PLURAL) + ")";

                approvedQuestions.setText(String.valueOf(stats.getApproved_questions()) + xpText);

            }
        }
    }

    /**
     * Shows the level reached with the given score and the progress toward the next level. A null
     * argument counts as zero points. Because && binds tighter than ||, it always runs in
     * ProfileActivity, but in MainActivity only when refreshingUI is clear. Other hosts are
     * skipped.
     */
    public void setLevel(PlayerStatistics user) {

        if(user == null){
            user = new PlayerStatistics();
            user.setScores(0);
        }
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity && !refreshingUI || getActivity() instanceof ProfileActivity) {
                try {
                    Log.e("", "settings level: " + user.getScores());
                    // Levels are sorted by the level column, ascending. Every level whose minimum
                    // the score meets rewrites the texts, so the last such level in that order
                    // decides what is finally shown.
                    ArrayList<Level> levels = new ArrayList<Level>(levelDao.query(levelDao.queryBuilder().orderBy("level", true).prepare()));
                    if (levels != null) {
                        for (int i = 0; i < levels.size(); i++) {
                            if (user.getScores() >= levels.get(i).getMinimum_points_needed()) {
                                int points = user.getScores() - levels.get(i).getMinimum_points_needed();
                                int levelCap = levels.get(i).getMaximum_points_needed() - levels.get(i).getMinimum_points_needed();
                                // An empty level name leaves the current-level text as it was.
                                if (!levels.get(i).getName().equals(""))
                                    if (player.getId() == prefs.userId().get()) {
                                        currentLevelText.setText(getString(R.string.PLAYER_PROFILE_ACCOUNT_CURRENT_LEVEL_SECTION) + ": " + levels.get(i).getName());
                                    } else {
                                        currentLevelText.setText(getString(R.string.PLAYER_PROFILE_CURRENT_LEVEL_SECTION) + ": " + levels.get(i).getName());
                                    }
                                // With a maximum of 0, the raw score is shown and the bar is
                                // filled.
                                if (levels.get(i).getMaximum_points_needed() == 0) {
                                    levelProgressText.setText(String.valueOf(user.getScores()));
                                    levelProgressBar.setProgress(levelProgressBar.getMax());
                                } else {
                                    // Example with minimum 100, maximum 199 and 150 points: points
                                    // is 50 and the cap is 99. Trivia40 shows 50/99, other
                                    // flavours show 50/100, and the bar is set to 50 of 99.
                                    if (BuildConfig.FLAVOR.equals("Trivia40")) {

                                        levelProgressText.setText(points+"/"+levelCap+" "+getString(R.string.PLAYER_PROFILE_TO_NEXT_LEVEL_TITLE));
                                    } else {
                                        levelProgressText.setText(points+"/"+(levelCap+1)+" "+getString(R.string.PLAYER_PROFILE_TO_NEXT_LEVEL_TITLE));

                                    }
                                    levelProgressBar.setMax(levelCap);
                                    levelProgressBar.setProgress(points);
                                }
                                // The next level's name comes from the following row; after the
                                // last row the next-level text is hidden.
                                if (i + 1 < levels.size()) {
                                    nextLevelText.setText(getString(R.string.PLAYER_PROFILE_NEXT_LEVEL_TITLE) + " " + levels.get(i + 1).getName());
                                } else {
                                    nextLevelText.setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns check unchanged when it is more than set percent of max; otherwise returns the floor
     * of set percent of max. For example, 3 of 40 with set 10 is 7.5 percent, so 4 is returned,
     * while 5 of 40 is 12.5 percent, so 5 is returned. When check and max are both 0 the ratio is
     * NaN, the test fails, and 0 is returned.
     */
    public int checkWidth(int check, int max, int set) {

        if (Double.valueOf(check)/ Double.valueOf(max)*100 > set) {
            Log.e("", "Check: " + (Double.valueOf(check) / Double.valueOf(max) * 100));
            Log.e("", "not Check:" + (int) (Double.valueOf(max * set) / 100));
            return check;
        } else {
            Log.e("", "Check: " + (Double.valueOf(check) / Double.valueOf(max) * 100));
            Log.e("", "not Check:" + (int) (Double.valueOf(max * set) / 100));
            return (int) (Double.valueOf(max * set) / 100);
        }
    }
}
