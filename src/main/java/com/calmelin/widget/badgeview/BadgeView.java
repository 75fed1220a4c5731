package com.calmelin.widget.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A count badge drawn over the top-right corner of a target view. bindTarget wraps the target in
 * a BadgeViewContainer (taking its place and layout params in the parent) that also holds the
 * badge; binding again moves the badge to the new target. A count of 0 or less draws nothing.
 */
public class BadgeView extends View {
    private final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mNum;

    public static class BadgeViewContainer extends FrameLayout {
        public BadgeViewContainer(Context context) {
            super(context);
        }
    }

    public BadgeView(Context context) {
        super(context);
        mBgPaint.setColor(Color.RED);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    public BadgeView bindTarget(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (getParent() == parent && parent instanceof BadgeViewContainer) return this;
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        if (!(parent instanceof BadgeViewContainer)) {
            BadgeViewContainer container = new BadgeViewContainer(getContext());
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            parent.removeView(target);
            container.addView(target, new FrameLayout.LayoutParams(-1, -1));
            parent.addView(container, index, lp);
            parent = container;
        }
        parent.addView(this, new FrameLayout.LayoutParams(-1, -1));
        return this;
    }

    public BadgeView setBadgeNum(int num) {
        mNum = num;
        animate().cancel();
        setAlpha(1);
        invalidate();
        return this;
    }

    public BadgeView setBadgeTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
        return this;
    }

    /** Clears the badge, fading it out first when animate is set. */
    public void hide(boolean animate) {
        if (animate) {
            animate().alpha(0).withEndAction(() -> setBadgeNum(0));
        } else {
            setBadgeNum(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mNum <= 0) return;
        String text = mNum > 99 ? "99+" : String.valueOf(mNum);
        float h = mTextPaint.getTextSize() * 1.5f;
        float w = Math.max(h, mTextPaint.measureText(text) + h / 2);
        float right = getWidth(), top = 0;
        canvas.drawRoundRect(right - w, top, right, top + h, h / 2, h / 2, mBgPaint);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        canvas.drawText(text, right - w / 2, top + h / 2 - (fm.ascent + fm.descent) / 2, mTextPaint);
    }
}
