/*
 * Feeds the action bar's navigation spinner from a list of SpinnerNavItem. getView inflates or
 * reuses a list_item_title_navigation row and sets its icon and title from the item at that
 * position. The closed spinner and its open drop-down list use the same row, since getDropDownView
 * hands over to getView.
 */
package de.selnetor.gps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.selnetor.gps.R;
import de.selnetor.gps.model.SpinnerNavItem;

import java.util.ArrayList;

/**
 * The action bar's screen switch: icon and title a row. The item id is the position, which
 * onNavigationItemSelected uses as the index into its item list.
 */
public class TitleNavigationAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SpinnerNavItem> spinnerNavItem;

    public TitleNavigationAdapter(Context context, ArrayList<SpinnerNavItem> spinnerNavItem) {
        this.context = context;
        this.spinnerNavItem = spinnerNavItem;
    }

    @Override
    public int getCount() {
        return spinnerNavItem.size();
    }

    @Override
    public Object getItem(int index) {
        return spinnerNavItem.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView is inflated; a reused row keeps its views and just gets new icon
        // and title.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_title_navigation, parent, false);
        }
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
        imgIcon.setImageResource(spinnerNavItem.get(position).getIcon());
        txtTitle.setText(spinnerNavItem.get(position).getTitle());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The same layout serves the drop-down, so a row looks alike opened and closed.
        return getView(position, convertView, parent);
    }
}
