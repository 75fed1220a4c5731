/* Stand-in for the pull-to-refresh list library's adapter (com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter):
 * row 0 is the (empty) refresh header, then the added header views, then the wrapped adapter's rows; any
 * change of the wrapped adapter redraws all. */
package com.github.jdsjlzx.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class LRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter mInner;
    private final List<View> mHeaders = new ArrayList<>();

    public LRecyclerViewAdapter(RecyclerView.Adapter adapter) {
        mInner = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                notifyDataSetChanged();
            }
        });
    }

    public void addHeaderView(View view) {
        mHeaders.add(view);
        notifyDataSetChanged();
    }

    private int headers() {
        return 1 + mHeaders.size();
    }

    @Override
    public int getItemCount() {
        // No footer or load-more rows are counted, unlike the library's adapter, which can add
        // rows after the wrapped ones.
        return headers() + mInner.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position < headers() ? Integer.MIN_VALUE + position : mInner.getItemViewType(position - headers());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= Integer.MIN_VALUE + headers()) return mInner.onCreateViewHolder(parent, viewType);
        View view = viewType == Integer.MIN_VALUE ? new View(parent.getContext()) : mHeaders.get(viewType - Integer.MIN_VALUE - 1);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position >= headers()) mInner.onBindViewHolder(holder, position - headers());
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only forwards, unlike the library's adapter, which also makes header rows span a whole
        // row under a grid layout manager.
        mInner.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mInner.onDetachedFromRecyclerView(recyclerView);
    }
}
