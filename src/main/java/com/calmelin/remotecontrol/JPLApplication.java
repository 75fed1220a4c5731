/*
 * Application subclass that sets up file logging, Bugly crash reporting and the activity manager
 * once per process, before any activity is created.
 */
package com.calmelin.remotecontrol;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.calmelin.sysutils.ActivityManager;
import com.calmelin.utils.FileLogger;
import com.calmelin.utils.StorageConfig;
import com.quanma.smarthome.R;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;

public class JPLApplication extends Application {

    /**
     * Entries are only removed here; removing an activity that is not in the list leaves it
     * unchanged.
     */
    ArrayList<Activity> activities = new ArrayList<>();

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Logging is set up first so the later setup steps can already write to storagePath/logs.
        FileLogger.init(getApplicationContext(), true, true, StorageConfig.storagePath +"/logs");
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        CrashReport.putUserData(getApplicationContext(), "soft_flag", getResources().getString(R.string.soft_flag));
        ActivityManager.getInstance().register(this);
   }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
