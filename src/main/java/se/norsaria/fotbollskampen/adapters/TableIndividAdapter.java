package se.norsaria.fotbollskampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import se.norsaria.fotbollskampen.Objects.Stats;
import se.norsaria.fotbollskampen.R;

/**
 * Player leaderboard rows: place, display name and the score of the chosen period. context must
 * be assigned before getView runs.
 */
public class TableIndividAdapter extends BaseAdapter {

    protected Context context;

    Stats[] items = null;

    /**
     * The period whose score is shown: 0 week, 1 month, 2 season. Month is the period every
     * account can see.
     */
    int time = 1;

    /**
     * Stores the array reference as passed. Null shows an empty list.
     */
    public void init(Stats[] items) {
        this.items = items;
    }

    /**
     * Only changes which score column is shown; the caller refreshes the list.
     */
    public void setTime(int time) {
        this.time = time;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public Stats getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return items[position].getUser_id();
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
        holder.name.setText(items[position].getDisplayname());
        holder.points.setText(String.valueOf(getScore(items[position])));
        return convertView;
    }

    private int getScore(Stats s) {
        switch (time) {
            case 0:
                return s.getW_scores();
            case 1:
                return s.getM_scores();
            default:
                return s.getY_scores();
        }
    }

    static class ViewHolder {
        TextView position, name, points;
    }
}
