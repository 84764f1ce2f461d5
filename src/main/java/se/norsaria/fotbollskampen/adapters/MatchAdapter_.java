/*
 * Builds a MatchAdapter with its dependencies filled in. getInstance_ creates a new adapter on
 * each call, and init_ assigns prefs, the inherited context and both DAOs from the ORMLite helper
 * for that context. rebind swaps in another context and repeats the whole setup.
 */
package se.norsaria.fotbollskampen.adapters;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class MatchAdapter_
    extends MatchAdapter
{

    private Context context_;
    private ORMLiteHelper oRMLiteHelper_;

    private MatchAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static MatchAdapter_ getInstance_(Context context) {
        return new MatchAdapter_(context);
    }

    private void init_() {
        prefs = new FKPreferences_(context_);
        MatchAdapter_.this.context = context_;
        // A DAO that fails to build is logged and its field keeps its old value, which is null on
        // the first init.
        oRMLiteHelper_ = OpenHelperManager.getHelper(context_, ORMLiteHelper.class);
        try {
            baseTeamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("MatchAdapter_", "Could not create DAO baseTeamDao", e);
        }
        try {
            playerDao = oRMLiteHelper_.getDao(Player.class);
        } catch (SQLException e) {
            Log.e("MatchAdapter_", "Could not create DAO playerDao", e);
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
