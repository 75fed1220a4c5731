/* Stand-in for the picker library's time picker builder (com.bigkoo.pickerview.b.b): title, shown fields
 * (year, month, day, hour, minute, second), colour around the picker, date range, dialog mode; a() builds
 * the picker. */
package com.bigkoo.pickerview.b;

import android.content.Context;

import com.bigkoo.pickerview.d.g;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class b {
    private final Context mContext;
    private final g mListener;
    private String mTitle = "";
    private boolean[] mType = {true, true, true, true, true, true};
    private int mOutsideColor;
    private Calendar mStart, mEnd;
    private boolean mIsDialog;

    public b(Context context, g listener) {
        mContext = context;
        mListener = listener;
    }

    public b a(String title) {
        mTitle = title;
        return this;
    }

    public b a(boolean[] type) {
        mType = type;
        return this;
    }

    public b a(int outsideColor) {
        mOutsideColor = outsideColor;
        return this;
    }

    public b a(Calendar start, Calendar end) {
        mStart = start;
        mEnd = end;
        return this;
    }

    public b a(boolean isDialog) {
        mIsDialog = isDialog;
        return this;
    }

    public TimePickerView a() {
        return new TimePickerView(mContext, mTitle, mOutsideColor, mIsDialog, mType, mStart, mEnd, mListener);
    }
}
