/*
 * Supplies the labels for a navigation drawer list, choosing between two menu layouts by whether
 * the stored user's account is premium. getCount and getTextForPosition each look the account up
 * separately through accountDao, using the user id held in prefs. For this reason, prefs, context
 * and accountDao must be filled in, as the subclass's init does, before the list asks for rows.
 * getView inflates or reuses a row and fills its single TextView with the chosen label, passing
 * the app name as a format argument.
 */
package se.norsaria.fotbollskampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import se.norsaria.fotbollskampen.Objects.Account;
import se.norsaria.fotbollskampen.R;
import se.norsaria.fotbollskampen.helpers.FKPreferences_;

public class DrawerAdapter extends BaseAdapter {

    /**
     * Source of the current user's id, used by every account lookup.
     */
    FKPreferences_ prefs;

    Context context;

    protected Dao<Account, Long> accountDao;

    /**
     * Premium accounts get one row fewer, because their menu has no upgrade entry.
     */
    @Override
    public int getCount() {
        // Stays 8 if the lookup throws, for example when the account row is missing, so a failure
        // shows the non-premium menu length.
        int count = 8;
        try {
            Account acc = accountDao.queryForId(Long.valueOf(prefs.userId().get()));
            if (acc.is_premium()) {
                count = 7;
            } else {
                count = 8;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Unlike getView, this passes no format argument, and an unresolved id of 0 is not caught
     * here.
     */
    @Override
    public String getItem(int position) {
        return context.getString(getTextForPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates only when there is no view to recycle; recycled rows carry their ViewHolder as
        // the tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_draweritem, parent, false);
            holder = new ViewHolder();
            holder.tv = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        try {
            // An id of 0 from a failed lookup makes getString throw, which is caught below, so a
            // recycled row keeps its old text.
            holder.tv.setText(context.getString(getTextForPosition(position), context.getString(R.string.APP_NAME)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    static class ViewHolder {
        TextView tv;
    }

    /**
     * Maps a row position to a string resource id, returning 0 when the account lookup fails. The
     * premium menu drops the upgrade entry, so later entries move up by one: position 3 is
     * settings for premium but upgrade otherwise. The list only asks for positions below getCount,
     * so that means 0–6 for premium and 0–7 for everyone else.
     */
    private int getTextForPosition(int position) {
        int text = 0;
        try {
            Account acc = accountDao.queryForId(Long.valueOf(prefs.userId().get()));
            if (acc.is_premium()) {
                switch (position) {
                    case 0:
                        text = R.string.MENU_PLAY_TITLE;
                        break;
                    case 1:
                        text = R.string.MENU_LEADERBOARD_TITLE;
                        break;
                    case 2:
                        text = R.string.MENU_CREATE_QUESTION_TITLE;
                        break;
                    case 3:
                        text = R.string.MENU_SETTINGS_TITLE;
                        break;
                    case 4:
                        text = R.string.MENU_CONTACT_TITLE;
                        break;
                    case 5:
                        text = R.string.MENU_ABOUT_TITLE;
                        break;
                    case 6:
                        text = R.string.MENU_LOGOUT_TITLE;
                        break;
                    case 7:
                        text = R.string.MENU_SELECT_TEAM_TITLE;
                        break;
                    default:
                        text = R.string.APP_NAME;
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        text = R.string.MENU_PLAY_TITLE;
                        break;
                    case 1:
                        text = R.string.MENU_LEADERBOARD_TITLE;
                        break;
                    case 2:
                        text = R.string.MENU_CREATE_QUESTION_TITLE;
                        break;
                    case 3:
                        text = R.string.MENU_UPGRADE_PREMIUM_TITLE;
                        break;
                    case 4:
                        text = R.string.MENU_SETTINGS_TITLE;
                        break;
                    case 5:
                        text = R.string.MENU_CONTACT_TITLE;
                        break;
                    case 6:
                        text = R.string.MENU_ABOUT_TITLE;
                        break;
                    case 7:
                        text = R.string.MENU_LOGOUT_TITLE;
                        break;
                    case 8:
                        text = R.string.MENU_SELECT_TEAM_TITLE;
                        break;
                    default:
                        text = R.string.PLAYER_PROFILE_ACCOUNT_TITLE;
                        break;
                }
            }
        } catch (SQLException | NullPointerException e) {
            e.printStackTrace();
        }
        return text;
    }

    private int getDrawableForPosition(int position) {
        return 0;
    }
}
