/*
 * Checks that a long press followed by a drag on a DragRecyclerView makes it report a move from
 * item 0 to item 1. The view holds four 100-px rows in a 400×400 activity frame and is measured
 * and laid out by hand. Touch events are sent directly, and the main looper clock is advanced past
 * the long-press timeout between the press and the moves.
 */
package com.calmelin.widget.dragview;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class DragRecyclerViewTest {
    @Test
    public void longPressAndDragReportsTheMove() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DragRecyclerView list = new DragRecyclerView(activity);
        list.init();
        list.setAdapter(new RecyclerView.Adapter() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(parent.getContext());
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(v) { };
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            public int getItemCount() { return 4; }
        });
        // Starts as {0, 0} and keeps the last from/to reported, so it fails only if no move
        // reports 0 → 1.
        final int[] move = new int[2];
        list.setListener(new DragRecyclerView.DragListener() {
            public void onItemMove(int from, int to) { move[0] = from; move[1] = to; }
            public void onItemClick(RecyclerView.ViewHolder viewHolder, int x, int y) { }
        });
        activity.setContentView(list, new FrameLayout.LayoutParams(400, 400));
        // Measuring and laying out here gives the rows their positions before any touch arrives;
        // rows are 100 px tall, so the press at y = 50 lands on the first one.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);

        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // Advancing the clock past the long-press timeout lets the pending long press fire before
        // the moves begin.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        // Moves keep y at 50 and step x from 60 to 300 in 20-px steps; all share the down time t,
        // and no ACTION_UP is sent.
        for (int x = 60; x <= 300; x += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        assertArrayEquals(new int[]{0, 1}, move);
    }
}
