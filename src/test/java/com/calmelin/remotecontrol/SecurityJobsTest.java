package com.calmelin.remotecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.calmelin.remotecontrol.HomeJobsTest.value;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.ndk.CommEncrypt;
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

import standin.server.LockCommands;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The security panel, lock and sensor jobs, from the home's panel cell. */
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

    /** Taps the panel's icon of the given key as a finger does: down and up at its centre on the window. */
    static void key(DisplayExtActivity ext, int key) {
        shadowOf(Looper.getMainLooper()).idle(); // the window laid out
        int[] at = new int[2];
        ext.findViewById(R.id.cell_layout).getLocationInWindow(at);
        for (IconInfo icon : ReflectionHelpers.<List<IconInfo>>getField(ext, "mIconList"))
            if (icon.typeId == key) {
                touch(ext.getWindow().getDecorView(), at[0] + icon.x + icon.width / 2f, at[1] + icon.y + icon.height / 2f);
                return;
            }
    }

    /** arm / disarm from the panel's keys; alarm records with load-more. */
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
        loadMore(ext); // the last page ends the list
        assertTrue(AppStartTest.pump(() -> records(ext) == 27, 3000));
        assertEquals(ext.getString(R.string.fetch_over), ShadowToast.getTextOfLatestToast());
    }

    /** the panel lists its sensors; a tap on one shows its recent periods, triggered or not. */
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
        Dialog d = ShadowDialog.getLatestDialog(); // the tamper state has its row, the power state its own
        assertEquals("Tamper normal", ((TextView) d.findViewById(R.id.txt_tamper)).getText().toString());
        assertEquals("Power off", ((TextView) d.findViewById(R.id.txt_power)).getText().toString());
    }

    /** The lock settings (key 21) of the owned gateway's lock 3001/4. */
    static Dialog settings() throws Exception {
        DisplayExtActivity ext = open(AppStartTest.home(), 3001, (short) 4);
        assertTrue(AppStartTest.pump(() -> CommHelper.getInstance().gatewayStates.get(0).online, 5000));
        key(ext, 21);
        return ShadowDialog.getLatestDialog();
    }

    /** The stand-in lock's users of a kind (0 fingerprints, 1 cards, 2 passwords, 3 app accounts) as their records. */
    static List<byte[]> users(int kind) {
        Object lock = ReflectionHelpers.<Map<Integer, ?>>getField(ReflectionHelpers.<Map<?, ?>>getStaticField(LockCommands.class, "OF")
                .get(AppStartTest.server), "locks").get(3001 << 16 | 4);
        return ReflectionHelpers.<List<List<byte[]>>>getField(lock, "users").get(kind);
    }

    static String held(int kind) {
        StringBuilder sb = new StringBuilder();
        for (byte[] u : users(kind)) sb.append(new String(u, kind < 2 ? 4 : 3, 20).trim()).append(";");
        return sb.toString();
    }

    static String shown() {
        return AppStartTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The list of a dialog, laid out. */
    static RecyclerView list(Dialog d) {
        RecyclerView rv = d.findViewById(R.id.recycler_view);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    static View row(Dialog d, int i) {
        return list(d).findViewHolderForAdapterPosition(i).itemView;
    }

    /** Types a name into the latest dialog's name field and confirms. */
    static void name(String name) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_name)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
    }

    /**
     * fingerprints, cards: each list from the stand-in's lock; one added (the lock reads it at once and reports it),
     * renamed, the first deleted; an empty name is refused.
     */
    @Test
    public void lockFingerprintsAndCards() throws Exception {
        Dialog settings = settings();
        String[] entry = {"Finger manage", "Card manage"}, seeded = {"Finger 1", "Card 1"}, info = {"NormalType | ", ""};
        for (int kind = 0; kind < 2; kind++) {
            final int k = kind;
            HomeJobsTest.click(settings, entry[k]);
            assertTrue(AppStartTest.pump(() -> shown().equals(entry[k] + " | 1. | " + seeded[k] + " | "), 3000));
            Dialog list = ShadowDialog.getLatestDialog();
            list.findViewById(R.id.menu).performClick();
            name("");
            assertEquals("Username invalid", ShadowToast.getTextOfLatestToast());
            name("New");
            assertTrue(HomeJobsTest.toast("Add success"));
            row(list, 1).performClick();
            name("Renamed");
            assertTrue(HomeJobsTest.toast("Edit success"));
            assertEquals(seeded[k] + ";Renamed;", held(k));
            row(list, 0).performLongClick();
            GatewayJobsTest.tap("Delete");
            GatewayJobsTest.tap("Yes");
            assertTrue(HomeJobsTest.toast("Del success"));
            assertEquals("Renamed;", held(k));
            assertEquals("2. | Renamed | " + info[k], AppStartTest.texts(list(list)));
            list.findViewById(R.id.goback).performClick();
        }
    }

    /** a password valid in a window (the offered one, now to a day later), then changed to a count of uses; five digits are refused. */
    @Test
    public void lockPasswords() throws Exception {
        HomeJobsTest.click(settings(), "Password manage");
        assertTrue(AppStartTest.pump(() -> shown().equals("Password manage | 1. | Password 1 | "), 3000));
        Dialog list = ShadowDialog.getLatestDialog();
        list.findViewById(R.id.menu).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.check_temp1).performClick();
        TextView pw = edit.findViewById(R.id.edit_password);
        assertEquals(6, pw.getText().length());
        pw.setText("65432");
        edit.findViewById(R.id.button_confirm).performClick();
        assertEquals("Password invalid", ShadowToast.getTextOfLatestToast());
        pw.setText("654321");
        String from = ((TextView) edit.findViewById(R.id.button_start)).getText().toString();
        edit.findViewById(R.id.button_confirm).performClick();
        assertTrue(HomeJobsTest.toast("Add success"));
        byte[] u = users(2).get(1), digits = new byte[3];
        CommEncrypt.LockPwDecode(digits, Arrays.copyOfRange(u, 24, 33));
        assertArrayEquals(new byte[]{65, 43, 21}, digits);
        assertEquals(1, u[23]);
        assertEquals(Integer.parseInt(from.substring(8, 10)), u[35]);
        assertTrue(AppStartTest.texts(list(list)).startsWith("1. | Password 1 | 2. | Password2 | " + from + "\r\n~"));
        row(list, 1).performClick();
        edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.check_temp2).performClick();
        ((TextView) edit.findViewById(R.id.button_unlock_times)).setText("3");
        edit.findViewById(R.id.button_confirm).performClick();
        assertTrue(HomeJobsTest.toast("Edit success"));
        assertEquals(2, users(2).get(1)[23]);
        assertEquals(3, users(2).get(1)[45]);
        assertTrue(AppStartTest.texts(list(list)).endsWith(", 3 uses | "));
    }

    /** the gateway's members, ticked where the lock has their app account; tick one (link), rename a link, untick (unlink). */
    @Test
    public void lockAppAccounts() throws Exception {
        HomeJobsTest.click(settings(), "Appuser manage");
        assertTrue(AppStartTest.pump(() -> shown().equals("Appuser manage | 13900000001 | Remote unlock 1 | 13800000001 | 13800000002 | "), 3000));
        Dialog list = ShadowDialog.getLatestDialog();
        row(list, 1).findViewById(R.id.checkview).performClick();
        name("Guest");
        assertTrue(HomeJobsTest.toast("Add success"));
        row(list, 0).performClick();
        name("Owner");
        assertTrue(HomeJobsTest.toast("Edit success"));
        assertEquals("Owner;Guest;", held(3));
        row(list, 0).findViewById(R.id.checkview).performClick();
        assertTrue(HomeJobsTest.toast("Del success"));
        assertEquals("Guest;", held(3));
        assertEquals("13900000001 | 13800000001 | Guest | 13800000002 | ", AppStartTest.texts(list(list)));
    }

    /** on a lock with more app accounts than one page holds: the owner's account on the first page stays ticked. */
    @Test
    public void lockAppAccountsOfSeveralPages() throws Exception {
        Dialog settings = settings();
        String all = "Appuser manage | 13900000001 | Remote unlock 1 | 13800000001 | 13800000002 | ";
        HomeJobsTest.click(settings, "Appuser manage");
        assertTrue(AppStartTest.pump(() -> shown().equals(all), 3000));
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.goback).performClick();
        for (int i = 0; i < 20; i++) users(3).add(new byte[37]); // accounts of no member, after the owner's
        HomeJobsTest.click(settings, "Appuser manage");
        assertTrue(AppStartTest.pump(() -> ShadowDialog.getLatestDialog() != first && shown().equals(all), 3000));
    }

    /**
     * open: the lock's random number, the encoded password; the lock opens for a linked app account only (this account
     * is linked on 3001/4, not on the shared 3002/2). Then the lock's log, newest first, with load-more.
     */
    @Test
    public void lockOpensAndLogsIt() throws Exception {
        MainActivity main = AppStartTest.home();
        assertTrue(AppStartTest.pump(() -> CommHelper.getInstance().gatewayStates.get(0).online && CommHelper.getInstance().gatewayStates.get(1).online, 5000));
        key(open(main, 3002, (short) 2), 20);
        assertTrue(HomeJobsTest.toast("No permission"));
        DisplayExtActivity ext = open(main, 3001, (short) 4);
        key(ext, 20);
        assertTrue(HomeJobsTest.toast("Lock open success"));
        key(ext, 21);
        HomeJobsTest.click(ShadowDialog.getLatestDialog(), "Lock record");
        assertTrue(AppStartTest.pump(() -> records(ext) == 20, 3000));
        assertTrue(shown().matches("Lock record \\| 1\\. \\| .* \\| Remote unlock 1:Lock open Successfully \\| 2\\. .*"));
        loadMore(ext);
        assertTrue(AppStartTest.pump(() -> records(ext) == 26, 3000));
        assertEquals("Fetch over", ShadowToast.getTextOfLatestToast());
    }

    /** Load-more: a drag upwards at the end of the record list. */
    static void loadMore(DisplayExtActivity ext) {
        View list = ReflectionHelpers.getField(ext, "mSmartRefreshLayout");
        ((ViewGroup) list).getChildAt(0).scrollBy(0, 100000);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
    }

    static int records(DisplayExtActivity ext) {
        RecyclerView.Adapter a = ReflectionHelpers.getField(ext, "mIndexNameInfoAdapter");
        return a == null ? 0 : a.getItemCount();
    }
}
