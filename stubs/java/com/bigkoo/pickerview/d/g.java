/* Stand-in for the picker library's time listener (com.bigkoo.pickerview.d.g): the chosen date and the view
 * that confirmed. */
package com.bigkoo.pickerview.d;

import android.view.View;

import java.util.Date;

public interface g {
    boolean a(Date date, View v);
}
