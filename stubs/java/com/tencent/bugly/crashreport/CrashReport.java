/**
 * Stand-in for the crash-report service's client: the real AAR installs a crash handler that ends the
 * Robolectric JVM when any background thread throws, so the host can't run it. Keeps the user data it is given.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CrashReport {
    public static final Map<String, String> userData = new HashMap<>();

    public static void initCrashReport(Context context, String appId, boolean debug) {
    }

    public static void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }
}
