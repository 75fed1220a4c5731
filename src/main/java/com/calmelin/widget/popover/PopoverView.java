package com.calmelin.widget.popover;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calmelin.display.ScreenUtils;
import com.calmelin.display.Size;

/**
 * An overlay over the window content holding a content view of a given size next to a point, with
 * an arrow towards the point. Arrow direction 1 puts the content above the point, any other value
 * below it. The content is kept inside the window horizontally.
 */
public class PopoverView extends FrameLayout {
    public boolean mOutsideTouchCancel;
    public boolean mBlackOverlay;
    public int mBackgroundColor = 0xFFFFFFFF;
    public boolean bShow;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mArrow = new Path();
    private final FrameLayout mContainer;
    private final int mArrowSize;

    public PopoverView(Context context) {
        super(context);
        setWillNotDraw(false);
        mArrowSize = ScreenUtils.dpToPx(8, getResources());
        mContainer = new FrameLayout(context);
        addView(mContainer);
    }

    public void showAtPoint(Point p, int preferredArrowDirection, Size contentSize, View contentView, ViewGroup parent) {
        if (bShow) {
            dismissView();
        }
        setBackgroundColor(mBlackOverlay ? 0x99000000 : 0);
        mContainer.setBackgroundColor(mBackgroundColor);
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        mContainer.removeAllViews();
        mContainer.addView(contentView, new LayoutParams(contentSize.width, contentSize.height));

        // the overlay goes over the window content, whose coordinates the point is given in
        ViewGroup host = (ViewGroup) parent.getRootView().findViewById(android.R.id.content);
        if (host == null) {
            host = parent;
        }
        int left = Math.max(0, Math.min(p.x - contentSize.width / 2, host.getWidth() - contentSize.width));
        boolean above = preferredArrowDirection == 1;
        int top = above ? p.y - mArrowSize - contentSize.height : p.y + mArrowSize;
        LayoutParams lp = new LayoutParams(contentSize.width, contentSize.height);
        lp.leftMargin = left;
        lp.topMargin = Math.max(0, top);
        mContainer.setLayoutParams(lp);

        mArrow.reset();
        mArrow.moveTo(p.x, p.y);
        mArrow.lineTo(p.x - mArrowSize, above ? p.y - mArrowSize : p.y + mArrowSize);
        mArrow.lineTo(p.x + mArrowSize, above ? p.y - mArrowSize : p.y + mArrowSize);
        mArrow.close();

        host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        bShow = true;
    }

    public void dismissView() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        bShow = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(mBackgroundColor);
        canvas.drawPath(mArrow, mPaint);
    }

    /**
     * Touches outside the content close the popover when mOutsideTouchCancel is set; the overlay
     * takes every touch so nothing below it reacts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean inside = event.getX() >= mContainer.getLeft() && event.getX() < mContainer.getRight()
                && event.getY() >= mContainer.getTop() && event.getY() < mContainer.getBottom();
        if (mOutsideTouchCancel && event.getAction() == MotionEvent.ACTION_DOWN && !inside) {
            dismissView();
        }
        return true;
    }
}
