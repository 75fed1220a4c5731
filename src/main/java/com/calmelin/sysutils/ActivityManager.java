/*
 * Tracks activity lifecycles for the whole app as a lazily created singleton, and register must
 * attach it to the Application before any callbacks arrive. It keeps the latest stage reported by
 * any activity and a stack of activities that are created and not yet destroyed. It also drives
 * the login prompt: a stop that leaves the app out of the foreground marks login ready for a
 * package that passes isGfPackage, and a later resume starts the dialog and fingerprint login when
 * LoginHelper allows it.
 */
package com.calmelin.sysutils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.calmelin.remotecontrol.LoginHelper;
import com.calmelin.utils.CommonUtils;

import java.util.Stack;

/**
 * 功能：我们知道activity生命周期为 onCreate–》onStart–》onResume–》onPause–》onStop–》onDestroy
 */
public class ActivityManager implements Application.ActivityLifecycleCallbacks {
    public  enum LifecycleStage {
        LifecycleStage_Created,
        LifecycleStage_Started,
        LifecycleStage_Resumed,
        LifecycleStage_Paused,
        LifecycleStage_Stopped,
        LifecycleStage_Destroyed
    }

    private static ActivityManager instance = null;
    /**
     * One field serves all activities, so it holds the stage of whichever activity reported last:
     * if A pauses and then B resumes, it reads Resumed. It stays null until the first callback.
     */
    private  LifecycleStage stage;
    private Stack<Activity> activityStack = new Stack();

    public static ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    public void register(Application application){
        application.registerActivityLifecycleCallbacks(this);
    }

    public LifecycleStage getStage() {
        return stage;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        stage = LifecycleStage.LifecycleStage_Created;
        activityStack.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        stage = LifecycleStage.LifecycleStage_Started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        stage = LifecycleStage.LifecycleStage_Resumed;
        Context context=(Context)activity;
        if (LoginHelper.getInstance().isLoginAvailable(context)) {
            LoginHelper.getInstance().showLoginDialog(activity);
            LoginHelper.getInstance().startFingerprintLogin(activity);
            // The ready flag is cleared after the prompt starts. In the code here, only
            // onActivityStopped sets it again, when the app has left the foreground.
            LoginHelper.getInstance().setLoginReady(false);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        stage = LifecycleStage.LifecycleStage_Paused;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stage= LifecycleStage.LifecycleStage_Stopped;
        if (!CommonUtils.isAppInForeground(activity)) {
            Context context=(Context)activity;
            if(LoginHelper.getInstance().isGfPackage(context)) {
                LoginHelper.getInstance().setLoginReady(true);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        stage= LifecycleStage.LifecycleStage_Destroyed;
        activityStack.remove(activity);
        // Any destroyed activity clears the ready flag, even when other activities remain on the
        // stack.
        LoginHelper.getInstance().setLoginReady(false);
    }
}
