/*
 * List adapter that shows each string of a caller-supplied list as one row, marks one selected row
 * with a different text colour, and sends every row click to one shared listener. Each row's
 * clickable layout is tagged with its position, so the listener can read getTag() to learn which
 * item was clicked. setSelectedPosition only stores the index, and the highlight changes when rows
 * are next drawn.
 */
package com.Mellador.Pi.utils;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Mellador.Pi.R;

import java.util.List;

public class ExpressionListAdapter extends BaseAdapter {
    private final View.OnClickListener listener;
    /**
     * Kept by reference, so the caller's later edits to the list appear when rows are next drawn.
     */
    private final List<String> dataList;
    /**
     * Starts at 0, so the first row is highlighted by default. An index outside the list
     * highlights no row.
     */
    private int selectedPosition = 0;

    public ExpressionListAdapter(View.OnClickListener listener, List<String> dataList) {
        this.listener = listener;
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

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated once and keep their holder in the tag, and recycled rows reuse it
        // without calling findViewById again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text, parent, false);
            holder.tv_title = convertView.findViewById(R.id.tv_title);
            holder.ll_title = convertView.findViewById(R.id.ll_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String title = dataList.get(position);
        holder.tv_title.setText(title);
        // Reset on every bind because a recycled row may now show a different position.
        holder.ll_title.setTag(position);
        holder.ll_title.setOnClickListener(listener);
        // Both branches set a colour, so a recycled row never keeps an old highlight.
        if (selectedPosition == position) {
            holder.tv_title.setTextColor(Color.parseColor("#ff00ff00"));
        } else {
            holder.tv_title.setTextColor(Color.parseColor("#FFFFFF"));
        }
        return convertView;
    }

    class ViewHolder {
        TextView tv_title;
        RelativeLayout ll_title;
    }
}
