/*
 * Shows DeviceItem rows in a RecyclerView, each with an image, a name, an optional info line and
 * an optional menu button, all from one row layout. The adapter keeps the caller's list by
 * reference. addItem, removeItem and setItemName edit that list and fire the matching notify call,
 * so only the affected row redraws. Each holder reads the adapter's flags and listeners, loads
 * drawables by resource name, and passes taps and long presses on with the row's current adapter
 * position.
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

public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.MenuItemViewHolder> {
    private Context context;
    /**
     * The caller's own list object, so edits from either side share one list.
     */
    private List<DeviceItem> items;

    private MenuItemClickListener itemClickListener;
    private MenuClickListener menuClickListener;
    private MenuItemLongClickListener longClickListener;
    /**
     * Only ever assigned false in the constructor, and read when a holder is built. As a result,
     * every row's info text is GONE.
     */
    private boolean showInfo;
    private boolean cardMode;
    private boolean useAltInfo;

    public MenuItemAdapter(Context context, boolean cardMode, List<DeviceItem> items) {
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
    public void onBindViewHolder(MenuItemViewHolder holder, int pos) {
        holder.bind(items.get(pos));
    }

    @Override
    public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Every row uses this single layout, so it must hold all the ids the holder looks up.
        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.center_add_item_layout, parent, false);

        return new MenuItemViewHolder(itemView);
    }

    interface MenuItemLongClickListener {
        void onItemLongClick(View item, int position);
    }

    interface MenuClickListener {
        void onMenuClick(int position);
    }

    public void setOnItemClickListener(MenuItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(MenuItemLongClickListener listener) {
        longClickListener = listener;
    }

    public void addItem(DeviceItem item) {
        int insertPos = items.size();
        // Inserting at size() appends the item, and that same index is reported to
        // notifyItemInserted.
        items.add(insertPos, item);
        notifyItemInserted(insertPos);
    }

    public void removeItem(int pos) {
        // Out-of-range positions are ignored rather than causing an exception.
        if (pos >= 0 && pos < items.size()) {
            items.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    public void setItemName(int pos, String x) {
        if (pos >= 0 && pos < items.size()) {
            items.get(pos).name = x;
            notifyItemChanged(pos);
        }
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

    class MenuItemViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener{
        private ImageView imageView;
        private TextView nameText;
        private TextView infoText;
        private ImageButton menuButton;

        public MenuItemViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView)itemView.findViewById(R.id.image_view);

            nameText = (TextView)itemView.findViewById(R.id.text_view_name);
            // The name color is set to black once per holder. bind never changes it.
            nameText.setTextColor(Color.BLACK);

            infoText = (TextView)itemView.findViewById(R.id.text_view_info);
            infoText.setVisibility(showInfo ? View.VISIBLE : View.GONE);

            menuButton = (ImageButton)itemView.findViewById(R.id.button_menu);
            menuButton.setOnClickListener(this);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void bind(DeviceItem item) {
            try {
                // An unknown imageName gives id 0, and getDrawable throws. The exception is
                // caught, and the image is cleared.
                int resId = context.getResources().getIdentifier(item.imageName,
                        "drawable", context.getPackageName());
                Drawable dr = context.getResources().getDrawable(resId);
                imageView.setImageDrawable(dr);
            }
            catch (Exception e) {
                e.printStackTrace();
                // Clearing stops a recycled holder from keeping the last row's image when the
                // lookup fails.
                imageView.setImageDrawable(null);
            }
            nameText.setText(item.name);
            if (useAltInfo)
                infoText.setText(item.altInfo);
            else
                infoText.setText(item.info);
            infoText.setTextColor(item.infoColor);

            // Both branches set the visibility, because a recycled holder may still carry another
            // row's menu state.
            if (item.showMenu) {
                if (item.menuImageName != null) {
                    try {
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
            // Returning true consumes the long press, even with no listener set, so no tap follows
            // it.
            return true;
        }
    }

    public interface MenuItemClickListener {
        void onItemClick(View item, int position);
    }
}
