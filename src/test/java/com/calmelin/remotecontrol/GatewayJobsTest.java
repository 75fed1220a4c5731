/*
 * Drives AddHostActivity, the gateway list screen, end to end under Robolectric against the local
 * server that AppStartTest starts. Each test reaches the screen through gateways(), which fakes a
 * Wi-Fi connection, waits until both gateways report online and opens the screen from the home
 * popover. The tap and toast helpers poll through AppStartTest.pump, and row reads a laid-out list
 * row. Tests check both what the screen shows and the server's own maps, which are read by
 * reflection: members, shareCodes, permissions and gateways. The @After hook shuts the server and
 * app down so that each test starts fresh.
 */
package com.calmelin.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.calmelin.remotecontrol.HomeJobsTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.packet.GwCp;
import com.quanma.smarthome.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import standin.server.GatewayCommands;
import standin.server.LanGateway;

/** The gateway jobs: AddHostActivity opened from the home's popover, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest {
    /**
     * Home activity from AppStartTest.home(); kept in a field so lateAnswerAfterTheScreenClosed
     * can inspect the home after the gateway screen is destroyed.
     */
    MainActivity main;
    /**
     * Controller for the gateway screen, kept in a field so a test can drive its lifecycle (pause,
     * stop, destroy) itself.
     */
    org.robolectric.android.controller.ActivityController<AddHostActivity> screen;

    /**
     * Runs after every test, including one whose assertion failed, so whatever AppStartTest.home()
     * started is released before the next test.
     */
    @After
    public void stop() {
        AppStartTest.shutdown();
    }

    /** Home -> popover "gateways" -> AddHostActivity once its rows show. */
    AddHostActivity gateways() throws Exception {
        // the phone's Wi-Fi address: the LAN scan sweeps its /24
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        // Set on the application's WifiManager before home(), so the connection info is already in
        // place when the app starts.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        main = AppStartTest.home();
        // the phone's Wi-Fi scan finds no networks (Robolectric's default is null)
        shadowOf((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        CommHelper h = CommHelper.getInstance();
        // Waits up to 5000 ms for exactly two gateway states, both online; tests index gateway
        // rows 0 and 1 and depend on both being present.
        assertTrue(AppStartTest.pump(() -> h.gatewayStates.size() == 2 && h.gatewayStates.get(0).online && h.gatewayStates.get(1).online, 5000));
        main.findViewById(R.id.navi_button_right).performClick();
        // The popover's ListView is private, so it is fetched by reflection through main's
        // mPopover field; position 0 is the gateways entry.
        ListView menu = (ListView) ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mPopover"), "listView");
        menu.performItemClick(null, 0, 0);
        // Robolectric records startActivity without launching anything, so the recorded intent is
        // built by hand; setup() runs create, start and resume.
        Intent i = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(AddHostActivity.class, i).setup();
        // A condition that never holds makes pump run for its full 300 ms, giving the screen time
        // to load its rows.
        AppStartTest.pump(() -> false, 300);
        return screen.get();
    }

    /** Clicks the view showing text (or its nearest clickable parent) in the latest dialog. */
    static void tap(String text) throws Exception {
        // Polls up to 2000 ms for the text to appear in the newest dialog; the result of the wait
        // is not checked here.
        AppStartTest.pump(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null, 2000);
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        AppStartTest.pump(() -> false, 300);
    }

    /**
     * Works only for a position the RecyclerView has laid out, since
     * findViewHolderForAdapterPosition returns null otherwise.
     */
    static View row(AddHostActivity ah, int i) {
        return ((RecyclerView) ah.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Unlike HomeJobsTest.toast, ShadowToast.showedToast matches any toast shown so far, not just
     * the latest one; waits up to 4000 ms.
     */
    static boolean toast(String text) throws Exception {
        return AppStartTest.pump(() -> ShadowToast.showedToast(text), 4000);
    }

    @Test
    public void shareRemoveMemberAndHandAdmin() throws Exception {
        AddHostActivity ah = gateways();
        // Per-gateway member map taken from the server through GatewayCommands' static OF map:
        // gateway id, then user id, then a byte the test reads as that member's permission.
        Map<Integer, Map<Long, Byte>> members = ReflectionHelpers.getField(
                ReflectionHelpers.<Map<?, ?>>getStaticField(GatewayCommands.class, "OF").get(AppStartTest.server), "members");
        // share the owned gateway: the code the stand-in issued, as text and as a QR image
        row(ah, 0).performLongClick();
        tap("Share");
        // The share dialog's code view exists only once the server has answered, so the wait looks
        // for that view.
        assertTrue(AppStartTest.pump(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_code) != null, 4000));
        Dialog share = ShadowDialog.getLatestDialog();
        String code = ((TextView) share.findViewById(R.id.txt_code)).getText().toString();
        Map<Integer, Integer> codes = ReflectionHelpers.getField(
                ReflectionHelpers.<Map<?, ?>>getStaticField(GatewayCommands.class, "OF").get(AppStartTest.server), "shareCodes");
        // The shown code must be a key in the server's shareCodes map that points back to gateway
        // 3001.
        assertEquals(Integer.valueOf(3001), codes.get(Integer.valueOf(code)));
        // The QR image is checked only as far as being a bitmap background.
        assertTrue(share.findViewById(R.id.image_qr).getBackground() instanceof BitmapDrawable);
        share.dismiss();
        // the member list from the stand-in; remove a member
        row(ah, 0).performLongClick();
        tap("User manage");
        assertTrue(AppStartTest.pump(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "13800000002") != null, 4000));
        Dialog users = ShadowDialog.getLatestDialog();
        RecyclerView list = users.findViewById(R.id.recycler_view);
        // Three member rows for gateway 3001; the one at position 2 is user 10002, who is removed
        // next.
        assertEquals(3, list.getAdapter().getItemCount());
        // On row 2 the button_transfer view leads to a Yes prompt and a delete; on row 0 below, it
        // leads to a Confirm prompt and a transfer.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.button_transfer).performClick();
        tap("Yes");
        assertTrue(toast("Del success"));
        assertEquals(2, list.getAdapter().getItemCount());
        // The server side has also dropped user 10002 from gateway 3001.
        assertTrue(!members.get(3001).containsKey(10002L));
        // the administrator hands the gateway to the other member
        ShadowDialog.reset();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_transfer).performClick();
        tap("Confirm");
        assertTrue(toast("Transfer success"));
        // After the transfer, user 10001 holds byte 0 on the server, and the app's local node 0
        // reads permission 1.
        assertEquals(Byte.valueOf((byte) 0), members.get(3001).get(10001L));
        assertEquals(1, CommHelper.getInstance().getNodeInfo((short) 0).permission);
    }

    /** the cloud server restarts (its sessions gone) as the administrator hands a gateway over and leaves the screen:
     *  the answer to the resent request comes after the screen closed and no longer reaches it; the app runs on. */
    @Test
    public void lateAnswerAfterTheScreenClosed() throws Exception {
        AddHostActivity ah = gateways();
        row(ah, 0).performLongClick();
        tap("User manage");
        assertTrue(AppStartTest.pump(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "13800000002") != null, 4000));
        Dialog users = ShadowDialog.getLatestDialog();
        // Port saved so the replacement server listens where the app already connects.
        int port = AppStartTest.server.getPort();
        // With the server down and its sessions gone, the transfer below is sent into a dead
        // connection and has to be resent later.
        AppStartTest.server.stop();
        ((RecyclerView) users.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_transfer).performClick();
        tap("Confirm");
        // Both screens are closed and the activity is destroyed before the server returns, so any
        // answer can only arrive after the screen is gone.
        users.findViewById(R.id.goback).performClick();
        ah.findViewById(R.id.goback).performClick();
        screen.pause().stop().destroy();
        // A new server on the same port, loading the accounts file; the app has to reconnect to
        // it.
        AppStartTest.server = new standin.server.StandinServer(port, java.nio.file.Paths.get("stubs/data/accounts.txt"));
        AppStartTest.server.start();
        // Six seconds of looper time for the reconnection and the late answer; the assertion after
        // it checks that the home still renders its devices.
        AppStartTest.pump(() -> false, 6000);
        assertTrue(AppStartTest.texts(main.getWindow().getDecorView()).contains("Ceiling light"));
    }

    @Test
    public void unbindAndJoinByShareCode() throws Exception {
        AddHostActivity ah = gateways();
        // Adapter behind the gateway list, read by reflection to count the rows and read their
        // names.
        ButtonItemAdapter rows = ReflectionHelpers.getField(ah, "mHostListAdapter");
        // The server's map from gateway id to the signed-in user's permission byte; a missing key
        // means that gateway is not bound.
        Map<Integer, Byte> bound = ReflectionHelpers.getField(AppStartTest.server, "permissions");
        // the shared gateway offers only "Remove bind"
        row(ah, 1).performLongClick();
        tap("Remove bind");
        tap("Yes");
        assertTrue(toast("Del success"));
        // Only gateway 3001 is left.
        assertEquals(1, rows.getItemCount());
        assertTrue(!bound.containsKey(3002));
        // "+" -> Scan QR -> type the share code; an unknown code first
        for (String code : new String[] {"12345", "" + GatewayCommands.shareCode(AppStartTest.server, 3002)}) {
            ah.findViewById(R.id.menu).performClick();
            ((ListView) ReflectionHelpers.getField(ReflectionHelpers.getField(ah, "mPopover"), "listView")).performItemClick(null, 1, 0);
            Intent i = shadowOf(ah).getNextStartedActivity();
            ScanQRActivity scan = Robolectric.buildActivity(ScanQRActivity.class, i).setup().get();
            // The scan screen's menu opens a dialog for typing the code in place of scanning it.
            scan.findViewById(R.id.menu).performClick();
            ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_input)).setText(code);
            ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
            // Robolectric does not pass results between activities built by hand, so the scan
            // screen's result code and intent are delivered to ah directly.
            shadowOf(ah).receiveResult(i, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
            String want = code.equals("12345") ? "Invalid share code" : "Bind success";
            assertTrue(toast(want));
        }
        // The rejoined gateway returns as the second row with its server name, and the server
        // holds permission 1 for it.
        assertEquals("Hall gateway", rows.getItem(1).name);
        assertEquals(Byte.valueOf((byte) 1), bound.get(3002));
    }

    /** Fills the Wi-Fi dialog: SSID and password, Next, tick, Confirm; a short password is refused first. */
    static void wifi(String ssid, String pass) throws Exception {
        // Works on whichever dialog is newest, so the caller must open the Wi-Fi dialog
        // immediately before calling.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.wifi_ssid)).setText(ssid);
        ((TextView) d.findViewById(R.id.wifi_pass)).setText("short");
        d.findViewById(R.id.wifi_connect).performClick();
        // A five-character password is refused with this toast before the real one is typed.
        assertEquals("Error wifi pass hint", ShadowToast.getTextOfLatestToast());
        ((TextView) d.findViewById(R.id.wifi_pass)).setText(pass);
        d.findViewById(R.id.wifi_connect).performClick();
        d.findViewById(R.id.setting_check).performClick();
        d.findViewById(R.id.setting_confirm).performClick();
    }

    @Test
    public void changeWifi() throws Exception {
        AddHostActivity ah = gateways();
        row(ah, 0).performLongClick();
        tap("Config wifi");
        // Passes only if the success toast appears within 4000 ms.
        wifi("HomeNet", "wifipass1");
        assertTrue(toast("Network config successful"));
    }

    @Test
    public void addGateway() throws Exception {
        AddHostActivity ah = gateways();
        ButtonItemAdapter rows = ReflectionHelpers.getField(ah, "mHostListAdapter");
        // the new gateway joins the Wi-Fi at the address provisioning reports and answers on the LAN
        String ip = "127.0.0." + (2 + new java.util.Random().nextInt(250));
        // System property giving the address that provisioning reports; it is cleared in finally
        // so later tests see none.
        System.setProperty("esptouch.ip", ip);
        // A LAN gateway with id 3003 tied to the server and answering at ip.
        LanGateway gw = new LanGateway(AppStartTest.server, ip, 3003, "New gateway");
        try {
            ah.findViewById(R.id.menu).performClick();
            ((ListView) ReflectionHelpers.getField(ReflectionHelpers.getField(ah, "mPopover"), "listView")).performItemClick(null, 0, 0);
            wifi("HomeNet", "wifipass1");
            // Up to 15 s for a third row, covering provisioning, the LAN answer and the bind.
            assertTrue(AppStartTest.pump(() -> rows.getItemCount() == 3, 15000));
        } finally {
            // In finally, so the LAN gateway and the property are released even when the wait
            // above fails.
            gw.stop();
            System.clearProperty("esptouch.ip");
        }
        assertTrue(toast("Bind success"));
        assertEquals("New gateway", rows.getItem(2).name);
        // The server holds permission byte 0 for the new gateway.
        assertEquals(Byte.valueOf((byte) 0), ReflectionHelpers.<Map<Integer, Byte>>getField(AppStartTest.server, "permissions").get(3003));
    }

    @Test
    public void factoryProvisioning() throws Exception {
        // Random loopback address, as in addGateway.
        String ip = "127.0.0." + (2 + new java.util.Random().nextInt(250));
        AddHostActivity ah = gateways();
        // A LAN gateway using the owned gateway's id 3001 and name.
        LanGateway gw = new LanGateway(AppStartTest.server, ip, 3001, "Home gateway");
        try {
            // long-press "+": the LAN scan lists the gateway; its row reads its lic code and opens the settings
            ah.findViewById(R.id.menu).performLongClick();
            Dialog scan = ShadowDialog.getLatestDialog();
            // the sweep may miss it (frames of a full send window are overwritten): pull to scan again
            SwipeRefreshLayout pull = scan.findViewById(R.id.refresh_layout);
            // Up to ten rounds: each waits 1500 ms for a Gateway row and, if none has appeared,
            // calls the refresh listener that a pull fires, for at most about 15 s in all.
            for (int i = 0; i < 10 && !AppStartTest.pump(() -> find(scan.getWindow().getDecorView(), "Gateway") != null, 1500); i++)
                ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
            assertTrue(find(scan.getWindow().getDecorView(), "Gateway") != null);
            tap("Gateway");
            assertTrue(AppStartTest.pump(() -> ShadowDialog.getLatestDialog().findViewById(R.id.production_num) != null, 4000));
            Dialog d = ShadowDialog.getLatestDialog();
            // Confirm with every field empty is refused with Content empty.
            d.findViewById(R.id.button_confirm).performClick();
            assertEquals("Content empty", ShadowToast.getTextOfLatestToast());
            int[] ids = {R.id.production_num, R.id.gateway_type, R.id.admin_id, R.id.admin_pwd};
            String[] values = {"42", "7", "900001", "123456"};
            // Fills production number, type, admin id and admin password, pairing ids[i] with
            // values[i].
            for (int i = 0; i < 4; i++) ((TextView) d.findViewById(ids[i])).setText(values[i]);
            d.findViewById(R.id.button_confirm).performClick();
            // The LAN gateway records what it receives; production number 42 showing up there
            // means the write reached it.
            assertTrue(AppStartTest.pump(() -> gw.productionNum == 42, 4000));
        } finally {
            gw.stop();
        }
        // The other fields arrived as numbers: admin id 900001, type 7, password 123456.
        assertEquals(900001L, gw.admId);
        assertEquals(7, gw.hostType);
        assertEquals(123456, gw.admPassword);
        // The app also kept the production number in its preferences under ProductionNum.
        assertEquals(42, com.calmelin.utils.PreferenceHelper.getPreference(-1, "ProductionNum", Integer.class, ah));
    }

    @Test
    public void listRefreshAndOpen() throws Exception {
        AddHostActivity ah = gateways();
        ButtonItemAdapter rows = ReflectionHelpers.getField(ah, "mHostListAdapter");
        // Row 0's image name, checked before any refresh.
        assertEquals("ic_check_circle_green", rows.getItem(0).imageName);
        // the stand-in renames a gateway; pull to refresh shows the new name
        List<GwCp> gws = ReflectionHelpers.getField(AppStartTest.server, "gateways");
        // Overwrites the server's name bytes in place: 13 characters plus a NUL, 14 bytes, so the
        // stored name now ends after the new text.
        System.arraycopy("Attic gateway\0".getBytes(), 0, gws.get(1).name, 0, 14);
        ((SwipeRefreshLayout) ah.findViewById(R.id.refresh_layout)).setRefreshing(true);
        ah.onRefresh();
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(ah.getWindow().getDecorView()).contains("Attic gateway"), 8000));
        // Once the new name shows, the latest toast must become Refresh success within 3000 ms.
        assertTrue(AppStartTest.pump(() -> "Refresh success".equals(ShadowToast.getTextOfLatestToast()), 3000));
        // a row opens its devices
        ((RecyclerView) ah.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent i = shadowOf(ah).getNextStartedActivity();
        // The device screen receives row 0's gateway id, 3001, as GW_ID.
        assertEquals(3001, i.getIntExtra("GW_ID", 0));
        AddDeviceActivity ad = Robolectric.buildActivity(AddDeviceActivity.class, i).setup().get();
        // Half a second for the device list to arrive from the server.
        AppStartTest.pump(() -> false, 500);
        String t = AppStartTest.texts(ad.getWindow().getDecorView());
        assertTrue(t.contains("Ceiling light"));
    }
}
