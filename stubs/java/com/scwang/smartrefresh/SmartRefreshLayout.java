/* Stand-in for the refresh layout library's layout (com.scwang.smartrefresh.SmartRefreshLayout): holds its
 * content view; a drag upwards once the content can scroll no further down calls the load-more listener,
 * once until finishLoadMore. */
package com.scwang.smartrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.a.j;
import com.scwang.smartrefresh.b.b;

public class SmartRefreshLayout extends FrameLayout implements j {
    private boolean mEnableLoadMore = true, mLoading;
    private b mLoadMoreListener;
    private float mDownY;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The app sets no refresh listener, so pull-to-refresh has nothing to call. */
    public void setEnableRefresh(boolean enable) {
    }

    public void setEnableLoadMore(boolean enable) {
        mEnableLoadMore = enable;
    }

    public void setOnLoadMoreListener(b listener) {
        mLoadMoreListener = listener;
    }

    public void finishLoadMore(boolean success) {
        mLoading = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && mEnableLoadMore && !mLoading && mLoadMoreListener != null
                && mDownY - e.getY() > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && getChildCount() > 0 && !getChildAt(0).canScrollVertically(1)) {
            mLoading = true;
            mLoadMoreListener.a(this);
        }
        return super.dispatchTouchEvent(e);
    }
}
