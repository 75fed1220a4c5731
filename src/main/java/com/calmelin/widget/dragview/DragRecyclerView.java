/*
 * A grid list whose items can be reordered by a long-press drag or clicked, with results passed to
 * a DragListener. init must be called to install a two-column GridLayoutManager, an
 * ItemTouchHelper and an ItemClickTouchListener. A long press starts the drag, each swap reports
 * adapter positions, and a tap reports the item and the touch point inside it. The view also sums
 * its scroll deltas into a Point, keeps that Point across saved instance state, and reports it as
 * the vertical scroll offset.
 */
package com.calmelin.widget.dragview;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DragRecyclerView extends RecyclerView {
    private final static String TAG = DragRecyclerView.class.getSimpleName();
    private final static boolean DEBUG = false;

    public DragRecyclerView(Context context) {
        this(context, null);
    }

    public DragRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int computeVerticalScrollOffset() {
        // Returns the offset summed in onScrolled instead of the one computed by super. It gives x
        // when the layout manager scrolls horizontally, otherwise y when it scrolls vertically,
        // and super's value only when it scrolls neither way.
        if (getLayoutManager().canScrollHorizontally()) {
            return mScrollDistance.x;
        }
        //可上下滑动的
        if (getLayoutManager().canScrollVertically()) {
            return mScrollDistance.y;
        }
        return super.computeVerticalScrollOffset();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Replaces any layout manager set before this call. setListener may be called before or after
     * init, since the callbacks read mListener only when they fire.
     */
    public void init() {
        final Context context = getContext();

        // 拖动和点击事件处理
        GridLayoutManager manager = new GridLayoutManager(context, 2);
        manager.setAutoMeasureEnabled(true);
        setLayoutManager(manager);

        mItemTouchCallBack = new ItemTouchHelper.Callback() {
            @Override
            public void onSwiped(ViewHolder viewHolder, int direction) {
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
                final int dragFlags;
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    // A grid allows dragging in all four directions, and any other layout manager
                    // only up and down. Swipe flags are zero, so ItemTouchHelper starts no swipes
                    // and onSwiped is not reached.
                    dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
                } else {
                    dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                }
                final int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            //拖拽交换回调
            @Override
            public boolean onMove(RecyclerView recyclerView, ViewHolder source, ViewHolder target) {
                int fromPosition = source.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                if (mListener != null) {
                    mListener.onItemMove(fromPosition, toPosition);
                }
                // Returning true tells ItemTouchHelper the move is accepted, whether or not a
                // listener is set.
                return true;
            }
        };

        //附加到RecyclerView上
        //会自动调用getMovementFlags函数和onMove函数
        mItemTouchHelper = new ItemTouchHelper(mItemTouchCallBack);
        mItemTouchHelper.attachToRecyclerView(this);

        // 点击事件处理
        addOnItemTouchListener(new ItemClickTouchListener(this) {
            @Override
            public void onItemClick(ViewHolder viewHolder, int x, int y) {
                if (mListener != null) {
                    mListener.onItemClick(viewHolder, x, y);
                }
            }

            @Override
            public void onEmptyAreaClick() {
                // Only sets a flag. onTouchEvent reads it on the ACTION_UP that ends the same
                // gesture.
                isEmptyClick = true;
            }

            @Override
            public void onItemLongPress(ViewHolder viewHolder) {
                mItemTouchHelper.startDrag(viewHolder);

                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 70 ms as feedback that the drag has started. The app needs the
                // vibrate permission for this call.
                vibrator.vibrate(70);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState. Both methods must use the same
        // "super_data" and "offset_data" keys.
        Bundle savedState = (Bundle) state;
        Parcelable superData = savedState.getParcelable("super_data");
        mScrollDistance = savedState.getParcelable("offset_data");
        super.onRestoreInstanceState(superData);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super_data", super.onSaveInstanceState());
        bundle.putParcelable("offset_data", mScrollDistance);
        return bundle;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Accumulates every scroll delta: scrolls of dy 120 and then -20 leave y at 100.
        mScrollDistance.offset(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super.onTouchEvent runs first, so item touch listeners see the event before the flag is
        // checked below.
        boolean result = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts with the flag cleared, so an earlier empty tap does not
                // carry into the next gesture.
                isEmptyClick = false;
                break;
            case MotionEvent.ACTION_UP:
                if (isEmptyClick) {
                    // An ACTION_UP that ended a tap on empty space is reported as not handled.
                    result = false;
                }
                break;
        }
        return result;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
    }

    public void setListener(DragListener listener) {
        mListener = listener;
    }

    public interface DragListener {
        void onItemMove(int from, int to);

        void onItemClick(ViewHolder viewHolder, int x, int y);
    }

    private ItemTouchHelper.Callback mItemTouchCallBack;
    private ItemTouchHelper mItemTouchHelper;
    private DragListener mListener;
    private boolean isEmptyClick;
    private Point mScrollDistance = new Point(0, 0);
}
