/*
 * Lists ImageNameInfo entries in a RecyclerView as rows with a background image, a name and an
 * info text, using a card or plain layout chosen at construction. onBindViewHolder does all the
 * per-row work: it resolves the drawable by name from the package resources, then fills the texts
 * and the optional color. Taps reach the listener set through setOnItemClickListener, together
 * with the row's layout position.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmelin.communicator.parameters.ImageNameInfo;
import com.quanma.smarthome.R;

import java.util.ArrayList;

public class ImageInfoAdapter extends RecyclerView.Adapter<ImageInfoAdapter.ImageInfoViewHolder> {
    /**
     * The caller's list, kept by reference. The adapter has no method that changes it.
     */
    private ArrayList<ImageNameInfo> items;
    private Context context;
    private ImageClickListener clickListener;
    private boolean useCardLayout;

    public ImageInfoAdapter(Context context, boolean useCard, ArrayList<ImageNameInfo> items) {
        this.context = context;
        this.items = items;
        useCardLayout = useCard;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ImageInfoViewHolder holder, int pos) {
        try {
            // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
            // Resources.NotFoundException. It is caught, so the texts still bind, and the
            // background is cleared.
            int resId = context.getResources().getIdentifier(items.get(pos).imageName,
                    "drawable", context.getPackageName());
            Drawable dr = context.getResources().getDrawable(resId);
            holder.imageView.setBackground(dr);
        }
        catch (Exception e) {
            // Clearing on failure stops a recycled holder from showing the previous row's image.
            holder.imageView.setBackground(null);
            e.printStackTrace();
        }

        holder.nameText.setText(items.get(pos).name);
        holder.infoText.setText(items.get(pos).info);
        // An infoColor of 0 means no color is applied, so the text keeps whatever color the view
        // already has.
        if (items.get(pos).infoColor != 0) {
            holder.infoText.setTextColor(items.get(pos).infoColor);
        }
    }

    @Override
    public ImageInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Both layouts must provide image_view, txt_name and txt_info, which the holder looks up.
        if (useCardLayout) {
            // card layout
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardv_imgnameinfo_layout, parent, false);
        }
        else {
            // normal layout
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.normal_imgnameinfo_layout, parent, false);
        }

        return new ImageInfoViewHolder(itemView);
    }

    public void setOnItemClickListener(ImageClickListener listener) {
        clickListener = listener;
    }

    class ImageInfoViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ImageView imageView;
        private TextView nameText;
        private TextView infoText;

        public ImageInfoViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.image_view);
            nameText = (TextView)itemView.findViewById(R.id.txt_name);
            infoText = (TextView)itemView.findViewById(R.id.txt_info);
            // Only the whole row listens for taps. This holder has no separate button.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The position comes from the last layout pass, so it can differ from the adapter
                // position while list changes are still pending.
                clickListener.onItemClick(view, getLayoutPosition());
            }
        }
    }

    public interface ImageClickListener {
        void onItemClick(View item, int position);
    }
}
