/* Stand-in for the picker library's options picker (com.bigkoo.pickerview.view.OptionsPickerView): one
 * column, a NumberPicker showing the items; OK reports the chosen index. */
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.d.e;

import java.util.List;

public class OptionsPickerView extends BasePickerView {
    private final NumberPicker mPicker;
    private final e mListener;
    private final int mSelected;

    public OptionsPickerView(Context context, String title, int textSize, int outsideColor, boolean isDialog, int selected, e listener) {
        super(context, title, textSize, outsideColor, isDialog);
        mListener = listener;
        mSelected = selected;
        mPicker = new NumberPicker(context);
        mPicker.setWrapSelectorWheel(false);
        addContent(mPicker);
    }

    public void setPicker(List<?> items) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) names[i] = String.valueOf(items.get(i));
        mPicker.setDisplayedValues(null);
        mPicker.setMinValue(0);
        mPicker.setMaxValue(Math.max(0, names.length - 1));
        mPicker.setDisplayedValues(names.length > 0 ? names : null);
        mPicker.setValue(mSelected);
    }

    @Override
    void onConfirm(View v) {
        // This stub has a single column, so the second and third indexes are always 0, unlike the
        // library's three-column picker.
        mListener.a(mPicker.getValue(), 0, 0, v);
    }
}
