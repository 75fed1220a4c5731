/* Stand-in for the indexed list library's layout (me.yokeyword.indexablerv.IndexableLayout): a RecyclerView
 * showing an adapter d's index titles and items; with the centre overlay on, the index of the top row shows
 * large in the middle while the list scrolls. */
package me.yokeyword.indexablerv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class IndexableLayout extends FrameLayout {
    private final RecyclerView mRecyclerView;
    private TextView mOverlay;
    private d<?> mAdapter;

    public IndexableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int state) {
                if (mOverlay != null) mOverlay.setVisibility(state == RecyclerView.SCROLL_STATE_IDLE ? GONE : VISIBLE);
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (mOverlay != null && mAdapter != null && rv.getChildCount() > 0)
                    mOverlay.setText(mAdapter.section(rv.getChildAdapterPosition(rv.getChildAt(0))));
            }
        });
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(d<?> adapter) {
        mAdapter = adapter;
        mRecyclerView.setAdapter(adapter.mRowAdapter);
    }

    public void setOverlayStyle_Center() {
        if (mOverlay != null) return;
        mOverlay = new TextView(getContext());
        mOverlay.setTextSize(40);
        mOverlay.setVisibility(GONE);
        addView(mOverlay, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setCompareMode(int mode) {
        if (mAdapter == null) return;
        mAdapter.mCompareMode = mode;
        mAdapter.sort();
    }
}
