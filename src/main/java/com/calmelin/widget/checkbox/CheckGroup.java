/*
 * A ListView whose adapter builds CheckBox rows from an OptionWrapper. The wrapper's Option
 * objects hold the checked state, and the rows only mirror it. Taps go through onItemClick, which
 * updates the options, rebinds the rows and then calls the OnChangeListener. Changing padding,
 * shape or wrapper refreshes the list.
 */
package com.calmelin.widget.checkbox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.calmelin.display.ScreenUtils;
import com.calmelin.widget.checkbox.option.Option;
import com.calmelin.widget.checkbox.option.OptionWrapper;

import java.util.List;

/**
 * A list with one CheckBox row per option. A tap checks the row alone in single-choice mode and
 * toggles it otherwise, then reports the row to the OnChangeListener.
 */
public class CheckGroup extends ListView implements AdapterView.OnItemClickListener {
    public interface OnChangeListener {
        void onChange(AdapterView<?> parent, View v, int position);
    }

    /**
     * Never null: a default wrapper is in place before setOptionWrapper is called, so the adapter
     * can count from the start.
     */
    private OptionWrapper mOptionWrapper = new OptionWrapper();
    private OnChangeListener mListener;
    private int mLeftPadding;
    private int mShape;

    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mOptionWrapper.getOptions().size();
        }

        @Override
        public Object getItem(int position) {
            return mOptionWrapper.getOption(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckBox box = (CheckBox) convertView;
            // Padding and the non-clickable setup are applied only when a row is first built;
            // shape, text and state are rebound on every call.
            if (box == null) {
                box = new CheckBox(getContext());
                // the list handles the taps
                box.setClickable(false);
                box.setFocusable(false);
                int pad = ScreenUtils.dpToPx(12, getResources());
                box.setPadding(mLeftPadding, pad, pad, pad);
            }
            Option option = mOptionWrapper.getOption(position);
            box.setShape(mShape);
            box.setText(option.getText());
            // The rows have no listener of their own, so rebinding their state reports nothing.
            box.setChecked((byte) (option.isChecked() ? 1 : 0));
            return box;
        }
    };

    public CheckGroup(Context context) {
        super(context);
        setDivider(null);
        setAdapter(mAdapter);
        setOnItemClickListener(this);
    }

    public void setLeftPadding(int padding) {
        mLeftPadding = padding;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shape of the marks: 0 round, 1 square.
     */
    public void setShape(int shape) {
        mShape = shape;
        mAdapter.notifyDataSetChanged();
    }

    public void setOptionWrapper(OptionWrapper optionWrapper) {
        mOptionWrapper = optionWrapper;
        mAdapter.notifyDataSetChanged();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    public List<Integer> getCheckedIndex() {
        return mOptionWrapper.getCheckedIndices();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Option option = mOptionWrapper.getOption(position);
        // In single choice the tapped option ends up checked and every other one unchecked, even
        // when it was already checked; otherwise only that option flips.
        if (mOptionWrapper.isSingleChoice()) {
            for (Option o : mOptionWrapper.getOptions()) {
                o.setChecked(o == option);
            }
        } else {
            option.toggle();
        }
        ((CheckBox) view).setChecked((byte) (option.isChecked() ? 1 : 0));
        // Rebinds every visible row, so options unchecked by single choice redraw too; the
        // listener runs afterwards and sees the new states.
        mAdapter.notifyDataSetChanged();
        if (mListener != null) {
            mListener.onChange(parent, view, position);
        }
    }
}
