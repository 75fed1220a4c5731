/*
 * A spinner of image-and-text items that remembers the position last selected. setItems installs
 * the adapter and the listener that records that position, and getSelected reads it back.
 */
package com.calmelin.widget.spinner;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public class ImageTextSpinner extends AppCompatSpinner {
    private static final String TAG = "ImageTextSpinner";
    private static final boolean DEBUG = false;

    private int mCurSelected;
    private ImageTextAdapter imageTextAdapter;

    public ImageTextSpinner(Context context) {
        super(context);
    }

    public ImageTextSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageTextSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns -1 after setItems until a selection is reported, and 0 if setItems was never called.
     */
    public int getSelected() {
       return mCurSelected;
    }

    public void setItems(ArrayList<ImageTextItem> items) {
        mCurSelected = -1;
        imageTextAdapter = new ImageTextAdapter(getContext(), items);
        this.setAdapter(imageTextAdapter);

        // Each call replaces the listener. onNothingSelected leaves the last recorded position
        // unchanged.
        this.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mCurSelected = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

}
