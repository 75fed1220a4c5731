/* Stand-in for the pull-to-refresh list library's list (com.github.jdsjlzx.recyclerview.LRecyclerView): a
 * RecyclerView showing an LRecyclerViewAdapter's rows. The app turns pull refresh and load more off and
 * registers no refresh or scroll listener, so those switches have nothing to drive. */
package com.github.jdsjlzx.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class LRecyclerView extends RecyclerView {
    public LRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullRefreshEnabled(boolean enabled) {
    }

    public void setLoadMoreEnabled(boolean enabled) {
    }

    public void setHasSubScrollView(boolean hasSubScrollView) {
    }

    public void refreshComplete(int pageSize) {
    }

    public interface LScrollListener {
        void onScrollUp();

        void onScrollDown();

        void onScrolled(int distanceX, int distanceY);

        void onScrollStateChanged(int state);
    }
}
