package com.calmelin.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.packet.AvInfo;
import com.calmelin.utils.CommonUtils;
import com.calmelin.remotecontrol.videoclient.CameraFrameView;
import com.calmelin.remotecontrol.videoclient.CameraManager;
import com.calmelin.remotecontrol.videoclient.FullScreenLiveActivity;
import com.calmelin.remotecontrol.videoclient.hik.HikYSClient;
import com.quanma.smarthome.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The camera jobs: camera panels from the home's popover, live view from the Cameras tab. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    MainActivity main;
    com.sun.net.httpserver.HttpServer token;

    @After
    public void stop() {
        AppStartTest.shutdown();
        if (token != null) token.stop(0);
    }

    /** Home -> popover "cameras" -> AddAvActivity. */
    AddAvActivity cameras() throws Exception {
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

    /** create and edit a camera panel, delete one. */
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
    }

    /** Taps the main node of a home cell as a finger would (the Cameras tab is page 2). */
    static void tap(MainActivity main, int page, String name) throws Exception {
        android.support.v4.view.ViewPager pager = ReflectionHelpers.getField(main, "mViewPager");
        pager.setCurrentItem(page);
        AppStartTest.pump(() -> false, 300);
        RecyclerView list = ((MyViewPagerAdapter) pager.getAdapter()).mPageFragments.get(page).getView().findViewById(R.id.drag_scroll_content);
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i), n = ((CellAdapter.CellHolder) list.getChildViewHolder(c)).nodeView;
            if (!AppStartTest.texts(c).contains(name + " |")) continue;
            float x = c.getX() + n.getX() + n.getWidth() / 2f, y = c.getY() + n.getY() + n.getHeight() / 2f;
            long t = android.os.SystemClock.uptimeMillis();
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, x, y, 0));
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, x, y, 0));
        }
    }

    /** The camera cloud's token service answers with stubs/data/camera/json; the account holds the seed camera. */
    void token(String json) throws Exception {
        System.setProperty("videogo.devices", "C12345678:ABCDEF");
        if (token == null) token = standin.http.FileServer.start(0, new java.io.File("stubs/data"));
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("ServerSetting", 0).edit()
                .putString("TokenUrl", "http://127.0.0.1:" + token.getAddress().getPort() + "/camera/" + json).commit();
    }

    /** Home -> Cameras tab -> "Front door": the camera screen, built at once as the tap starts it, playing. */
    ActivityController<AvExtActivity> live() throws Exception {
        token("token.json");
        main = AppStartTest.home();
        tap(main, 2, "Front door");
        ActivityController<AvExtActivity> c = Robolectric.buildActivity(AvExtActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(AppStartTest.pump(() -> playing(), 8000));
        return c;
    }

    /** The seed camera's stream plays (the player reported success). */
    boolean playing() {
        return ((HikYSClient) main.mMyCameras.client).GetVideoData("C12345678").videoStatus == 3;
    }

    /** A finger's swipe on a view, dx/dy px within 100 ms. */
    static void swipe(View v, int dx, int dy) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 100, 100, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, 1, 100 + dx, 100 + dy, 0));
    }

    /** from the Cameras tab, play / stop, audio, talk, snapshot, pan / tilt, full screen, record, resolution, mirror. */
    @Test
    public void openACameraWithLiveView() throws Exception {
        AvExtActivity av = live().get();
        CameraManager cams = main.mMyCameras;
        Intent i;
        assertTrue(AppStartTest.texts(av.getWindow().getDecorView()).contains("Front door lock | Closed  | Hall"));
        CameraFrameView cfv = av.mCameraFragment.mCameraView;
        cfv.findViewById(100 + CameraFrameView.CAMSW_INDEX).performClick();
        assertTrue(AppStartTest.pump(() -> !cams.isVideoOn2(), 2000));
        cfv.findViewById(100 + CameraFrameView.CAMSW_INDEX).performClick();
        assertTrue(AppStartTest.pump(() -> cams.isVideoOn2(), 2000));
        cfv.findViewById(100 + CameraFrameView.LISTEN_SPEAK_INDEX).performClick();
        assertTrue(cams.isAudioOn2());
        // press to talk, release to listen again
        View speak = cfv.findViewById(100 + CameraFrameView.SPEAK_INDEX);
        long t = android.os.SystemClock.uptimeMillis();
        speak.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 1, 1, 0));
        assertTrue(cams.isTalkOn2());
        speak.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, 1, 1, 1, 0));
        assertTrue(!cams.isTalkOn2() && cams.isAudioOn2());
        swipe(cfv.findViewById(100 + CameraFrameView.MONITOR_INDEX), -60, 0);
        Thread.sleep(200); // each command goes out on its own thread: the first leaves before the second swipe
        swipe(cfv.findViewById(100 + CameraFrameView.MONITOR_INDEX), 0, 60);
        List<String> calls = com.videogo.openapi.EZOpenSDK.getInstance().calls;
        assertTrue(AppStartTest.pump(() -> calls.toString().contains("setVoiceTalkStatus C12345678 1 true") && calls.toString().contains("controlPTZ C12345678 1 EZPTZCommandRight EZPTZActionSTART 1, "
                + "controlPTZ C12345678 1 EZPTZCommandUp EZPTZActionSTART 1, controlPTZ C12345678 1 EZPTZCommandUp EZPTZActionSTOP"), 5000));
        // with a card mounted the picture is saved and the dialog says so
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        cfv.findViewById(100 + CameraFrameView.BMPSAVE_INDEX).performClick();
        java.io.File pics = new java.io.File(android.os.Environment.getExternalStorageDirectory() + com.calmelin.utils.StorageConfig.appDir, "Pic");
        assertTrue(AppStartTest.pump(() -> pics.list() != null && pics.list().length == 1, 2000));
        assertTrue(AppStartTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Capture success"));
        cfv.findViewById(100 + CameraFrameView.FULLSCREEN_INDEX).performClick();
        i = shadowOf(av).getNextStartedActivity();
        assertEquals(FullScreenLiveActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(AppStartTest.pump(() -> !cams.isVideoOn2(), 2000));
        // record, resolution, mirror in full screen
        FullScreenLiveActivity fs = Robolectric.buildActivity(FullScreenLiveActivity.class, i).setup().get();
        assertTrue(AppStartTest.pump(() -> cams.isVideoOn2(), 3000));
        fs.findViewById(R.id.button_recording).performClick();
        assertTrue(cams.isRecordOn2());
        java.io.File rec = new java.io.File(pics.getParent(), "Record");
        assertTrue(AppStartTest.pump(() -> rec.list() != null && rec.list().length == 1 && rec.list()[0].endsWith(".mp4"), 2000));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
        assertTrue(!cams.isRecordOn2());
        fs.findViewById(R.id.button_mirror).performClick();
        fs.findViewById(R.id.button_QVGA).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(AppStartTest.pump(() -> calls.toString().contains("setVideoLevel C12345678 1 2") && calls.toString().contains("controlVideoFlip C12345678 1"), 2000));
    }

    /** turning listening on opens the talk session (startVoiceTalk) that press-to-talk then switches. */
    @Test
    public void listeningOpensTheTalkSession() throws Exception {
        AvExtActivity av = live().get();
        av.mCameraFragment.mCameraView.findViewById(100 + CameraFrameView.LISTEN_SPEAK_INDEX).performClick();
        assertTrue(com.videogo.openapi.EZOpenSDK.getInstance().calls.contains("startVoiceTalk C12345678 1"));
    }

    /** a recording stopped by hand and started again runs its own three minutes, not the rest of the first one's. */
    @Test
    public void secondRecordingRunsItsOwnThreeMinutes() throws Exception {
        AvExtActivity av = live().get();
        CameraManager cams = main.mMyCameras;
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        av.mCameraFragment.mCameraView.findViewById(100 + CameraFrameView.FULLSCREEN_INDEX).performClick();
        assertTrue(AppStartTest.pump(() -> !cams.isVideoOn2(), 2000));
        FullScreenLiveActivity fs = Robolectric.buildActivity(FullScreenLiveActivity.class, shadowOf(av).getNextStartedActivity()).setup().get();
        assertTrue(AppStartTest.pump(() -> cams.isVideoOn2(), 3000));
        View record = fs.findViewById(R.id.button_recording);
        record.performClick();
        record.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
        record.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(90));
        assertTrue(cams.isRecordOn2());
    }

    /** a linked device whose gateway went offline shows its state in the offline colour on the camera screen. */
    @Test
    public void offlineLinkedDeviceShowsOnTheCameraScreen() throws Exception {
        token("token.json");
        main = AppStartTest.home();
        standin.server.StatusCommands.setOnline(AppStartTest.server, 3002, false);
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
        main.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(AppStartTest.pump(() -> !CommHelper.getInstance().getGatewayStateById(3002).online, 5000));
        tap(main, 2, "Front door");
        AvExtActivity av = Robolectric.buildActivity(AvExtActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView grid = av.findViewById(R.id.drag_scroll_content);
        assertTrue(HomeJobsTest.shows(grid, "Front door lock | Offline | Hall | "));
        assertEquals(0xff343434, HomeJobsTest.cell(grid, "Front door lock").msgView.getCurrentTextColor());
    }

    /** from the camera screen's grid: five taps in a row on the Switch's cell all reach the stand-in and the cell
     *  follows each; back on the home, the Switch shows the last state. */
    @Test
    public void cameraGridTapsCommandLinkedDevices() throws Exception {
        AvExtActivity av = live().get();
        RecyclerView grid = av.findViewById(R.id.drag_scroll_content);
        for (int i = 1; i <= 5; i++) {
            final long v = i % 2;
            HomeJobsTest.tap(grid, HomeJobsTest.cell(grid, "Switch"), 0);
            assertTrue(AppStartTest.pump(() -> HomeJobsTest.value(3001, 1) == v && AppStartTest.texts(grid).contains("Switch | " + (v == 1 ? "On" : "Off") + " |"), 3000));
        }
        av.findViewById(R.id.goback).performClick();
        shadowOf(main).receiveResult(av.getIntent(), shadowOf(av).getResultCode(), shadowOf(av).getResultIntent());
        assertTrue(HomeJobsTest.shows(HomeJobsTest.page(main, 0), "Switch | On | Living room | "));
    }

    /** the token service refuses the account -> the service dialog with the account's phone; a wrong phone is refused;
     *  once the service is open, confirming the phone fetches the token again and the camera plays when opened. */
    @Test
    public void cloudServicePromptChecksThePhoneAndRetries() throws Exception {
        token("none.json");
        com.videogo.openapi.EZOpenSDK.getInstance().setAccessToken(null);
        main = AppStartTest.home();
        tap(main, 2, "Front door");
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.ys_service_message), shadowOf(d).getMessage().toString());
        TextView phone = (TextView) shadowOf(d).getView();
        assertEquals("13900000001", phone.getText().toString());
        phone.setText("13900000002");
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppStartTest.pump(() -> false, 200);
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(main.getString(R.string.ys_account_not_match)));
        tap(main, 2, "Front door");
        d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        token("token.json");
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppStartTest.pump(() -> main.mMyCameras.getHint().equals(main.getString(R.string.video_online)), 3000));
        tap(main, 2, "Front door");
        Robolectric.buildActivity(AvExtActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(AppStartTest.pump(() -> playing(), 5000));
    }

    /** the phone reports no network, so the camera listing fails while the token service still answers: the listing
     *  is run again once with a fresh token, not without end. */
    @Test
    public void failedListingIsRetriedOnce() throws Exception {
        token("token.json");
        main = AppStartTest.home();
        shadowOf((android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        java.util.function.IntSupplier failed = () -> (int) org.robolectric.shadows.ShadowLog.getLogsForTag("HikClient").stream()
                .filter(l -> l.msg.startsWith("av Get camera list failed")).count();
        int before = failed.getAsInt();
        tap(main, 2, "Front door");
        AppStartTest.pump(() -> false, 3000);
        assertEquals(2, failed.getAsInt() - before);
    }

    /** a camera entered without its verify code plays without one; the cloud asks for it in the verify-code dialog and
     *  entering it retries and plays; a code of the wrong length is not used and the dialog comes again. */
    @Test
    public void verifyCodeDialogRetries() throws Exception {
        token("token.json");
        AddAvActivity av = cameras();
        row(av.findViewById(R.id.recycler_view), 0).performClick();
        AddAvCpActivity cp = Robolectric.buildActivity(AddAvCpActivity.class, shadowOf(av).getNextStartedActivity()).setup().get();
        ((TextView) cp.findViewById(R.id.edit_av_pwd)).setText("");
        cp.findViewById(R.id.menu).performClick();
        assertTrue(AppStartTest.pump(() -> cp.isFinishing(), 5000));
        tap(main, 2, "Front door");
        Robolectric.buildActivity(AvExtActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        android.app.Dialog[] d = {null};
        for (String code : new String[] {"ABCDE", "ABCDEF"}) {
            android.app.Dialog last = d[0];
            assertTrue(AppStartTest.pump(() -> (d[0] = ShadowDialog.getLatestDialog()) != last && d[0] instanceof android.app.AlertDialog
                    && main.getString(R.string.secure_validate_message).equals(shadowOf((android.app.AlertDialog) d[0]).getMessage().toString()), 5000));
            ((TextView) shadowOf((android.app.AlertDialog) d[0]).getView()).setText(code);
            ((android.app.AlertDialog) d[0]).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertTrue(AppStartTest.pump(() -> playing(), 5000));
    }

    /** for the cloud camera (type 2, the one type the app makes) the preset button leaves full screen as back does, and
     *  the camera screen plays again; tour and preset-set are hidden for it and send nothing. */
    @Test
    public void presetButtonLeavesFullScreen() throws Exception {
        ActivityController<AvExtActivity> c = live();
        c.get().mCameraFragment.mCameraView.findViewById(100 + CameraFrameView.FULLSCREEN_INDEX).performClick();
        c.pause().stop();
        FullScreenLiveActivity fs = Robolectric.buildActivity(FullScreenLiveActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
        assertTrue(AppStartTest.pump(() -> playing(), 3000));
        List<String> calls = com.videogo.openapi.EZOpenSDK.getInstance().calls;
        int n = calls.size();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.button_ud_tour, R.id.button_rl_tour, R.id.button_preset_set}) {
            assertEquals(View.GONE, fs.findViewById(id).getVisibility());
            fs.findViewById(id).performClick();
        }
        assertTrue(calls.size() == n && ShadowDialog.getLatestDialog() == d);
        fs.findViewById(R.id.button_preset_run).performClick();
        assertTrue(fs.isFinishing() && !main.mMyCameras.isVideoOn2());
        c.restart().resume();
        assertTrue(AppStartTest.pump(() -> playing(), 3000));
    }
}
