/*
 * Supplies row views for an indexed contact list. There are two kinds of holder, one for
 * index-title rows and one for contact rows, each inflated from its own layout by a shared
 * inflater. Title rows show the index text, and contact rows show the ContactItem's name and
 * mobile number.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmelin.communicator.parameters.ContactItem;
import com.quanma.smarthome.R;

public class ContactAdapter extends me.yokeyword.indexablerv.d<ContactItem> {

    /**
     * Created once from the constructor's context and reused for every row of both kinds.
     */
    private LayoutInflater mInflater;

    public ContactAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    // creates the holder for an index title row
    @Override
    public RecyclerView.ViewHolder a(ViewGroup parent) {
        // attachToRoot is false: the parent supplies layout params, and the RecyclerView attaches
        // the row itself.
        return new IndexViewHolder(mInflater.inflate(R.layout.item_index_contact, parent, false));
    }

    // creates the holder for a contact row
    @Override
    public RecyclerView.ViewHolder b(ViewGroup parent) {
        return new ContactViewHolder(mInflater.inflate(R.layout.item_contact, parent, false));
    }

    // binds an index title row
    @Override
    public void a(RecyclerView.ViewHolder holder, String indexTitle) {
        ((IndexViewHolder) holder).tvIndex.setText(indexTitle);
    }

    // binds a contact row
    @Override
    public void a(RecyclerView.ViewHolder holder, ContactItem entity) {
        // The cast holds only for holders built from item_contact. An index holder passed here
        // would throw ClassCastException.
        ContactViewHolder contactVH = (ContactViewHolder) holder;
        contactVH.tvName.setText(entity.getName());
        contactVH.tvMobile.setText(entity.getMobile());
    }

    /**
     * Holds the single title view of an index row.
     */
    private class IndexViewHolder extends RecyclerView.ViewHolder {
        TextView tvIndex;

        public IndexViewHolder(View itemView) {
            super(itemView);
            tvIndex = (TextView) itemView.findViewById(R.id.tv_index);
        }
    }

    private class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvMobile;

        public ContactViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvMobile = (TextView) itemView.findViewById(R.id.tv_mobile);
        }
    }
}
