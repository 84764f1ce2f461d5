/*
 * Supplies grid cells for a team list, inflating a cell only when no recycled view is passed in
 * and keeping its two child views in a holder stored as the view's tag.
 */
package se.norsaria.fotbollskampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import se.norsaria.fotbollskampen.Objects.Team;
import se.norsaria.fotbollskampen.R;

/**
 * Team picker grid: each cell shows a team's logo and name.
 */
public class GridAdapter extends BaseAdapter {

    Context context;

    ArrayList<Team> items;

    /**
     * The list is kept by reference.
     */
    public GridAdapter(Context context, ArrayList<Team> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Team getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the team's own id, so ids follow the teams rather than their positions in
        // the list.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view already carries its holder, so only a freshly inflated cell needs the
        // findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_griditem, parent, false);
            holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.name.setText(items.get(position).getName());
        // Picasso loads the logo asynchronously and shows ic_container if loading fails; loading
        // into a reused ImageView replaces any earlier request, so a recycled cell does not end up
        // with another team's logo.
        Picasso.with(context)
                .load(items.get(position).getLogo())
                .error(R.drawable.ic_container)
                .into(holder.logo);
        return convertView;
    }

    static class ViewHolder {
        ImageView logo;
        TextView name;
    }
}
