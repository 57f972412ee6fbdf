/*
 * Holds the found devices in insertion order and builds one item view per entry. Every change
 * calls notifyDataSetChanged, so a registered list view rebuilds its rows.
 */
package com.Mellador.Pi.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Mellador.Pi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Found devices for a HorizontalListView. Each item maps "item_id" to the device name and
 * "item_ip" to its address; the item view shows both.
 */
public class HorizontalListViewAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * An item's index in this list is both its adapter position and its id. A remove shifts each
     * later item down by one, so their ids change too.
     */
    private final List<HashMap<String, String>> items = new ArrayList<>();

    public HorizontalListViewAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void add(HashMap<String, String> item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A passed-in view is reused as is and only its two texts are reset. Otherwise the layout
        // is inflated without attaching it, since the parent adds it itself.
        View view = convertView != null
                ? convertView : inflater.inflate(R.layout.horizontal_list_item, parent, false);
        HashMap<String, String> item = items.get(position);
        ((TextView) view.findViewById(R.id.item_name)).setText(item.get("item_id"));
        ((TextView) view.findViewById(R.id.item_address)).setText(item.get("item_ip"));
        return view;
    }
}
