/*
 * A labelled check control: a CheckView and a TextView side by side in a horizontal row. The row
 * itself takes the clicks. Clicks and callers both change the state only through setChecked, so
 * the listener fires only when the state really changes.
 */
package com.calmelin.widget.checkbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmelin.display.ScreenUtils;
import com.calmelin.utils.ResourceIds;

/**
 * A CheckView followed by its text (android:text). A click toggles the state; every change of
 * state, by click or setChecked, is reported to the listener.
 */
public class CheckBox extends LinearLayout implements View.OnClickListener {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckBox checkBox, byte state);
    }

    private final CheckView mCheckView;
    private final TextView mTextView;
    private OnCheckedChangeListener mListener;

    public CheckBox(Context context) {
        this(context, null);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        mCheckView = new CheckView(context);
        addView(mCheckView);
        mTextView = new TextView(context);
        mTextView.setPadding(ScreenUtils.dpToPx(8, getResources()), 0, 0, 0);
        mTextView.setTextColor(getResources().getColor(ResourceIds.Colors.widget_text));
        // Reads android:text from the XML attributes; when it is absent getText gives null and the
        // label stays empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        mTextView.setText(a.getText(0));
        a.recycle();
        addView(mTextView);
        setOnClickListener(this);
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public void setShape(int shape) {
        mCheckView.setShape(shape);
    }

    public byte getCheckeState() {
        return mCheckView.getCheckeState();
    }

    public void setChecked(byte state) {
        // Setting the current state again does nothing and notifies no one, so a caller can rebind
        // a row without firing the listener.
        if (state == mCheckView.getCheckeState()) {
            return;
        }
        mCheckView.setChecked(state);
        if (mListener != null) {
            mListener.onCheckedChanged(this, state);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Any nonzero state becomes 0 and 0 becomes 1; the new state goes through setChecked, so
        // the listener is told.
        setChecked((byte) (getCheckeState() == 0 ? 1 : 0));
    }
}
