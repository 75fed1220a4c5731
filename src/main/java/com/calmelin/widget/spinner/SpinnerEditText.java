package com.calmelin.widget.spinner;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A text field that also offers a drop-down of suggestions. The text stays editable; picking a
 * suggestion fills it in.
 */
public class SpinnerEditText extends AppCompatAutoCompleteTextView {
    private List<String> mList = new ArrayList<>();
    private int mSelected = -1;
    private boolean mShowAll;

    public SpinnerEditText(Context context) {
        super(context);
    }

    public SpinnerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The item at the selected position, if any, becomes the text.
     */
    public void setList(List<String> list) {
        mList = list == null ? new ArrayList<String>() : list;
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, mList));
        setSelectedItemPosition(mSelected);
    }

    public void setSelectedItemPosition(int position) {
        mSelected = position;
        if (position >= 0 && position < mList.size()) {
            setText(mList.get(position));
        }
    }

    /**
     * With true, the drop-down lists every item, not only those that match the text.
     */
    public void setAlwaysShowAllItemList(boolean showAll) {
        mShowAll = showAll;
        setThreshold(showAll ? 1 : 2);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering(mShowAll ? "" : text, keyCode);
    }

    @Override
    public boolean enoughToFilter() {
        return mShowAll || super.enoughToFilter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled() && !mList.isEmpty()) {
            showDropDown();
        }
        return super.onTouchEvent(event);
    }
}
