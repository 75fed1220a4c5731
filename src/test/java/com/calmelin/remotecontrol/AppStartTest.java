package com.calmelin.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.CommProtocol;
import com.calmelin.utils.TimerHelper;
import com.calmelin.utils.VerifyCodeHelper;
import com.quanma.smarthome.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.http.FileServer;
import standin.server.StandinServer;

/**
 * The app's start under Robolectric, its host: the stand-ins run on 127.0.0.1, the server setting points at them,
 * WelcomeActivity counts down into MainActivity, the user agrees to the privacy page and logs in, and the home shows the
 * stand-in's rooms and devices. Each screen's texts are printed (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    static StandinServer server;
    static HttpServer pages;

    /** Starts the stand-ins and points the app at them, with a Wi-Fi network and the permissions granted. */
    static Application host() throws Exception {
        ReflectionHelpers.setStaticField(CommHelper.class, "instance", null); // each run starts with a fresh helper
        ReflectionHelpers.setStaticField(com.calmelin.sysutils.SysMonitor.class, "instance", null); // and system monitor
        server = new StandinServer(0, Paths.get("stubs/data/accounts.txt"));
        server.start();
        try {
            pages = FileServer.start(18080, new File("stubs/data"));
        } catch (java.net.BindException e) {
            pages = null; // another run on this machine serves the same pages
        }
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        SharedPreferences setting = app.getSharedPreferences("ServerSetting", 0);
        // TokenUrl, the camera cloud's token service: the page stand-in, unless a test points it elsewhere
        setting.edit().putString("ServerAddress", "127.0.0.1").putInt("ServerPort", server.getPort())
                .putString("TokenUrl", setting.getString("TokenUrl", "http://127.0.0.1:18080/camera/token.json")).commit();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), 4096).requestedPermissions);
        return app;
    }

    /** Lets the app run (main looper and its network threads) until done holds or the time is up. */
    static boolean pump(Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) return true;
            Thread.sleep(20);
        }
        return done.call();
    }

    /** The visible texts of a screen, in layout order. */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static String show(String screen, Activity a) {
        String t = texts(a.getWindow().getDecorView());
        System.out.println("== " + screen + ": " + t);
        return t;
    }

    @After
    public void stop() {
        shutdown();
    }

    /** Ends a run: the helper is one per process, so its sender and timers must not outlive a test; the stand-ins stop. */
    static void shutdown() {
        CommHelper helper = CommHelper.getInstance();
        ReflectionHelpers.<CommProtocol>getField(helper, "commandSender").release();
        ReflectionHelpers.<TimerHelper>getField(helper, "retryTimer").stop();
        ReflectionHelpers.<TimerHelper>getField(helper, "heartbeatTimer").stop();
        server.stop();
        if (pages != null) pages.stop(0);
    }

    /**
     * The start as a user goes through it: WelcomeActivity into MainActivity, privacy consent, login; returns MainActivity
     * once the home lists the stand-in's devices. Job tests begin here.
     */
    static MainActivity home() throws Exception {
        host();
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        show("Welcome", welcome);
        assertTrue(pump(() -> shadowOf(welcome).peekNextStartedActivity() != null, 6000));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Intent consent = shadowOf(main).getNextStartedActivity();
        WebViewConfirmActivity page = Robolectric.buildActivity(WebViewConfirmActivity.class, consent).setup().get();
        show("Privacy", page);
        page.findViewById(R.id.menu).performClick();
        shadowOf(main).receiveResult(consent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        Dialog login = ShadowDialog.getLatestDialog();
        System.out.println("== Login: " + texts(login.getWindow().getDecorView()));
        ((TextView) login.findViewById(R.id.edit_account)).setText("13900000001");
        ((TextView) login.findViewById(R.id.edit_pass)).setText("home1234");
        ((TextView) login.findViewById(R.id.edit_vefify)).setText(VerifyCodeHelper.getInstance().getCode());
        login.findViewById(R.id.button_confirm).performClick();
        assertTrue(pump(() -> texts(main.getWindow().getDecorView()).contains("Ceiling light"), 20000));
        return main;
    }

    @Test
    public void startLogsInAndShowsTheHome() throws Exception {
        String home = show("Home", home());
        assertTrue(home.contains("Living room"));
        CommHelper helper = CommHelper.getInstance();
        assertEquals(2, helper.gateways.size());
        assertEquals(12, helper.nvItems.size());
    }
}
