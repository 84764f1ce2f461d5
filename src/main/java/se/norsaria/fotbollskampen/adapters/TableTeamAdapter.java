package se.norsaria.fotbollskampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import se.norsaria.fotbollskampen.Objects.TeamStats;
import se.norsaria.fotbollskampen.R;

/**
 * Team leaderboard rows: place, team name and score. context must be assigned before getView runs.
 */
public class TableTeamAdapter extends BaseAdapter {

    protected Context context;

    TeamStats[] items = null;

    /**
     * The period of the rows: 0 week, 1 month, 2 season. Each TeamStats already holds the score of
     * the period it was built for, so this is only kept in step with the player list.
     */
    int time = 1;

    /**
     * Stores the array reference as passed. Null shows an empty list.
     */
    public void init(TeamStats[] items) {
        this.items = items;
    }

    public void setTime(int time) {
        this.time = time;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public TeamStats getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return items[position].getTeam_id();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_score_item, parent, false);
            holder = new ViewHolder();
            holder.position = (TextView) convertView.findViewById(R.id.position);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.points = (TextView) convertView.findViewById(R.id.points);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rows come sorted by score, so the place is the row number.
        holder.position.setText(String.valueOf(position + 1));
        holder.name.setText(items[position].getName());
        holder.points.setText(String.valueOf(items[position].getScore()));
        return convertView;
    }

    static class ViewHolder {
        TextView position, name, points;
    }
}
