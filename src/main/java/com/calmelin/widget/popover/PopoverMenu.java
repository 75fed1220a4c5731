/*
 * Shows a list of strings as a tappable menu inside a PopoverView anchored at a screen point. The
 * constructor builds one ListView and one PopoverView that are reused every time the menu is
 * shown. showAtPoint sizes the popup from the item count and the screen-to-design ratios, installs
 * a new PopoverAdapter, then hands the list to the popover. Tapping a row reports its position to
 * the listener and closes the menu.
 */
package com.calmelin.widget.popover;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calmelin.display.Size;

import java.util.ArrayList;

public class PopoverMenu {
    /**
     * Receives the zero-based position of the tapped row.
     */
    public interface PopoverItemListener {
        public void popViewItemClicked(int index);
    }

    private boolean logEnabled = false;
    private String logTag = "Popover";

    private PopoverView popover;
    private Context context;
    private ListView listView;
    private ArrayList<String> items;

    /**
     * Sizes are in units of the 640x960 design canvas and are scaled by getWidthRatio and
     * getHeightRatio, not by screen density.
     */
    private final int defaultVisibleCount = 5;
    private final int itemHeightDp = 80;
    private final int popupWidthDp = 240;

    public final float designWidth = 640;
    public final float designHeight = 960;

    /**
     * Most rows shown at once; longer lists scroll inside the fixed height.
     */
    private int visibleCount = defaultVisibleCount;

    public PopoverMenu(Context context, final PopoverItemListener listener) {

        this.context = context;
        this.listView = new ListView(this.context);
        this.listView.setHorizontalScrollBarEnabled(false);
        this.listView.setVerticalScrollBarEnabled(false);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (null != listener) {
                    listener.popViewItemClicked(position);
                }
                // Runs after the listener, whether or not a listener was given.
                dismiss();
            }
        });
        this.popover = new PopoverView(this.context);
        this.popover.mOutsideTouchCancel = true;
        this.popover.mBlackOverlay = false;
    }

    private float textSize;
    private Typeface typeface;
    private int textStyle;

    /**
     * Takes the screen side that runs horizontally in portrait, so the ratio stays the same after
     * rotation; a 1080 px wide portrait screen gives 1080 / 640 = 1.6875.
     */
    public float getWidthRatio() {
        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        Configuration config = this.context.getResources().getConfiguration();
        int baseWidth;
        // 1 is the portrait orientation
        if (1 == config.orientation) {
            baseWidth = dm.widthPixels;
        } else {
            baseWidth = dm.heightPixels;
        }
        return (float) (baseWidth * 1. / designWidth);
    }

    public void setBackgroundColor(int color) {
        this.popover.mBackgroundColor = color;
    }

    public void showAtPoint(Point p, int preferredArrowDirection,
                            ArrayList<String> items, ViewGroup parent) {
        if (null == parent) {
            return;
        }
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<String>();
        }
        float heightRatio = getHeightRatio();
        float widthRatio = getWidthRatio();

        int popupWidth;
        int popupHeight;

        // With 8 items the height is capped at 5 * 80 = 400 units, and a 1920 px height ratio of 2
        // gives 800 px.
        if (this.items.size() > this.visibleCount) {
            popupHeight = this.visibleCount * itemHeightDp;
        } else {
            popupHeight = this.items.size() * itemHeightDp;
        }
        popupHeight = (int) (popupHeight * heightRatio);
        // An empty list would give zero height, so it falls back to 30 units, which is 60 px at
        // ratio 2.
        if (popupHeight == 0) {
            popupHeight = (int) (30 * heightRatio);
        }
        popupWidth = (int) (widthRatio * popupWidthDp);
        // Each row gets the full popup width and one scaled item height; the text fields are
        // passed on as they currently stand.
        PopoverAdapter adapter = new PopoverAdapter(context, this.items, new Size(popupWidth, (int) (
            heightRatio * itemHeightDp)));
        adapter.setTextStyle(typeface, textStyle, textSize);
        this.listView.setAdapter(adapter);
        Size contentSize = new Size(popupWidth, popupHeight);
        if (logEnabled) {
            Log.d(logTag, "showAtPoint:point(" + p.x + "," + p.y + "), size(" + contentSize.width + "," + contentSize.height + ")");
        }
        this.popover.showAtPoint(p, preferredArrowDirection, contentSize, this.listView, parent);
    }

    /**
     * Mirrors getWidthRatio using the screen side that runs vertically in portrait, divided by
     * 960.
     */
    public float getHeightRatio() {
        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        Configuration config = this.context.getResources().getConfiguration();
        int baseHeight;
        // 1 is the portrait orientation
        if (1 == config.orientation) {
            baseHeight = dm.heightPixels;
        } else {
            baseHeight = dm.widthPixels;
        }
        return (float) (baseHeight * 1. / designHeight);
    }

    public boolean isShowing() {
        return this.popover.bShow;
    }

    public void dismiss() {
        // Only a showing popover is dismissed, so a repeat call does nothing.
        if (popover.bShow) {
            this.popover.dismissView();
        }
    }
}
