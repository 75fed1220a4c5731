package com.calmelin.remotecontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.CommProtocol;
import com.calmelin.utils.TimerHelper;
import com.calmelin.widget.dragview.DragRecyclerView;
import com.quanma.smarthome.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.calmelin.communicator.packet.NvControlPoint;

import java.util.List;

/** Home screen jobs (J6-J10, J12-J19) driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    @After
    public void stop() {
        CommHelper helper = CommHelper.getInstance();
        ReflectionHelpers.<CommProtocol>getField(helper, "commandSender").release();
        ReflectionHelpers.<TimerHelper>getField(helper, "retryTimer").stop();
        ReflectionHelpers.<TimerHelper>getField(helper, "heartbeatTimer").stop();
        AppStartTest.server.stop();
        if (AppStartTest.pages != null) AppStartTest.pages.stop(0);
    }

    static RecyclerView page(MainActivity main, int i) throws Exception {
        ViewPager pager = ReflectionHelpers.getField(main, "mViewPager");
        pager.setCurrentItem(i);
        AppStartTest.pump(() -> false, 300);
        return ((MyViewPagerAdapter) pager.getAdapter()).mPageFragments.get(i).getView().findViewById(R.id.drag_scroll_content);
    }

    static CellAdapter.CellHolder cell(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppStartTest.texts(list.getChildAt(i)).contains(name + " |"))
                return (CellAdapter.CellHolder) list.getChildViewHolder(list.getChildAt(i));
        return null;
    }

    /**
     * Taps a cell's node (its main node for n == 0) as a finger would; a node that the host's wider text metrics push
     * past the cell's edge gets the tap from the list's listener with the same coordinates.
     */
    static void tap(RecyclerView list, CellAdapter.CellHolder c, int n) throws Exception {
        View node = n == 0 ? c.nodeView : c.nodeViews.get(n - 1);
        float x = node.getX() + node.getWidth() / 2f, y = node.getY() + node.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        if (x < c.itemView.getWidth()) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.itemView.getX() + x, c.itemView.getY() + y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.itemView.getX() + x, c.itemView.getY() + y, 0));
        } else {
            ReflectionHelpers.<DragRecyclerView.DragListener>getField(list, "mListener").onItemClick(c, (int) x, (int) y);
        }
        Thread.sleep(350);
    }

    static long value(int gwId, int nvId) {
        for (NvControlPoint nv : ReflectionHelpers.<List<NvControlPoint>>getField(AppStartTest.server, "devices"))
            if (nv.gwId == gwId && nv.nvId == nvId) return nv.value;
        return -1;
    }

    static boolean shows(RecyclerView list, String texts) throws Exception {
        return AppStartTest.pump(() -> AppStartTest.texts(list).contains(texts), 3000);
    }

    /** J6 tabs with live state, J7 icon taps, J8 body taps toggle a switch. */
    @Test
    public void homeTabsShowLiveStateAndTapsCommandDevices() throws Exception {
        MainActivity main = AppStartTest.home();
        assertTrue(AppStartTest.texts(main.getWindow().getDecorView()).contains("All | Mcmd | Camera | Living room | Bedroom | Hall | "));
        RecyclerView all = page(main, 0);
        assertTrue(shows(all, "Switch | Off | Living room | Ceiling light | On | Living room | Air conditioner | Off | Bedroom | Security panel | Disarmed | Hall | "));
        AppStartTest.server.setValue(3001, (short) 2, 0);
        assertTrue(shows(all, "Ceiling light | Off |"));
        assertEquals("Switch | Off | Living room | Ceiling light | Off | Living room | ", AppStartTest.texts(page(main, 3)));
        assertEquals("Good night | ", AppStartTest.texts(page(main, 1)));
        // J7: the "On" icon, then the "Off" icon
        all = page(main, 0);
        tap(all, cell(all, "Switch"), 1);
        assertTrue(shows(all, "Switch | On |"));
        assertEquals(1, value(3001, 1));
        tap(all, cell(all, "Switch"), 2);
        assertTrue(shows(all, "Switch | Off |"));
        assertEquals(0, value(3001, 1));
        // J8: the cell body toggles
        tap(all, cell(all, "Switch"), 0);
        assertTrue(shows(all, "Switch | On |"));
        tap(all, cell(all, "Switch"), 0);
        assertTrue(shows(all, "Switch | Off |"));
        assertEquals(0, value(3001, 1));
    }

    /** J10 a scene's steps reach the stand-in in order; J15 refresh all shows a change made at the stand-in. */
    @Test
    public void sceneRunsItsStepsAndRefreshFetchesAgain() throws Exception {
        MainActivity main = AppStartTest.home();
        RecyclerView scenes = page(main, 1);
        tap(scenes, cell(scenes, "Good night"), 1);
        assertTrue(AppStartTest.pump(() -> value(3001, 2) == 0, 4000));
        assertEquals(0, value(3002, 1));
        assertTrue(AppStartTest.pump(() -> value(3002, 1) == 1, 4000));
        tap(scenes, cell(scenes, "Good night"), 2);
        assertEquals(-1, CommHelper.getInstance().mcmdSource);

        for (NvControlPoint nv : ReflectionHelpers.<List<NvControlPoint>>getField(AppStartTest.server, "devices"))
            if (nv.gwId == 3001 && nv.nvId == 1) System.arraycopy("Desk lamp\0".getBytes(), 0, nv.name, 0, 10);
        main.findViewById(R.id.navi_button_right).performClick();
        ListView menu = ReflectionHelpers.getField(main.mPopover, "listView");
        menu.performItemClick(null, 4, 4);
        assertTrue(AppStartTest.pump(() -> "Refresh success".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertTrue(shows(page(main, 0), "Desk lamp | "));
    }
}
