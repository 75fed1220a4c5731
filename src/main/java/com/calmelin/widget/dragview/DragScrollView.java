/*
 * A nested scroll view that lets the user long-press a child of its single container and drag that
 * child to a new spot. A gesture detector, fed from both touch paths, finds the child under the
 * long press, remembers it in mSelected and starts a system drag with a centered shadow. The
 * container's drag listener then moves that child so its center sits at the drop point, and clears
 * the selection when the drag ends. The container comes either from the first inflated child or
 * from addSubView.
 */
package com.calmelin.widget.dragview;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Vibrator;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class DragScrollView extends NestedScrollView {
    private final static String TAG = "DragView";
    private final static boolean DEBUG = false;

    public DragScrollView(Context context) {
        this(context, null, 0);
    }

    public DragScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setUpTouchListener(context);
    }

    private int findChildView(ViewGroup container, MotionEvent event) {
        // Adds the scroll offset to the touch point so it can be compared with child positions
        // inside the scrolled content: a touch at y 100 with scroll 300 checks y 400.
        final float x = event.getX() + getScrollX();
        final float y = event.getY() + getScrollY();
        final int len = container.getChildCount();
        int i;
        for (i = 0; i < len; i++) {
            // 此处没处理padding和margin
            View view = container.getChildAt(i);
            final float left = view.getX();
            final float top = view.getY();
            final int width = view.getWidth();
            final int height = view.getHeight();
            if ((x >= left && x <= left + width) && (y >= top && y <= top + height)) {
                break;
            }
        }
        // Returns the index of the first child hit, or the child count when nothing is hit, which
        // getChildAt then turns into null.
        return i;
    }

    private void setUpTouchListener(final Context context) {
        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Claiming the down event keeps the detector tracking the gesture, so it can later
                // report the long press.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                if (mViewContainer == null) {
                    return;
                }
                // 根据位置找出子控件
                int i = findChildView(mViewContainer, event);
                View selected = mViewContainer.getChildAt(i);
                // 不处理空白处长按
                if (selected == null) {
                    return;
                }
                // 保存选中的view
                mSelected = selected;

                //把要拖动的View引用传下去
                selected.startDrag(
                        ClipData.newPlainText("LongPress", "Drag"),
                        new ViewShadowBuilder(selected),
                        null,
                        0);
                //获取到vibrator实例
                Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                // 振动
                vibrator.vibrate(50);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }
        });
    }

    public void addSubView(ViewGroup view) {
        mViewContainer = view;
        mViewContainer.setOnDragListener(new DragEventListener());
        // addViewInLayout adds the container as child 0 without requesting a new layout pass.
        addViewInLayout(mViewContainer, 0, mViewContainer.getLayoutParams());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mViewContainer = (ViewGroup) getChildAt(0);
        if (mViewContainer != null) {
            mViewContainer.setOnDragListener(new DragEventListener());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The detector is fed here as well as in onTouchEvent, so it also sees events that go on
        // to a child and never reach onTouchEvent.
        mGestureDetector.onTouchEvent(event);

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);

        return super.onTouchEvent(event);
    }

    /**
     * Create a shadow of the dragged view
     */
    class ViewShadowBuilder extends View.DragShadowBuilder {
        private final WeakReference<View> viewRef;

        public ViewShadowBuilder(View view) {
            viewRef = new WeakReference<View>(view);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            final View view = viewRef.get();
            if (view != null) {
                view.draw(canvas);
            } else {
                Log.e("ShadowBuilder", "Asked to draw drag shadow but no view");
            }
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
            View view = viewRef.get();
            if (view != null) {
                shadowSize.set(view.getWidth(), view.getHeight());
                // The touch point is the view's center, so the shadow sits centered under the
                // finger. If the view has been collected, both points stay unset.
                touchPoint.set(view.getWidth() / 2, view.getHeight() / 2);
            }
        }
    }

    /**
     * 拖拽滚动监听
     */
    class DragEventListener implements OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            //当dragview有值才拦截事件
            if (mSelected == null) {
                // With nothing selected the listener declines the event. Returning false on the
                // drag start means it gets no further events for that drag.
                return false;
            }
            // Any action not listed here, including the drag start, falls through to return true.
            // That keeps this listener receiving the later drop and end events.
            switch (event.getAction()) {
                // 拖拽结束，清除选中的view
                case DragEvent.ACTION_DRAG_ENDED:
                    mSelected = null;
                    break;
                case DragEvent.ACTION_DROP:
                    // Places the view's center at the drop point: dropping at (200, 300) with a
                    // 100×60 view sets x to 150 and y to 270.
                    mSelected.setX(event.getX() - mSelected.getWidth() / 2);
                    mSelected.setY(event.getY() - mSelected.getHeight() / 2);
                    break;
            }

            // 处理完后，返回true
            return true;
        }
    }

    private View mSelected;
    private ViewGroup mViewContainer;
    private GestureDetectorCompat mGestureDetector;
}
