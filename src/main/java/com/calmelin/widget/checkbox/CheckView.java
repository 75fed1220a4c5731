/*
 * Draws a 24 dp check mark whose look depends on two values: the state (0 off, any other value on)
 * and the shape. Off draws only an outline in the off color. On fills the shape with the accent
 * color and strokes a tick over it in the surface color.
 */
package com.calmelin.widget.checkbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.calmelin.display.ScreenUtils;
import com.calmelin.utils.ResourceIds;

/**
 * A check mark: a circle (shape 0) or a square (shape 1), filled with a tick while the state is
 * 1. Clicking does not change the state; callers toggle it.
 */
public class CheckView extends View {
    private byte mState;
    private int mShape;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mTick = new Path();

    public CheckView(Context context) {
        this(context, null);
    }

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeWidth(ScreenUtils.dpToPx(2, getResources()));
    }

    public byte getCheckeState() {
        return mState;
    }

    public void setChecked(byte state) {
        mState = state;
        invalidate();
    }

    public void toggle() {
        setChecked((byte) (mState == 0 ? 1 : 0));
    }

    public void setShape(int shape) {
        mShape = shape;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 24 dp is the size it asks for; resolveSize lets an exact or smaller parent spec override
        // it.
        int size = ScreenUtils.dpToPx(24, getResources());
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Holds the full stroke width, and the shape is inset by it on each side: with a 48 px
        // view and a 4 px stroke, s is 40 and l and t are 4.
        float half = mPaint.getStrokeWidth();
        float s = Math.min(getWidth(), getHeight()) - 2 * half;
        float l = (getWidth() - s) / 2, t = (getHeight() - s) / 2;
        boolean on = mState != 0;
        mPaint.setColor(getResources().getColor(on ? ResourceIds.Colors.widget_accent : ResourceIds.Colors.widget_off));
        mPaint.setStyle(on ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        if (mShape == 0) {
            canvas.drawCircle(l + s / 2, t + s / 2, s / 2, mPaint);
        } else {
            canvas.drawRect(l, t, l + s, t + s, mPaint);
        }
        if (on) {
            mTick.reset();
            // The tick runs from a quarter across at mid-height, down to 45% across and 70% down,
            // then up to 78% across and 32% down.
            mTick.moveTo(l + s * 0.25f, t + s * 0.5f);
            mTick.lineTo(l + s * 0.45f, t + s * 0.7f);
            mTick.lineTo(l + s * 0.78f, t + s * 0.32f);
            mPaint.setColor(getResources().getColor(ResourceIds.Colors.widget_surface));
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(mTick, mPaint);
        }
    }
}
