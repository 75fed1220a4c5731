package com.calmelin.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.Frame;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.remotecontrol.ExtActivity.DisplayExtActivity;
import com.calmelin.widget.spinner.MaterialSpinner;
import com.quanma.smarthome.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** Device properties and the long-press menu on the owned gateway's seeded devices. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DevicePropertyJobsTest {
    /**
     * The helper owns the screen and main activity fields that root, shown, menu and toast read,
     * so every helper call works on whatever reopen last stored.
     */
    final AddDeviceJobsTest t = new AddDeviceJobsTest();

    @After
    public void stop() {
        t.stop();
    }

    /** The device screen opened anew, as the gateway list's row opens it. */
    void reopen() {
        // Replacing t.screen makes later helper calls act on the new screen, which must load the
        // device data again rather than keep it in memory.
        t.screen = Robolectric.buildActivity(AddDeviceActivity.class, new Intent().putExtra("GW_ID", 3001)).setup().get();
    }

    /** Taps a device row, then the entry (if any) of its property page, and returns the page. */
    View props(String row, String entry) throws Exception {
        // The row name is the failure message, so a missing row is named in the report.
        assertTrue(row, AddDeviceJobsTest.click(t.root(), row, false));
        // An always-false condition just runs the looper for 200 ms so the property dialog can
        // appear.
        AppStartTest.pump(() -> false, 200);
        View p = AddDeviceJobsTest.dialog();
        if (entry != null) {
            assertTrue(entry, AddDeviceJobsTest.click(p, entry, false));
            AppStartTest.pump(() -> false, 300);
        }
        return p;
    }

    static NvControlPoint held(int nvId) {
        return AppStartTest.server.device(3001, (short) nvId);
    }

    /** A field of the stand-in's property commands (PropertyCommands). */
    static <T> T standin(String field) {
        Map<Integer, ?> commands = ReflectionHelpers.getField(AppStartTest.server, "commands");
        return ReflectionHelpers.getField(commands.get(0xC8), field);
    }

    /** The newest open dialog showing the text. */
    static View showing(String text) throws Exception {
        // A one-slot array, because the lambda below cannot assign a local variable.
        View[] v = {null};
        AppStartTest.pump(() -> {
            // Every pass scans all shown dialogs and keeps the last one still showing the text; if
            // none appears within 5 s the method returns null.
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && AppStartTest.texts(d.getWindow().getDecorView()).contains(text)) v[0] = d.getWindow().getDecorView();
            return v[0] != null;
        }, 5000);
        return v[0];
    }

    /** volume step and the AC's outdoor / indoor unit ids: stored at the stand-in, shown when opened anew. */
    @Test
    public void volumeStepAndUnitIds() throws Exception {
        t.open(3001);
        props("Bedroom:TV", "Volume step length");
        assertTrue(AddDeviceJobsTest.click(AddDeviceJobsTest.dialog(), "07", false));
        // Picking "07" must store 6 in the 4-bit field (flags >> 27) & 15; the reopened page at
        // the end shows it back as 7.
        assertTrue(AppStartTest.pump(() -> (held(5).flags >> 27 & 15) == 6, 5000));
        View ac = props("Bedroom:AC unit", "Outdoor unit ID");
        assertTrue(AddDeviceJobsTest.click(AddDeviceJobsTest.dialog(), "05", false));
        // The picked "05" must appear as 5 in (flags >> 40) & 255; the indoor id below goes to
        // (flags >> 48) & 255 as 9.
        assertTrue(AppStartTest.pump(() -> (held(6).flags >> 40 & 255) == 5, 5000));
        AddDeviceJobsTest.click(ac, "Indoor unit ID", false);
        AppStartTest.pump(() -> false, 300);
        assertTrue(AddDeviceJobsTest.click(AddDeviceJobsTest.dialog(), "09", false));
        assertTrue(AppStartTest.pump(() -> (held(6).flags >> 48 & 255) == 9, 5000));
        reopen();
        assertTrue(AppStartTest.texts(props("Bedroom:TV", null)).contains("Volume step length | 7 | "));
        assertTrue(AppStartTest.texts(props("Bedroom:AC unit", null)).contains("Outdoor unit ID | 5 | Indoor unit ID | 9 | "));
    }

    /** the panel alarms only when away; a device's all-control mode. */
    @Test
    public void alarmTriggerAndAllControl() throws Exception {
        t.open(3001);
        props("Hall:Alarm panel", "Alarm trigger");
        assertTrue(AddDeviceJobsTest.click(AddDeviceJobsTest.dialog(), "Trigger home alarm", false));
        assertTrue(AddDeviceJobsTest.click(AddDeviceJobsTest.dialog(), "Confirm", false));
        // Confirming the home alarm trigger must set bit 0x10000 of the panel's flags.
        assertTrue(AppStartTest.pump(() -> (held(7).flags & 0x10000) != 0, 5000));
        props("Bedroom:RF switch", "Setting allcontrol");
        assertTrue(AddDeviceJobsTest.click(AddDeviceJobsTest.dialog(), "Allcontrol mode", false));
        assertTrue(AppStartTest.pump(() -> t.screen.getString(R.string.edit_success).equals(t.toast()), 5000));
        assertEquals(96, (int) DevicePropertyJobsTest.<Map<Integer, Integer>>standin("modes").get(3001 << 16 | 8));
        reopen();
        assertTrue(AppStartTest.texts(props("Hall:Alarm panel", null)).contains("Alarm trigger | Result leave alarm | "));
    }

    /** bind the lock: the stand-in's reply brings the 6-digit code to type on it; once bound, unbind it. */
    @Test
    public void lockBindWithCodeThenUnbind() throws Exception {
        t.open(3001);
        assertTrue(AppStartTest.texts(props("Hall:Side door lock", "Lock bind")).contains("Lock bind | Unbind | "));
        assertTrue(AddDeviceJobsTest.click(AddDeviceJobsTest.dialog(), "Yes", false));
        // The regex keeps only the six digits after "on the lock: "; (?s) lets .* cross the line
        // breaks in the joined texts.
        String code = AppStartTest.texts(showing("Enter this code on the lock: ")).replaceAll("(?s).*on the lock: (\\d{6}).*", "$1");
        assertEquals(Integer.parseInt(code), (int) DevicePropertyJobsTest.<Map<Integer, Integer>>standin("bindCodes").get(3001 << 16 | 4));
        AppStartTest.server.setValue(3001, (short) 4, 0x10000); // the code typed on the lock: it reports itself bound
        // Gives the lock's report time to reach the app before the screen is rebuilt.
        AppStartTest.pump(() -> false, 500);
        reopen();
        assertTrue(AppStartTest.texts(props("Hall:Side door lock", "Lock bind")).contains("Lock bind | Already bind | "));
        assertTrue(AddDeviceJobsTest.click(AddDeviceJobsTest.dialog(), "Yes", false));
        assertTrue(AppStartTest.pump(() -> t.screen.getString(R.string.remove_bind_success).equals(t.toast()), 5000));
        // Unbinding must clear device 4's value that the report above had set.
        assertEquals(0, held(4).value);
    }

    /** link a companion device (kept at the stand-in, ticked when the list is opened anew); clear a learned code (linking is then refused); relearn it. */
    @Test
    public void companionLinkClearAndRelearnCode() throws Exception {
        t.open(3001);
        t.menu("Bedroom:RF switch", "Set cs");
        assertTrue(AddDeviceJobsTest.click(showing("Bedroom:RF plug"), "Bedroom:RF plug", false));
        assertTrue(AppStartTest.pump(() -> t.screen.getString(R.string.add_cs_success).equals(t.toast()), 5000));
        ShadowDialog.getLatestDialog().dismiss();
        reopen();
        t.menu("Bedroom:RF switch", "Set cs");
        assertTrue(AppStartTest.pump(() -> ReflectionHelpers.<CheckNameAdapter>getField(t.screen, "mCsViewAdapter").getItems().get(0).checked, 5000));
        ShadowDialog.getLatestDialog().dismiss();
        t.menu("Bedroom:RF switch", "Device clear code");
        assertTrue(AddDeviceJobsTest.click(AddDeviceJobsTest.dialog(), "Yes", false));
        assertTrue(AppStartTest.pump(() -> t.shown().contains("Bedroom:RF switch | Empty code relearn"), 5000));
        reopen();
        assertTrue(t.shown().contains("Bedroom:RF switch | Empty code relearn"));
        t.menu("Bedroom:RF switch", "Set cs");
        // No pump: linking a device whose code was cleared is refused at once with a toast.
        assertEquals(t.screen.getString(R.string.error_empty_code), t.toast());
        // relearn it: the gateway stand-in reports the key the user presses
        t.menu("Bedroom:RF switch", "Device learing code");
        showing("Learn the On code").findViewById(R.id.button_learn_0).performClick();
        assertTrue(AppStartTest.pump(() -> "Code saved".equals(t.toast()), 5000));
        // Relearning must leave exactly one stored code entry for gateway 3001 device 8, not a
        // second copy.
        assertEquals(1, ReflectionHelpers.<List<ExtendedPacket>>getField(AppStartTest.server, "nvParas").stream().filter(p -> p.gwId == 3001 && p.nvId == 8).count());
        reopen();
        // Once relearned, the row shows its linked companion again in place of the empty-code
        // hint.
        assertTrue(t.shown().contains("Bedroom:RF switch | Bedroom:RF plug"));
    }

    static void pick(View page, int spinner, int item) {
        MaterialSpinner sp = page.findViewById(spinner);
        sp.performClick();
        // Calls the spinner's item handler directly with the index as both position and id, with
        // no parent or view.
        sp.onItemClick(null, null, item, item);
    }

    static Frame heldSettings() {
        Frame f = new Frame();
        // Parses a fresh Frame each call from the first gateway's stored block at offset 0, so a
        // poll sees every new save.
        f.parse(ReflectionHelpers.<List<GwCp>>getField(AppStartTest.server, "gateways").get(0).nvBlock, 0);
        return f;
    }

    /** security settings: an alarm phone with a picked country, delay, disarm password, alarm output; saved and read back; the panel's key 104 opens the same dialog. */
    @Test
    public void securitySettingsSavedAndReadBack() throws Exception {
        t.open(3001);
        props("Hall:Alarm panel", "Security setting");
        View page = showing("Alarm phones");
        RecyclerView phones = page.findViewById(R.id.recyclerview_phone);
        // Child 1 is the second phone row; the first holds the seeded phone shown on read-back.
        PhoneAdapter.PhoneHolder row = (PhoneAdapter.PhoneHolder) phones.getChildViewHolder(phones.getChildAt(1));
        row.codeView.performClick();
        AppStartTest.pump(() -> false, 300);
        DialogFragment picker = (DialogFragment) t.screen.getSupportFragmentManager().findFragmentByTag("country");
        ((TextView) picker.getView().findViewById(R.id.et_search)).setText("kingdom"); // the English name the list shows
        AppStartTest.pump(() -> false, 300);
        assertTrue(AppStartTest.texts(picker.getView()).contains("United Kingdom"));
        assertTrue(AddDeviceJobsTest.click(picker.getView(), "United Kingdom", false));
        row.phoneInput.setText("7700900123");
        row.callCheck.performClick();
        pick(page, R.id.spinner_delay, 3);
        pick(page, R.id.spinner_AlarmOut0, 1);
        ((TextView) page.findViewById(R.id.edit_disarm)).setText("6543");
        page.findViewById(R.id.menu).performClick();
        // No pump: a 4-digit disarm password is refused at once with the hint toast, and the
        // 6-digit one below is accepted.
        assertEquals(t.screen.getString(R.string.password_set_hint), t.toast());
        ((TextView) page.findViewById(R.id.edit_disarm)).setText("654321");
        page.findViewById(R.id.menu).performClick();
        assertTrue(AppStartTest.pump(() -> t.screen.getString(R.string.edit_success).equals(t.toast()), 5000));
        AppStartTest.pump(() -> false, 300);
        assertTrue(t.shown().contains("Hall:Alarm panel")); // the device's row keeps its name, not the gateway's
        Frame f = heldSettings();
        // The stored token joins country code and number with a dash; trim drops trailing spaces
        // or NUL bytes.
        assertEquals("44-7700900123", new String(f.blocks[1].token).trim());
        // Delay pick 3 is stored as version 15 (shown as "15Second"), the password as counter, and
        // the alarm output pick in records[0].
        assertTrue(f.blocks[1].major == 1 && f.version == 15 && f.counter == 654321 && f.records[0].value == 3001 && f.records[0].version == 1);
        reopen();
        props("Hall:Alarm panel", "Security setting");
        String shown = AppStartTest.texts(showing("Alarm phones"));
        assertTrue(shown, shown.contains("13900000002 | Call | SMS | 44 | 7700900123 | ") && shown.contains("15Second | 654321 | ") && shown.contains("Living room . Switch"));
        // the panel's key 104 on the home's panel screen
        DisplayExtActivity ext = SecurityJobsTest.open(t.main, 3001, (short) 7);
        SecurityJobsTest.key(ext, 104);
        page = showing("Alarm phones");
        pick(page, R.id.spinner_delay, 2);
        page.findViewById(R.id.menu).performClick();
        // Delay pick 2 must be saved as version 10, which shows that this second dialog saves as
        // the first one did.
        assertTrue(AppStartTest.pump(() -> heldSettings().version == 10, 5000));
    }
}
