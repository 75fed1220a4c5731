/*
 * Drives MainActivity's home screen from a full app start against AppStartTest's local server.
 * Tests cover live device state, taps that command devices, drag reordering, offline gateways,
 * scenes, alarms while the app is in the background, the voice assistant dialogs, help and
 * feedback mail. A tall screen qualifier keeps every cell laid out so that views can be found by
 * their text. page switches the ViewPager, cell finds a cell by text, tap presses a node the way a
 * finger would and value reads a device straight from the server; find and click walk view trees
 * by text, and GatewayJobsTest reuses find. Waits go through AppStartTest.pump, and @After shuts
 * everything down between tests.
 */
package com.calmelin.remotecontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.remotecontrol.ExtActivity.DisplayExtActivity;
import com.calmelin.remotecontrol.ExtActivity.InfraredExtActivity;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.SoundVibrator;
import com.calmelin.widget.dragview.DragRecyclerView;
import com.quanma.smarthome.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.calmelin.communicator.parameters.CheckUserInfo;
import com.calmelin.parameters.CellInfo;

import standin.server.StatusCommands;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


/** Home screen jobs driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp") // every cell of the home on screen
public class HomeJobsTest {
    /**
     * Runs after each test, including a failed one, so the next home() starts from nothing.
     */
    @After
    public void stop() {
        AppStartTest.shutdown();
    }

    /**
     * The 300 ms pump lets the pager create and lay out the chosen page before that fragment's
     * view is read.
     */
    static RecyclerView page(MainActivity main, int i) throws Exception {
        ViewPager pager = ReflectionHelpers.getField(main, "mViewPager");
        pager.setCurrentItem(i);
        AppStartTest.pump(() -> false, 300);
        return ((MyViewPagerAdapter) pager.getAdapter()).mPageFragments.get(i).getView().findViewById(R.id.drag_scroll_content);
    }

    /**
     * Searches only the children laid out now and returns null when none match; the text must
     * contain name followed by " |", as texts() joins them.
     */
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
        // n == 0 picks the main node; n >= 1 picks nodeViews entry n - 1, so n == 1 is the first
        // icon.
        View node = n == 0 ? c.nodeView : c.nodeViews.get(n - 1);
        // Centre of the node in cell coordinates; for example a node at x 100 with width 40 gives
        // x 120.
        float x = node.getX() + node.getWidth() / 2f, y = node.getY() + node.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Inside the cell's width, the touch goes to the list in list coordinates, with the cell's
        // offset added; beyond it, the listener gets cell-relative coordinates.
        if (x < c.itemView.getWidth()) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.itemView.getX() + x, c.itemView.getY() + y, 0));
            // UP follows DOWN by 50 ms, a short press.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.itemView.getX() + x, c.itemView.getY() + y, 0));
        } else {
            ReflectionHelpers.<DragRecyclerView.DragListener>getField(list, "mListener").onItemClick(c, (int) x, (int) y);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // no double tap
        Thread.sleep(300); // the fragment ignores taps under 300 ms apart
    }

    static long value(int gwId, int nvId) {
        // Reads the value held by the server, not the app's copy.
        com.calmelin.communicator.packet.NvControlPoint nv = AppStartTest.server.device(gwId, (short) nvId);
        return nv == null ? -1 : nv.value; // -1: the stand-in holds no such device
    }

    /**
     * Polls up to 3000 ms for the list's joined texts to contain the given run.
     */
    static boolean shows(RecyclerView list, String texts) throws Exception {
        return AppStartTest.pump(() -> AppStartTest.texts(list).contains(texts), 3000);
    }

    /** tabs with live state, icon taps, body taps toggle a switch. */
    @Test
    public void homeTabsShowLiveStateAndTapsCommandDevices() throws Exception {
        MainActivity main = AppStartTest.home();
        // Tab titles in order, each followed by " | ".
        assertTrue(AppStartTest.texts(main.getWindow().getDecorView()).contains("All | Mcmd | Camera | Living room | Bedroom | Hall | "));
        RecyclerView all = page(main, 0);
        // Page 0 lists every cell as name, state and room, in this order.
        assertTrue(shows(all, "Switch | Off | Living room | Ceiling light | On | Living room | Air conditioner | Off | Bedroom | Side door lock | Closed  | Hall | Alarm panel | Disarmed | Hall | Security panel | Disarmed | Hall | "));
        // A value change made only at the server has to update the cell without any tap.
        AppStartTest.server.setValue(3001, (short) 2, 0);
        assertTrue(shows(all, "Ceiling light | Off |"));
        // Page 3 is the Living room tab and holds only that room's cells.
        assertEquals("Switch | Off | Living room | Ceiling light | Off | Living room | ", AppStartTest.texts(page(main, 3)));
        assertEquals("Good night | ", AppStartTest.texts(page(main, 1)));
        // the "On" icon, then the "Off" icon
        all = page(main, 0);
        tap(all, cell(all, "Switch"), 1);
        assertTrue(shows(all, "Switch | On |"));
        // Device 1 on gateway 3001 reads 1 at the server after the first icon and 0 after the
        // second.
        assertEquals(1, value(3001, 1));
        tap(all, cell(all, "Switch"), 2);
        assertTrue(shows(all, "Switch | Off |"));
        assertEquals(0, value(3001, 1));
        // the cell body toggles
        tap(all, cell(all, "Switch"), 0);
        assertTrue(shows(all, "Switch | On |"));
        tap(all, cell(all, "Switch"), 0);
        assertTrue(shows(all, "Switch | Off |"));
        assertEquals(0, value(3001, 1));
        // a device with a panel opens it; back rebinds the home
        tap(all, cell(all, "Air conditioner"), 0);
        Intent panel = shadowOf(main).getNextStartedActivity();
        assertEquals(InfraredExtActivity.class.getName(), panel.getComponent().getClassName());
        // Sums an int extra and a short extra, so the check passes whichever type the app used;
        // the absent one reads 0.
        assertEquals(3, panel.getIntExtra("NvId", 0) + panel.getShortExtra("NvId", (short) 0));
        tap(all, cell(all, "Security panel"), 0);
        panel = shadowOf(main).getNextStartedActivity();
        assertEquals(DisplayExtActivity.class.getName(), panel.getComponent().getClassName());
        Activity ext = Robolectric.buildActivity(DisplayExtActivity.class, panel).setup().get();
        // Back finishes the panel, and its result is fed to main by hand.
        ext.onBackPressed();
        shadowOf(main).receiveResult(panel, shadowOf(ext).getResultCode(), shadowOf(ext).getResultIntent());
        assertTrue(shows(page(main, 0), "Switch | Off | Living room | "));
        // hold the first cell and drag it onto the second
        all = page(main, 0);
        // Drags from the first child onto the second.
        View from = all.getChildAt(0), to = all.getChildAt(1);
        long t = SystemClock.uptimeMillis();
        float x = from.getX() + from.getWidth() / 2f, y = from.getY() + from.getHeight() / 2f;
        all.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holds still for 700 ms so the press becomes the long press that starts a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        for (int i = 1; i <= 12; i++) { // a little past the target, as a drop needs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Step i moves i tenths of the distance, so steps 11 and 12 overshoot; for example, a
            // 300 px gap reaches 360 px at step 12.
            all.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (to.getX() - from.getX()) * i / 10, y + (to.getY() - from.getY()) * i / 10, 0));
        }
        // Released exactly at the target's offset.
        all.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + to.getX() - from.getX(), y + to.getY() - from.getY(), 0));
        // The two cells have swapped places.
        assertTrue(shows(all, "Ceiling light | Off | Living room | Switch | Off | "));
        CommHelper.getInstance().loadNvControlList(); // what the next start reads
        // The stored order now begins with the moved cell.
        assertEquals("Ceiling light", CommonUtils.fromNullTerminated(CommHelper.getInstance().nvItems.get(0).name));
    }

    /** a gateway gone offline: after an unlock the app learns it, greys its cells and a tap gives the offline message. */
    @Test
    public void offlineGatewayIsGreyedAndTapsSayOffline() throws Exception {
        MainActivity main = AppStartTest.home();
        // Marks gateway 3002 offline at the server only; the app has to learn it through the
        // screen-off and unlock broadcasts below.
        StatusCommands.setOnline(AppStartTest.server, 3002, false);
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // 2500 ms pass with the screen off before the unlock broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        main.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        RecyclerView all = page(main, 0);
        assertTrue(shows(all, "Security panel | Gateway offline | Hall | Front door lock | Gateway offline | Hall | "));
        ViewPager pager = ReflectionHelpers.getField(main, "mViewPager");
        // Index 5 in the first page's cell list is the Security panel; it is checked as data,
        // disabled and with its two icon names.
        CellInfo panel = ((MyViewPagerAdapter) pager.getAdapter()).mPageFragments.get(0).mCellList.get(5);
        assertEquals("false ab6_arm_3 ab7_disarm_3", panel.enabled + " " + panel.icons.get(0).imageName + " " + panel.icons.get(1).imageName);
        // The cell's message colour must be exactly this ARGB value.
        assertEquals(0xff343434, cell(all, "Security panel").msgView.getCurrentTextColor());
        // A tap on icon 1 of the disabled cell must still bring the toast, within 8000 ms.
        tap(all, cell(all, "Security panel"), 1);
        assertTrue(AppStartTest.pump(() -> "Gateway offline".equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    /** a scene's steps reach the stand-in in order; refresh all shows a change made at the stand-in. */
    @Test
    public void sceneRunsItsStepsAndRefreshFetchesAgain() throws Exception {
        MainActivity main = AppStartTest.home();
        RecyclerView scenes = page(main, 1);
        // Icon 1 of the scene cell runs the scene.
        tap(scenes, cell(scenes, "Good night"), 1);
        // Order check: device 2 of 3001 reaches 0 while device 1 of 3002 still reads 0, and only
        // afterwards does that device become 1.
        assertTrue(AppStartTest.pump(() -> value(3001, 2) == 0, 4000));
        assertEquals(0, value(3002, 1));
        assertTrue(AppStartTest.pump(() -> value(3002, 1) == 1, 4000));
        // Icon 2 of the scene, after which the helper's mcmdSource reads -1.
        tap(scenes, cell(scenes, "Good night"), 2);
        assertEquals(-1, CommHelper.getInstance().mcmdSource);

        // Renames device 1 at the server in place: 9 letters plus a NUL, 10 bytes.
        System.arraycopy("Desk lamp\0".getBytes(), 0, AppStartTest.server.device(3001, (short) 1).name, 0, 10);
        main.findViewById(R.id.navi_button_right).performClick();
        ListView menu = ReflectionHelpers.getField(main.mPopover, "listView");
        // Popover item 4 refreshes everything from the server.
        menu.performItemClick(null, 4, 4);
        assertTrue(AppStartTest.pump(() -> "Refresh success".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertTrue(shows(page(main, 0), "Desk lamp | "));

        // with the app in the background the lock reports an alarm (low byte 3)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the host decodes no sound
        AppStartTest.server.setValue(3002, (short) 2, 3);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, within 4000 ms.
        assertTrue(AppStartTest.pump(() -> shadowOf(nm).size() == 1, 4000));
        assertTrue(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(SoundVibrator.getInstance(main).isPlaying()); // alarm_6.mp3 from the assets
        assertTrue(AppStartTest.pump(() -> main.getSharedPreferences("WarnInfo", 0).getInt("3002_2", 0) == 1, 2000)); // written after the notification
        android.app.Notification alarm = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Lock-alarm ", shadowOf(alarm).getContentText()); // the lock's expression alias
        // The notification's PendingIntent is sent as a tap would send it; the started activity is
        // then recorded on the application, not on main.
        alarm.contentIntent.send(); // the user taps it
        Intent open = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(DisplayExtActivity.class.getName(), open.getComponent().getClassName());
        DisplayExtActivity ext = Robolectric.buildActivity(DisplayExtActivity.class, open).setup().get();
        // The text that AppStartTest.show returns for Alarm in the panel must include the lock's
        // row.
        assertTrue(AppStartTest.show("Alarm", ext).contains("| Front door lock | Lock-alarm |"));
    }

    /** The view under root whose text is text (the row of a list, a button), or null. */
    static View find(View root, String text) {
        // Depth first, a view before its children, and the first match wins; the whole text must
        // be equal, not just contained.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        // The loop condition doubles as the ViewGroup check, so a leaf ends the recursion.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Unlike GatewayJobsTest.tap, this climbs to the nearest clickable view, not the nearest one
     * with a listener, and it searches the given dialog.
     */
    static void click(Dialog d, String text) throws Exception {
        View v = find(d.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        AppStartTest.pump(() -> false, 300);
    }

    /**
     * Compares only the latest toast, so an earlier toast with the same text does not count.
     */
    static boolean toast(String text) throws Exception {
        return AppStartTest.pump(() -> text.equals(ShadowToast.getTextOfLatestToast()), 4000);
    }

    /**
     * Opens the home popover and clicks the given position, passing the position as the id as
     * well.
     */
    static void menu(MainActivity main, int item) {
        main.findViewById(R.id.navi_button_right).performClick();
        ReflectionHelpers.<ListView>getField(main.mPopover, "listView").performItemClick(null, item, item);
    }

    /** the stand-in's assistants, ticking links and unlinks devices there and Next pushes them; help. */
    @Test
    public void voiceAssistantLinksDevicesAndHelpOpens() throws Exception {
        MainActivity main = AppStartTest.home();
        // Item 1 opens the voice assistant list, loaded from the server.
        menu(main, 1);
        assertTrue(AppStartTest.pump(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Xiao Ai") != null, 4000));
        Dialog assistants = ShadowDialog.getLatestDialog();
        click(assistants, "Xiao Ai");
        assertTrue(toast("Under development"));
        click(assistants, "Tmall Genie");
        // The second entry opens a new device dialog; the wait ends once the latest dialog is no
        // longer the assistant list.
        assertTrue(AppStartTest.pump(() -> ShadowDialog.getLatestDialog() != assistants, 4000));
        Dialog devices = ShadowDialog.getLatestDialog();
        assertNotNull(find(devices.getWindow().getDecorView(), "Ceiling light"));
        // Security panel is not offered in this list.
        assertNull(find(devices.getWindow().getDecorView(), "Security panel"));
        // Each tick goes to the server at once: Switch added, light added, Switch removed again.
        click(devices, "Switch");
        assertTrue(toast("Add success"));
        click(devices, "Ceiling light");
        assertTrue(toast("Add success"));
        click(devices, "Switch");
        assertTrue(toast("Del success"));
        click(devices, "Next");
        // Next opens a confirmation dialog.
        assertTrue(AppStartTest.pump(() -> ShadowDialog.getLatestDialog() != devices, 2000));
        click(ShadowDialog.getLatestDialog(), "Confirm");
        // Confirming closes the devices dialog as well.
        assertTrue(AppStartTest.pump(() -> !devices.isShowing(), 4000));
        // back on the assistants, the list comes again from the stand-in: the light alone is linked
        click(assistants, "Tmall Genie");
        // The adapter field is set once the list arrives from the server.
        assertTrue(AppStartTest.pump(() -> ReflectionHelpers.getField(main, "mVoiceNvAdapter") != null, 4000));
        String linked = "";
        // Joins each row as name=checked.
        for (CheckUserInfo row : ReflectionHelpers.<CheckNameAdapter>getField(main, "mVoiceNvAdapter").getItems()) linked += row.name + "=" + row.checked + " ";
        assertEquals("Switch=false Ceiling light=true ", linked);

        // Item 5 opens help in WebViewConfirmActivity.
        menu(main, 5);
        Intent help = shadowOf(main).getNextStartedActivity();
        WebViewConfirmActivity page = Robolectric.buildActivity(WebViewConfirmActivity.class, help).setup().get();
        WebView web = ReflectionHelpers.getField(page, "mWebView");
        assertEquals(main.getString(R.string.help_url), shadowOf(web).getLastLoadedUrl());

        // feedback with a picked image, mailed to the SMTP server the setting names
        int port;
        // Port 0 makes the OS pick a free port; the socket closes at the end of the try, so the
        // port is free but nothing listens on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // no server on the port yet: the refused send says it failed
        main.getSharedPreferences("ServerSetting", 0).edit().putString("MailHost", "127.0.0.1").putString("MailPort", "" + port).commit();
        // The navigation drawer's feedback entry, found by its string and climbed to its clickable
        // parent.
        View navi = find(ReflectionHelpers.getField(main, "mNavigationView"), main.getString(R.string.feedback));
        while (!navi.isClickable()) navi = (View) navi.getParent();
        navi.performClick();
        Dialog refused = ShadowDialog.getLatestDialog();
        ((TextView) refused.findViewById(R.id.edit_feedback)).setText("The hall light is slow");
        ((TextView) refused.findViewById(R.id.edit_email)).setText("user@mail.example");
        refused.findViewById(R.id.button_confirm).performClick();
        // Up to 10 s for the send_failed toast.
        assertTrue(AppStartTest.pump(() -> main.getString(R.string.send_failed).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // GreenMail runs on a class loader of its own: in the sandbox it would share javax.mail's default session,
        // which the app's signed-in sender holds, and be refused it
        List<URL> jars = new ArrayList<>();
        // Every classpath entry goes to the new loader; its parent is the platform loader, so
        // Robolectric's sandbox classes are not visible through it.
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) jars.add(new File(p).toURI().toURL());
        ClassLoader own = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        Class<?> setup = own.loadClass("com.icegreen.greenmail.util.ServerSetup"), gm = own.loadClass("com.icegreen.greenmail.util.GreenMail");
        // Builds GreenMail with a ServerSetup of port, host and smtp, entirely through reflection
        // because these classes come from the separate loader.
        Object mail = gm.getConstructor(setup).newInstance(setup.getConstructor(int.class, String.class, String.class).newInstance(port, "127.0.0.1", "smtp"));
        ClassLoader sandbox = Thread.currentThread().getContextClassLoader();
        // The context loader is swapped only around start and restored right after, so the test
        // thread keeps the sandbox loader.
        Thread.currentThread().setContextClassLoader(own); // its server threads look up mail providers there
        gm.getMethod("start").invoke(mail);
        Thread.currentThread().setContextClassLoader(sandbox);
        // Adds a user account to the GreenMail server.
        gm.getMethod("setUser", String.class, String.class).invoke(mail, "feedback-sender@mail.example", "SMTP_PASSWORD_PLACEHOLDER");
        try {
            // The settings are written again before the second send.
            main.getSharedPreferences("ServerSetting", 0).edit().putString("MailHost", "127.0.0.1").putString("MailPort", "" + port).commit();
            navi.performClick();
            Dialog feedback = ShadowDialog.getLatestDialog();
            ((TextView) feedback.findViewById(R.id.edit_feedback)).setText("The hall light is slow");
            feedback.findViewById(R.id.button_confirm).performClick();
            // Without an e-mail address the send is refused before any mail goes out.
            assertTrue(toast("Invalid e-mail address"));
            ((TextView) feedback.findViewById(R.id.edit_email)).setText("user@mail.example");
            // Attach starts a picker, whose intent is answered by hand below with a file Uri.
            feedback.findViewById(R.id.txt_attach).performClick();
            Intent pick = shadowOf(main).getNextStartedActivity();
            File image = File.createTempFile("shot", ".png");
            // A few bytes are enough, since only the file name is checked in the mail.
            Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
            feedback.findViewById(R.id.button_confirm).performClick();
            assertTrue(AppStartTest.pump(() -> "Send success".equals(ShadowToast.getTextOfLatestToast()), 10000));
            // The first message GreenMail received.
            Object got = ((Object[]) gm.getMethod("getReceivedMessages").invoke(mail))[0];
            // getWholeMessage is static and is called through the same loader; the mail must carry
            // the feedback text and the attachment's file name.
            String sent = (String) own.loadClass("com.icegreen.greenmail.util.GreenMailUtil").getMethod("getWholeMessage", own.loadClass("javax.mail.Part")).invoke(null, got);
            assertTrue(sent.contains("The hall light is slow") && sent.contains("filename=" + image.getName()));
        } finally {
            // In finally, so the server stops and frees the port even when an assertion fails.
            gm.getMethod("stop").invoke(mail);
        }
    }
}
