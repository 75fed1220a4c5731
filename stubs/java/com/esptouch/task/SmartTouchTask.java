/* Stand-in for the Wi-Fi provisioning library (com.esptouch.task): no radio; the device that joins reports the
 * BSSID and address of the system properties "esptouch.bssid" (default 000000000001) and "esptouch.ip"
 * (default 127.0.0.1); an interrupted run reports a cancelled result. */
package com.esptouch.task;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

public class SmartTouchTask implements TouchTask {
    private volatile boolean mInterrupted;

    public SmartTouchTask(String apSsid, String apBssid, String apPassword, Object unused, Context context) {
    }

    @Override
    public List<TouchResult> execute(int expectResultCount) {
        try {
            return Collections.singletonList(new TouchResult(!mInterrupted, mInterrupted,
                    System.getProperty("esptouch.bssid", "000000000001"),
                    InetAddress.getByName(System.getProperty("esptouch.ip", "127.0.0.1"))));
        } catch (UnknownHostException e) {
            return Collections.singletonList(new TouchResult(false, mInterrupted, null, null));
        }
    }

    @Override
    public void interrupt() {
        mInterrupted = true;
    }
}
