/* Stand-in for the Wi-Fi provisioning library (com.esptouch.task): what one provisioned device reported. */
package com.esptouch.task;

import java.net.InetAddress;

public class TouchResult {
    private final boolean mSuccess, mCancelled;
    private final String mBssid;
    private final InetAddress mAddress;

    public TouchResult(boolean success, boolean cancelled, String bssid, InetAddress address) {
        mSuccess = success;
        mCancelled = cancelled;
        mBssid = bssid;
        mAddress = address;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public String getBssid() {
        return mBssid;
    }

    public InetAddress getInetAddress() {
        return mAddress;
    }
}
