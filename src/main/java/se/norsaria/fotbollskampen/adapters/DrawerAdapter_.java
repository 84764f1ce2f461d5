/*
 * Builds DrawerAdapter instances through getInstance_, filling the inherited prefs, context and
 * accountDao fields from a Context. The constructor and rebind both run init_, so rebinding to a
 * new context recreates the preferences and the DAO. If the DAO cannot be created, accountDao
 * keeps its previous value, which is null on first construction. The parent's lookups then fall
 * back to the non-premium count and a text id of 0.
 */
package se.norsaria.fotbollskampen.adapters;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;
import se.norsaria.fotbollskampen.helpers.ORMLiteHelper;

public final class DrawerAdapter_
    extends DrawerAdapter
{

    private Context context_;

    private DrawerAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static DrawerAdapter_ getInstance_(Context context) {
        return new DrawerAdapter_(context);
    }

    private void init_() {
        prefs = new FKPreferences_(context_);
        context = context_;
        // The ORMLite helper is obtained per context and kept in a field for the DAO lookup.
        oRMLiteHelper_ = OpenHelperManager.getHelper(context_, ORMLiteHelper.class);
        try {
            accountDao = oRMLiteHelper_.getDao(Account.class);
        } catch (SQLException e) {
            Log.e("DrawerAdapter_", "Could not create DAO accountDao", e);
        }
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private ORMLiteHelper oRMLiteHelper_;

}
