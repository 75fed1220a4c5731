/*
 * Turns raw RecyclerView touches into item-click, empty-area-click and item-long-press callbacks
 * using a gesture detector, while leaving the events themselves to the RecyclerView. Subclasses
 * supply the three callbacks, and the constructor binds the listener to one RecyclerView for its
 * hit tests.
 */
package com.calmelin.widget.dragview;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class ItemClickTouchListener implements RecyclerView.OnItemTouchListener {

    public abstract void onItemClick(RecyclerView.ViewHolder viewHolder, int x, int y);
    public abstract void onEmptyAreaClick();
    public abstract void onItemLongPress(RecyclerView.ViewHolder viewHolder);

    public ItemClickTouchListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new GestureHandler());
    }

    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        // Returning false never claims the gesture, so scrolling and item drags go on as usual
        // while the detector only watches.
        return false;
    }

    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
    }

    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        public void onLongPress(MotionEvent e) {
            // A long press over empty space finds no child and is ignored.
            View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (childView != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childView);
                onItemLongPress(viewHolder);
            }
        }

        public boolean onSingleTapUp(MotionEvent e) {
            if(e.getAction() == MotionEvent.ACTION_UP) {
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childView);
                    // Coordinates are relative to the item: a tap at (250, 130) on an item at x
                    // 200, y 100 gives (50, 30).
                    onItemClick(viewHolder, (int)(e.getX() - childView.getX()), (int)(e.getY() - childView.getY()));
                    return true;
                } else {
                    // A tap on empty space reports onEmptyAreaClick and then falls through to
                    // return false.
                    onEmptyAreaClick();
                }
            }
            return false;
        }
    }

    private RecyclerView recyclerView;
    private GestureDetectorCompat gestureDetector;
}
