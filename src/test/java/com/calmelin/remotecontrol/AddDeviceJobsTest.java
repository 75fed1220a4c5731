package com.calmelin.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.CommProtocol;
import com.calmelin.utils.TimerHelper;
import com.quanma.smarthome.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.http.FileServer;

/** Jobs of the gateway's device screen (J42-J64), driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest {
    AddDeviceActivity screen;
    HttpServer pages;

    AddDeviceActivity open(int gwId) throws Exception {
        // the firmware page's host is reached through a page stand-in of this run's own
        pages = FileServer.start(0, new File("stubs/data"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + pages.getAddress().getPort());
        AppStartTest.home();
        screen = Robolectric.buildActivity(AddDeviceActivity.class, new Intent().putExtra("GW_ID", gwId)).setup().get();
        return screen;
    }

    String shown() {
        return AppStartTest.texts(screen.getWindow().getDecorView());
    }

    /** Clicks the clickable view that holds the text (or its nearest clickable parent) in root. */
    static boolean click(View root, String text, boolean longPress) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                if (longPress ? v.isLongClickable() : v.hasOnClickListeners()) return longPress ? v.performLongClick() : v.performClick();
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (click(((ViewGroup) root).getChildAt(i), text, longPress)) return true;
        return false;
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @After
    public void stop() {
        System.clearProperty("http.proxyHost");
        pages.stop(0);
        CommHelper helper = CommHelper.getInstance();
        ReflectionHelpers.<CommProtocol>getField(helper, "commandSender").release();
        ReflectionHelpers.<TimerHelper>getField(helper, "retryTimer").stop();
        ReflectionHelpers.<TimerHelper>getField(helper, "heartbeatTimer").stop();
        AppStartTest.server.stop();
        if (AppStartTest.pages != null) AppStartTest.pages.stop(0);
    }

    View root() {
        return screen.getWindow().getDecorView();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Long-presses a device row and picks an entry of its menu. */
    void menu(String row, String entry) throws Exception {
        assertTrue(click(root(), row, true));
        AppStartTest.pump(() -> false, 200);
        assertTrue(entry, click(dialog(), entry, false));
        AppStartTest.pump(() -> false, 200);
    }

    @Test
    public void deviceListMarksNewerFirmwareAndDeleteRemovesADevice() throws Exception {
        open(3001);
        String t = shown();
        assertTrue(t, t.contains("Home gateway") && t.contains("Living room:Switch") && t.contains("Bedroom:Air conditioner"));
        assertTrue(AppStartTest.pump(() -> shown().contains(screen.getString(R.string.firmware_need_update)), 5000));
        // a device that another one names as its parent is kept
        CommHelper helper = CommHelper.getInstance();
        helper.nvItems.get(helper.indexOfNvItem(3001, (short) 2)).linkedNvId = 1;
        menu("Living room:Switch", "Delete");
        assertEquals(screen.getString(R.string.delete_parent_alert), toast());
        helper.nvItems.get(helper.indexOfNvItem(3001, (short) 2)).linkedNvId = -1;
        menu("Living room:Switch", "Delete");
        assertTrue(click(dialog(), "Yes", false));
        assertTrue(AppStartTest.pump(() -> !shown().contains("Living room:Switch"), 5000));
        assertEquals(screen.getString(R.string.del_success), toast());
        assertEquals(-1, helper.indexOfNvItem(3001, (short) 1));
    }
}
