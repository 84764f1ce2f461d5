/*
 * Lets the player pick one of three categories for the newest round of a session, then hands the
 * session to MatchActivity_. afterViews takes the last generated round, generates and saves its
 * categories when it has none, may load a team background, and calls setCategory or, with no
 * categories, getRound. A click records the choice, generates questions and answers, saves the
 * session and runs two springs; the outro spring coming to rest starts the match and finishes this
 * activity. With fewer than three categories, downloadDatabase rewrites the local trivia database
 * and finishes.
 */
package se.norsaria.fotbollskampen;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Answer;
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.Config;
import se.norsaria.fotbollskampen.Objects.Question;
import se.norsaria.fotbollskampen.Objects.Round;
import se.norsaria.fotbollskampen.Objects.RoundHasCategory;
import se.norsaria.fotbollskampen.Objects.Session;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

public class CategoryActivity extends BaseABActivity {

	FKPreferences_ prefs;

	ProgressDialog progress;

	/**
	 * The three category slots: each text view shows a name and carries its category id as tag,
	 * and the matching layout is what the springs scale and fade.
	 */
	TextView text1, text2, text3;

	RelativeLayout c1, c2, c3;

	ImageView image1, image2, image3;

	/**
	 * Set while downloadDatabase runs so a nested call returns at once; cleared when that method
	 * ends.
	 */
	boolean fetching = false;

	ImageView background;
	// Data
	Round currentRound = new Round();
	/**
	 * Must hold at least one generated round before afterViews; the last one is the round being
	 * played.
	 */
	Session session;
	/**
	 * Categories for the three slots in slot order; setCategory needs at least three entries.
	 */
	ArrayList<Category> cat = new ArrayList<Category>();

	protected Dao<Session, String> sessionDao;

	protected Dao<Category, Long> categoryDao;

	protected Dao<RoundHasCategory, Long> roundCategoryDao;

	protected Dao<Question, Long> questionDao;

	protected Dao<Account, Long> accountDao;

	protected Dao<Team, Long> teamDao;

	public void afterViews() {
		setTitle(getString(R.string.GAME_SELECT_CATEGORY_TITLE));
		// Kept hidden until the intro spring activates and shows them.
		c1.setVisibility(View.INVISIBLE);
		c2.setVisibility(View.INVISIBLE);
		c3.setVisibility(View.INVISIBLE);
		initSprings();

		// With an empty round list the index is -1 and get throws.
		currentRound = session.getGenerated_rounds().get(
				session.getGenerated_rounds().size() - 1);
		// if the categories have not yet been generated, generate them
		if (currentRound.getCategories() == null) {
			try {
				ArrayList<Category> categories = new ArrayList<Category>();
				categories.addAll(generateCategories());
				currentRound.setCategories(categories);
				session.getGenerated_rounds()
						.get(session.getGenerated_rounds().size() - 1)
						.setCategories(categories);
				sessionDao.update(session);
				cat.addAll(categories);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			cat.addAll(currentRound.getCategories());
		}
		try {
			// The background changes only for premium accounts with a team id other than 0; any
			// failure here, such as no matching account, is printed and the default background
			// stays.
			Account acc = accountDao.queryForId(prefs.userId().get()
					.longValue());
			if (acc.is_premium() && acc.getTeam() != 0) {
				Team t = teamDao.queryForId((long) acc.getTeam());
				String filename = "";
				try {
					// The file name is the text after the last slash, e.g. ".../bg/stadium.png"
					// gives "stadium.png"; with no slash the index is -1 + 1 = 0 and the whole
					// string is kept.
					filename = t.getSelected_background().getImage()
							.substring(t.getSelected_background().getImage()
									.lastIndexOf('/') + 1,
									t.getSelected_background().getImage()
											.length());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A cached copy is loaded when present, otherwise the image URL; both show
				// R.drawable.background while loading and on error.
				File file = getCacheImageFile(filename);
				if (file.exists()) {
					Picasso.with(this)
							.load(file)
							.placeholder(R.drawable.background)
							.error(R.drawable.background).into(background);
				} else {
					Picasso.with(this)
							.load(t.getSelected_background().getImage())
							.placeholder(R.drawable.background)
							.error(R.drawable.background).into(background);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// No categories yet means getRound generates them; it then calls setCategory itself.
		if (cat.size() == 0)
			getRound();
		else
			setCategory();

	}

	/**
	 * Must run before setCategory or click, which set end values on the springs built here; all
	 * three use tension 60 and friction 9.
	 */
	protected void initSprings() {
		// Create a system to run the physics loop for a group of springs.
		SpringSystem springSystem = SpringSystem.create();

		// Add a spring to the system.
		introSpring = springSystem.createSpring();
		introSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(
				60.0, 9));

		// Add a listener to observe the motion of the spring.
		introSpring.addListener(new SpringListener() {

			@Override
			public void onSpringUpdate(Spring spring) {
				float value = (float) spring.getCurrentValue();

				// Value runs from 0 to 1: at 0 scale is 10, at 0.5 it is 5.5, at 1 it is 1, while
				// alpha follows value, so the cards shrink into place as they fade in.
				float scale = 10 - 9 * value;
				Log.d("debug", "Value: " + value + " Scale: " + scale);
				c1.setScaleX(scale);
				c1.setScaleY(scale);
				c1.setAlpha(value);
				c2.setScaleX(scale);
				c2.setScaleY(scale);
				c2.setAlpha(value);
				c3.setScaleX(scale);
				c3.setScaleY(scale);
				c3.setAlpha(value);
			}

			@Override
			public void onSpringAtRest(Spring spring) {

			}

			@Override
			public void onSpringActivate(Spring spring) {
				// Activation happens when the delayed end value from setCategory starts the
				// motion.
				c1.setVisibility(View.VISIBLE);
				c2.setVisibility(View.VISIBLE);
				c3.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSpringEndStateChange(Spring spring) {

			}
		});

		outroSpring = springSystem.createSpring();
		outroSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(
				60.0, 9));

		// Add a listener to observe the motion of the spring.
		outroSpring.addListener(new SpringListener() {

			@Override
			public void onSpringUpdate(Spring spring) {
				float value = (float) spring.getCurrentValue();

				// Value 0 gives scale 1 and value 1 gives 0, so the two cards not chosen shrink
				// away.
				float scale = 1 - (1 * value);
				// selectedId is the clicked view's id; only text1, text2 and text3 match a case,
				// and any other id scales nothing.
				switch (selectedId) {
				case R.id.text1:
					c2.setScaleX(scale);
					c2.setScaleY(scale);

					c3.setScaleX(scale);
					c3.setScaleY(scale);
					break;
				case R.id.text2:
					c1.setScaleX(scale);
					c1.setScaleY(scale);

					c3.setScaleX(scale);
					c3.setScaleY(scale);
					break;
				case R.id.text3:
					c1.setScaleX(scale);
					c1.setScaleY(scale);

					c2.setScaleX(scale);
					c2.setScaleY(scale);
					break;

				default:
					break;
				}
			}

			@Override
			public void onSpringAtRest(Spring spring) {
				// Coming to rest at the end value starts the match with the updated session and
				// closes the category screen.
				MatchActivity_.intent(CategoryActivity.this).session(session)
						.start();
				finish();
			}

			@Override
			public void onSpringActivate(Spring spring) {
			}

			@Override
			public void onSpringEndStateChange(Spring spring) {
			}
		});

		selectSpring = springSystem.createSpring();
		selectSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(
				60.0, 9));

		// Add a listener to observe the motion of the spring.
		selectSpring.addListener(new SimpleSpringListener() {

			@Override
			public void onSpringUpdate(Spring spring) {
				float value = (float) spring.getCurrentValue();

				// With the end value 0.2 set in click, the chosen card grows from 1 to 1.2.
				float scale = 1 + value;
				switch (selectedId) {
				case R.id.text1:
					c1.setScaleX(scale);
					c1.setScaleY(scale);
					break;
				case R.id.text2:
					c2.setScaleX(scale);
					c2.setScaleY(scale);
					break;
				case R.id.text3:
					c3.setScaleX(scale);
					c3.setScaleY(scale);
					break;

				default:
					break;
				}
			}
		});
	}

	private Spring introSpring;
	private Spring outroSpring;
	private Spring selectSpring;

	///////////////
	// Methods   //
	///////////////

	/**
	 * Shows the three categories and starts the intro animation; downloads the
	 * database again if fewer than three categories are available
	 */
	public void setCategory() {
		try {
			// the Trivia40 flavor uses white text and tinted category images
			if (BuildConfig.Flavor.equals("Trivia40")) {
				text1.setTextColor(Color.WHITE);
				text2.setTextColor(Color.WHITE);
				text3.setTextColor(Color.WHITE);
				image1.getDrawable()
						.mutate()
						.setColorFilter(
								Color.parseColor("#" + cat.get(0).getColor()),
								PorterDuff.Mode.MULTIPLY);
				image2.getDrawable()
						.mutate()
						.setColorFilter(
								Color.parseColor("#" + cat.get(1).getColor()),
								PorterDuff.Mode.MULTIPLY);
				image3.getDrawable()
						.mutate()
						.setColorFilter(
								Color.parseColor("#" + cat.get(2).getColor()),
								PorterDuff.Mode.MULTIPLY);
			}
			text1.setText(cat.get(0).getName());
			text2.setText(cat.get(1).getName());
			text3.setText(cat.get(2).getName());
			// click casts these tags back to Integer, so the ids stored must be Integers.
			text1.setTag(cat.get(0).getId());
			text2.setTag(cat.get(1).getId());
			text3.setTag(cat.get(2).getId());

			Handler handler = new Handler();

			// The intro starts 300 ms after the slots are filled.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					introSpring.setEndValue(1);
				}
			}, 300);
		} catch (IndexOutOfBoundsException e) {
			// Reached when fewer than three categories exist; downloadDatabase finishes the
			// activity afterwards.
			downloadDatabase();
			e.printStackTrace();
		}
	}

	/**
	 * 0 until the first click, so no case in the spring switches matches before then.
	 */
	private int selectedId = 0;

	/**
	 * triggered when the user clicks on a category; generates the questions and
	 * answers for it and starts the outro animation
	 */
	public void click(View v) {
		ArrayList<Integer> questions = new ArrayList<Integer>();
		selectedId = v.getId();
		try {
			// load all the questions used in existing rounds so we don't
			// generate the same questions again
			for (Round r : session.getGenerated_rounds()) {
				for (Question q : r.getQuestions()) {
					questions.add(q.getId());
				}
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		// get the data for playing the selected category
		currentRound.setSelected_category((Integer) v.getTag());
		// The category id comes from the tag set in setCategory.
		currentRound.setQuestions(generateQuestions((Integer) v.getTag(),
				questions));
		ArrayList<Answer> answers = new ArrayList<Answer>();
		// Answers for every generated question are gathered into one list for the round.
		for (Question q : currentRound.getQuestions()) {
			answers.addAll(generateAnswers(q.getId()));
		}
		currentRound.setAnswers(answers);
		session.getGenerated_rounds()
				.get(session.getGenerated_rounds().size() - 1)
				.setSelected_category((Integer) v.getTag());
		try {
			sessionDao.update(session);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Log.d("debug", "starting animation");
		// start the aniamtion and progress when finished
		outroSpring.setEndValue(1);
		selectSpring.setEndValue(0.2f);

	}

	/**
	 * set the selected category for the current round
	 * 
	 * @param id
	 *            - id of the selected category
	 */
	public void setCategory(int id, int catId) {
		try {
			// Builds {"selected_category": id} and only logs it, e.g. id 5 logs category:
			// {"selected_category":5}.
			JSONObject json = new JSONObject();
			json.put("selected_category", id);

			Log.d("", "category: " + json.toString());
		} catch (HttpClientErrorException ex) {
			ex.printStackTrace();
		} catch (ResourceAccessException re) {
			re.printStackTrace();
		} catch (JSONException r) {
			r.printStackTrace();
		} catch (HttpServerErrorException e) {
			e.printStackTrace();
		}
	}

	public void showspinner() {
		progress = ProgressDialog.show(this,
				getString(R.string.GAME_SCOREBOARD_LOADING_TOAST),
				getString(R.string.ROUTER_READING_DATA), true);
	}

	/**
	 * Pairs with showspinner, which must have run first.
	 */
	public void removeSpinner() {
		progress.dismiss();
	}

	public void getRound() {
		showspinner();

		try {
			cat.addAll(generateCategories());
		} catch (Exception e) {
			// finish does not return from this method, so removeSpinner and setCategory still run;
			// with no categories setCategory then calls downloadDatabase.
			finish();
			e.printStackTrace();

		}
		removeSpinner();
		setCategory();
	}

	/**
	 * Same pattern as a show/hide toggle: false dismisses the stored dialog, and a null one throws
	 * inside the try and is only printed.
	 */
	public void showAlert(boolean show) {
		if (show)
			progress = ProgressDialog.show(this,
					getString(R.string.ROUTER_READING_DATA),
					getString(R.string.PLEASE_WAIT), true);
		else
			try {
				progress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

	}

	public void downloadDatabase() {
		if (fetching) {
			return;
		}
		try {
			fetching = true;
			showAlert(true);
			// The server config supplies the database URL.
			Config c = apiServer.getConfig();
			ResponseEntity<byte[]> response = apiDB.downloadDatabase(c
					.getTrivia_db_url());

			Log.d("download", "response: " + response.getStatusCode());
			// Any other status skips writing, but the activity still finishes below.
			if (response.getStatusCode().equals(HttpStatus.OK)) {
				Log.e("", "Response OK!1" + prefs.etag().get());
				// The ETag of the downloaded database is stored in preferences once the file is written.
				File dir = getDir("databases", MODE_PRIVATE);

				// getDir creates an "app_databases" folder; its parent is the app's data folder,
				// so the target is <data>/databases/trivia.db.
				String dataPath = dir.getParentFile().getAbsolutePath();
				// create
				File realFile = new File(dataPath + "/databases/",
						"trivia.db");
				BufferedOutputStream output = null;

				try {

					// mkdirs creates the parent folders (and trivia.db as an empty folder if no
					// file is there); the delete then removes that folder or the old file so the
					// stream can create a fresh file.
					realFile.mkdirs();
					if (realFile.exists()) {
						realFile.delete();
					}
					output = new BufferedOutputStream(
							new FileOutputStream(realFile));
					output.write(response.getBody());
					output.flush();
					// The ETag is stored only after the body is written and flushed; an
					// IOException skips it.
					prefs.etag().put(response.getHeaders().getETag());

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			showAlert(false);
			// The activity finishes after every attempt, whether or not the database was replaced.
			finish();
		} catch (Exception e) {
			showAlert(false);
			e.printStackTrace();
			finish();
		}
		// Cleared on both the normal and the exception path, since the catch above does not
		// rethrow.
		fetching = false;
	}
}
