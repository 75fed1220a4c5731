/*
 * Checks that SoftUpdater.checkUpdate reads a version page from a local HTTP server and reports
 * the result to its listener. The server serves files from stubs/data on port 18080. Each check
 * sets the installed version name and code, gives the app a connected Wi-Fi network, starts the
 * check and waits on the main looper for the first listener callback. The test compares an older,
 * an equal and a non-numeric installed version against the page, then repeats the check with the
 * server stopped.
 */
package com.calmelin.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.http.FileServer;

@RunWith(RobolectricTestRunner.class)
public class SoftUpdaterTest {
    private HttpServer server;

    /**
     * Runs even when an assertion fails, so the port is released for the next test.
     */
    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    // installs the given version, runs checkUpdate (soft_flag "beta" reads update/beta.html) and
    // returns what the listener heard
    private String check(String versionName, int versionCode) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is the PackageInfo the package manager hands back, so editing its fields changes
        // the version SoftUpdater sees as installed.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.versionName = versionName;
        info.versionCode = versionCode;
        // checkUpdate needs a connected network with a type name (Robolectric's default has none)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // A one-element array lets the anonymous listener store a result, since captured locals
        // must be effectively final; null means nothing has been heard yet.
        final String[] heard = new String[1];
        SoftUpdater updater = new SoftUpdater(context);
        updater.setListener(new SoftUpdater.UpdateListener() {
            public void onUpdateAvailable(SoftUpdater.VersionInfo v) {
                heard[0] = "update " + v.versionName + " " + v.versionCode + " " + v.softFlag + " " + v.description + " " + v.downloadUrl;
            }

            public void onUpdateStatus(byte status, String errorMsg) {
                // The status byte prints as a number, e.g. "1 The software is the latest version".
                heard[0] = status + " " + errorMsg;
            }
        });
        updater.checkUpdate();
        // Waits up to 200 × 25 ms = 5 s, idling the main looper each round so callbacks posted to
        // the main thread run; returns null if none arrives.
        for (int i = 0; i < 200 && heard[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return heard[0];
    }

    @Test
    public void checkUpdateReadsTheVersionPage() throws Exception {
        server = FileServer.start(18080, new File("stubs/data"));
        // Installed 2.0.9/209 is older than the page's 2.1.0/210, so an update is offered with the
        // page's flag, description and download URL.
        assertEquals("update 2.1.0 210 beta,release Faster scene start http://127.0.0.1:18080/update/app.apk",
                check("2.0.9", 209));
        assertEquals("1 The software is the latest version", check("2.1.0", 210));
        // an installed version name that is not all numbers still ends the check with a status
        assertEquals("3 Unknown software version", check("2.1.b", 210));
        server.stop(0);
        // With the server stopped, the request fails and the check ends with status 4.
        assertEquals("4 Failed to fetch the version", check("2.1.0", 210));
    }
}
