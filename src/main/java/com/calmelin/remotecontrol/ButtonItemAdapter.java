/*
 * Shows a list of DeviceItem rows in a RecyclerView, each with an image, a name, an optional info
 * line and an optional menu button. The card or plain row layout is chosen once, at construction.
 * The adapter keeps the caller's list by reference. Its item-changing methods edit that list and
 * then fire the matching notify call, so only the affected rows rebind. Each holder reads the
 * adapter's flags and listeners, loads drawables by resource name, and passes taps and long
 * presses on with the row's current adapter position.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmelin.communicator.parameters.DeviceItem;
import com.quanma.smarthome.R;

import java.util.List;

public class ButtonItemAdapter extends RecyclerView.Adapter<ButtonItemAdapter.ButtonItemViewHolder> {

    private Context context;
    /**
     * This is the caller's own list object. Any change to it, from either side, reaches the screen
     * only after a notify call.
     */
    private List<DeviceItem> items;

    private ButtonItemClickListener itemClickListener;
    private ButtonMenuClickListener menuClickListener;
    private ButtonItemLongClickListener longClickListener;
    /**
     * Read only when a holder is built, so setShowInfo affects rows whose holders are created
     * afterwards. Holders that already exist keep their info visibility.
     */
    private boolean showInfo;
    private boolean cardMode;
    /**
     * When true, bind shows altInfo instead of info. setUseAltInfo sends no notify, so rows
     * already on screen switch only when they are next rebound.
     */
    private boolean useAltInfo;

    public ButtonItemAdapter(Context context, boolean cardMode, List<DeviceItem> items) {
        this.context = context;
        this.items = items;
        this.showInfo = false; // do not show info by default
        this.cardMode = cardMode;
        this.useAltInfo = false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ButtonItemViewHolder holder, int pos) {
        holder.bind(items.get(pos));
    }

    @Override
    public ButtonItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // The flag picks one layout for every row. Both layouts must contain the ids the holder
        // looks up, because the holder calls methods on the views it finds.
        if (cardMode) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardv_imgnameinfobtn_layout, parent, false);
        }
        else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.normal_imgnameinfobtn_layout, parent, false);
        }

        return new ButtonItemViewHolder(itemView);
    }

    interface ButtonItemLongClickListener {
        void onItemLongClick(View item, int position);
    }

    interface ButtonMenuClickListener {
        void onMenuClick(int position);
    }

    public void setOnItemClickListener(ButtonItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(ButtonItemLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Swaps the list reference and redraws every row, since old positions cannot be matched to the
     * new list.
     */
    public void setItems(List<DeviceItem> list) {
        items = list;
        notifyDataSetChanged();
    }

    public void setUseAltInfo(boolean bUse) {
        useAltInfo = bUse;
    }

    public void addItem(DeviceItem item) {
        int insertPos = items.size();
        // Inserting at size() puts the item last, and that same index is reported to
        // notifyItemInserted.
        items.add(insertPos, item);
        notifyItemInserted(insertPos);
    }

    public void insertItem(int pos, DeviceItem item) {
        // Only negative positions are ignored. pos must be at most items.size(), because List.add
        // throws beyond that.
        if (pos >= 0) {
            items.add(pos, item);
            notifyItemInserted(pos);
        }
    }

    public void removeItem(int pos) {
        if (pos >= 0 && pos < items.size()) {
            items.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    public void removeItemById(int id) {
        // Removes every item with this id, not just the first, and notifies each removal at its
        // own index. After a removal, the next item shifts into index i, so i-- makes the loop
        // check it again. For ids [5, 7, 5] and id 5: index 0 goes, 7 moves to index 0 and is
        // kept, then the last 5 at index 1 goes.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                items.remove(i);
                notifyItemRemoved(i);
                i--;
            }
        }
    }

    public void setItemImage(int pos, String x) {
        if (pos >= 0 && pos < items.size()) {
            items.get(pos).imageName = x;
            notifyItemChanged(pos);
        }
    }

    public void setItemImageAndInfo(int pos, String x, String y) {
        if (pos >= 0 && pos < items.size()) {
            items.get(pos).imageName = x;
            items.get(pos).info = y;
            notifyItemChanged(pos);
        }
    }

    public void setItemName(int pos, String x) {
        if (pos >= 0 && pos < items.size()) {
            items.get(pos).name = x;
            notifyItemChanged(pos);
        }
    }

    public void updateItemAll(int pos, String name, String image, String info) {
        if (pos >= 0 && pos < items.size()) {
            items.get(pos).name = name;
            items.get(pos).imageName = image;
            items.get(pos).info = info;
            notifyItemChanged(pos);
        }
    }

    /**
     * A null text keeps the current info, while the color is always replaced.
     */
    public void setItemInfoAndColor(int pos, String x, int color) {
        if (pos >= 0 && pos < items.size()) {
            if (x != null)
                items.get(pos).info = x;
            items.get(pos).infoColor = color;
            notifyItemChanged(pos);
        }
    }

    /**
     * Null for either text leaves info or altInfo unchanged. The color is always set.
     */
    public void updateItemInfoAndColor(int pos, String x, String y, int color) {
        if (pos >= 0 && pos < items.size()) {
            if (x != null)
                items.get(pos).info = x;
            if (y != null)
                items.get(pos).altInfo = y;
            items.get(pos).infoColor = color;
            notifyItemChanged(pos);
        }
    }

    public void setShowInfo(boolean value) {
        showInfo = value;
    }

    /**
     * Returns null instead of throwing for an index outside the list.
     */
    public DeviceItem getItem(int pos) {
        if (pos >= 0 && pos < items.size())
            return items.get(pos);
        else
            return null;
    }

    public String getItemName(int pos) {
        if (pos >= 0 && pos < items.size())
            return items.get(pos).imageName;
        else
            return null;
    }

    /**
     * Linear scan that returns the first index with this id, or -1 when there is none. -1 is
     * harmless to pass to removeItem or the setItem methods, which ignore negative positions.
     */
    public int indexOfId(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id)
                return i;
        }
        return -1;
    }

    /**
     * Holders are recycled between rows, so bind must set every view that varies from row to row.
     */
    class ButtonItemViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener{
        private ImageView imageView;
        private TextView nameText;
        private TextView infoText;
        private ImageButton menuButton;

        public ButtonItemViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView)itemView.findViewById(R.id.image_view);

            nameText = (TextView)itemView.findViewById(R.id.text_view_name);
            nameText.setTextColor(Color.BLACK);

            infoText = (TextView)itemView.findViewById(R.id.text_view_info);
            infoText.setVisibility(showInfo ? View.VISIBLE : View.GONE);

            menuButton = (ImageButton)itemView.findViewById(R.id.button_menu);
            // The menu button and the whole row share one onClick, which tells them apart by view
            // id.
            menuButton.setOnClickListener(this);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void bind(DeviceItem item) {
            try {
                // getIdentifier gives 0 for an unknown imageName, and getDrawable then throws. The
                // catch clears the image so a recycled row does not keep the previous row's
                // picture.
                int resId = context.getResources().getIdentifier(item.imageName,
                        "drawable", context.getPackageName());
                Drawable dr = context.getResources().getDrawable(resId);
                imageView.setImageDrawable(dr);
                // The tag (the item id, boxed as Integer) is set after the drawable loads. On
                // failure, the image is cleared and the tag is still set to this row's id.
                imageView.setTag(item.id);
            }
            catch (Exception e) {
                e.printStackTrace();
                imageView.setImageDrawable(null);
                imageView.setTag(item.id);
            }
            nameText.setText(item.name);
            if (useAltInfo)
                infoText.setText(item.altInfo);
            else
                infoText.setText(item.info);
            // infoColor is applied as given, so a value of 0 makes the info text fully
            // transparent.
            infoText.setTextColor(item.infoColor);

            // Both branches set the visibility, because a recycled holder may still carry the
            // previous row's menu state.
            if (item.showMenu) {
                if (item.menuImageName != null) {
                    try {
                        // If this lookup throws, the exception is logged and the button keeps the
                        // background it already had.
                        int resId = context.getResources().getIdentifier(item.menuImageName,
                                "drawable", context.getPackageName());
                        menuButton.setBackgroundResource(resId);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                menuButton.setVisibility(View.VISIBLE);
            }
            else {
                menuButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reflects adapter changes made since the last layout.
            int position = getAdapterPosition();
            // NO_POSITION means the row is being removed, or the data was reset and not yet laid
            // out, so there is no item to report.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // A tap on the menu button goes to the menu listener. Any other tap goes to the item
            // listener, together with the row view.
            if (view.getId() == R.id.button_menu) {
                if (menuClickListener != null) {
                    menuClickListener.onMenuClick(position);
                }
            }
            else {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position);
                }
            }

        }

        @Override
        public boolean onLongClick(View view) {
            int longClickedPos = getAdapterPosition();
            if (longClickListener != null && longClickedPos != RecyclerView.NO_POSITION){
                longClickListener.onItemLongClick(view, longClickedPos);
            }
            // Returning true consumes the long press, even when no listener is set, so no tap
            // follows it.
            return true;
        }
    }

    public interface ButtonItemClickListener {
        void onItemClick(View item, int position);
    }
}
