/*
 * Binds ExtActivity's five view fields to views in the inflated layout by id, through
 * ButterKnife's required-view lookup, and clears those fields on unbind.
 */
package com.calmelin.remotecontrol.ExtActivity;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calmelin.widget.workspace.CellLayout;
import com.quanma.smarthome.R;

public class ExtActivity_ViewBinding implements Unbinder {
    private ExtActivity target;

    public ExtActivity_ViewBinding(ExtActivity target, View source) {
        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolbar'", RelativeLayout.class);
        target.mBtnGoback = Utils.findRequiredViewAsType(source, R.id.goback, "field 'mBtnGoback'", Button.class);
        target.mBtnMenu = Utils.findRequiredViewAsType(source, R.id.menu, "field 'mBtnMenu'", Button.class);
        // The title view is looked up through the support library's R class, not the app's own.
        target.mTxtTitle = Utils.findRequiredViewAsType(source, android.support.v4.R.id.title, "field 'mTxtTitle'", TextView.class);
        target.mCellLayout = Utils.findRequiredViewAsType(source, R.id.cell_layout, "field 'mCellLayout'", CellLayout.class);
    }

    @Override
    public void unbind() {
        ExtActivity target = this.target;
        // A second unbind throws, because the first one clears target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mToolbar = null;
        target.mBtnGoback = null;
        target.mBtnMenu = null;
        target.mTxtTitle = null;
        target.mCellLayout = null;
    }
}
