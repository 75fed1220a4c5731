package com.calmelin.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.widget.IconInfo;
import com.calmelin.remotecontrol.ExtActivity.InfraredExtActivity;
import com.quanma.smarthome.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The IR jobs: the IR / air-conditioner panel (InfraredExtActivity) and J46 adding an IR appliance from the code library. */
@RunWith(RobolectricTestRunner.class)
public class InfraredJobsTest {
    @After
    public void stop() {
        AppStartTest.shutdown();
    }

    /** Taps the panel key of ab type ab as a finger would. */
    static void key(InfraredExtActivity ir, int ab) {
        for (IconInfo i : ReflectionHelpers.<List<IconInfo>>getField(ir, "mIconList")) {
            if (i.typeId != ab) continue;
            View v = ReflectionHelpers.getField(ir, "mCellLayout");
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, 0, i.x + i.width / 2f, i.y + i.height / 2f, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, 1, i.x + i.width / 2f, i.y + i.height / 2f, 0));
        }
    }

    static long value() {
        for (NvControlPoint nv : ReflectionHelpers.<List<NvControlPoint>>getField(AppStartTest.server, "devices"))
            if (nv.gwId == 3001 && nv.nvId == 3) return nv.value;
        return -1;
    }

    /** AC panel from the home: a key while off is refused, power / mode / temperature / fan / swing send their codes, the status view shows the state, which is kept on leaving. */
    @Test
    public void acPanelKeysSendCodesAndShowTheState() throws Exception {
        MainActivity main = AppStartTest.home();
        CameraJobsTest.tap(main, 0, "Air conditioner");
        Intent i = shadowOf(main).getNextStartedActivity();
        ActivityController<InfraredExtActivity> ic = Robolectric.buildActivity(InfraredExtActivity.class, i).setup();
        InfraredExtActivity ir = ic.get();
        AppStartTest.pump(() -> false, 1000);
        key(ir, 502);
        assertEquals(ir.getString(R.string.error_ac_poweroff), ShadowToast.getTextOfLatestToast());
        // power (mode auto is sent as plain 1), mode, temperature up twice, fan, swing
        for (int ab : new int[]{507, 500, 502, 502, 501, 504}) {
            key(ir, ab);
            AppStartTest.pump(() -> false, 300);
        }
        assertEquals(0x10120101L, value());
        String state = "18°C | Mode dehumidify | Wspeed auto | Leftright sweep | ";
        assertTrue(AppStartTest.texts(ir.getWindow().getDecorView()).endsWith(state));
        ic.pause().stop().destroy();
        InfraredExtActivity again = Robolectric.buildActivity(InfraredExtActivity.class, i).setup().get();
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(again.getWindow().getDecorView()).endsWith(state), 2000));
    }
}
