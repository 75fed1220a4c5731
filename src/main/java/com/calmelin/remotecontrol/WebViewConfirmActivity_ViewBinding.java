/*
 * Fills WebViewConfirmActivity's toolbar, back button, title and menu fields from source by id,
 * and nulls them on unbind. Each lookup is required, so a missing id or a wrong view type fails at
 * bind time. A second unbind throws IllegalStateException because target is cleared the first
 * time.
 */
package com.calmelin.remotecontrol;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quanma.smarthome.R;

public class WebViewConfirmActivity_ViewBinding implements Unbinder {
    private WebViewConfirmActivity target;

    public WebViewConfirmActivity_ViewBinding(WebViewConfirmActivity target, View source) {
        this.target = target;

        target.mToolBar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolBar'", RelativeLayout.class);
        target.mBtnGoback= Utils.findRequiredViewAsType(source, R.id.goback, "field 'mBtnGoback'", Button.class);
        // The title view is found by the support library's title id, not by an app id.
        target.mTxtViewTitle= Utils.findRequiredViewAsType(source, android.support.v4.R.id.title, "field 'mTxtViewTitle'", TextView.class);
        target.mBtnMenu = Utils.findRequiredViewAsType(source, R.id.menu,"field 'mBtnMenu'", Button.class);
    }

    @Override
    public void unbind() {
        WebViewConfirmActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.mToolBar = null;
        target.mBtnGoback = null;
        target.mTxtViewTitle = null;
        target.mBtnMenu= null;
    }
}
