package se.norsaria.fotbollskampen.adapters;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

/**
 * Sets context and teamDao for SearchPlayerAdapter. getInstance_ builds a new adapter on every
 * call.
 */
public final class SearchPlayerAdapter_
    extends SearchPlayerAdapter
{

    private Context context_;

    private SearchPlayerAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static SearchPlayerAdapter_ getInstance_(Context context) {
        return new SearchPlayerAdapter_(context);
    }

    /**
     * A failed getDao is only logged, and teamDao is left unchanged.
     */
    private void init_() {
        context = context_;
        oRMLiteHelper_ = OpenHelperManager.getHelper(context_, ORMLiteHelper.class);
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("SearchPlayerAdapter_", "Could not create DAO teamDao", e);
        }
    }

    private ORMLiteHelper oRMLiteHelper_;

}
