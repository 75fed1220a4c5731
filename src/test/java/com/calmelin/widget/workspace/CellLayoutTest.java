package com.calmelin.widget.workspace;

import android.view.View;

import com.calmelin.utils.ResourceIds;
import com.calmelin.widget.IconInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CellLayoutTest {
    @Test
    public void iconsSitAtTheirPositionsAndFlashByTag() {
        CellLayout layout = new CellLayout(RuntimeEnvironment.getApplication());
        ArrayList<IconInfo> icons = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            IconInfo icon = new IconInfo();
            icon.gwId = 1;
            icon.nvId = 2;
            icon.typeId = 10 + i;
            icon.imageName = "node_flash";
            icon.width = 40;
            icon.height = 40;
            icon.x = (short) (10 + 100 * i);
            icon.y = 50;
            icons.add(icon);
        }
        layout.setSize(480, 800);
        layout.addViewWithData(icons);
        layout.measure(0, 0);
        layout.layout(0, 0, 480, 800);

        View second = layout.getChildAt(1);
        assertEquals(110, second.getLeft());
        assertEquals(50, second.getTop());
        layout.setClicked("1_2_11");
        assertEquals(View.VISIBLE, second.findViewById(ResourceIds.ViewIds.nodeview_flash).getVisibility());
        assertEquals(View.INVISIBLE, layout.getChildAt(0).findViewById(ResourceIds.ViewIds.nodeview_flash).getVisibility());
    }
}
