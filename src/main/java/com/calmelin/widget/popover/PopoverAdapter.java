/*
 * Supplies the rows of a popover list. Each row is a RelativeLayout holding one centred TextView
 * of fixed size that shows the string at that position. The TextView is kept as the row's tag, so
 * a recycled row only gets new text. The text style is fixed when a row is first built.
 */
package com.calmelin.widget.popover;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmelin.display.Size;
import com.calmelin.utils.ResourceIds;

import java.util.ArrayList;

public class PopoverAdapter extends BaseAdapter {

    private String tag = "PopoverAdapter";

    private Context context;
    private ArrayList<String> items;
    private Size layoutSize;
    private Typeface typeface;
    private float textSize;
    private int textColor;

    public PopoverAdapter(Context context, ArrayList<String> items, Size itemSize) {
        this.context = context;
        this.items = items;
        this.layoutSize = itemSize;
    }

    /**
     * Only rows built after this call take the new style, because recycled rows keep the styling
     * they were created with.
     */
    public void setTextStyle(Typeface typeface, int color, float size) {
        this.typeface = typeface;
        this.textColor = color;
        this.textSize = size;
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
        // Ids are just positions, so an id stays tied to an item only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TextView itemText;
        if (convertView == null) {
            // The given Size sets the TextView's width and height, and the two rules centre it
            // inside its RelativeLayout.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutSize.width, layoutSize.height);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            view = new RelativeLayout(context);

            // Fall back to default style values for anything not set
            typeface = typeface == null ? Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL) : typeface;
            // A zero size counts as unset and is replaced by the integer resource. The result is
            // stored back in the field, so later rows reuse it.
            textSize = textSize == 0 ? context.getResources().getInteger(ResourceIds.integer.default_txt_size) : textSize;
            // A colour value of 0 is treated as unset and becomes black.
            textColor = textColor == 0 ? Color.BLACK : textColor;
            itemText = new TextView(context);
            itemText.setTypeface(typeface);
            itemText.setTextSize(textSize);
            itemText.setTextColor(textColor);
            itemText.setGravity(Gravity.CENTER);
            ((RelativeLayout) view).addView(itemText, lp);
            // Keeping the TextView as the tag lets the recycled branch below reach it without a
            // view lookup.
            view.setTag(itemText);
        }
        else {
            view = convertView;
            itemText = (TextView) convertView.getTag();
        }
        itemText.setText(items.get(position));
        return view;
    }
}
