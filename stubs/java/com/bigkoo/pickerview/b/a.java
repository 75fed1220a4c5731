/* Stand-in for the picker library's options picker builder (com.bigkoo.pickerview.b.a): title, title text
 * size, selected index, colour around the picker, dialog mode; a() builds the picker. */
package com.bigkoo.pickerview.b;

import android.content.Context;

import com.bigkoo.pickerview.d.e;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class a {
    private final Context mContext;
    private final e mListener;
    private String mTitle = "";
    private int mTextSize = 18, mSelected, mOutsideColor;
    private boolean mIsDialog;

    public a(Context context, e listener) {
        mContext = context;
        mListener = listener;
    }

    public a a(String title) {
        mTitle = title;
        return this;
    }

    public a b(int textSize) {
        mTextSize = textSize;
        return this;
    }

    public a c(int selected) {
        mSelected = selected;
        return this;
    }

    public a a(int outsideColor) {
        mOutsideColor = outsideColor;
        return this;
    }

    public a a(boolean isDialog) {
        mIsDialog = isDialog;
        return this;
    }

    public OptionsPickerView a() {
        return new OptionsPickerView(mContext, mTitle, mTextSize, mOutsideColor, mIsDialog, mSelected, mListener);
    }
}
