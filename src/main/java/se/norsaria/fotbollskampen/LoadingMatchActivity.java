/*
 * Runs the loading screen that finds a random opponent and hands the resulting session to the
 * match screen. Once the views are bound it shows the player's own images and checks the
 * open-session limit. It then posts a match request to the server, turns the reply into a local
 * Session with a state and rounds, stores it, and fetches and shows the opponent. A chain of
 * UI-thread steps joined by Handler delays moves the progress bar through 20, 40, 60, 80, 90 and
 * 100 percent before ActiveMatchActivity starts with the session. The ses field is set before the
 * chain begins and every later step reads it, while randomText ends the rotating hint texts once
 * the arena step runs.
 */
package se.norsaria.fotbollskampen;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.comscore.analytics.comScore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.services.network.HttpRequest;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Random;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.ormlite.annotations.OrmLiteDao;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Answer;
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.Guess;
import se.norsaria.fotbollskampen.Objects.Level;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.PlayerServer;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.Objects.QuestionServer;
import se.norsaria.fotbollskampen.Objects.Round;
import se.norsaria.fotbollskampen.Objects.RoundHasCategory;
import se.norsaria.fotbollskampen.Objects.RoundServer;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

@EActivity(R.layout.random)
@OptionsMenu(R.menu.main)
public class LoadingMatchActivity extends BaseABActivity {

	@ViewById ImageView team1, team2, bannerMe, bannerOp, arena, background, smallTeamMe, smallTeamOp;
	@ViewById TextView loadingtext, progressText;
	@ViewById ProgressBar progress;
	@Pref FKPreferences_ prefs;
	/**
	 * Copied from the session's state_context in getSessionData.
	 */
	String state;
    /**
     * While true, each setRandomText call schedules the next one two seconds later through
     * startTimer; setArena clears it to end that loop.
     */
    boolean randomText = true;
    int matchId;
    Player player1, player2;
    /**
     * Filled by setImages1; afterView and getRandomOpponent read the account into locals of the
     * same name instead.
     */
    Account acc;
    /**
     * Built from the server reply in getRandomOpponent and read by start, getSessionData and quit,
     * so it must be set before start runs.
     */
    Session ses;

    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Player, Long> playerDao;

    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Answer, Long> answerDao;

    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<RoundHasCategory, Long> roundCategoryDao;

    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Question, Long> questionDao;

    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Category, Long> categoryDao;

    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Session, String> SessionDao;

    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Account, Long> AccountDao;

    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Team, Long> teamDao;

    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Level, Long> LevelDao;

    @OrmLiteDao(helper = ORMLiteHelper.class)
    protected Dao<Player, Long> PlayerDao;

	/**
	 * One main-thread handler schedules every delayed step and the hint rotation, so they all run
	 * on the UI thread in the order they come due.
	 */
	private Handler handler = new Handler();

	@AfterViews public void afterView() {
		if (!BuildConfig.FLAVOR.equals("Fotbollskampen")) {	loadingtext.setVisibility(View.GONE); }

        try {
			// Local variable, so the acc field is not set here.
			Account acc = AccountDao.queryForId((long) prefs.userId().get());
			// Only premium accounts with a team get a custom background; everyone else keeps the
			// layout's default.
			if (acc.is_premium() && acc.getTeam() != 0) {
				Team t = teamDao.queryForId((long) acc.getTeam());
				String filename = "";
				try {
					// Keeps the last path segment of the image URL, e.g. ".../bg/stadium.png"
					// gives "stadium.png"; any failure is logged and leaves filename at its
					// initial value.
					filename = t.getSelected_background().getImage().substring(t.getSelected_background().getImage().lastIndexOf('/') + 1, t.getSelected_background().getImage().length());
				} catch (Exception e) {
					e.printStackTrace();
				}
				File cacheFile = getCacheImageFile(filename);
				// A cached copy is preferred over downloading; the default background drawable
				// shows while loading and on error.
				if (cacheFile.exists()) {
					Picasso.with(LoadingMatchActivity.this).load(cacheFile).placeholder(R.drawable.background).error(R.drawable.background).into(background);
				} else {
					Picasso.with(LoadingMatchActivity.this).load(t.getSelected_background().getImage()).placeholder(R.drawable.background).error(R.drawable.background).into(background);
				}
			}
        } catch (Exception e) {
            e.printStackTrace();
        }

		// Hint rotation starts before the opponent request so the loading text changes while the
		// request runs.
		setRandomText();
		getRandomOpponent();
	}

	@UiThread public void start() {
        try {
            // Every player whose id differs from the signed-in user is fetched and stored, and the
            // last one stays in player2.
            for(PlayerServer p : ses.getPlayers()) {
                if(p.getId() != prefs.userId().get()) {
                    player2 = api.getPlayer(p.getId());
                    playerDao.createOrUpdate(player2);
                }
            }
        } catch (Exception e) {
            // A failed lookup is only logged; setImages2 still runs and then shows the placeholder
            // if player2 is null.
            e.printStackTrace();    }
		setImages2();
	}

    @UiThread public void setImages2() {
		// Second step of the bar: 20 percent was set by getRandomOpponent.
		ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", 40);
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (progressText != null) {
					progressText.setText(animation.getAnimatedValue() + "%");
				}
			}
		});
		animation.setDuration(500);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.start();

        try {
            // No opponent or no avatar gives the circular placeholder; banners and the team logo
            // are only shown when an avatar exists.
            if(player2 == null) {
				Picasso.with(this).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(team2);
            } else if(player2.getAvatar() == null) {
                Picasso.with(this).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(team2);
            } else {
                if(player2.getBadge_image_name() != null) {
                    if(player2.getBadge_image_name().equals("PremiumLevel1")) {
                        Picasso.with(this).load(R.drawable.banner1).into(bannerOp);
                    } else if(player2.getBadge_image_name().equals("PremiumLevel2")) {
                        Picasso.with(this).load(R.drawable.banner2).into(bannerOp);
                    } else if(player2.getBadge_image_name().equals("PremiumLevel3")) {
                        Picasso.with(this).load(R.drawable.banner3).into(bannerOp);
                    }
                }
                // Avatars from the team logo set are shown as they are, while personal avatars are
                // cropped to a circle and get the small team logo beside them.
                if(player2.getAvatar().contains("team_logotypes")) {
                    Picasso.with(this).load(player2.getAvatar()).into(team2);
                } else {
                    Picasso.with(this).load(player2.getAvatar()).transform(new CropCircleTransformation()).into(team2);
                    try {
                        Team teamDB = teamDao.queryForId(new Long(player2.getTeam()));
                        if (teamDB == null) {
							Picasso.with(this).load(R.drawable.ic_container).into(smallTeamOp);
                        } else {
                            Picasso.with(this).load(teamDB.getLogo()).error(R.drawable.ic_container).into(smallTeamOp);
                        }
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Sits inside the try, so an exception in the image code above skips it and the
            // progress chain stops at 40 percent.
            getRounds();
        } catch (Exception e) {
            e.printStackTrace();            }
    }

    /**
     * Waits one second, moves the bar to 60 percent, then hands on to setArena.
     */
    public void getRounds() {
        handler.postDelayed(new Runnable() {
            public void run() {
				ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", 60);
				animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						if (progressText != null) {
							progressText.setText(animation.getAnimatedValue() + "%");
						}
					}
				});
				animation.setDuration(500);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.start();
                setArena();
            }
        }, 1000);
    }

	@UiThread public void setArena() {
        // A setRandomText call already queued still runs once and can replace the text set below;
        // its startTimer call then sees false and schedules nothing more.
        randomText = false;
        loadingtext.setText(getString(R.string.RANDOM_GAME_FINISH_LOADING_TEXT1));

		ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", 80);
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (progressText != null) {
					progressText.setText(animation.getAnimatedValue() + "%");
				}
			}
		});
		animation.setDuration(500);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.start();

        // One second after reaching 80 percent the session step runs.
        handler.postDelayed(new Runnable() {
            public void run() {
                getSessionData();
            }
        }, 1000);
    }

	@UiThread public void getSessionData() {
        // Needs ses to be set, which getRandomOpponent does before the chain begins.
        state = ses.getState_context();
		// The 90 percent animation is queued on the handler, while startMatch is called straight
		// after posting it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", 90);
				animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						if (progressText != null) {
							progressText.setText(animation.getAnimatedValue() + "%");
						}
					}
				});
				animation.setDuration(500);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.start();
			}
		});
        startMatch();
    }

	@UiThread public void startMatch() {
        // Per-flavour extras: the Trivia40 build sets an analytics label, and the Fotbollskampen
        // build shows the arena image.
        if (BuildConfig.FLAVOR.equals("Trivia40")) {
            comScore.setAutoStartLabel("Match", "Getting random opponent");
        }
        if (BuildConfig.FLAVOR.equals("Fotbollskampen")) {
            arena.setImageResource(R.drawable.ic_arena);
        }
		loadingtext.setText(getString(R.string.RANDOM_GAME_FINISH_LOADING_TEXT2));

		handler.post(new Runnable() {
			@Override
			public void run() {
				ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", 100);
				animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						if (progressText != null) {
							progressText.setText(animation.getAnimatedValue() + "%");
						}
					}
				});
				animation.setDuration(500);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.start();
			}
		});

        // Leaves one second for the 100 percent animation to show before the match screen replaces
        // this one.
        handler.postDelayed(new Runnable() {
            public void run() {
                quit();
            }
        }, 1000);
    }

    public void quit() {
        // The application context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK; finish keeps this screen out of the back stack.
        ActiveMatchActivity_.intent(getApplicationContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).session(ses).start();
        finish();
    }

	/**
	 * Runs on the calling thread up to start(): it shows the own images, checks the session limit,
	 * sends the request and stores the session.
	 */
	public void getRandomOpponent() {
		setImages1();

		handler.post(new Runnable() {
			@Override
			public void run() {
				ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", 20);
				animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						if (progressText != null) {
							progressText.setText(animation.getAnimatedValue() + "%");
						}
					}
				});
				animation.setDuration(500);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.start();
			}
		});

        // Open-session limits: 5 for free and 30 for premium, or 10 and 30 in the Trivia40 build.
        int maxFree = 5;
        int maxPremium = 30;
        if (BuildConfig.FLAVOR.equals("Trivia40")) {
            maxFree = 10;
            maxPremium = 30;
        }
        try {
			Account acc = AccountDao.queryForId((long) prefs.userId().get());
            // Counts this user's sessions whose state_context is anything other than ENDED.
            int numberOfMatches = (int) SessionDao.queryBuilder().where().eq("account_id", prefs.userId().get()).and().ne("state_context", "ENDED").countOf();
            // No badge means a free account. For example, a free user with 5 open sessions fails 5
            // < 5, sees the premium toast and is sent to PremiumActivity.
            if (acc.getBadge_image_name() == null) {
                if (numberOfMatches < maxFree) {
                    //go ahead, not surpassed amounts yet
                } else {
                    //go to premium
                    failed(1);
                    PremiumActivity_.intent(getBaseContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
                    finish();
                    return;
                }
            } else {
                // A premium user at the limit only gets the maximum-sessions toast and the screen
                // closes, with no premium screen.
                if (numberOfMatches < maxPremium) {
                    //go ahead even tho means premium
                } else {
                    //warn user maximum sessions reached (even tho premium)
                    failed(2);
                    finish();
                    return;
                }
            }
            JSONObject match = new JSONObject();
            int comments = 0;
            // The server gets the comments setting as 1 or 0 rather than a boolean.
            if(prefs.enableComments().get()) {
                comments = 1;
            }

			// Only the Fotbollskampen build sends the team with the request.
			if (BuildConfig.FLAVOR.equals("Fotbollskampen")) {
                match.put("team_id", acc.getTeam());
            }
            match.put("comments_enabled", comments);
            match.put("display_name", acc.getDisplay_name());

			Log.e("", "json loadingmatch: " + match.toString());
            ResponseEntity<Session> temp = apiServer.randomOpponent(match.toString());
            // generateSession sets state, rounds and owner on the reply before it is stored.
            ses = generateSession(temp.getBody());
            Answers.getInstance().logCustom(new CustomEvent("Random opponent"));
            try {
                // A storage failure is only logged; the flow still goes on to start() with the
                // in-memory session.
                SessionDao.createOrUpdate(ses);
				Log.e("", "SESSION STATE: " + ses.getState_context());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            start();
        } catch (HttpRequest.HttpRequestException e) {
            //Service Offline
			if (e.getMessage().contains("402")) {
				//Payment Required
				failed(1);
			} else {
				failed(0);
			}
            NewMatchActivity_.intent(this).start();
            finish();
            e.printStackTrace();
        } catch (HttpServerErrorException | HttpClientErrorException | ResourceAccessException | JSONException | SQLException e) {
			//Service Offline
			if (e.getMessage().contains("402")) {
				//Payment Required
				failed(1);
			} else {
				failed(0);
			}
			NewMatchActivity_.intent(this).start();
			finish();
			e.printStackTrace();
		}
	}
    /**
     * Status 0 is a connection error, 1 the become-premium limit and 2 the premium maximum; the
     * last two put 30 into the message. Every status ends by finishing the screen.
     */
    @UiThread public void failed(int status) {
        String temp = "";
        if(status == 0) {
            temp = getString(R.string.ROUTER_INTERNET_CONNECTION_ERROR);
        } else if (status == 1) {
            int premiumMax = 30;
			if (BuildConfig.FLAVOR.equals("Trivia40")) {
                premiumMax = 30;
            }
            temp = getString(R.string.BECOME_PREMUM_BECAUSE_LIMIT_REACHED_TITLE, premiumMax);
        } else if (status == 2) {
            int premiumMax = 30;
            if (BuildConfig.FLAVOR.equals("Trivia40")) {
                premiumMax = 30;
            }
            temp = getString(R.string.PREMIUM_MAXIMUM_NUMBER_OF_SESSIONS_REACHED_ERROR, premiumMax);
        }
        Toast toast = Toast.makeText(this, temp, Toast.LENGTH_LONG);
        toast.show();
		finish();
    }
    /**
     * Back is ignored so the user cannot leave while the request and the progress chain are
     * running.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }

    @UiThread
    public void setImages1() {
        try {
			// Unlike the other lookups of the account, this one sets the acc field.
			acc = AccountDao.queryForId((long) prefs.userId().get());
            if(acc.getAvatar() == null) {
				Picasso.with(this).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(team1);
            } else if (acc.getAvatar().contains("team_logotypes")) {
                Picasso.with(this).load(acc.getAvatar()).error(R.drawable.ic_container).into(team1);
            } else {
                Picasso.with(this).load(acc.getAvatar()).error(R.drawable.ic_container).transform(new CropCircleTransformation()).into(team1);
                //Load small team image
                Team teamDB = teamDao.queryForId(new Long(acc.getTeam()));
				// A team id missing from the local table gives the placeholder in the small team
				// slot.
				if (teamDB == null) {
					Picasso.with(this).load(R.drawable.ic_container).into(smallTeamMe);
				} else {
					Picasso.with(this).load(teamDB.getLogo()).error(R.drawable.ic_container).into(smallTeamMe);
				}
                if(acc.getBadge_image_name() != null) {
                    if(acc.getBadge_image_name().equals("PremiumLevel1")) {
                        Picasso.with(this).load(R.drawable.banner1).into(bannerMe);
                    } else if(acc.getBadge_image_name().equals("PremiumLevel2")) {
                        Picasso.with(this).load(R.drawable.banner2).into(bannerMe);
                    } else if(acc.getBadge_image_name().equals("PremiumLevel3")) {
                        Picasso.with(this).load(R.drawable.banner3).into(bannerMe);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Together with setRandomText this forms a loop with a two-second step that ends when the
     * activity finishes or randomText is false.
     */
    public void startTimer() {
        if(!isFinishing()) {
            if(randomText) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRandomText();
                    }
                }, 2000);
            }
        }
    }

    public void setRandomText() {
        // Picks one of the six hint strings with equal chance and then schedules the next pick.
        getResources();
        ArrayList<String> strings = new ArrayList<>();
        strings.add(getString(R.string.RANDOM_GAME_LOADING_TEXT1));
        strings.add(getString(R.string.RANDOM_GAME_LOADING_TEXT2));
        strings.add(getString(R.string.RANDOM_GAME_LOADING_TEXT3));
        strings.add(getString(R.string.RANDOM_GAME_LOADING_TEXT4));
        strings.add(getString(R.string.RANDOM_GAME_LOADING_TEXT5));
        strings.add(getString(R.string.RANDOM_GAME_LOADING_TEXT6));

        Random r = new Random();
        int index = r.nextInt(strings.size());
        loadingtext.setText(strings.get(index));
        startTimer();
    }

    /**
     * Decides whose turn it is, attaches rounds for the match screen, and marks the session as
     * ongoing and owned by this user.
     */
    public Session generateSession(Session ses) {
        // With one player, the user is alone and plays first.
        if(ses.getNumber_of_players() == 1) { ses.setState_context("YOU");
        } else {
			ArrayList<PlayerServer> p = new ArrayList<>();
			p.addAll(ses.getPlayers());
            // With two or more players, the first listed decides: the user themself, or an
            // opponent who has already guessed, gives "YOU". For example, an opponent first with 2
            // guess lists gives "YOU", and with none gives "OPPONENT".
            if(p.get(0).getId() == prefs.userId().get() ) {
                ses.setState_context("YOU");
            } else {
                Log.e("", "else");
				Log.e("", "p.get" + p.get(0).getGuesses().size());
                if(p.get(0).getGuesses().size() != 0){
                    ses.setState_context("YOU");
                } else {
                    ses.setState_context("OPPONENT");
                }
            }
        }

        // No rounds from the server: one round is made locally with categories to pick from.
        if(ses.getRounds().size() == 0) {
            //Believe we are first to step in
            ses.setGenerated_rounds(generateRound());
        } else {
            // Ends up holding the last round's category; 0 means none was given, and getRound then
            // leaves the selected category unset.
            int category = 0;

			ArrayList<Integer> questionids = new ArrayList<>();
			ArrayList<Integer> answerids = new ArrayList<>();
			// Question and answer ids from all server rounds are gathered into one local round.
			for(RoundServer r : ses.getRounds()) {
                category = r.getCategory();
                for(QuestionServer q : r.getQuestions()) {
                    questionids.add(q.getId());
                    answerids.addAll(q.getAnswers());
                }
            }
            ses.setGenerated_rounds(getRound(questionids, answerids, new ArrayList<>(ses.getPlayers()), category));
        }
        ses.setState("ongoing");
		Calendar c = Calendar.getInstance();
        ses.setModified(c.getTime());
        ses.setAccount_id(prefs.userId().get());

        // Sets the refresh preference to true each time a session is built.
        prefs.refresh().put(true);
        return ses;
    }

	/**
	 * Returns a single round, flagged as generated, that holds only the categories to choose from.
	 */
	public ArrayList<Round> generateRound() {
		ArrayList<Round> t = new ArrayList<>();
        Round r = new Round();
        r.setCategories(generateCategories());
        r.setGenerated(true);
        t.add(r);
        return t;
    }
    /**
     * Builds one non-generated round from the server ids plus every player's guesses; a category
     * of 0 is not set.
     */
    public ArrayList<Round> getRound(ArrayList<Integer> questionids, ArrayList<Integer> answerIds, ArrayList<PlayerServer> players, int selected_category) {
		ArrayList<Round> t = new ArrayList<>();
        Round r = new Round();
        r.setQuestions(getQuestionFromId(questionids));
        r.setAnswers(getAnswersFromId(answerIds));
        if(selected_category != 0) {
            r.setSelected_category(selected_category);
        }
        r.setGenerated(false);
        r.setGuesses(addGuessesToRound(players));
        t.add(r);
        return t;
    }

	/**
	 * Flattens each player's lists of guesses into one list and stamps each guess with that
	 * player's id, changing the guess objects in place.
	 */
	public ArrayList<Guess> addGuessesToRound(Collection<PlayerServer> players) {
		Log.e("", "adding guesses");
		ArrayList<Guess> guesses = new ArrayList<>();
        for (PlayerServer ps : players) {
            for (ArrayList<Guess> temp : ps.getGuesses()) {
                for (Guess gi : temp) {
                    gi.setPlayer(ps.getId());
                    guesses.add(gi);
                }
            }
        }
        return guesses;
    }
}
