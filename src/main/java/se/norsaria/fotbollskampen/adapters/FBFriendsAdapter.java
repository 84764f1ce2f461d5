/*
 * Shows a list of players, each with a name and a picture loaded through Picasso. Personal avatars
 * are cropped to a circle and get a small team badge read through teamDao. Avatars that are team
 * logos are shown uncropped with the badge hidden. Data arrives through init, and the list is
 * empty until then. The context and teamDao fields are set by the subclass before rows are drawn.
 */
package se.norsaria.fotbollskampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;

public class FBFriendsAdapter extends BaseAdapter {

    protected Context context;

    protected Dao<Team, Long> teamDao;

    /**
     * Null until init is called, and getCount treats null as an empty list.
     */
    Player[] items = null;

    /**
     * Keeps the given array itself as the list's data; passing null empties the list.
     */
    public void init(Player[] items){
        this.items = items;
    }

    public int getCount() {
        return items == null ? 0 : items.length;
    }

    public Player getItem(int i) {
        // Indexes the array directly, so only positions below getCount are valid.
        return items[i];
    }

    public long getItemId(int i) {
        // Uses the player's own id as the row id.
        return items[i].getId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_searchplayeritem, parent, false);
            holder = new ViewHolder();
            holder.display_name = (TextView) convertView.findViewById(R.id.display_name);
            holder.teampic = (ImageView) convertView.findViewById(R.id.teampic);
            holder.smallTeam = (ImageView) convertView.findViewById(R.id.smallTeam);
            holder.level = (TextView) convertView.findViewById(R.id.level);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.display_name.setText(items[position].getDisplay_name());
        if (items[position].getAvatar() != null) {
            // An avatar URL containing team_logotypes is treated as a team picture. It is drawn
            // without circle cropping, and the separate badge would repeat it, so the badge is
            // hidden.
            if(items[position].getAvatar().contains("team_logotypes")) {
                Picasso.with(context)
                        .load(items[position].getAvatar())
                        .error(R.drawable.ic_container)
                        .into(holder.teampic);
                holder.smallTeam.setVisibility(View.GONE);
            } else {
                Picasso.with(context)
                        .load(items[position].getAvatar())
                        .error(R.drawable.ic_container)
                        .transform(new CropCircleTransformation())
                        .into(holder.teampic);
                // The badge is made visible first because a recycled row may have hidden it.
                try {
                    holder.smallTeam.setVisibility(View.VISIBLE);
                    // Looks up the player's team by id. A missing team gives null and shows the
                    // placeholder badge instead of a logo.
                    Team t = teamDao.queryForId(Long.valueOf(items[position].getTeam()));
                    if (t == null) {
                        Picasso.with(context)
                                .load(R.drawable.ic_container)
                                .into(holder.smallTeam);
                    } else {
                        Picasso.with(context)
                                .load(t.getLogo())
                                .error(R.drawable.ic_container)
                                .into(holder.smallTeam);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without an avatar, the placeholder is circle-cropped like a personal picture, and the
            // badge is hidden.
            holder.smallTeam.setVisibility(View.GONE);
            Picasso.with(context)
                    .load(R.drawable.ic_container)
                    .transform(new CropCircleTransformation())
                    .into(holder.teampic);
        }
        return convertView;
    }

    static class ViewHolder {
        /**
         * The level view is looked up on inflation but never filled by getView.
         */
        TextView display_name, level;
        ImageView teampic, smallTeam;
    }
}
