/*
 * Runs a form where the user writes a quiz question, one correct answer and three wrong ones,
 * picks a category, and then posts it all as JSON to the server. Each text field has its own
 * watcher. The watcher colours a status circle, updates a characters-left counter and calls
 * checkIfReady, which makes the send button clickable only when the form is complete. Choosing a
 * category in the spinner triggers the same check. Categories are fetched from the api into the
 * local database and then read back from the database to fill the spinner. afterViews must run
 * only after the view fields are bound, since every step in it touches them.
 */
package se.norsaria.fotbollskampen.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

import se.norsaria.fotbollskampen.BuildConfig;
import se.norsaria.fotbollskampen.MainActivity;
import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.adapters.SpinnerAdapter;
import se.norsaria.fotbollskampen.api.FKResponse;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

/**
 * Question screen. Handles the submit question stuff.
 */
public class QuestionFragment extends BaseFragment
{
    /**
     * These DAOs and prefs are not set here. The subclass fills them in during onCreate, and a DAO
     * that fails to open stays null.
     */
    protected Dao<Category, Long> categoryDao;
    protected Dao<Account, Long> accountDao;
    protected Dao<Team, Long> teamDao;
    LinearLayout footer;
    EditText question, correct, wrong1, wrong2, wrong3;
    Spinner category;
    RelativeLayout root;
    ScrollView scroll;
    TextView counterQuestion;
    View circle1, circle2, circle3, circle4, circle5, circle6;
    Button sendQuestion;
    ImageView background;
    TextView counterCorrect, counterw1, counterw2, counterw3;
    /**
     * Id of the selected category. 0 means none is chosen, and both checkIfReady and sendQuestion
     * refuse to go on while it is 0.
     */
    int itemId;
    Category[] categoryList;
    FKPreferences_ prefs;
    /**
     * Section number passed to MainActivity in afterViews. It stays 0 unless the fragment
     * arguments carry one.
     */
    int fragmentIndex = 0;
    private SpinnerAdapter adapter;

    /**
     * Calls checkIfReady before any text exists, so the button starts dimmed. It then starts
     * loading the team background and the categories, tells the activity which section is shown,
     * and attaches one watcher per field with its character limit: 170 for the question and 50 for
     * each answer.
     */
    protected void afterViews()
    {
        sendStatistics("QuestionFragment", "");
        checkIfReady();
        setTeamBackground(accountDao, teamDao, prefs.userId().get(), background);
        // The footer is kept only when the build flavor equals "Fotbollskampen".
        if (!BuildConfig.FLAVOR.equals("Fotbollskampen"))
            footer.setVisibility(View.GONE);

        getCategories();
        ((MainActivity) getActivity()).onSectionAttached(fragmentIndex);

        // Each watcher pairs a field with its circle and counter. circle6 has no watcher because
        // the spinner listener colours it instead.
        question.addTextChangedListener(new CustomTextWatcher(circle1,
                counterQuestion, 170));

        correct.addTextChangedListener(new CustomTextWatcher(circle2,
                counterCorrect, 50));

        wrong1.addTextChangedListener(new CustomTextWatcher(circle3, counterw1,
                50));

        wrong2
                .addTextChangedListener(new CustomTextWatcher(circle4, counterw2,
                        50));

        wrong3
                .addTextChangedListener(new CustomTextWatcher(circle5, counterw3,
                        50));
    }

    //called on clicks.. basically if the form is already completed, send the question

    public void sendQuestion()
    {
        Log.d("", "question: " + question.getText());
        Log.d("", "itemId: " + itemId);

        // These are the same conditions as checkIfReady, checked again so a click reaches submit
        // only with a complete form. For example, a question of "Who" (3 characters) fails, while
        // "Who?" (4) passes.
        if (question.getText().length() > 3 &&
                correct.getText().length() > 0 &&
                wrong1.getText().length() > 0 &&
                wrong2.getText().length() > 0 &&
                wrong3.getText().length() > 0 &&
                itemId != 0)
            submit();
    }

    /**
     * Shows the success message in a dialog. Its Ok button only logs the current itemId.
     */
    public void alert()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setMessage(getString(R.string.SUBMIT_QUESTION_SUCCESS_TOAST));
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Log.d("", "final itemId: " + itemId);
            }
        });

        AlertDialog alertDialog = alert.create();

        alertDialog.show();
    }


    //fetches the categories from the api, stores them in the database and loads them into the spinner

    public void getCategories()
    {
        try
        {
            // Writes every fetched category in one batch. createOrUpdate overwrites a category
            // whose id is already stored instead of adding a second row.
            categoryDao.callBatchTasks(new Callable<Object>()
            {
                public Category call() throws Exception
                {
                    FKResponse<Category> cats = api.getCategories();

                    for (Category c : cats.getResults())
                    {
                        categoryDao.createOrUpdate(c);
                    }

                    return null;
                }
            });
        }
        catch (Exception e)
        {
            // A failure of the fetch or of the writes is only printed. The method goes on, and the
            // spinner shows whatever the database already holds, possibly nothing.
            e.printStackTrace();
        }

        try
        {
            ArrayList<Category> categories = new ArrayList<Category>();

            // The list always comes from the database, not from the api response, so categories
            // stored earlier still appear when the fetch fails.
            categories.addAll(categoryDao.queryForAll());

            Category[] array = new Category[categories.size()];

            categoryList = categories.toArray(array);

            adapter = new SpinnerAdapter(getActivity(), R.id.spinner, categoryList);

            setCategories();
        }
        catch (SQLException | NullPointerException e)
        {
            // A SQLException from the query, or a NullPointerException such as from a null
            // categoryDao, is printed. setCategories is then never reached, so the spinner gets no
            // adapter.
            e.printStackTrace();
        }
    }

    public void setCategories()
    {
        // This method can run after the fragment has left the screen, so it stops when the
        // activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        category.setAdapter(adapter);

        // Selects the first row without animation. With an empty list nothing is selected and
        // itemId stays 0.
        if (adapter.getCount() > 0)
            category.setSelection(0, false);

        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id)
            {
                // The adapter's label becomes the chosen category's name, and the spinner redraws
                // it.
                adapter.setLabel(adapter.getItem(position).getName());
                adapter.notifyDataSetChanged();

                // The row id, narrowed to int, becomes the "category" value sent by submit.
                itemId = (int) id;

                Log.d("", "itemId: " + itemId);
                circle6.setBackgroundResource(R.drawable.green_circle); //just fill green circle

                checkIfReady();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }


    /**
     * Builds the body from trimmed field text and the category id, then sends it with
     * api.submitQuestion. A 201 shows the success dialog and clears the form. Any other status, a
     * network failure, or a Spring 4xx or 5xx exception shows the failure toast. A JSONException
     * is only printed, so the user sees nothing.
     */
    public void submit()
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("title", question.getText().toString().trim());
            json.put("category", itemId);
            json.put("correct_answer", correct.getText().toString().trim());
            json.put("wrong_answer1", wrong1.getText().toString().trim());
            json.put("wrong_answer2", wrong2.getText().toString().trim());
            json.put("wrong_answer3", wrong3.getText().toString().trim());

            Log.d("debug", json.toString());
            ResponseEntity<String> response = api.submitQuestion(json.toString());

            Log.d("", "response code:" + response.getStatusCode().toString());

            // Only 201 counts as success, and any other status, including 200, goes to failed().
            // The status is compared through its number, e.g. 201.
            if (response.getStatusCode().value() == 201)
            {
                success();
                clear();
            }
            else
                failed();
        }
        catch (ResourceAccessException | HttpClientErrorException e)
        {
            e.printStackTrace();

            failed();
        }
        catch (HttpServerErrorException e1)
        {
            e1.printStackTrace();

            failed();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void success()
    {
        alert();
    }

    public void failed()
    {
        // The toast needs a live activity, and this can run after the request outlives the screen.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        Toast.makeText(getActivity(), getString(R.string.ROUTER_INTERNET_CONNECTION_ERROR),
                Toast.LENGTH_SHORT).show();
    }

    public void clear()
    {
        // Hide the keyboard if a view has focus
        if (getActivity() != null)
        {
            View view = getActivity().getCurrentFocus();
            if (view != null)
            {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        // Emptying each field fires its watcher, which turns its circle red and resets its counter
        // to the full limit, e.g. 170 - 0 = 170. The circles are made gray only after this, so the
        // red does not stay.
        correct.setText("");
        wrong1.setText("");
        wrong2.setText("");
        wrong3.setText("");
        question.setText("");

        circle1.setBackgroundResource(R.drawable.gray_circle);
        circle2.setBackgroundResource(R.drawable.gray_circle);
        circle3.setBackgroundResource(R.drawable.gray_circle);
        circle4.setBackgroundResource(R.drawable.gray_circle);
        circle5.setBackgroundResource(R.drawable.gray_circle);
        circle6.setBackgroundResource(R.drawable.gray_circle);

        // Only the spinner label goes back to the prompt text. itemId keeps the last chosen
        // category, so checkIfReady still counts a category as chosen.
        adapter.setLabel(getString(R.string.GAME_SELECT_CATEGORY_TITLE));
        adapter.notifyDataSetChanged();

        Log.e("", "prompt: " + category.getPrompt());
    }

    /**
     * When every condition holds, the button becomes clickable at full opacity. Otherwise it is
     * made unclickable at 70% opacity and each field's length is logged.
     */
    public void checkIfReady()
    {
        if (question.getText().length() > 3 &&
                correct.getText().length() > 0 &&
                wrong1.getText().length() > 0 &&
                wrong2.getText().length() > 0 &&
                wrong3.getText().length() > 0 &&
                itemId != 0)
        {
            sendQuestion.setClickable(true);

            Log.e("", "success");
            sendQuestion.setAlpha(1f);
        }
        else
        {
            Log.e("", "failed");
            Log.e("", "question: " + question.getText().length()
                    + " correct: " + correct.getText().length()
                    + " wrong1 " + wrong1.getText().length()
                    + " wrong2 " + wrong2.getText().length()
                    + " wrong3 " + wrong3.getText().length());
            sendQuestion.setClickable(false);
            sendQuestion.setAlpha(0.7f);
        }
    }

    //extending the textwatcher so i can use it individually, to set the limit of characters and the appearing circles etc.

    private class CustomTextWatcher implements TextWatcher
    {
        /**
         * startCount is this field's character limit. Its default of 50 is always replaced, since
         * the only constructor assigns it.
         */
        View circle;
        TextView counter;
        int startCount = 50;

        public CustomTextWatcher(View circle, TextView counter, int startCount)
        {
            this.circle = circle;
            this.counter = counter;
            this.startCount = startCount;
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after)
        {
        }

        //the circle turns green when the field has text and red when it is empty,
        //and the counter shows how many characters are left.

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count)
        {
            if (s.length() > 0) circle.setBackgroundResource(R.drawable.green_circle);
            else circle.setBackgroundResource(R.drawable.red_circle);
            // Shows the limit minus the current length, e.g. 50 - 12 = 38 for a 12-character
            // answer.
            counter.setText(String.valueOf(startCount - s.length()));

            // Every keystroke re-checks the whole form, not just this field.
            checkIfReady();
        }
    }
}
