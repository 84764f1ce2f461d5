package se.norsaria.fotbollskampen;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.Objects.CategoryData;
import se.norsaria.fotbollskampen.Objects.CategoryStats;
import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.PlayerStatistics;

/**
 * All-time statistics of a player that the profile does not show: winning and losing streaks,
 * walkovers, the highest points and the results per category. They are read from the
 * CategoryData the profile stored when it fetched the player's statistics.
 */
@EActivity(R.layout.activity_more_statistics)
public class MoreStatisticsActivity extends BaseABActivity {

    @Extra Player player;

    @ViewById
    TextView longestWinningStreak, currentWinningStreak, longestLosingStreak, currentLosingStreak, drops, highestPoints,
            emptyStatistics;

    @ViewById
    LinearLayout categoryHolder;

    @AfterViews
    public void afterViews() {
        enableHomeAsUp();
        getSupportActionBar().setTitle(player.getDisplay_name());

        CategoryData data = getCategoryData(player.getId());
        // Nothing stored for this player yet: only the no-results text is shown.
        if (data == null || data.getForever() == null) {
            emptyStatistics.setVisibility(View.VISIBLE);
            return;
        }
        PlayerStatistics stats = data.getForever();
        longestWinningStreak.setText(String.valueOf(stats.getLongest_winning_streak()));
        currentWinningStreak.setText(String.valueOf(stats.getCurrent_winning_streak()));
        longestLosingStreak.setText(String.valueOf(stats.getLongest_losing_streak()));
        currentLosingStreak.setText(String.valueOf(stats.getCurrent_losing_streak()));
        drops.setText(String.valueOf(stats.getDrops()));
        highestPoints.setText(String.valueOf(stats.getHighest_points()));

        // category_stat is null when the server sent none. A category missing from trivia.db is
        // listed without a name.
        if (stats.getCategory_stat() != null) {
            for (CategoryStats c : stats.getCategory_stat()) {
                View view = getLayoutInflater().inflate(R.layout.layout_category_stat_item, categoryHolder, false);
                Category category = getCategory(c.getId());
                ((TextView) view.findViewById(R.id.categoryName)).setText(category != null ? category.getName() : "");
                ((TextView) view.findViewById(R.id.categoryResult)).setText(c.getCorrect_answers() + "/" + c.getTotal_questions());
                categoryHolder.addView(view);
            }
        }
    }
}
