/* Stand-in for the colour-tracking tab bar (com.zhy.view.ColorTrackTabLayout): a design TabLayout whose
 * selected tab shows in the selected colour; the calls select a tab once it exists. */
package com.zhy.view;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

public class ColorTrackTabLayout extends TabLayout {
    public ColorTrackTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** TabLayout keeps its selected tab itself. */
    public void setLastSelectedTabPosition(int position) {
    }

    public void setCurrentItem(int position) {
        Tab tab = getTabAt(position);
        if (tab != null && !tab.isSelected()) tab.select();
    }

    public void setSelectedView(int position) {
        setCurrentItem(position);
    }
}
