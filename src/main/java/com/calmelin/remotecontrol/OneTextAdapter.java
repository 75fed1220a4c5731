/*
 * Lists plain strings in a RecyclerView, one TextView per row inflated from onetext_layout. Each
 * holder registers itself as its row's click handler and looks up the adapter's listener only when
 * clicked, so a listener set after rows exist still receives clicks, and nothing is called while
 * it is null.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanma.smarthome.R;

import java.util.List;

public class OneTextAdapter
        extends RecyclerView.Adapter{

    interface OnItemClickListener{
        void onItemClick(View view,int position);
    };
    private OneTextAdapter.OnItemClickListener listener;
    private List<String> items;
    private Context context;

    public OneTextAdapter(Context context, List<String> items){
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OneTextAdapter.OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Inflates with the context given to the constructor rather than the parent's.
     */
    public OneTextAdapter.ViewHolder createTextHolder(ViewGroup parent,int viewType){
        // 解藕View，从 UI 代码独立出来
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.onetext_layout, parent,false);
        return new OneTextAdapter.ViewHolder(itemView);
    }
    public void bindItemText(final OneTextAdapter.ViewHolder holder,int position){
        String str = items.get(position);
        holder.mTextView.setText(str);
    }
    // 绑定内容的实现 onBindViewHolder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds since onCreateViewHolder returns only this ViewHolder type.
        OneTextAdapter.ViewHolder holder = (OneTextAdapter.ViewHolder)viewHolder;
        bindItemText(holder,position);
    }
    // 创建持有子 view 的 ViewHolder 的实现 onCreateViewHolder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTextHolder(parent,viewType);
    }

    public class ViewHolder
            extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView mTextView;

        public ViewHolder(View view) {
            super(view);

            mTextView = (TextView) view.findViewById(R.id.text_view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // Reports the layout position, which may lag the adapter position while updates
                // are pending.
                listener.onItemClick(view, getLayoutPosition());
            }
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
