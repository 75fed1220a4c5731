/*
 * Builds setting rows in code: addItem turns an Item into a row view, appends it with an optional
 * line and keeps the Item so getItem can find it by id. A value row's Item keeps its TextView, so
 * a caller sets item.value and calls refreshItem to update the screen. Switch rows write the new
 * state into item.checked before calling the item's listener.
 */
package com.calmelin.widget.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.quanma.smarthome.R;

import java.util.ArrayList;

/**
 * A vertical list of setting rows: icon, title, then a value (with an arrow when the row opens
 * something) or a switch. SEP.FILL draws a full-width line under the row.
 */
public class SettingLayout extends LinearLayout {
    public enum SEP { FILL, NO }

    public interface OnItemClickListener {
        void onItemClick(SettingLayout layout, Item item);
    }

    /**
     * The first constructor makes a value row, the second a switch row; switch rows have no value
     * and no arrow.
     */
    public static class Item {
        public int id;
        String title;
        int icon;
        public String value;
        public boolean checked;
        boolean arrow;
        boolean isSwitch;
        SEP sep;
        OnItemClickListener listener;
        TextView valueView;

        public Item(int id, String title, int icon, String value, boolean arrow, SEP sep, OnItemClickListener listener) {
            this.id = id;
            this.title = title;
            this.icon = icon;
            this.value = value;
            this.arrow = arrow;
            this.sep = sep;
            this.listener = listener;
        }

        public Item(int id, String title, int icon, boolean checked, SEP sep, OnItemClickListener listener) {
            this(id, title, icon, null, false, sep, listener);
            this.checked = checked;
            this.isSwitch = true;
        }
    }

    private final ArrayList<Item> mItems = new ArrayList<>();

    public SettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addItem(final Item item) {
        Context c = getContext();
        Resources res = getResources();
        int pad = res.getDimensionPixelSize(R.dimen.setting_item_padding);
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, 0, pad, 0);
        row.setBackgroundColor(res.getColor(R.color.setting_item_bg));
        // An icon of 0 means the row has no icon view.
        if (item.icon != 0) {
            ImageView icon = new ImageView(c);
            icon.setImageResource(item.icon);
            icon.setPadding(0, 0, pad, 0);
            row.addView(icon);
        }
        TextView title = new TextView(c);
        title.setText(item.title);
        title.setTextColor(res.getColor(R.color.setting_title));
        title.setTextSize(16);
        // Zero width with weight 1 lets the title take the spare space, pushing the value or
        // switch to the right edge.
        row.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (item.isSwitch) {
            final Switch sw = new Switch(c);
            sw.setChecked(item.checked);
            // Also fires on row clicks, since a row click toggles the switch; item.checked is set
            // first so the listener reads the new state.
            sw.setOnCheckedChangeListener((button, checked) -> {
                item.checked = checked;
                if (item.listener != null) item.listener.onItemClick(this, item);
            });
            row.addView(sw);
            row.setOnClickListener(v -> sw.toggle());
        } else {
            item.valueView = new TextView(c);
            item.valueView.setText(item.value);
            item.valueView.setTextColor(res.getColor(R.color.setting_value));
            item.valueView.setTextSize(14);
            row.addView(item.valueView);
            // Only arrow rows respond to clicks; a plain value row has no click listener.
            if (item.arrow) {
                ImageView arrow = new ImageView(c);
                arrow.setImageResource(R.drawable.setting_arrow);
                arrow.setPadding(pad / 2, 0, 0, 0);
                row.addView(arrow);
                row.setOnClickListener(v -> {
                    if (item.listener != null) item.listener.onItemClick(this, item);
                });
            }
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, res.getDimensionPixelSize(R.dimen.setting_item_height)));
        // The line is its own 1 px child under the row, not part of the row's height.
        if (item.sep == SEP.FILL) {
            View line = new View(c);
            line.setBackgroundColor(res.getColor(R.color.setting_line));
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        }
        // Items are kept in the order added; getItem returns the first with a matching id, so with
        // duplicate ids the later items are not found.
        mItems.add(item);
    }

    public void addSpace(int height) {
        // Spacers are plain views and are not recorded in mItems.
        addView(new View(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    /** The item added with this id, or null. */
    public Item getItem(int id) {
        for (Item item : mItems) {
            if (item.id == id) return item;
        }
        return null;
    }

    /** Shows the item's current value. */
    public void refreshItem(Item item) {
        // Switch rows never get a valueView, so this does nothing for them, and the switch is not
        // redrawn from item.checked.
        if (item != null && item.valueView != null) item.valueView.setText(item.value);
    }
}
