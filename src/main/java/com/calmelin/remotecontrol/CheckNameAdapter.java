/*
 * Shows a list of CheckUserInfo entries in a RecyclerView, each row with a CheckView, a name and
 * an info text, inflated from a card-style or a plain layout chosen once in the constructor. The
 * adapter keeps the caller's list and reads it on every bind, so setItemChecked and updateItem
 * change entries in place and then ask RecyclerView to rebind just that row. Clicks on the
 * CheckView and on the whole row go to two optional listeners, with the row's layout position and
 * the check state read from the view at click time.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmelin.communicator.parameters.CheckUserInfo;
import com.calmelin.widget.checkbox.CheckView;
import com.quanma.smarthome.R;

import java.util.List;

public class CheckNameAdapter
            extends RecyclerView.Adapter {

    /**
     * Called from a row's CheckView click; check is true only when the view's state reads 1.
     */
    public interface OnCheckClickListener{
        void onCheckClick(View view,int position,boolean check);
    }
    /**
     * Called from a click anywhere on the row; check carries the CheckView state at that moment,
     * not a toggled value.
     */
    public interface OnItemSelectListener {
        void onItemSelect(View view,int position,boolean check);
    }

    /**
     * Fixed for the adapter's lifetime; it picks the layout for every holder created.
     */
    private boolean cardStyle;
    private CheckNameAdapter.OnCheckClickListener checkClickListener;
    private CheckNameAdapter.OnItemSelectListener itemSelectListener;
    private List<CheckUserInfo> items;
    private Context context;

    public List<CheckUserInfo> getItems() {
        return  items;
    }
    /**
     * Positions outside 0..size-1 are ignored and no rebind happens; e.g. with 3 items, position 3
     * or -1 does nothing.
     */
    public void setItemChecked(final int position,boolean check) {
        if((position >=0) && (position < items.size())){
            items.get(position).checked = check;
            notifyItemChanged(position);
        }
    }
    /**
     * Overwrites all three fields of the entry in place and rebinds only that row, with the same
     * bounds rule as setItemChecked.
     */
    public void updateItem(final int position,boolean check,String name,String info) {
        if((position >=0) && (position < items.size())){
            items.get(position).name = name;
            items.get(position).info = info;
            items.get(position).checked = check;
            notifyItemChanged(position);
        }
    }

    /**
     * Keeps the application context rather than the one passed in. The list reference itself is
     * stored, so a caller that adds or removes entries must notify the adapter.
     */
    public CheckNameAdapter(Context context,boolean cardStyle,List<CheckUserInfo> items){
        this.context = context.getApplicationContext();
        this.items = items;
        this.cardStyle = cardStyle;
    }

    /**
     * Inflates against parent without attaching, as RecyclerView attaches the row view itself.
     */
    public CheckViewHolder createCheckHolder(ViewGroup parent, int viewType){
        View itemView ;
        if(cardStyle){
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardv_checknameinfo_layout, parent,false);
        }else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.normal_checknameinfo_layout, parent,false);
        }
        return new CheckViewHolder(itemView);
    }
    /**
     * Must be set before rows are created: each holder decides in its constructor whether to
     * install the click handler, so holders already built never call a listener set later.
     */
    public void setCheckClickListener(CheckNameAdapter.OnCheckClickListener listener) {
        this.checkClickListener = listener;
    }
    /**
     * Same ordering rule as setCheckClickListener: only holders created after this call get the
     * row click handler.
     */
    public void setItemSelectListener(CheckNameAdapter.OnItemSelectListener listener) {
        this.itemSelectListener = listener;
    }

    public void bindCheckHolder(final CheckViewHolder holder,int position){
        holder.bindData(items.get(position));
    }
    // 绑定内容的实现 onBindViewHolder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only returns CheckViewHolder.
        CheckViewHolder holder = (CheckNameAdapter.CheckViewHolder)viewHolder;
        bindCheckHolder(holder,position);
    }

    // 创建持有子 view 的 ViewHolder 的实现 onCreateViewHolder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCheckHolder(parent,viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class CheckViewHolder
            extends RecyclerView.ViewHolder{
        public CheckView checkView;
        public TextView nameView;
        public TextView infoView;

        public CheckViewHolder(View view) {
            super(view);
            checkView = (CheckView) view.findViewById(R.id.checkview);
            nameView = (TextView) view.findViewById(R.id.name);
            infoView = (TextView) view.findViewById(android.support.v4.R.id.info);
            if(checkClickListener != null) {
                checkView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // getLayoutPosition gives the row's current place on screen, which can
                        // differ from the adapter position while changes are still pending.
                        checkClickListener.onCheckClick(v,getLayoutPosition(),
                                (checkView.getCheckeState() == 1? true : false));

                    }
                });
            }
            if(itemSelectListener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemSelectListener.onItemSelect(v, getLayoutPosition(),
                                (checkView.getCheckeState() == 1? true : false));
                    }
                });
            }
        }

        public void bindData(CheckUserInfo useinfo) {
            // Maps the boolean to the byte state CheckView takes, 1 for checked and 0 for
            // unchecked, matching the == 1 test in the click handlers.
            checkView.setChecked((byte) (useinfo.checked ? 1 : 0 ));
            nameView.setText(useinfo.name);
            infoView.setText(useinfo.info);
        }

    }
}
