/*
 * Turns system broadcasts into calls on two optional listeners once register attaches it. These
 * include screen off, user present, connectivity, Wi-Fi signal, boot and shutdown. Screen and
 * connectivity events are deferred through MonitorHandler, which runs on the looper of the thread
 * that first calls getInstance. Message 1 polls until the network is usable and then reports a
 * switch. Message 2 reports a lock after a delay, and message 3 reports an unlock unless that lock
 * is still pending. screenState and the pending messages are the state shared between onReceive
 * and the handler.
 */
package com.calmelin.sysutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calmelin.net.udp.NetworkUtils;

/**
 * 功能：监听锁屏、解锁、开机、关机及网络变化等系统广播
 */
public class SysMonitor extends BroadcastReceiver {
    private static final Boolean DEBUG=false;
    private SystemEventListener screenListener;
    private NetworkEventListener networkListener;
    private Context context;
    private static SysMonitor instance=null;
    /**
     * Set to 1 once a screen-off is queued, and 0 at first and after user present. This keeps
     * repeated screen-off broadcasts from queuing more than one lock.
     */
    private byte screenState;
    /**
     * Connectivity broadcasts are acted on only after more than 10000 ms have passed since this
     * time.
     */
    private long lastConnectivityTime=System.currentTimeMillis();
    private MonitorHandler handler=new SysMonitor.MonitorHandler(Looper.myLooper());

    public class MonitorHandler extends android.os.Handler{
        public MonitorHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what){
                // Retries every 2000 ms while the network type is 0 or the local IP converts to 0.
                // HandleSwitchNetwork is called only once both are nonzero.
                case 1: {
                    int networkType=NetworkUtils.getNetworkType(context);
                    int rc=NetworkUtils.ipToInt(NetworkUtils.getLocalIp(context,networkType));
                    if(rc==0||networkType==0){
                        handler.sendEmptyMessageDelayed(1,2000);
                    } else{
                        if(networkListener!=null){
                            networkListener.HandleSwitchNetwork();
                        }
                    }
                    break;
                }
                case 2: {
                    if (screenListener != null) {
                        screenListener.HandleLockScreen();
                    }
                    break;
                }
                // Example: a screen-off at t=0 queues message 2 for t=2000. If the user is present
                // at t=1500, message 3 finds message 2 pending and removes it, and neither
                // callback runs. If the user is present at t=3000, the lock has already been
                // reported, so the unlock is reported too.
                case 3:{
                    if(handler.hasMessages(2)){
                        handler.removeMessages(2);
                    }else{
                        if(screenListener!=null){
                            screenListener.HandleUnlockScreen();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * The context is stored only on the first call and later contexts are ignored. Message 1 and
     * the signal check read the network through this stored context.
     */
    public static SysMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new SysMonitor();
            instance.context=context;
        }
        return instance;
    }

    public void setNetworkListener(NetworkEventListener listener){
        this.networkListener=listener;
    }

    public void setScreenListener(SystemEventListener listener) {
        this.screenListener = listener;
    }

    public void register(Context context){
        IntentFilter filter=new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction("android.net.wifi.RSSI_CHANGED");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // The receiver is registered dynamically on this same instance. unregister swallows the
        // exception that the platform throws when the receiver is not registered.
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context){
        try {
            context.unregisterReceiver(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        if(DEBUG) {
            Log.d("SysMonitor", "onReceive:" + action);
        }
        if(action.equals(Intent.ACTION_USER_PRESENT)) {
            // User present counts only after a screen-off has been recorded, so an unlock with no
            // prior screen-off sends nothing.
            if (screenState == 1) {
                screenState = 0;
                handler.sendEmptyMessage(3);
            }
        }else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
           if (screenState != 1) {
               if(!handler.hasMessages(2)) {
                   if (DEBUG) Log.d("SysMonitor", "screen off");
                   screenState = 1;
                   handler.sendEmptyMessageDelayed(2, 2000);
               }
           }
        }else if(action.equals(Intent.ACTION_SCREEN_ON)){
            // 亮屏时不做处理
        }else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            // At most one network check is pending at a time, because further connectivity
            // broadcasts are dropped while message 1 is queued.
            if((System.currentTimeMillis()-lastConnectivityTime)>10000&&!handler.hasMessages(1)){
               handler.sendEmptyMessageDelayed(1,2000);
            }
        }else if(action.equals("android.net.wifi.RSSI_CHANGED")) { //信号强度改变的通知
           // Uses the context stored by getInstance, not the one passed with the broadcast. Any
           // level below 20 counts as weak.
           int strength= NetworkUtils.getSignalLevel(this.context);
           if(strength<20) {
               if(networkListener!=null){
                   networkListener.HandleWeakSignal();
               }
            }
        }else if(action.equals(Intent.ACTION_BOOT_COMPLETED)||action.equals(Intent.ACTION_MEDIA_MOUNTED)){
            if(screenListener!=null){
                screenListener.HandleBootCompleted();
            }
        }else if(action.equals(Intent.ACTION_SHUTDOWN)){
            if(screenListener!=null){
                screenListener.HandleShutDown();
            }
        }else if(action.equals("com.calmelin.sysutils.notification")){
            if(DEBUG) {
                Log.d("SysMonitor", "");
            }
        }
    }
}
