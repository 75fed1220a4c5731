/*
 * Binds a list of AvailableUserInfo records to RecyclerView rows, each row showing an entry's
 * indexNo, name and info in three text views of an inflated card layout. The list passed to the
 * constructor is held by reference, not copied. The mutation methods change that list in place and
 * then send the matching change notification so the view refreshes. Row taps and long presses are
 * turned into adapter positions and passed to whichever optional listeners are set on the adapter;
 * with no listener set, the event is dropped.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmelin.communicator.parameters.AvailableUserInfo;
import com.quanma.smarthome.R;

import java.util.ArrayList;
import java.util.List;

public class IndexInfoAdapter extends RecyclerView.Adapter
{
    /**
     * Shared with the caller: changes made through the caller's own reference show up here but
     * trigger no notification.
     */
    private List<AvailableUserInfo> items;
    private Context context;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    /**
     * Returns null for out-of-range positions, including -1.
     */
    public AvailableUserInfo getItem(int pos)
    {
        if((pos >= 0) && (pos < items.size()))
        {
            return items.get(pos);
        }
        else
        {
            return null;
        }
    }
    public IndexInfoAdapter(Context context, List<AvailableUserInfo> items)
    {
        this.context = context;
        this.items = items;
    }
    public void clear()
    {
        items.clear();
        notifyDataSetChanged();
    }
    public void setItem(int index, AvailableUserInfo item)
    {
        // Out-of-range indexes are ignored, so setItem(5, x) on a 3-item list changes nothing and
        // notifies nothing.
        if((index >= 0) && (index < items.size()))
        {
            items.set(index, item);
            notifyItemChanged(index);
        }
    }
    public void addItem(AvailableUserInfo item)
    {
        items.add(item);
        // The new item sits at the last index, so with 4 items after the add, position 3 is
        // reported as inserted.
        notifyItemInserted(items.size() - 1);
    }
    @Override
    public IndexInfoAdapter.IndexInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false so the card comes back unattached; RecyclerView adds it to parent
        // itself.
        View cardView = inflater.inflate(R.layout.cardv_indexnameinfo_layout, parent, false);
        return new IndexInfoViewHolder(cardView);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        IndexInfoViewHolder viewHolder = (IndexInfoViewHolder)holder;
        // The position comes from RecyclerView and is used without the bounds check that getItem
        // applies.
        viewHolder.bind(items.get(position).indexNo, items.get(position).name,
                items.get(position).info);
    }
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.clickListener = listener;
    }
    public void setOnItemLongClickListener(OnItemLongClickListener listener)
    {
        this.longClickListener = listener;
    }
    public void addItems(ArrayList<AvailableUserInfo> namelist)
    {
        for(int i = 0; i < namelist.size(); i++)
        {
            // Inserting at items.size() appends, keeping namelist's order after the existing
            // entries; one full refresh follows the loop instead of a notification per item.
            items.add(items.size(), namelist.get(i));
        }
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public void removeItem(int position)
    {
        if((position >= 0) && (position < items.size()))
        {
            items.remove(position);
            // Notifying only the removed position lets the rows after it shift up by one with
            // their positions updated.
            notifyItemRemoved(position);
        }
    }
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }
    public interface OnItemLongClickListener
    {
        void onItemLongClick(int position);
    }
    class IndexInfoViewHolder extends RecyclerView.ViewHolder
    {
        private TextView indexView;
        private TextView nameView;
        private TextView infoView;
        public IndexInfoViewHolder(View itemView)
        {
            super(itemView);
            indexView = (TextView)itemView.findViewById(R.id.txt_index);
            nameView = (TextView)itemView.findViewById(R.id.txt_name);
            infoView = (TextView)itemView.findViewById(R.id.txt_info);
            // Listeners are attached once per holder but read the adapter's listener fields when
            // the event fires, so a listener set later still takes effect.
            itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Returns true only when a listener handled the event. That also stops a
                    // normal click from following the long press.
                    // getAdapterPosition reflects removals made since the last layout; a row
                    // mid-removal gives NO_POSITION and reports nothing.
                    int position = getAdapterPosition();
                    if(longClickListener != null && position != RecyclerView.NO_POSITION)
                    {
                        longClickListener.onItemLongClick(position);
                        return true;
                    }
                    return false;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int position = getAdapterPosition();
                    // A tap on a row with no current position, or with no click listener set, is
                    // dropped.
                    if(clickListener != null && position != RecyclerView.NO_POSITION)
                    {
                        clickListener.onItemClick(position);
                    }
                }
            });
        }
        public void bind(String index_no, String name, String info)
        {
            indexView.setText(index_no);
            nameView.setText(name);
            infoView.setText(info);
        }
    }
}
