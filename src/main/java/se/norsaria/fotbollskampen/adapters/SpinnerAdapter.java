package se.norsaria.fotbollskampen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.norsaria.fotbollskampen.Objects.Category;
import se.norsaria.fotbollskampen.R;

/**
 * Category spinner. The closed spinner shows the label, which starts as the select-category
 * prompt; the drop-down lists the category names. Both use layout_spinneritem, not the resource
 * passed to the constructor.
 */
public class SpinnerAdapter extends ArrayAdapter<Category> {

    Context context;

    String label;

    public SpinnerAdapter(Context context, int resource, Category[] objects) {
        super(context, resource, objects);
        this.context = context;
        this.label = context.getString(R.string.GAME_SELECT_CATEGORY_TITLE);
    }

    /**
     * The caller refreshes the spinner with notifyDataSetChanged.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The row id is the category's id.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(label, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(getItem(position).getName(), convertView, parent);
    }

    private View getRow(String text, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_spinneritem, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text)).setText(text);
        return convertView;
    }
}
