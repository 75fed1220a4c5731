package com.calmelin.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.remotecontrol.ExtActivity.DisplayExtActivity;
import com.calmelin.widget.IconInfo;
import com.quanma.smarthome.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The security panel, lock and sensor jobs (J82-J89), from the home's panel cell. */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {
    @After
    public void stop() {
        AppStartTest.shutdown();
    }

    static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The panel of a device as the home's cell tap opens it (PageFragment: GwId, NvId, request 3). */
    static DisplayExtActivity open(MainActivity main, int gwId, short nvId) {
        Intent i = new Intent(main, DisplayExtActivity.class).putExtra("GwId", gwId).putExtra("NvId", nvId);
        main.startActivityForResult(i, 3);
        return Robolectric.buildActivity(DisplayExtActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the panel's icon of the given key. */
    static void key(DisplayExtActivity ext, int key) {
        for (IconInfo icon : ReflectionHelpers.<List<IconInfo>>getField(ext, "mIconList"))
            if (icon.typeId == key) {
                long t = SystemClock.uptimeMillis();
                float x = icon.x + icon.width / 2f, y = icon.y + icon.height / 2f;
                ext.onTouch(null, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                ext.onTouch(null, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
    }

    static long value(int gwId, int nvId) {
        for (NvControlPoint nv : ReflectionHelpers.<List<NvControlPoint>>getField(AppStartTest.server, "devices"))
            if (nv.gwId == gwId && nv.nvId == nvId) return nv.value;
        return -1;
    }

    /** J82 arm / disarm from the panel's keys; J83 alarm records with load-more. */
    @Test
    public void panelArmsAndShowsAlarmRecords() throws Exception {
        MainActivity main = AppStartTest.home();
        DisplayExtActivity ext = open(main, 3002, (short) 1);
        key(ext, 6);
        assertTrue(AppStartTest.pump(() -> value(3002, 1) == 1 && CommHelper.getInstance().nvStates.get(CommHelper.getInstance().indexOfNvItem(3002, (short) 1)).value == 1, 3000));
        key(ext, 7);
        assertTrue(AppStartTest.pump(() -> value(3002, 1) == 0, 3000));
        key(ext, 106);
        assertTrue(AppStartTest.pump(() -> records(ext) == 20, 3000));
        View list = ReflectionHelpers.getField(ext, "mSmartRefreshLayout");
        assertTrue(AppStartTest.texts(list.getRootView()).startsWith("Alarm record | 1. | "));
        assertTrue(AppStartTest.texts(list).contains("Security panel:Disarm"));
        // load more: a drag upwards at the list's end; the last page ends the list
        ((ViewGroup) list).getChildAt(0).scrollBy(0, 100000);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        assertTrue(AppStartTest.pump(() -> records(ext) == 27, 3000));
        assertEquals(ext.getString(R.string.fetch_over), ShadowToast.getTextOfLatestToast());
    }

    /** J84: the panel lists its sensors; a tap on one shows its recent periods, triggered or not. */
    @Test
    public void sensorStates() throws Exception {
        DisplayExtActivity ext = open(AppStartTest.home(), 3002, (short) 1);
        RecyclerView rv = SceneJobsTest.find(ext.findViewById(R.id.cell_layout));
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        assertTrue(AppStartTest.texts(rv).startsWith("Door sensor | "));
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .matches("Sensor states \\| .*Door sensor \\| Triggered \\| .*Door sensor \\| Not triggered \\| .*"), 3000));
    }

    static int records(DisplayExtActivity ext) {
        RecyclerView.Adapter a = ReflectionHelpers.getField(ext, "mIndexNameInfoAdapter");
        return a == null ? 0 : a.getItemCount();
    }
}
