/*
 * Builds spinner rows from a list of ImageTextItem. Each row is a horizontal LinearLayout holding
 * an ImageView and then a TextView. getView creates a row only when no view is offered for reuse,
 * and it binds the image resource and the text again on every call.
 */
package com.calmelin.widget.spinner;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmelin.display.ScreenUtils;

import java.util.ArrayList;

/**
 * Spinner rows showing an item's image followed by its text.
 */
public class ImageTextAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list is stored by reference, not copied, and getCount reads its size on each
     * call, so later changes to that list show up here.
     */
    private ArrayList<ImageTextItem> items;

    public ImageTextAdapter(Context context, ArrayList<ImageTextItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is cast straight back, which relies on it being a row built below, with
        // the image at child 0 and the text at child 1.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            int pad = ScreenUtils.dpToPx(8, context.getResources());
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            row.addView(new ImageView(context));
            TextView text = new TextView(context);
            text.setPadding(pad, 0, 0, 0);
            row.addView(text);
        }
        ImageTextItem item = items.get(position);
        ((ImageView) row.getChildAt(0)).setImageResource(item.imageRes);
        ((TextView) row.getChildAt(1)).setText(item.text);
        return row;
    }
}
