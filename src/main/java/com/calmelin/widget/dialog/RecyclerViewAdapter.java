/*
 * Adapts a list of strings to RecyclerView rows, each a TextView in the item layout. Row clicks
 * are reported with their position to a listener set by the caller.
 */
package com.calmelin.widget.dialog;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmelin.utils.ResourceIds;

import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter{
    private Context context;
    private List<String> items;

    public RecyclerViewAdapter(Context context, List<String> items){
        this.context = context;
        // The list is held by reference; getItemCount and binding read it live, so it must not be
        // null.
        this.items = items;
    }

    public ViewHolder inflateViewHolder (ViewGroup parent, int i){
        // Inflated against parent without attaching, which leaves the RecyclerView to add the row
        // itself.
        View layout = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.recyclerview_item_layout, parent, false);
        return new ViewHolder(layout);
    }

    public void bindViewHolder(ViewHolder holder, int position){
        holder.mTextView.setText(items.get(position));
    }

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // There is only one view type, so type is ignored.
        return inflateViewHolder(viewGroup, type);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView mTextView;
        public ViewHolder(View view){
            super(view);

            mTextView = (TextView) view.findViewById(ResourceIds.ViewIds.text_view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is read at click time, so setting it after rows are bound still works;
            // getLayoutPosition gives the row's current position.
            if (listener != null) listener.onItemClick(v, getLayoutPosition());
        }
    }

    interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
