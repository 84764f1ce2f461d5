/*
 * Builds FBFriendsAdapter instances through getInstance_, setting the inherited context and
 * teamDao from the given Context. The constructor and rebind both run init_, so rebinding swaps
 * the context and fetches a fresh DAO. If the DAO cannot be created, the error is logged and
 * teamDao keeps its previous value, which is null on first construction.
 */
package se.norsaria.fotbollskampen.adapters;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class FBFriendsAdapter_
    extends FBFriendsAdapter
{

    private Context context_;

    private FBFriendsAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static FBFriendsAdapter_ getInstance_(Context context) {
        return new FBFriendsAdapter_(context);
    }

    private void init_() {
        context = context_;
        oRMLiteHelper_ = OpenHelperManager.getHelper(context_, ORMLiteHelper.class);
        try {
            teamDao = oRMLiteHelper_.getDao(Team.class);
        } catch (SQLException e) {
            Log.e("FBFriendsAdapter_", "Could not create DAO teamDao", e);
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private ORMLiteHelper oRMLiteHelper_;

}
