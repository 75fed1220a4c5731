package com.calmelin.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.CommProtocol;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.TimerHelper;
import com.quanma.smarthome.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The camera jobs (J11, J67-J81): camera panels from the home's popover, live view from the Cameras tab. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    MainActivity main;

    @After
    public void stop() {
        CommHelper helper = CommHelper.getInstance();
        ReflectionHelpers.<CommProtocol>getField(helper, "commandSender").release();
        ReflectionHelpers.<TimerHelper>getField(helper, "retryTimer").stop();
        ReflectionHelpers.<TimerHelper>getField(helper, "heartbeatTimer").stop();
        AppStartTest.server.stop();
        if (AppStartTest.pages != null) AppStartTest.pages.stop(0);
    }

    static View row(Activity a, int list, int i) {
        RecyclerView rv = a.findViewById(list);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Home -> popover "cameras" -> AddAvActivity. */
    AddAvActivity cameras() throws Exception {
        ShadowLog.stream = System.out;
        main = AppStartTest.home();
        main.findViewById(R.id.navi_button_right).performClick();
        ListView menu = (ListView) ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mPopover"), "listView");
        menu.performItemClick(null, 3, 3);
        Intent i = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AddAvActivity.class, i).setup().get();
    }

    static View row(View root, int i) {
        RecyclerView rv = root instanceof RecyclerView ? (RecyclerView) root : null;
        if (rv == null && root instanceof android.view.ViewGroup)
            for (int k = 0; rv == null && k < ((android.view.ViewGroup) root).getChildCount(); k++) {
                View v = row(((android.view.ViewGroup) root).getChildAt(k), -1);
                if (v != null) rv = (RecyclerView) v;
            }
        if (rv == null || i < 0) return rv;
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 4000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static String avNames() {
        StringBuilder sb = new StringBuilder();
        for (AvInfo c : ReflectionHelpers.<List<AvInfo>>getField(AppStartTest.server, "cameras")) sb.append(CommonUtils.fromNullTerminated(c.avName)).append(",");
        return sb.toString();
    }

    /** Opens row i in AddAvCpActivity, types the name, saves, hands the result back. */
    AddAvCpActivity save(AddAvActivity av, int i, String name) throws Exception {
        row(av.findViewById(R.id.recycler_view), i).performClick();
        Intent in = shadowOf(av).getNextStartedActivity();
        AddAvCpActivity cp = Robolectric.buildActivity(AddAvCpActivity.class, in).setup().get();
        ((TextView) cp.findViewById(R.id.edit_av_position)).setText(name);
        cp.findViewById(R.id.menu).performClick();
        assertTrue(AppStartTest.pump(() -> cp.isFinishing(), 5000));
        shadowOf(av).receiveResult(in, shadowOf(cp).getResultCode(), shadowOf(cp).getResultIntent());
        row(av.findViewById(R.id.recycler_view), 0);
        return cp;
    }

    @Test
    public void createEditAndDeleteACamera() throws Exception {
        AddAvActivity av = cameras();
        assertTrue(AppStartTest.texts(av.getWindow().getDecorView()).contains("Front door"));
        save(av, 1, "Garden");
        assertEquals("Front door,Garden,", avNames());
        save(av, 1, "Back garden");
        assertEquals("Front door,Back garden,", avNames());
        assertTrue(AppStartTest.texts(av.getWindow().getDecorView()).contains("Back garden"));
        row(av.findViewById(R.id.recycler_view), 0).performLongClick();
        row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0).performClick();
        AppStartTest.pump(() -> ShadowDialog.getLatestDialog().findViewById(R.id.layout2_cancel) != null, 1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.layout2_cancel).performClick();
        assertTrue(AppStartTest.pump(() -> avNames().equals("Back garden,"), 5000));
        AppStartTest.pump(() -> false, 200);
        assertEquals("Back garden", CommonUtils.fromNullTerminated(CommHelper.getInstance().avControls.get(0).avName));
        System.out.println(AppStartTest.texts(av.getWindow().getDecorView()));
    }
}
