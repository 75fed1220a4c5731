package com.calmelin.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;
import com.quanma.smarthome.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import standin.http.FileServer;

/** Jobs of the gateway's device screen, driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // every row of the list on screen
public class AddDeviceJobsTest {
    /**
     * The activity under test. open() sets it; addRs485DeviceAndScanAirConditionerUnits replaces
     * it with a rebuilt instance to read a fresh list.
     */
    AddDeviceActivity screen;
    MainActivity main;
    /**
     * This test's own file server. It is bound to port 0, so it gets a free port, separate from
     * the fixed-port one AppStartTest may start.
     */
    HttpServer pages;

    /**
     * Both proxy settings must be in place before home(), so that every request the app makes from
     * its start onward goes through them. The returned activity is already through create, start
     * and resume.
     */
    AddDeviceActivity open(int gwId) throws Exception {
        // the firmware page's host is reached through a page stand-in of this run's own
        pages = FileServer.start(0, new File("stubs/data"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Plain HTTP requests now go to the local FileServer, which answers from stubs/data
        // whatever host the URL names.
        System.setProperty("http.proxyPort", "" + pages.getAddress().getPort());
        // the name lists' https host is unreachable here: its requests fail on a closed local port
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        main = AppStartTest.home();
        // The screen is opened for gateway 3001 through the GW_ID extra, as the app would open it.
        screen = Robolectric.buildActivity(AddDeviceActivity.class, new Intent().putExtra("GW_ID", gwId)).setup().get();
        return screen;
    }

    /**
     * Texts are joined by AppStartTest.texts with " | " after each. Checks such as "Firmware
     * version | 47" rely on a label and its value being adjacent views.
     */
    String shown() {
        return AppStartTest.texts(screen.getWindow().getDecorView());
    }

    /** Clicks the clickable view that holds the text (or its nearest clickable parent) in root. */
    static boolean click(View root, String text, boolean longPress) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            // Walks up from the matched TextView through its View parents. The walk stops at the
            // root, whose parent is not a View.
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                // Inside a list, the row is clicked through the list's performItemClick at its
                // adapter position, so the item listener runs as on a tap.
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    return list.performItemClick(v, list.getPositionForView(v), 0);
                }
                // Outside a list, the nearest view that has a click listener, or is long-clickable
                // for a long press, takes the click.
                if (longPress ? v.isLongClickable() : v.hasOnClickListeners()) return longPress ? v.performLongClick() : v.performClick();
            }
        }
        // A match without any handler above it falls through to the children here. The search then
        // goes on with the siblings, and false is returned only if no view anywhere took the
        // click.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (click(((ViewGroup) root).getChildAt(i), text, longPress)) return true;
        return false;
    }

    static View dialog() {
        // The most recently shown dialog. After any click that opens one, this is the dialog the
        // next step works in.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @After
    public void stop() {
        // Only the hosts are cleared. The JDK ignores a proxy port when no proxy host is set.
        System.clearProperty("http.proxyHost");
        System.clearProperty("https.proxyHost");
        // A delay of 0 stops the server at once.
        pages.stop(0);
        AppStartTest.shutdown();
    }

    View root() {
        return screen.getWindow().getDecorView();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Long-presses a device row and picks an entry of its menu. */
    void menu(String row, String entry) throws Exception {
        // A long press on the row opens its menu dialog. Each 200 ms pump always runs to its end,
        // which gives the dialog time to appear and the chosen action time to start.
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
        // The firmware mark shows only after the page fetched through the proxy has been read, so
        // the check waits up to 5 s.
        assertTrue(AppStartTest.pump(() -> shown().contains(screen.getString(R.string.firmware_need_update)), 5000));
        // a device that another one names as its parent is kept
        CommHelper helper = CommHelper.getInstance();
        // Setting linkedNvId to 1 on device 2 makes device 2 name device 1 as its parent, so
        // deleting the switch is refused with the delete_parent_alert toast.
        helper.nvItems.get(helper.indexOfNvItem(3001, (short) 2)).linkedNvId = 1;
        menu("Living room:Switch", "Delete");
        assertEquals(screen.getString(R.string.delete_parent_alert), toast());
        // With the link reset to -1, the same delete gets to its Yes/No confirmation.
        helper.nvItems.get(helper.indexOfNvItem(3001, (short) 2)).linkedNvId = -1;
        menu("Living room:Switch", "Delete");
        assertTrue(click(dialog(), "Yes", false));
        assertTrue(AppStartTest.pump(() -> !shown().contains("Living room:Switch"), 5000));
        assertEquals(screen.getString(R.string.del_success), toast());
        // The switch was device 1. After the delete, the helper no longer finds it, and
        // HomeJobsTest.value also reports -1 for 3001/1.
        assertEquals(-1, helper.indexOfNvItem(3001, (short) 1));
        assertEquals(-1, HomeJobsTest.value(3001, 1));
        // a lock's menu offers its bind instead: the gateway's reply brings the code to type on the lock
        menu("Hall:Side door lock", "Lock bind");
        java.util.Map<Integer, Integer> codes = DevicePropertyJobsTest.standin("bindCodes");
        // The key packs gateway 3001 into the high 16 bits and 4 into the low ones: 3001 × 65536 +
        // 4 = 196673540.
        assertTrue(AppStartTest.pump(() -> codes.containsKey(3001 << 16 | 4), 5000));
        // The code is zero-padded to six digits, so 4217 would be shown as "004217".
        String code = String.format("%06d", codes.get(3001 << 16 | 4));
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(dialog()).contains(screen.getString(R.string.lock_input_checkcode, code)), 5000));
    }

    @Test
    public void addPlainDeviceWithNameAndRoom() throws Exception {
        open(3001);
        screen.findViewById(R.id.menu).performClick();
        AppStartTest.pump(() -> false, 200);
        // The first click picks the type in the "+" list. The second picks the brand of the same
        // name in the dialog that follows.
        assertTrue(click(dialog(), "Door sensor", false));
        AppStartTest.pump(() -> false, 200);
        assertTrue(click(dialog(), "Door sensor", false));
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.spinner_nv)).setText("Back door");
        ((TextView) add.findViewById(R.id.spinner_room)).setText("Bedroom");
        add.findViewById(R.id.button_name).performClick();
        assertTrue(AppStartTest.pump(() -> shown().contains("Bedroom:Back door"), 5000));
        // Locations are fixed-size byte arrays. trim() strips the padding, since both spaces and
        // NUL bytes count as whitespace for trim.
        assertEquals("Bedroom", new String(CommHelper.getInstance().findNvItem(3001, (short) 10).location).trim());
        assertTrue(backHome().contains("Back door"));
    }

    /** The home's texts once back there (MainActivity opened the gateways for result 1). */
    String backHome() throws Exception {
        // Gateways are reopened for result 1 and a result code of 0 is fed straight back.
        // MainActivity then handles its return from that screen and redraws the home, which the
        // 500 ms pump allows for.
        Intent gateways = new Intent(main, AddHostActivity.class);
        main.startActivityForResult(gateways, 1);
        shadowOf(main).receiveResult(gateways, 0, null);
        AppStartTest.pump(() -> false, 500);
        return AppStartTest.texts(main.getWindow().getDecorView());
    }

    /** The stand-in's first device (3001/1) as it holds it now. */
    static NvControlPoint held() {
        return ReflectionHelpers.<java.util.List<NvControlPoint>>getField(AppStartTest.server, "devices").get(0);
    }

    /** Types text into the latest dialog's edit field and confirms. */
    static void enter(String text) throws Exception {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText(text);
        // Confirm submits the field; the 200 ms pump lets the toast or the follow-up request
        // happen.
        assertTrue(click(dialog(), "Confirm", false));
        AppStartTest.pump(() -> false, 200);
    }

    @Test
    public void propertiesRenameGatewayAndDeviceMoveAndHideIt() throws Exception {
        open(3001);
        assertTrue(click(root(), "Home gateway", false));
        AppStartTest.pump(() -> false, 200);
        assertTrue(click(dialog(), "Gateway name", false));
        AppStartTest.pump(() -> false, 200);
        // An empty name is refused by the app with the empty_alert toast, and the same dialog
        // stays open for the next entry.
        enter("");
        assertEquals(screen.getString(R.string.empty_alert), toast());
        enter("Main gateway");
        assertTrue(AppStartTest.pump(() -> shown().contains("Main gateway"), 5000));
        assertEquals(screen.getString(R.string.edit_success), toast());
        assertEquals("Main gateway", new String(ReflectionHelpers.<java.util.List<GwCp>>getField(AppStartTest.server, "gateways").get(0).name).trim());
        ShadowDialog.getLatestDialog().dismiss();
        // The edit dialog is closed first. The entry before it in the shown list, the gateway
        // properties dialog, is closed next, so the device row can be clicked.
        ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2).dismiss();
        // the device: a new name (suggestions from DeviceLabels when the name lists can't be had)
        assertTrue(click(root(), "Living room:Switch", false));
        AppStartTest.pump(() -> false, 200);
        View props = dialog();
        assertTrue(click(props, "Device name", false));
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(dialog()).contains("Rename"), 5000));
        enter("Living room lamp \uD83D\uDCA1"); // 21 bytes: the bulb sign does not fit in 20 and goes whole
        assertTrue(AppStartTest.pump(() -> "Living room lamp".equals(new String(held().name).trim()), 5000));
        assertTrue(click(props, "Device name", false));
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(dialog()).contains("Rename"), 5000));
        enter("Desk lamp");
        assertTrue(AppStartTest.pump(() -> shown().contains("Living room:Desk lamp"), 5000));
        assertEquals("Desk lamp", new String(held().name).trim());
        // moved to another room; a child device names its parent instead
        CommHelper helper = CommHelper.getInstance();
        // Setting linkedNvId to 2 on device 1 makes it a child, so "Room name" is refused with a
        // toast that names the parent, "Ceiling light".
        helper.nvItems.get(helper.indexOfNvItem(3001, (short) 1)).linkedNvId = 2;
        assertTrue(click(props, "Room name", false));
        assertEquals(screen.getString(R.string.childnv_room_rename, "Ceiling light"), toast());
        helper.nvItems.get(helper.indexOfNvItem(3001, (short) 1)).linkedNvId = -1;
        assertTrue(click(props, "Room name", false));
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(dialog()).contains("Rename"), 5000));
        enter("Study");
        assertTrue(AppStartTest.pump(() -> shown().contains("Study:Desk lamp"), 5000));
        assertEquals("Study", new String(held().location).trim());
        // hidden on the home screen
        assertTrue(click(props, "Show on ui", false));
        AppStartTest.pump(() -> false, 200);
        assertTrue(click(dialog(), "No", false));
        assertTrue(AppStartTest.pump(() -> (held().flags & 0x2000000L) != 0, 5000));
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(props).contains("Show on ui | No"), 5000));
        String home = backHome();
        assertTrue(home, home.contains("Ceiling light") && !home.contains("Desk lamp"));
    }

    @Test
    public void firmwareUpdateEndsInTheNewVersion() throws Exception {
        open(3001);
        assertTrue(click(root(), "Home gateway", false));
        AppStartTest.pump(() -> false, 200);
        View props = dialog();
        assertTrue(click(props, "Firmware version", false));
        // The offer appears once the firmware page, fetched through the proxy, names a newer
        // version than the gateway reports.
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(dialog()).contains(screen.getString(R.string.get_new_firmware)), 5000));
        // Cancel leaves no progress on screen; the check asked again offers the update again
        assertTrue(click(dialog(), "Cancel", false));
        AppStartTest.pump(() -> false, 200);
        // Every dialog shown so far is checked, so no progress dialog may still be on screen, not
        // just the latest one.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.progress_view) != null));
        assertTrue(click(props, "Firmware version", false));
        assertTrue(AppStartTest.pump(() -> AppStartTest.texts(dialog()).contains(screen.getString(R.string.get_new_firmware)), 5000));
        assertTrue(click(dialog(), "Confirm", false));
        // the gateway is asked again 30 s after the update starts, its version 10 s after it answers
        for (int i = 0; i < 12 && !AppStartTest.texts(props).contains("Firmware version | 47"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            AppStartTest.pump(() -> false, 300);
        }
        assertEquals(screen.getString(R.string.update_success), toast());
        assertTrue(AppStartTest.texts(props).contains("Firmware version | 47"));
    }

    /** Opens "+", picks the type and the brand of that name; returns the add dialog. */
    Dialog pick(String type, String brand) throws Exception {
        open(3001);
        screen.findViewById(R.id.menu).performClick();
        AppStartTest.pump(() -> false, 200);
        assertTrue(click(dialog(), type, false));
        AppStartTest.pump(() -> false, 200);
        // A null brand skips the second list, for types that open their add dialog straight from
        // the type choice.
        if (brand != null) assertTrue(click(dialog(), brand, false));
        return ShadowDialog.getLatestDialog();
    }

    /** Names the new device in the add dialog, waits until it is listed and returns its id. */
    short name(Dialog add, String name, String room) throws Exception {
        ((TextView) add.findViewById(R.id.spinner_nv)).setText(name);
        ((TextView) add.findViewById(R.id.spinner_room)).setText(room);
        add.findViewById(R.id.button_name).performClick();
        assertTrue(AppStartTest.pump(() -> shown().contains(room + ":" + name), 5000));
        java.util.List<NvControlPoint> nvs = CommHelper.getInstance().nvItems;
        // The newest device is taken to be the last in the helper's list, so its id is the one the
        // app just created.
        return nvs.get(nvs.size() - 1).nvId;
    }

    /** The code records the stand-in keeps for device 3001/nvId. */
    static int codes(short nvId) {
        int n = 0;
        for (ExtendedPacket p : ReflectionHelpers.<java.util.List<ExtendedPacket>>getField(AppStartTest.server, "nvParas"))
            if (p.gwId == 3001 && p.nvId == nvId) n++;
        return n;
    }

    @Test
    public void addRfDeviceByLearningItsCode() throws Exception {
        Dialog add = pick("Motion sensor", "Motion sensor");
        short id = name(add, "Hall motion", "Hall");
        // Finish before the code is learned: the app asks (its Yes keeps the learn page)
        assertTrue(click(add.getWindow().getDecorView(), "Finish", false));
        AppStartTest.pump(() -> false, 200);
        assertTrue(AppStartTest.texts(dialog()).contains(screen.getString(R.string.no_para_whether_exit)));
        assertTrue(click(dialog(), "Yes", false));
        assertTrue(click(add.getWindow().getDecorView(), "Learn code", false));
        String saved = screen.getString(R.string.save_something_success, screen.getString(R.string.code));
        assertTrue(AppStartTest.pump(() -> saved.equals(toast()), 5000));
        // Learning writes exactly one code record for the new sensor.
        assertEquals(1, codes(id));
        assertTrue(click(add.getWindow().getDecorView(), "Finish", false));
        assertTrue(!add.isShowing() && backHome().contains("Hall motion"));
    }

    @Test
    public void addRfDeviceWithACustomCode() throws Exception {
        Dialog add = pick("Wireless switch", "Wireless switch");
        // the names offered are those of its type (9), not of its new id
        AutoCompleteTextView names = add.findViewById(R.id.spinner_nv);
        // The suggestion list fills in asynchronously, so the default name and its second entry
        // are read only once the adapter is set.
        assertTrue(AppStartTest.pump(() -> names.getAdapter() != null, 5000));
        assertEquals("Warner", names.getText().toString());
        assertEquals("Audible visual alarm", names.getAdapter().getItem(1));
        short id = name(add, "Garden light", "Garden");
        // the server makes a code for each key (On, Off); the row then needs no learning
        String relearn = screen.getString(R.string.empty_code_relearn);
        assertTrue(AppStartTest.pump(() -> codes(id) == 2 && !shown().contains(relearn), 5000));
        View finish = add.findViewById(R.id.button_next);
        // Finish starts disabled and is pressed only after the check box has been clicked.
        assertTrue(!finish.isEnabled());
        add.findViewById(R.id.check_box).performClick();
        finish.performClick();
        assertTrue(!add.isShowing() && backHome().contains("Garden light"));
    }

    @Test
    public void addCustomInfraredDeviceByLearningItsKeys() throws Exception {
        Dialog add = pick("Custom infrared", null);
        short id = name(add, "Old AC", "Bedroom");
        // the air conditioner's Off key, then its On key
        for (int key = 1; key <= 2; key++) {
            // From the second key on, button_nextone moves to the next key before the learn steps
            // repeat.
            if (key == 2) add.findViewById(R.id.button_nextone).performClick();
            add.findViewById(R.id.button_ac_next).performClick();
            add.findViewById(R.id.button_learn).performClick();
            final int n = key;
            assertTrue(AppStartTest.pump(() -> codes(id) == n, 5000));
        }
        add.findViewById(R.id.button_finish).performClick();
        assertTrue(AppStartTest.pump(() -> screen.getString(R.string.add_success).equals(toast()), 5000));
        // the stand-in keeps it with the learned keys (On, Off) as its main keys
        assertTrue(ReflectionHelpers.<java.util.List<NvControlPoint>>getField(AppStartTest.server, "devices").stream().anyMatch(nv ->
                nv.gwId == 3001 && nv.nvId == id && new String(nv.name).trim().equals("Old AC") && nv.mainCount == 2 && nv.aliases[1] == 2));
        assertTrue(shown().contains("Bedroom:Old AC"));
    }

    @Test
    public void addRs485DeviceAndScanAirConditionerUnits() throws Exception {
        pick("RS-485 device", null);
        // An RS-485 device is added without a naming step; success comes back as a toast with the
        // device's name.
        assertTrue(AppStartTest.pump(() -> "Fresh air Add success".equals(toast()), 5000));
        assertTrue(click(dialog(), "Finish", false));
        screen.findViewById(R.id.menu).performClick();
        AppStartTest.pump(() -> false, 200);
        assertTrue(click(dialog(), "RS-485 air conditioner", false));
        AppStartTest.pump(() -> false, 200);
        assertTrue(click(dialog(), "Scan", false));
        assertTrue(AppStartTest.pump(() -> "AC unit 2 Add success".equals(toast()), 5000));
        assertTrue(click(dialog(), "Finish", false));
        // the next fetch (refresh all on the home) lists them
        backHome();
        main.findViewById(R.id.navi_button_right).performClick();
        // Picks entry 4 of the home's popover list, which triggers the full refresh that the toast
        // below confirms.
        ReflectionHelpers.<ListView>getField(main.mPopover, "listView").performItemClick(null, 4, 4);
        assertTrue(AppStartTest.pump(() -> "Refresh success".equals(toast()), 8000));
        // A new activity is built so the list is read from the refreshed data instead of the one
        // opened earlier.
        screen = Robolectric.buildActivity(AddDeviceActivity.class, new Intent().putExtra("GW_ID", 3001)).setup().get();
        String t = shown();
        assertTrue(t, t.contains("Study:Fresh air") && t.contains("Bedroom:AC unit 1") && t.contains("Study:AC unit 2"));
    }
}
