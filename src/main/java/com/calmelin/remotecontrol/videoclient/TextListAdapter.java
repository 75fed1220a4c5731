/*
 * Backs a list of plain strings. getView builds each row in code as a RelativeLayout holding one
 * TextView and caches that TextView in a ViewHolder stored as the view's tag; recycled rows reuse
 * the holder. Positions serve as item ids.
 */
package com.calmelin.remotecontrol.videoclient;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmelin.utils.CommonUtils;

public class TextListAdapter extends BaseAdapter {

    private String[] items;
    private Context context;

    public TextListAdapter(Context context, String[] items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Styling is reapplied on every bind, so a recycled row shows only the current item's text and
     * look.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        final View view;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = new RelativeLayout(context);
            viewHolder.label = new TextView(context);
            ((RelativeLayout)view).addView(viewHolder.label, ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(40, context.getResources()));
            view.setTag(viewHolder);
        } else {
            view = convertView;
            // A recycled view must come from this adapter, because its tag is cast to ViewHolder.
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.label.setText(items[position]);
        viewHolder.label.setTextSize(16f);
        viewHolder.label.setGravity(Gravity.CENTER);
        viewHolder.label.setTextColor(Color.BLACK);
        viewHolder.label.setBackgroundColor(Color.WHITE);

        return view;
    }

    class ViewHolder {
        public TextView label;
    }
}
