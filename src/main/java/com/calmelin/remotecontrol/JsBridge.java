package com.calmelin.remotecontrol;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * Exposed to packaged pages as "android": a page closes its screen with the result its buttons
 * give (CONFIRM_ID 0 back, -1 confirm).
 */
public class JsBridge {
    private final Activity mActivity;

    public JsBridge(Activity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void confirm(int confirmId) {
        mActivity.setResult(confirmId, new Intent().putExtra("CONFIRM_ID", confirmId));
        mActivity.finish();
    }
}
