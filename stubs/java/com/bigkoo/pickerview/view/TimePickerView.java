/* Stand-in for the picker library's time picker (com.bigkoo.pickerview.view.TimePickerView): a DatePicker
 * (year, month, day) and a 24-hour TimePicker (hour, minute), each shown when the type asks for any of its
 * fields, starting at and limited to the range; OK reports the chosen date (seconds 0). */
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.bigkoo.pickerview.d.g;

import java.util.Calendar;

public class TimePickerView extends BasePickerView {
    private final DatePicker mDate;
    private final TimePicker mTime;
    private final g mListener;

    public TimePickerView(Context context, String title, int outsideColor, boolean isDialog, boolean[] type, Calendar start, Calendar end, g listener) {
        super(context, title, 18, outsideColor, isDialog);
        mListener = listener;
        mDate = new DatePicker(context);
        mTime = new TimePicker(context);
        mTime.setIs24HourView(true);
        if (end != null) mDate.setMaxDate(end.getTimeInMillis());
        if (start != null) {
            mDate.setMinDate(start.getTimeInMillis());
            mDate.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
            mTime.setHour(start.get(Calendar.HOUR_OF_DAY));
            mTime.setMinute(start.get(Calendar.MINUTE));
        }
        mDate.setVisibility(type[0] || type[1] || type[2] ? View.VISIBLE : View.GONE);
        mTime.setVisibility(type[3] || type[4] ? View.VISIBLE : View.GONE);
        addContent(mDate);
        addContent(mTime);
    }

    @Override
    void onConfirm(View v) {
        Calendar c = Calendar.getInstance();
        c.set(mDate.getYear(), mDate.getMonth(), mDate.getDayOfMonth(), mTime.getHour(), mTime.getMinute(), 0);
        c.set(Calendar.MILLISECOND, 0);
        mListener.a(c.getTime(), v);
    }
}
