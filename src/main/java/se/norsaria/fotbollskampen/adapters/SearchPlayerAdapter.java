/*
 * Shows a list of players, one row each with display name, avatar and premium banner. A player
 * with a personal avatar also gets a small logo of their team. init hands in the list, and getView
 * reuses cached row views while loading every image again on each call. context and teamDao are
 * read in getView and must be set before the list is drawn.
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
import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import se.norsaria.fotbollskampen.Objects.Player;
import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;

public class SearchPlayerAdapter extends BaseAdapter {

    protected Context context;

    /**
     * Turns a player's team id into the Team whose logo fills smallTeam.
     */
    protected Dao<Team, Long> teamDao;

    ArrayList<Player> items = new ArrayList<Player>();

    /**
     * Keeps the given list by reference; getCount, getItem and getView read it directly.
     */
    public void init(ArrayList<Player> items) {
        this.items = items;
    }




    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Player getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The player id is the row id, so ids follow the players rather than their positions.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
		// A new row inflates the layout and stores its views in a tag; recycled rows reuse that
		// holder, so each view's content is set again below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_searchplayeritem, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.display_name = (TextView) convertView.findViewById(R.id.display_name);
			viewHolder.teampic = (ImageView) convertView.findViewById(R.id.teampic);
            viewHolder.smallTeam = (ImageView) convertView.findViewById(R.id.smallTeam);
            viewHolder.level = (TextView) convertView.findViewById(R.id.level);
            viewHolder.bannerOp = (ImageView) convertView.findViewById(R.id.bannerOp);

			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}

            // Only the three named badge levels load a banner. Any other value or null leaves
            // bannerOp empty, whatever it showed or was loading for an earlier row.
            Picasso.with(context).cancelRequest(viewHolder.bannerOp);
            viewHolder.bannerOp.setImageDrawable(null);
            if (items.get(position).getBadge_image_name() != null) {
                if (items.get(position).getBadge_image_name().equals("PremiumLevel1")) {
                    Picasso.with(context).load(R.drawable.banner1).into(viewHolder.bannerOp);
                } else if (items.get(position).getBadge_image_name().equals("PremiumLevel2")) {
                    Picasso.with(context).load(R.drawable.banner2).into(viewHolder.bannerOp);
                } else if (items.get(position).getBadge_image_name().equals("PremiumLevel3")) {
                    Picasso.with(context).load(R.drawable.banner3).into(viewHolder.bannerOp);
                }
            }

        viewHolder.display_name.setText(items.get(position).getDisplay_name());

        if (items.get(position).getAvatar() != null) {
            // An avatar whose path contains team_logotypes is drawn uncropped and the small logo
            // is hidden. Any other avatar is circle-cropped, with the placeholder on error, and
            // the logo of the player's team is shown beside it.
            if (items.get(position).getAvatar().contains("team_logotypes")) {

                Picasso.with(context).load(items.get(position).getAvatar()).error(R.drawable.ic_container).into(viewHolder.teampic);
                viewHolder.smallTeam.setVisibility(View.GONE);
            }else {
                Picasso.with(context).load(items.get(position).getAvatar()).error(R.drawable.ic_container).transform(new CropCircleTransformation()).into(viewHolder.teampic);

                try {
                    viewHolder.smallTeam.setVisibility(View.VISIBLE);
                    // A team id with no local row gives the placeholder logo; a SQLException is
                    // printed and leaves smallTeam visible with its earlier image.
                    Team team = teamDao.queryForId((long)items.get(position).getTeam());
                    if(team == null) {
                        Picasso.with(context)
                                .load(R.drawable.ic_container)
                                .into(viewHolder.smallTeam);
                    } else {
                        Picasso.with(context)
                                .load(team.getLogo())
                                .error(R.drawable.ic_container)
                                .into(viewHolder.smallTeam);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        } else {

                // With no avatar, the placeholder is drawn circle-cropped, and smallTeam is hidden.
                viewHolder.smallTeam.setVisibility(View.GONE);
                Picasso.with(context).load(R.drawable.ic_container).transform(new CropCircleTransformation()).into(viewHolder.teampic);
            }



        return convertView;
    }

    /**
     * Caches one row's child views so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView display_name, level;
        ImageView teampic, smallTeam, bannerOp;
    }
}
