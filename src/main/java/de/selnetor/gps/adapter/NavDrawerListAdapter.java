/*
 * Fills the navigation drawer's list from the caller's list of NavDrawerItem, kept by reference:
 * each row of drawer_list_item gets the item's icon, its title and, when the item asks for it, its
 * count. getCount and getItem read that list directly.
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
import de.selnetor.gps.model.NavDrawerItem;

import java.util.ArrayList;

/**
 * The drawer's rows: icon, title and, where the item shows it, the counter (a vehicle's speed).
 * The item id is the position, so the drawer's item list can be indexed by it.
 */
public class NavDrawerListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is filled again rather than inflated; passing parent with false takes its
        // layout params without attaching the row twice.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
        }
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        TextView txtCount = (TextView) convertView.findViewById(R.id.counter);

        NavDrawerItem item = navDrawerItems.get(position);
        imgIcon.setImageResource(item.getIcon());
        txtTitle.setText(item.getTitle());
        if (item.getCounterVisibility()) {
            txtCount.setText(item.getCount());
            txtCount.setVisibility(View.VISIBLE);
        } else {
            txtCount.setVisibility(View.GONE);
        }
        return convertView;
    }
}
