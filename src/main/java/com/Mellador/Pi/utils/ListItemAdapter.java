package com.Mellador.Pi.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.Mellador.Pi.R;

import java.util.List;

/**
 * One text row per string, with the selected row drawn in green.
 */
public class ListItemAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<String> dataList;
    /**
     * -1 highlights no row.
     */
    private int selectedPosition = -1;

    public ListItemAdapter(Context context, List<String> dataList) {
        this.inflater = LayoutInflater.from(context);
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only stores the index; the caller refreshes the list.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_text, parent, false);
        }
        TextView title = convertView.findViewById(R.id.tv_title);
        title.setText(dataList.get(position));
        // Both branches set a colour because a recycled row keeps its old one.
        title.setTextColor(position == selectedPosition ? Color.GREEN : Color.WHITE);
        return convertView;
    }
}
