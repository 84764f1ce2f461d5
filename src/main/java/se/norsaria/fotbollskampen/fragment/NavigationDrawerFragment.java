/*
 * Backs the navigation drawer: a list of menu entries plus a header showing the user's name and
 * level progress, avatar, premium banner, and team placement and score. The host activity must
 * implement NavigationDrawerCallbacks, which onAttach enforces, and must call setUp with the
 * DrawerLayout; selectItem then forwards each chosen position to it. Header data is read through
 * ORMLite DAOs in @Background methods (refreshTeamData, refreshUI), and their image and team-view
 * work is posted to the main thread through one shared Handler. Both loads run from afterViews and
 * again on every onResume, and the selected position survives recreation through the saved
 * instance state.
 */
package se.norsaria.fotbollskampen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import java.sql.SQLException;
import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import se.norsaria.fotbollskampen.BuildConfig;
import se.norsaria.fotbollskampen.GridviewActivity_;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.CategoryData;
import se.norsaria.fotbollskampen.Objects.FKBackground;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.PlayerStatistics;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.Objects.TeamLeaderboard;
import se.norsaria.fotbollskampen.Objects.TeamStats;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.adapters.DrawerAdapter;
import se.norsaria.fotbollskampen.adapters.DrawerAdapter_;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

public class NavigationDrawerFragment extends BaseFragment {

    /**
     * Key in the default SharedPreferences that onDrawerOpened sets to true the first time the
     * user opens the drawer by hand.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentSelectedPosition and onCreate
     * reads it back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Queried by refreshTeamData, refreshUI and setLevel; each lookup uses the user id held in
     * prefs.
     */
    protected Dao<Account, Long> accountDao;
    protected Dao<FKBackground, Long> backgroundDao;
    protected Dao<Level, Long> levelDao;
    protected Dao<Team, Long> teamDao;
    protected Dao<TeamLeaderboard, Long> teamLeaderboardDao;

    /**
     * Host activity, cast in onAttach and cleared in onDetach, so selectItem skips the callback
     * while the fragment is detached.
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Created in setUp; onConfigurationChanged and onOptionsItemSelected dereference it, so setUp
     * must have run before either is called.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;

    @ViewById
    ListView mDrawerListView;

    DrawerAdapter adapter;
    /**
     * Display name with its first letter upper-cased (e.g. "anna" becomes "Anna"), built in
     * refreshUI and put before the level name in setLevel; it stays empty until a non-empty
     * display name has been read.
     */
    String capName = "";
    /**
     * Drawer view looked up in setUp; isDrawerOpen and closeDrawer act on it.
     */
    private View mFragmentContainerView;

    /**
     * Index of the last chosen list entry; starts at 0 and is restored in onCreate after
     * recreation.
     */
    private int mCurrentSelectedPosition = 0;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    @Pref
    FKPreferences_ prefs;

    @ViewById
    ImageView profileImage;

    @ViewById
    ImageView teamAvatar;

    @ViewById
    TextView teamName;

    @ViewById
    ProgressBar profileProgress;

    @ViewById
    TextView profileProgressText;

    @ViewById
    ProgressBar progressTeam;

    @ViewById
    TextView progressTextTeam;

    @ViewById
    TextView userText;

    @ViewById
    TextView versionText;
    /**
     * Starts true and is set in refreshTeamData's posted Runnable to whether the account has a
     * team id other than 0; teamClicked reads it.
     */
    private boolean isTeamClickable = true;
    private Handler handler = new Handler();


    @ViewById
    ImageView banner;

    public NavigationDrawerFragment() {

    }

    /**
     * Wires the list, checks and selects the current position so the activity shows matching
     * content, then loads the header and shows the app version.
     */
    protected void afterViews() {

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        mDrawerListView.setAdapter(DrawerAdapter_.getInstance_(getActivity()));
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        selectItem(mCurrentSelectedPosition);
        initProfileStuff();

        versionText.setText(getString(R.string.APP_VERSION_TITLE, BuildConfig.VERSION_NAME));

    }

    protected void profileClicked() {
        // Entry 9 is the profile item in the adapter's list; setSelection scrolls to it and
        // selectItem notifies the activity.
        mDrawerListView.setSelection(9);
        selectItem(9);

    }

    @Click
    protected void teamClicked() {
        // With no team, GridviewActivity is started and this activity finished; the selection of
        // entry 8 below still runs afterwards.
        if (!isTeamClickable) {
            GridviewActivity_.intent(getActivity()).start();
            getActivity().finish();
        }

        mDrawerListView.setSelection(8);
        selectItem(8);
    }

    /**
     * False before setUp, since mDrawerLayout is still null.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Called by the activity with the id of the view holding this fragment; it stores the drawer,
     * sets its shadow and home button, and installs the toggle as drawer listener.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                   /* DrawerLayout object */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides the soft keyboard whenever the drawer opens, so it does not cover the
                // drawer.
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);

                // The drawer can report state changes after the fragment has been removed; the
                // remaining steps need an attached activity.
                if (!isAdded()) {
                    return;
                }

                if (!mUserLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                // Rebuilds the options menu so onCreateOptionsMenu can show the global menu while
                // the drawer is open.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Rebuilds the menu again so the global menu is dropped once the drawer closes.
                getActivity().supportInvalidateOptionsMenu();
            }


        };

        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
        }

        // Posted so syncState runs after the layout has restored its drawer state, keeping the
        // toggle icon consistent with it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Without this listener the toggle would not receive the open and close events handled
        // above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    protected void initProfileStuff() {

        // Both loads run off the main thread and can finish in either order.
        refreshTeamData();

        refreshUI();
    }

    /**
     * Records, checks, closes the drawer and then notifies the host; the null checks let this run
     * before setUp or after onDetach.
     */
    private void selectItem(int position) {
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }


    @Background
    public void refreshTeamData() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        try {
            final Account acc = accountDao.queryForId((long) prefs.userId().get());
            final Team myTeam = teamDao.queryForId((long) acc.getTeam());
            if (acc == null) {
                return;
            }

            if (acc.getBadge_image_name() != null) {
                setBanner(acc);
            }


            handler.post(new Runnable() {

                @Override
                public void run() {

                    // A team id of 0 means the account has no team.
                    isTeamClickable = acc.getTeam() != 0;


                    // -1 means the placement is unknown; no placement suffix is appended then.
                    int teamPos = -1;
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }

                    // Accounts without a team get no team progress bar or text.
                    if (acc.getTeam() == 0) {
                        progressTextTeam.setVisibility(View.GONE);
                        progressTeam.setVisibility(View.GONE);

                    } else {
                        progressTextTeam.setVisibility(View.VISIBLE);
                        progressTeam.setVisibility(View.VISIBLE);

                        String teamtext = "";
                        if (myTeam != null) {
                            teamtext = myTeam.getName();
                        } else {
                            teamtext = getString(R.string.MENU_SELECT_TEAM_TITLE);

                        }


                        try {
                            // When myTeam is null this throws NullPointerException, which is
                            // caught, so teamPos stays -1.
                            teamPos = getTeamPos(myTeam.getId());
						} catch (NullPointerException e) {
							e.printStackTrace();
						}

                        Log.e("", "teamPos: "+teamPos);
                        // For team "Lions" at place 3 this gives "Lions - 3 " followed by the
                        // MENU_TEAM_PLACE string.
                        teamtext=teamtext+(teamPos != -1 ? " - "+String.valueOf(teamPos)+" " + getString(R.string.MENU_TEAM_PLACE) : "");
                        teamName.setText(teamtext);

                        ArrayList<TeamStats> teamStats = getFocusedTeamStats(acc.getTeam(), 1);

                        int myTScore = 0;

                        int maxTScore = 0;
                        // Starts at Integer.MAX_VALUE so the first score always replaces it.
                        int minTScore = Integer.MAX_VALUE;


                        try {

                            // The bar is rewritten on every pass using the running maximum and
                            // minimum, so its final state comes from the last entry. Example:
                            // scores 10, 30, 20 with ours 20 end with max 30 and min 10, giving
                            // bar max 20 and progress 10.
                            for (TeamStats t : teamStats) {
                                if (t.getTeam_id() == myTeam.getId()) {
                                    myTScore = t.getScore();
                                }

                                if (maxTScore < t.getScore()) {
                                    maxTScore = t.getScore();
                                }
                                if (minTScore > t.getScore()) {
                                    minTScore = t.getScore();
                                }

                                // When our score equals the highest seen so far the bar is simply
                                // filled.
                                if (maxTScore == myTScore) { //Top score

                                    progressTeam.setProgress(progressTeam.getMax());
                                    progressTextTeam.setText(String.valueOf(myTScore) + " " + getString(R.string.POINTS_PLURAL));
                                } else {
                                    // The bar spans the range from the lowest to the highest team
                                    // score, with our position measured from the lowest.
                                    progressTeam.setMax(maxTScore - minTScore);
                                    progressTeam.setProgress(myTScore - minTScore);
                                    progressTextTeam.setText(String.valueOf(myTScore) + " " + getString(R.string.POINTS_PLURAL));
                                }
                                 

                            }
                        } catch (NullPointerException e) {
                        	//no players
							e.printStackTrace();
						}


                    }

                }
            });


        } catch (SQLException | NullPointerException e) {

			e.printStackTrace();
		}
    }

    /**
     * Enforces that the host activity implements NavigationDrawerCallbacks, failing at attach time
     * with a clear message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");

        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Only a recreated fragment has a Bundle; the restored position is reselected in
        // afterViews.
        if (icicle != null) {
            mCurrentSelectedPosition = icicle.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes to redraw its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu and app title are shown only while the drawer is open; otherwise the
        // host's own menu stands alone.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes home button taps, opening or closing the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the header on each resume so changes made on other screens appear.
        initProfileStuff();
    }

    @Override
    public void showGoToPlay() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(getString(R.string.UPGRADE_ERROR_TITLE_ANDROID));
        alert.setPositiveButton(getString(R.string.OK_BUTTON_TITLE), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Try Google play
                intent.setData(Uri.parse(BuildConfig.Market));
                startActivity(intent);

            }
        });


        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.APP_NAME);
    }

    /**
     * Assumes the host is an ActionBarActivity; any other host makes the cast throw
     * ClassCastException.
     */
    private ActionBar getActionBar() {
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    public void updateName(String name) {
        // setLevel later overwrites this text with the capitalised name plus the level name.
        userText.setText(name);
    }


    @Background
    public void refreshUI() {
        try {
            final Account account = accountDao.queryForId((long) prefs.userId().get());

            if (account == null) {
                Log.e("NavigationDrawer", "Account or profile is null");
            } else {
                final Team team = teamDao.queryForId((long) account.getTeam());

                updateName(account.getDisplay_name());

				try {

					// A NullPointerException here, e.g. when no category data exists, falls
					// through to the catch, which shows the level for zero points.
					CategoryData cat = getCategoryData(account.getId());

					PlayerStatistics playerstats = cat.getForever();
					setLevel(playerstats);

				} catch (NullPointerException e1) {
					PlayerStatistics playerstats = new PlayerStatistics();
					playerstats.setScores(0);
					setLevel(playerstats);
					e1.printStackTrace();
				}

                String name = account.getDisplay_name();

                // Guards against an empty name, where charAt(0) would throw.
                if (name != null && !name.isEmpty()) {
                    StringBuilder sb = new StringBuilder( name );
                    sb.setCharAt( 0, Character.toUpperCase(sb.charAt(0)) );
                    capName = sb.toString();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Avatars whose path contains "team_logotypes" are shown as they are,
                        // other avatars are cropped to a circle, and without an avatar the team
                        // logo or the placeholder is used.
                        if (account.getAvatar() != null && account.getAvatar().contains("team_logotypes")) {
                            Picasso.with(getActivity()).load(account.getAvatar()).error(R.drawable.ic_container).into(profileImage);
                        } else  if (account.getAvatar() != null) {
                            Picasso.with(getActivity()).load(account.getAvatar()).error(R.drawable.ic_container).transform(new CropCircleTransformation()).into(profileImage);
                        } else if (team != null) {
                                Picasso.with(getActivity()).load(team.getLogo()).error(R.drawable.ic_container).into(profileImage);
                            } else {
                                Picasso.with(getActivity()).load(R.drawable.ic_container).into(profileImage);
                            }


                        // The team logo view is hidden for accounts without a team.
                        if (team != null) {
                            Picasso.with(getActivity()).load(team.getLogo()).into(teamAvatar);
                        } else {
                            teamAvatar.setVisibility(View.GONE);
                        }
                    }

                });


            }

        } catch (SQLException e1) {

			e1.printStackTrace();
		}

    }

    /*
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Receives the list position chosen in the drawer.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Only checks the list row; it neither notifies the host nor changes mCurrentSelectedPosition.
     */
    public void setSelectedFromMain(int pos) {
        mDrawerListView.setItemChecked(pos, true);
    }



    /**
     * Maps the three premium badge names to banner drawables; any other name leaves the banner as
     * it was.
     */
    public void setBanner(Account acc) {
                if (acc.getBadge_image_name().equals("PremiumLevel1")) {
                    Picasso.with(getActivity()).load(R.drawable.banner1).into(banner);
                } else if (acc.getBadge_image_name().equals("PremiumLevel2")) {
                    Picasso.with(getActivity()).load(R.drawable.banner2).into(banner);
                } else if (acc.getBadge_image_name().equals("PremiumLevel3")) {
                    Picasso.with(getActivity()).load(R.drawable.banner3).into(banner);             }


    }

    /**
     * Reads all levels in ascending "level" order; each level whose minimum the score reaches
     * rewrites the texts and bar, so the last qualifying level wins. Example: score 250 in a level
     * of 200 to 299 gives points 50 and cap 99, so the bar is 50 of 99 and the text reads
     * "50/100".
     */
    public void setLevel(PlayerStatistics user) {

        try {
            ArrayList<Level> levels = new ArrayList<Level>(levelDao.query(levelDao.queryBuilder().orderBy("level", true).prepare()));


            if (levels != null) {
                Log.e("", "levels size"+levels.size());
                for (int i = 0; i < levels.size(); i++) {

                    int points = user.getScores() - levels.get(i).getMinimum_points_needed();
                    int levelCap = (levels.get(i).getMaximum_points_needed() - levels.get(i).getMinimum_points_needed());
                    Log.e("", "user scores"+user.getScores()+"level  max score" + levels.get(i).getMaximum_points_needed()+ "level name: "+levels.get(i).getName());

                        if (user.getScores() >= levels.get(i).getMinimum_points_needed()) {
                            // A level with an empty name shows only the capitalised user name.
                            userText.setText(!levels.get(i).getName().equals("") ? capName + " - " + levels.get(i).getName() : capName);
                            // A maximum of 0 marks an open-ended level: the raw score is shown and
                            // the bar is filled.
                            if  (levels.get(i).getMaximum_points_needed() == 0) {
                                profileProgressText.setText(String.valueOf(user.getScores()));
                                profileProgress.setProgress(profileProgress.getMax());
                            } else {
                                profileProgress.setMax(levelCap);
                                profileProgress.setProgress(points);
                                profileProgressText.setText(points + "/" + (levelCap + 1));
                            }

                    }


                }

            }


        } catch (
                SQLException e
                )

        {
            // On a database error the level display is left unchanged.
            e.printStackTrace();
        }

    }
}
