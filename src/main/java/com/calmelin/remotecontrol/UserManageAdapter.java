/*
 * Binds a list of gateway users to rows showing each user's name and role, plus a button whose
 * icon depends on the role. Row clicks, long clicks and button presses are passed to the matching
 * listener interfaces. removeUser deletes an entry from the list given to the constructor and
 * animates its removal.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calmelin.communicator.parameters.GwUser;
import com.quanma.smarthome.R;

import java.util.List;

/**
 * Lists gateway users. Click and long-click events report the holder's layout position, transfer
 * events its adapter position.
 */
public class UserManageAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The list passed to the constructor is used directly, so removeUser also removes the entry
     * from the caller's list.
     */
    private List<GwUser> users;
    private TransferListener transferListener;
    /**
     * Each listener is checked for null before use, so an unset listener simply drops that event.
     */
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;

    public interface ItemClickListener {
        public void onItemClick(int position);
    }

    public interface ItemLongClickListener {
        public void onItemLongClick(int position);
    }

    public interface TransferListener {
        public void onTransfer(int position);
    }

    class UserHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView permissionView;
        private ImageButton transferButton;

        public UserHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.txt_name);
            permissionView = (TextView) view.findViewById(R.id.txt_permission);

            transferButton = (ImageButton) view.findViewById(R.id.button_transfer);
            transferButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition reflects adapter changes made since the last layout.
                    int position = getAdapterPosition();
                    // Presses are skipped when the position is NO_POSITION, which happens when the
                    // holder's item has been removed or the data was changed without a position
                    // being known.
                    if (transferListener != null && position != RecyclerView.NO_POSITION) {
                        transferListener.onTransfer(position);
                    }
                }
            });


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(getLayoutPosition());
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemLongClickListener != null) {
                        itemLongClickListener.onItemLongClick(getLayoutPosition());
                        // Returning true consumes the long press so no normal click follows; with
                        // no listener, false lets the click handler run.
                        return true;
                    } else {
                        return false;
                    }
                }
            });


        }

        public void showUser(GwUser user) {
            nameView.setText(user.name);

            // Permission 0 is the administrator
            String permission = (user.permission == 0) ? context.getResources().getString(R.string.administrator) : context.getResources().getString(R.string.normal_user);
            permissionView.setText(permission);

            // The same button shows a transfer icon for an administrator and a delete icon for
            // anyone else, but both report through onTransfer.
            int resId = (user.permission == 0) ? R.drawable.ic_transfer_gray : R.drawable.ic_delete_gray;
            transferButton.setBackgroundResource(resId);
        }
    }

    public UserManageAdapter(Context context, List<GwUser> users) {
        this.context = context;
        this.users = users;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUserHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUser((UserHolder) holder, position);

    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public void removeUser(int position) {
        // Out-of-range positions are ignored, and so is any position on an empty list.
        if ((position < 0) || (position >= users.size()))
            return;

        users.remove(position);
        // Notifying only the removed item lets later rows shift with an animation. Their adapter
        // positions update at once, while layout positions catch up after the next layout.
        notifyItemRemoved(position);
    }

    public UserHolder createUserHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.usermanage_item, parent, false);
        return new UserHolder(view);
    }

    public void bindUser(UserHolder holder, int position) {
        holder.showUser(users.get(position));

    }

    public void setTransferListener(TransferListener transferListener) {
        this.transferListener = transferListener;
    }
}
