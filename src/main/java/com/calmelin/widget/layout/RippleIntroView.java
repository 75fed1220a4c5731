/*
 * Draws three growing rings behind its children while isAnimation is set. startAnimation records a
 * start time. Each onDraw works out every ring's radius and fade from the time since then and asks
 * for the next frame. stopAnimation ends the loop.
 */
package com.calmelin.widget.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.quanma.smarthome.R;

/**
 * A layout that, while animating, draws rings spreading out from its first child (the learn
 * button) to its own edge, fading as they grow.
 */
public class RippleIntroView extends RelativeLayout {
    private static final int PERIOD = 1500;
    private static final int RINGS = 3;

    public boolean isAnimation;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long mStart;

    public RippleIntroView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A layout skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        mPaint.setColor(getResources().getColor(R.color.ripple_intro));
    }

    public void startAnimation() {
        // Keeps the old start time when already running, so a second call does not make the rings
        // jump.
        if (!isAnimation) mStart = SystemClock.uptimeMillis();
        isAnimation = true;
        invalidate();
    }

    public void stopAnimation() {
        isAnimation = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isAnimation) return;
        View child = getChildAt(0);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, inner = 0;
        if (child != null) {
            cx = (child.getLeft() + child.getRight()) / 2f;
            cy = (child.getTop() + child.getBottom()) / 2f;
            inner = Math.min(child.getWidth(), child.getHeight()) / 2f;
        }
        // The rings stop at the edge of this layout nearest the centre.
        float outer = Math.min(Math.min(cx, getWidth() - cx), Math.min(cy, getHeight() - cy));
        long t = SystemClock.uptimeMillis() - mStart;
        int alpha = mPaint.getAlpha();
        for (int i = 0; i < RINGS; i++) {
            // The rings are a third of a period apart: at t = 1000 ms the phases are 0.67, 0 and
            // 0.33, and radius grows and alpha falls in step with the phase.
            float f = ((t + i * PERIOD / RINGS) % PERIOD) / (float) PERIOD;
            mPaint.setAlpha((int) (alpha * (1 - f)));
            canvas.drawCircle(cx, cy, inner + (outer - inner) * f, mPaint);
        }
        mPaint.setAlpha(alpha);
        // Asks for the next frame; the loop ends once onDraw returns early after stopAnimation.
        postInvalidateOnAnimation();
    }
}
