/*
 * Shows the chosen item as String.valueOf(item). A tap opens a modal ListPopupWindow, anchored to
 * this view, that lists every item. Picking a row updates the index and the text, dismisses the
 * popup, and then notifies the listener. The list starts empty, so taps do nothing until setItems
 * is called.
 */
package com.calmelin.widget.spinner;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Shows the selected item; a tap opens a list of all items to pick from.
 */
public class MaterialSpinner extends AppCompatTextView implements View.OnClickListener, AdapterView.OnItemClickListener {
    public interface OnItemSelectedListener {
        void onItemSelected(MaterialSpinner view, int position, long id, Object item);
    }

    /**
     * Stays empty until setItems, so onClick returns early and setSelectedIndex ignores every
     * position.
     */
    private List<?> mItems = Arrays.asList();
    private int mSelectedIndex;
    private OnItemSelectedListener mListener;
    private ListPopupWindow mPopup;

    public MaterialSpinner(Context context) {
        this(context, null);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setOnClickListener(this);
    }

    public <T> void setItems(T... items) {
        setItems(Arrays.asList(items));
    }

    /**
     * Selects the first item.
     */
    public <T> void setItems(List<T> items) {
        mItems = items;
        mSelectedIndex = 0;
        // Clearing first matters for an empty list: setSelectedIndex(0) is then out of range and
        // would leave the previous list's text showing.
        setText(null);
        setSelectedIndex(0);
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setSelectedIndex(int position) {
        // An out-of-range position, including any position on an empty list, is ignored and keeps
        // the previous index and text.
        if (position >= 0 && position < mItems.size()) {
            mSelectedIndex = position;
            setText(String.valueOf(mItems.get(position)));
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled() || mItems.isEmpty()) {
            return;
        }
        // A new popup and adapter are built on each tap, so the popup always lists the current
        // items; ArrayAdapter shows each item's toString.
        mPopup = new ListPopupWindow(getContext());
        mPopup.setAnchorView(this);
        mPopup.setModal(true);
        mPopup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, mItems));
        mPopup.setOnItemClickListener(this);
        mPopup.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setSelectedIndex(position);
        // mPopup is the popup opened by the last onClick, the only place it is set. The listener
        // runs after the text has changed, so it can read getSelectedIndex.
        mPopup.dismiss();
        if (mListener != null) {
            mListener.onItemSelected(this, position, id, mItems.get(position));
        }
    }
}
