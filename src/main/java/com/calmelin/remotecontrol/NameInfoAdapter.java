/*
 * Lists NameInfo entries as card rows, each showing a name and the entry's id as text. The adapter
 * keeps the caller's list by reference. clear and insertItem change that list and then notify the
 * RecyclerView. Holders pass taps and long presses, with the row's layout position, to listeners
 * set through the two setters.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmelin.communicator.parameters.NameInfo;
import com.quanma.smarthome.R;

import java.util.List;

public class NameInfoAdapter extends RecyclerView.Adapter<NameInfoAdapter.NameInfoViewHolder> {
    private List<NameInfo> items;
    private Context context;
    private NameClickListener clickListener;
    private NameLongClickListener longClickListener;
    private boolean showMore;

    public NameInfoAdapter(Context context, List<NameInfo> items) {
        this.context = context;
        // Kept by reference, not copied, so the caller and this adapter share one list.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(NameInfoViewHolder holder, int pos) {
        // The id becomes text by concatenation with an empty string, so an id of 42 shows as "42".
        holder.bind(items.get(pos).name, items.get(pos).id + "");
    }

    @Override
    public NameInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's context rather than the parent's. attachToRoot is false so
        // the RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.cardv_nameinfo_layout, parent, false);
        return new NameInfoViewHolder(itemView);
    }

    public void setOnItemClickListener(NameClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(NameLongClickListener listener) {
        longClickListener = listener;
    }

    public void clear() {
        // Empties the caller's own list too, since it is the same object, then redraws every row.
        items.clear();
        notifyDataSetChanged();
    }

    public NameInfo getItem(int pos) {
        // There is no range check here, so List.get throws for a position outside the list.
        return items.get(pos);
    }

    public void insertItem(int loc, NameInfo name) {
        // loc must lie between 0 and size() inclusive, or List.add throws.
        items.add(loc, name);
        notifyItemInserted(loc);
    }

    class NameInfoViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {

        private TextView nameText;
        private TextView idText;
        private TextView moreText;

        public NameInfoViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            idText = (TextView) itemView.findViewById(R.id.txt_id);
            moreText = (TextView)itemView.findViewById(R.id.txt_more);
            if (showMore) {
                moreText.setVisibility(View.VISIBLE);
            }

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void bind(String mName, String mId) {
            nameText.setText(mName);
            idText.setText(mId);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The position comes from the last layout pass and can lag behind list changes
                // that are not yet laid out.
                clickListener.onItemClick(view, getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(view, getLayoutPosition());
            }
            // Returning false leaves the long press unconsumed, so the row's click listener also
            // fires when the finger lifts.
            return false;
        }
    }

    public interface NameClickListener {
        void onItemClick(View item, int position);
    }

    public interface NameLongClickListener {
        void onItemLongClick(View item, int position);
    }
}
