/*
 * List adapter that shows each Integer in the list as the background resource of an item's image,
 * and gives at most one position, chosen with setSelectedPosition, a distinct title background.
 * Rows are inflated once and reused through a ViewHolder stored as the view tag, and each row's
 * title view is tagged with its position.
 */
package com.Mellador.Pi.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.Mellador.Pi.R;

import java.util.List;

public class VisionFaceTrackingListItemAdapter extends BaseAdapter {
    private final List<Integer> dataList;
    /**
     * -1 matches no row, since positions start at 0; setSelectedPosition does not refresh rows, so
     * visible rows keep their backgrounds until getView runs again.
     */
    private int selectedPosition = -1;
    private final View.OnClickListener listener;

    public VisionFaceTrackingListItemAdapter(View.OnClickListener listener, List<Integer> dataList) {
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
        // The position serves as the id, so ids follow list order rather than items.
        return position;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_vision_face_tracking_image, parent, false);
            holder.iv_tracking = v.findViewById(R.id.iv_tracking);
            holder.ll_title = v.findViewById(R.id.ll_title);
            v.setTag(holder);
            convertView = v;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every call sets the image and both title background cases, because a reused view still
        // carries the state of its previous row.
        holder.iv_tracking.setBackgroundResource(dataList.get(position));
        holder.ll_title.setTag(position);

        if (selectedPosition == position) {
            holder.ll_title.setBackgroundResource(R.drawable.button_vision_true);
        } else {
            holder.ll_title.setBackgroundResource(R.drawable.button_vision_false);
        }

        return convertView;
    }


    class ViewHolder {
        ImageView iv_tracking;
        LinearLayout ll_title;
    }
}
