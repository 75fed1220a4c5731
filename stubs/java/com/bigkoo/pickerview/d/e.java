/* Stand-in for the picker library's options listener (com.bigkoo.pickerview.d.e): the chosen index of each
 * column (one column here, the others 0) and the view that confirmed. */
package com.bigkoo.pickerview.d;

import android.view.View;

public interface e {
    boolean a(int options1, int options2, int options3, View v);
}
