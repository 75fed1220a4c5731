/*
 * Drives the app's screens under Robolectric from a fresh start against the StandinServer held by
 * AppStartTest, covering the splash, privacy consent, login, password and account jobs, database
 * upgrade, updates, the about page, fingerprint login and the server choice. Tests act on views
 * and dialogs directly, then check the outcome on screen and in the server's private account
 * records, read by reflection. Asynchronous work is awaited with AppStartTest.pump, given a
 * condition and a limit in ms, or with idle, which advances the main looper. The tests treat a
 * session of 0 in a record as logged out, so many zero it first and wait for it to turn nonzero.
 */
package com.calmelin.remotecontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.parameters.AccountInfo;
import com.calmelin.communicator.parameters.RunStatus;
import com.calmelin.net.udp.NetworkUtils;
import com.calmelin.utils.VerifyCodeHelper;
import com.quanma.smarthome.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Welcome, login and account jobs, each from the app's start against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Shuts down what AppStartTest started, after every test whether it passed or failed.
     */
    @After
    public void stop() {
        AppStartTest.shutdown();
    }

    /**
     * Advances the paused main looper by ms, running every task that comes due in that time.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Calls the activity's navigation handler with the menu item, as a tap on the drawer row
     * would.
     */
    static void drawer(MainActivity main, int id) {
        NavigationView nav = main.findViewById(R.id.navigation);
        main.onNavigationItemSelected(nav.getMenu().findItem(id));
    }

    /** Opens the drawer's settings and taps the row titled with the string id. */
    static void setting(MainActivity main, int id) {
        drawer(main, R.id.setting);
        // Every row whose joined texts begin with the title followed by " |" is clicked, so a
        // title that only starts the same way does not match.
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.setting_layout);
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppStartTest.texts(list.getChildAt(i)).startsWith(main.getString(id) + " |")) list.getChildAt(i).performClick();
    }

    /** The last shown dialog that is still showing and has the view id. */
    static Dialog dialog(int id) {
        // Scans every dialog shown so far and keeps the last match, so of two open forms the newer
        // wins; null when none is showing.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(id) != null) found = d;
        return found;
    }

    static Dialog login(String account, String password, String code) {
        // Fills the dialog that holds the captcha field. A null code types the captcha
        // VerifyCodeHelper currently holds so that check passes; any other string is typed as
        // given.
        Dialog d = dialog(R.id.edit_vefify);
        ((TextView) d.findViewById(R.id.edit_account)).setText(account);
        ((TextView) d.findViewById(R.id.edit_pass)).setText(password);
        ((TextView) d.findViewById(R.id.edit_vefify)).setText(code == null ? VerifyCodeHelper.getInstance().getCode() : code);
        d.findViewById(R.id.button_confirm).performClick();
        return d;
    }

    /** The stand-in's account record, or null. */
    static Object account(String name) {
        // Reads the server's private accounts map by reflection, keyed by account name; a
        // cancelled account is absent and gives null.
        return ReflectionHelpers.<java.util.Map<String, Object>>getField(AppStartTest.server, "accounts").get(name);
    }

    /**
     * The field's type is left to the caller, which is why session is cast to short where it is
     * read.
     */
    static <T> T of(String name, String field) {
        return ReflectionHelpers.getField(account(name), field);
    }

    static boolean toast(int id) throws Exception {
        // String.valueOf turns a missing toast into "null", which just fails the contains check
        // while the wait goes on for up to 5 s.
        return AppStartTest.pump(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(
                org.robolectric.RuntimeEnvironment.getApplication().getString(id)), 5000);
    }

    @Test
    public void splashWaitsForPermissionsThenCountsDownAndSkips() throws Exception {
        Application app = AppStartTest.host();
        // With the camera permission denied the splash has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNotNull(shadowOf(w).getLastRequestedPermission());
        TextView second = w.findViewById(R.id.txt_second);
        idle(2000);
        // Two seconds on, the countdown still shows 3s: it does not move while the permission
        // request is open.
        assertEquals("3s", second.getText().toString());
        // The result, here with request code 19 and empty arrays, lets the countdown go on, so one
        // second later it shows 2s.
        w.onRequestPermissionsResult(19, new String[0], new int[0]);
        idle(1000);
        assertEquals("2s", second.getText().toString());
        // Skip opens the main screen before the countdown ends.
        w.findViewById(R.id.layout_skip).performClick();
        idle(10);
        assertEquals(MainActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
    }

    @Test // back during the countdown leaves the app, and the main screen does not open later
    public void backDuringTheSplashOpensNothingLater() throws Exception {
        AppStartTest.host();
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // A full back press, down then up.
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(c.get().isFinishing());
        // The splash is destroyed, then the clock runs 4 s, past the countdown, to check that no
        // delayed task opens the main screen.
        c.pause().stop().destroy();
        idle(4000);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void privacyNotNowClosesTheApp() throws Exception {
        AppStartTest.host();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's first start asks for consent by starting the confirm page; that intent
        // then builds the page.
        Intent consent = shadowOf(main).getNextStartedActivity();
        WebViewConfirmActivity page = Robolectric.buildActivity(WebViewConfirmActivity.class, consent).setup().get();
        assertEquals(main.getString(R.string.privacy_check_url), shadowOf((android.webkit.WebView) page.findViewById(R.id.webview_content)).getLastLoadedUrl());
        page.findViewById(R.id.goback).performClick();
        // Hands the page's result back to the main screen as the system would, after which the
        // main screen finishes.
        shadowOf(main).receiveResult(consent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test // agreed once, not asked again
    public void loginChecksCaptchaAccountAndPasswordThenSwitchesUser() throws Exception {
        MainActivity main = AppStartTest.home();
        drawer(main, R.id.switch_user);
        Dialog d = login("13800000001", "pass1234", "zz");
        // A wrong captcha is refused first.
        assertTrue(toast(R.string.verifycode_error));
        d = login("abc", "pass1234", null);
        assertTrue(toast(R.string.username_invalid));
        // The server session of 13800000001 is still 0, so neither refused form logged it in.
        assertEquals(0, (short) of("13800000001", "session"));
        login("13800000001", "wrong", null);
        assertTrue(toast(R.string.error_pass));
        // After the wrong password the login form stays open.
        assertNotNull(dialog(R.id.edit_vefify));
        idle(100);
        drawer(main, R.id.switch_user); // the reopened form may be cleared by the old one's late dismiss
        login("13800000001", "pass1234", null);
        // Success shows as a nonzero session at the server and an empty gateway list in the helper
        // for the switched-to account.
        assertTrue(AppStartTest.pump(() -> (short) of("13800000001", "session") != 0 && CommHelper.getInstance().gateways.isEmpty(), 10000));
        // The home must stop showing "Ceiling light", a text from the previous account's home.
        assertTrue(AppStartTest.pump(() -> !AppStartTest.texts(main.getWindow().getDecorView()).contains("Ceiling light"), 5000));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test // the home of the account switched to shows no scene of the account before
    public void switchedUserSeesNoSceneOfTheOldAccount() throws Exception {
        MainActivity main = AppStartTest.home();
        // Page 1 of the home shows the "Good night" scene before the switch.
        assertTrue(HomeJobsTest.shows(HomeJobsTest.page(main, 1), "Good night |"));
        drawer(main, R.id.switch_user);
        login("13800000001", "pass1234", null);
        // Waits until the helper has no gateways and is back in control status, so the check below
        // runs after the switch took effect.
        assertTrue(AppStartTest.pump(() -> CommHelper.getInstance().gateways.isEmpty()
                && CommHelper.getInstance().runStatus == RunStatus.RUNSTATUS_CONTROL, 10000));
        assertFalse(AppStartTest.texts(HomeJobsTest.page(main, 1)).contains("Good night"));
    }

    @Test
    public void changePasswordChecksTheOldOneAndStoresTheNew() throws Exception {
        MainActivity main = AppStartTest.home();
        setting(main, R.string.change_pass);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.old_pass)).setText("nope");
        // A wrong old password is refused.
        d.findViewById(R.id.pass_confirm).performClick();
        assertTrue(toast(R.string.error_pass));
        ((TextView) d.findViewById(R.id.old_pass)).setText("home1234");
        ((TextView) d.findViewById(R.id.new_pass)).setText("new5678");
        ((TextView) d.findViewById(R.id.new_pass_again)).setText("new5678");
        d.findViewById(R.id.pass_confirm).performClick();
        assertTrue(toast(R.string.change_pass_success));
        // The server record now holds the new password.
        assertEquals("new5678", of("13900000001", "password"));
        // Session zeroed by hand, so a later nonzero value can only come from a login with the new
        // password.
        ReflectionHelpers.setField(account("13900000001"), "session", (short) 0);
        drawer(main, R.id.switch_user);
        login("13900000001", "new5678", null);
        assertTrue(AppStartTest.pump(() -> (short) of("13900000001", "session") != 0, 10000));
    }

    @Test
    public void cancelTheAccountDeletesItAtTheServer() throws Exception {
        MainActivity main = AppStartTest.home();
        setting(main, R.string.cancellation_hint);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.input_pass)).setText("home1234");
        d.findViewById(R.id.pass_confirm).performClick();
        assertTrue(toast(R.string.cancellation_success));
        // The record is gone from the server's map, and a login with it is refused as an unknown
        // user.
        assertNull(account("13900000001"));
        drawer(main, R.id.switch_user);
        login("13900000001", "home1234", null);
        assertTrue(toast(R.string.user_not_exist));
    }

    static int code(String account) {
        // The check code the server issued for the account, read from its private map; unboxing
        // fails if none was issued.
        return ReflectionHelpers.<java.util.Map<String, Integer>>getField(AppStartTest.server, "checkCodes").get(account);
    }

    @Test
    public void registerWithTheIssuedCodeCreatesTheAccount() throws Exception {
        MainActivity main = AppStartTest.home();
        drawer(main, R.id.switch_user);
        // The login form's register link opens the registration form, found by its get-code
        // button.
        dialog(R.id.txt_register).findViewById(R.id.txt_register).performClick();
        Dialog d = dialog(R.id.button_verify);
        ((TextView) d.findViewById(R.id.edit_account)).setText("new@example.com");
        ((TextView) d.findViewById(R.id.edit_pass)).setText("fresh123");
        TextView getCode = d.findViewById(R.id.button_verify);
        getCode.performClick();
        assertTrue(toast(R.string.verify_send_success_hint));
        // After a code is sent the button shows a countdown; the pattern accepts 50s to 59s.
        assertTrue(AppStartTest.pump(() -> getCode.getText().toString().matches("5\\ds"), 3000));
        ((TextView) d.findViewById(R.id.edit_vefify)).setText("1");
        d.findViewById(R.id.button_confirm).performClick();
        assertTrue(toast(R.string.verifycode_error));
        ((TextView) d.findViewById(R.id.edit_vefify)).setText(String.valueOf(code("new@example.com")));
        // The code the server actually issued is accepted, the form closes and the new account can
        // then log in.
        d.findViewById(R.id.button_confirm).performClick();
        assertTrue(toast(R.string.register_success));
        assertFalse(d.isShowing());
        login("new@example.com", "fresh123", null);
        assertTrue(AppStartTest.pump(() -> (short) of("new@example.com", "session") != 0, 10000));
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        MainActivity main = AppStartTest.home();
        drawer(main, R.id.switch_user);
        // The login form's forgot link opens the reset form.
        dialog(R.id.txt_forget).findViewById(R.id.txt_forget).performClick();
        Dialog d = dialog(R.id.button_next);
        ((TextView) d.findViewById(R.id.edit_account)).setText("13900000001");
        d.findViewById(R.id.button_next).performClick();
        // The code field becomes visible only once the first step is answered, so this waits up to
        // 5 s.
        assertTrue(AppStartTest.pump(() -> d.findViewById(R.id.editlayout_verify).getVisibility() == View.VISIBLE, 5000));
        ((TextView) d.findViewById(R.id.edit_password)).setText("again999");
        ((TextView) d.findViewById(R.id.edit_verify)).setText(String.valueOf(code("13900000001")));
        // The same button now submits the new password with the issued code.
        d.findViewById(R.id.button_next).performClick();
        assertTrue(toast(R.string.reset_password_success));
        assertEquals("again999", of("13900000001", "password"));
        login("13900000001", "again999", null);
        assertTrue(AppStartTest.pump(() -> (short) of("13900000001", "session") != 0, 10000));
    }

    @Test // relogin after an unlock and a network change
    public void savedUserLogsInAtStartAndAfterUnlock() throws Exception {
        MainActivity main = AppStartTest.home();
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Each trigger below is preceded by zeroing the session, so a nonzero value proves a fresh
        // login.
        ReflectionHelpers.setField(account("13900000001"), "session", (short) 0);
        // A new splash start logs the saved user in again.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(AppStartTest.pump(() -> (short) of("13900000001", "session") != 0, 10000));
        ReflectionHelpers.setField(account("13900000001"), "session", (short) 0);
        // Screen off, 2.5 s, then unlock: the unlock logs in again without opening the login form.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(2500);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(AppStartTest.pump(() -> (short) of("13900000001", "session") != 0, 10000));
        assertNull(dialog(R.id.edit_vefify));
        // a network change (past the monitor's first 10 s, on the wall clock) logs in again and the home stays
        ReflectionHelpers.setField(account("13900000001"), "session", (short) 0);
        long since = ReflectionHelpers.getField(com.calmelin.sysutils.SysMonitor.getInstance(app), "lastConnectivityTime");
        // Sleeps on the wall clock until 10001 ms have passed since the monitor's last
        // connectivity time; with 3 s already gone that is 7001 ms, and a negative wait becomes 0.
        Thread.sleep(Math.max(0, since + 10001 - System.currentTimeMillis()));
        android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance(); // the new network's address
        shadowOf(wifi).setInetAddress(java.net.InetAddress.getLoopbackAddress());
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The connectivity broadcast with a new wifi address brings a fresh login while the home
        // still shows "Ceiling light".
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppStartTest.pump(() -> (short) of("13900000001", "session") != 0, 10000));
        assertTrue(AppStartTest.texts(main.getWindow().getDecorView()).contains("Ceiling light"));
        assertNull(dialog(R.id.edit_vefify));
        // With the password changed at the server, the saved user's login at the next start fails
        // and the login form opens.
        ReflectionHelpers.setField(account("13900000001"), "password", "changed");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(toast(R.string.error_pass));
        assertNotNull(dialog(R.id.edit_vefify));
    }

    @Test // a database kept from schema version 4 (before the scene and camera tables)
    public void databaseOfAnEarlierVersionGetsTheTablesOfLaterOnes() throws Exception {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                org.robolectric.RuntimeEnvironment.getApplication().getDatabasePath("JPLRemoteControl.db"), null);
        // Builds the old database by hand: all core tables and the device tables except the MCMDCP
        // and AVCP ones, then marks it version 4 and closes it for the app to open.
        for (String sql : com.calmelin.communicator.schema.DbSchema.getCoreTableSqls()) db.execSQL(sql);
        for (String sql : com.calmelin.communicator.schema.DbSchema.getDeviceTableSqls())
            if (!sql.contains("MCMDCP_TABLE") && !sql.contains("AVCP_TABLE")) db.execSQL(sql);
        db.setVersion(4);
        db.close();
        AppStartTest.home(); // login clears the scene table, which the upgrade has to have made
    }

    static void version(String name, int code) {
        // Changes the version name and code the package manager reports for the app's own package,
        // so the app sees itself as that version.
        android.content.pm.PackageInfo info = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.quanma.smarthome");
        info.versionName = name;
        info.versionCode = code;
    }

    @Test
    public void newerVersionAtStartDownloadsAndInstalls() throws Exception {
        AppStartTest.host();
        version("2.0.9", 209);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The update offer appears and shows the release text "Faster scene start".
        assertTrue(AppStartTest.pump(() -> dialog(R.id.layout2_ensure) != null, 5000));
        assertTrue(AppStartTest.texts(dialog(R.id.layout2_ensure).getWindow().getDecorView()).contains("Faster scene start"));
        // Four seconds on, no activity has started: while the offer is open the splash does not go
        // on to the main screen.
        idle(4000);
        assertNull(shadowOf(w).peekNextStartedActivity());
        dialog(R.id.layout2_ensure).findViewById(R.id.layout2_ensure).performClick();
        boolean started = AppStartTest.pump(() -> shadowOf(w).peekNextStartedActivity() != null, 5000);
        // The latest toast is the failure message, so a failed download shows why.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), started);
        Intent install = shadowOf(w).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file under the app's root folder must hold the body the server served for the
        // update.
        java.io.File apk = new java.io.File(com.calmelin.utils.PreferenceHelper.getRootDir(w) + "/download/JPLRemoteControl.apk");
        assertTrue(new String(java.nio.file.Files.readAllBytes(apk.toPath())).startsWith("Stands in for the app update"));
    }

    @Test // a later start offers the update again when the system closed the screen that showed the offer
    public void updateOfferShowsAgainAfterItsScreenWasClosed() throws Exception {
        Application app = AppStartTest.host();
        version("2.0.9", 209);
        ReflectionHelpers.setStaticField(com.calmelin.widget.dialog.DialogView.class, "mDialogView", null); // as at a fresh start
        for (int start = 0; start < 2; start++) {
            com.calmelin.utils.PreferenceHelper.putPreference(0L, "PRE_CHECK_TIME", app); // the last check long ago
            org.robolectric.android.controller.ActivityController<WelcomeActivity> w = Robolectric.buildActivity(WelcomeActivity.class).setup();
            assertTrue(AppStartTest.pump(() -> dialog(R.id.layout2_ensure) != null, 5000));
            // Destroying the splash takes the offer down with it; the next pass checks that a
            // fresh start shows it again.
            w.pause().stop().destroy();
            assertNull(dialog(R.id.layout2_ensure));
        }
    }

    @Test
    public void aboutShowsTheVersionChecksForUpdatesAndOpensThePoliciesThenExit() throws Exception {
        MainActivity main = AppStartTest.home();
        drawer(main, R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(AppStartTest.texts(about.getWindow().getDecorView()).contains("Beta v2.1.0"));
        about.findViewById(R.id.setting_checkupdate).performClick();
        // Checking for updates ends in the dialog saying the software is the latest.
        assertTrue(AppStartTest.pump(() -> dialog(R.id.layout1_ensure) != null, 10000));
        assertTrue(AppStartTest.texts(dialog(R.id.layout1_ensure).getWindow().getDecorView()).contains(main.getString(R.string.software_is_latest)));
        for (int row : new int[] {R.id.privacy_policy, R.id.user_agreement}) {
            about.findViewById(row).performClick();
            // Each policy row starts the confirm page, which must load that policy's URL.
            Intent page = shadowOf(main).getNextStartedActivity();
            WebViewConfirmActivity web = Robolectric.buildActivity(WebViewConfirmActivity.class, page).setup().get();
            String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.webview_content)).getLastLoadedUrl();
            assertEquals(main.getString(row == R.id.privacy_policy ? R.string.privacy_url : R.string.useragree_url), url);
            // When AppStartTest.pages is set the URL is also fetched and the page text checked.
            if (AppStartTest.pages != null) try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(url).openStream())) {
                assertTrue(in.useDelimiter("\\A").next().contains(row == R.id.privacy_policy ? "Privacy policy" : "User agreement"));
            }
        }
        // Exit finishes the main screen and the server session drops back to 0.
        drawer(main, R.id.exit);
        assertTrue(main.isFinishing());
        assertTrue(AppStartTest.pump(() -> (short) of("13900000001", "session") == 0, 5000));
    }

    @Test
    public void fingerprintLoginSwitchedOnFillsAndSubmitsTheForm() throws Exception {
        MainActivity main = AppStartTest.home();
        // The two flags set here are set false again on the test's last line.
        com.c.a.a.a.a_2.hardware = com.c.a.a.a.a_2.enrolled = true;
        // Toggling the setting switches fingerprint login on; the same toggle later switches it
        // off.
        setting(main, R.string.open_security_login);
        assertTrue(LoginHelper.getInstance().isGfPackage(main));
        drawer(main, R.id.switch_user);
        ((TextView) dialog(R.id.edit_vefify).findViewById(R.id.edit_account)).setText("13900000001");
        LoginHelper.getInstance().startFingerprintLogin(main);
        // A non-matching touch shows the mismatch text formatted with 4.
        com.c.a.a.a.a_2.last.touch(false);
        idle(10);
        assertTrue(AppStartTest.texts(dialog(R.id.txt_check_fingerprint).getWindow().getDecorView()).contains(main.getString(R.string.finger_not_match, 4)));
        ReflectionHelpers.setField(account("13900000001"), "session", (short) 0);
        // A matching touch submits the form with the typed account, giving a fresh session.
        com.c.a.a.a.a_2.last.touch(true);
        assertTrue(AppStartTest.pump(() -> (short) of("13900000001", "session") != 0, 10000));
        setting(main, R.string.open_security_login);
        assertFalse(LoginHelper.getInstance().isGfPackage(main));
        com.c.a.a.a.a_2.hardware = com.c.a.a.a.a_2.enrolled = false;
    }

    @Test // cancel within the second between a matched finger and the login
    public void fingerprintCancelledAfterAMatchClosesTheDialog() throws Exception {
        MainActivity main = AppStartTest.home();
        com.c.a.a.a.a_2.hardware = com.c.a.a.a.a_2.enrolled = true;
        setting(main, R.string.open_security_login);
        drawer(main, R.id.switch_user);
        ((TextView) dialog(R.id.edit_vefify).findViewById(R.id.edit_account)).setText("13900000001");
        LoginHelper.getInstance().startFingerprintLogin(main);
        com.c.a.a.a.a_2.last.touch(true);
        dialog(R.id.txt_check_fingerprint).findViewById(R.id.button_cancel).performClick();
        // 1.5 s runs past that second; the fingerprint dialog must be closed by then.
        idle(1500);
        assertNull(dialog(R.id.txt_check_fingerprint));
        com.c.a.a.a.a_2.hardware = com.c.a.a.a.a_2.enrolled = false;
    }

    @Test
    public void serverChoiceIsStoredInServerSetting() throws Exception {
        MainActivity main = AppStartTest.home();
        setting(main, R.string.select_server);
        Dialog d = ShadowDialog.getLatestDialog();
        // The server list is the first child of the dialog's content layout.
        android.widget.ListView servers = (android.widget.ListView) ((ViewGroup) d.findViewById(R.id.ll_content_layout)).getChildAt(0);
        idle(100);
        // Ticks the second row, position 1.
        servers.performItemClick(servers.getChildAt(1), 1, 1);
        // Clicks each touchable text view labelled with exactly that text.
        for (View b : d.getWindow().getDecorView().getTouchables())
            if (b instanceof TextView && "确定".equals(((TextView) b).getText().toString())) b.performClick();
        // The choice is stored as index 1 under ServerSelect, and the settings list shows the
        // second server's address text.
        assertEquals(1, main.getSharedPreferences("ServerSetting", 0).getInt("ServerSelect", 0));
        assertTrue(AppStartTest.texts(dialog(R.id.setting_layout).getWindow().getDecorView()).contains(main.getString(R.string.server_address_2)));
        // confirmed again without a row ticked, the choice stays
        setting(main, R.string.select_server);
        for (View b : ShadowDialog.getLatestDialog().getWindow().getDecorView().getTouchables())
            if (b instanceof TextView && "确定".equals(((TextView) b).getText().toString())) b.performClick();
        assertEquals(1, main.getSharedPreferences("ServerSetting", 0).getInt("ServerSelect", 0));
        // the next start, without the test's server address and with no network, so that nothing is sent to the
        // chosen server: the app's helper targets it
        AppStartTest.shutdown();
        // Clears the singleton so the next getInstance builds a new helper from the stored
        // settings.
        ReflectionHelpers.setStaticField(CommHelper.class, "instance", null);
        // Removes the address and port the tests set, leaving ServerSelect to decide the target.
        main.getSharedPreferences("ServerSetting", 0).edit().remove("ServerAddress").remove("ServerPort").commit();
        shadowOf((android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        AccountInfo target = ReflectionHelpers.getField(CommHelper.getInstance(), "account");
        // The new helper's account must target the IP and port expected for the second server
        // entry, compared as "ip:port" with the IP in its int form.
        assertEquals(NetworkUtils.ipToInt("203.0.113.1") + ":10293", target.serverIp + ":" + target.serverPort);
    }
}
