/* Stand-in for the camera cloud SDK's touch listener (com.videogo): the callbacks the app implements and the
 * zoom bounds it sets; touches are not interpreted. */
package com.videogo.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public abstract class CustomTouchListener implements View.OnTouchListener {
    private float mMaxScale;
    private final Rect mScaleRect = new Rect();

    public abstract boolean canZoom(float span);

    public abstract boolean canDrag(int state);

    public abstract void onSingleClick();

    public abstract void onDoubleClick(MotionEvent event);

    public abstract void onZoom(float span);

    public abstract void onZoomChange(float span, CustomRect oRect, CustomRect currentRect);

    public abstract void onDrag(int state, float dX, float dY);

    public abstract void onEnd(int state);

    public void setSacaleRect(float maxScale, int left, int top, int right, int bottom) {
        mMaxScale = maxScale;
        mScaleRect.set(left, top, right, bottom);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
