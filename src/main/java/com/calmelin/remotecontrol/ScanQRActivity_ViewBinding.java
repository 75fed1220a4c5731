/*
 * Links ScanQRActivity's two view fields to views in source by id and clears them again on unbind.
 * Each lookup is required, so a layout missing either id, or holding a different view type there,
 * fails at bind time rather than later.
 */
package com.calmelin.remotecontrol;

import android.view.SurfaceView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.zxing.client.AutoScannerView;
import com.quanma.smarthome.R;

public class ScanQRActivity_ViewBinding implements Unbinder {
    private ScanQRActivity target;

    public ScanQRActivity_ViewBinding(ScanQRActivity target, View source) {
        this.target = target;

        target.mSurfaceView = Utils.findRequiredViewAsType(source, R.id.preview_view, "field 'mSurfaceView'", SurfaceView.class);
        target.mAutoScannerView = Utils.findRequiredViewAsType(source, R.id.autoscanner_view,"field 'mAutoScannerView'", AutoScannerView.class);
    }

    @Override
    public void unbind() {
        ScanQRActivity target = this.target;
        // A second unbind throws, because the first one sets target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.mSurfaceView = null;
        target.mAutoScannerView = null;
    }
}
