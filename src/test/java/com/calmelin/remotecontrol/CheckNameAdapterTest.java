/*
 * Checks that a tap on a row of a RecyclerView backed by CheckNameAdapter reports that row's
 * position and its current checked state to the select listener, and that setItemChecked changes
 * what the next tap on that row reports.
 */
package com.calmelin.remotecontrol;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmelin.communicator.parameters.CheckUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CheckNameAdapterTest {
    @Test
    public void rowTapReportsTheRowsCheckedState() {
        Application app = RuntimeEnvironment.getApplication();
        // The third constructor argument is the row's starting check state, as the first two
        // expected reports show: row 0 gives false and row 1 gives true.
        List<CheckUserInfo> users = new ArrayList<>(Arrays.asList(
                new CheckUserInfo(5, 7, false, "Hall:Lamp", ""),
                new CheckUserInfo(5, 8, true, "Hall:Fan", "")));
        CheckNameAdapter adapter = new CheckNameAdapter(app, false, users);
        final List<String> reports = new ArrayList<>();
        adapter.setItemSelectListener(new CheckNameAdapter.OnItemSelectListener() {
            public void onItemSelect(View view, int position, boolean check) {
                reports.add(position + ":" + check);
            }
        });
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        // With no item animator, a relayout after a change leaves only the bound rows as children,
        // so getChildAt indices stay equal to adapter positions.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        // The list has no parent, so it must be measured and laid out by hand before it has any
        // row views to click; 480 | EXACTLY builds an exact 480 px spec.
        list.measure(480 | View.MeasureSpec.EXACTLY, 800 | View.MeasureSpec.EXACTLY);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        // the reply to a check marks the row, and the next tap on it reports it checked
        adapter.setItemChecked(0, true);
        // Measure and lay out again so that any change made by setItemChecked is bound to the row
        // before it is tapped again.
        list.measure(480 | View.MeasureSpec.EXACTLY, 800 | View.MeasureSpec.EXACTLY);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        // One report is expected per tap, in tap order; row 0's second tap must now say true.
        assertEquals(Arrays.asList("0:false", "1:true", "0:true"), reports);
    }
}
