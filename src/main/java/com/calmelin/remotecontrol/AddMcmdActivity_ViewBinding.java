/*
 * Binds six views of an AddMcmdActivity layout to the activity's fields when the binding is
 * constructed, and clears them again in unbind, following the ButterKnife Unbinder contract.
 */
package com.calmelin.remotecontrol;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quanma.smarthome.R;

public class AddMcmdActivity_ViewBinding implements Unbinder {
  /**
   * Held only until unbind and null afterwards, which is how a second unbind call is detected.
   */
  private AddMcmdActivity target;

  public AddMcmdActivity_ViewBinding(AddMcmdActivity target, View source) {
    this.target = target;

    // Each lookup throws, naming the quoted field, if the id is absent from source or the view has
    // another type, so the layout must contain all six views.
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mRefreshLayout'", SwipeRefreshLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolBar'", RelativeLayout.class);
    target.mBtnGoback = Utils.findRequiredViewAsType(source, R.id.goback, "field 'mBtnGoback'", Button.class);
    target.mTxtViewTitle = Utils.findRequiredViewAsType(source, android.support.v4.R.id.title, "field 'mTxtViewTitle'", TextView.class);
    target.mBtnMenu = Utils.findRequiredViewAsType(source, R.id.menu, "field 'mBtnMenu'", Button.class);
  }

  @Override
  public void unbind() {
    AddMcmdActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a repeated unbind throws instead of running again.
    this.target = null;

    target.mRefreshLayout = null;
    target.mRecyclerView = null;
    target.mToolBar = null;
    target.mBtnGoback = null;
    target.mTxtViewTitle = null;
    target.mBtnMenu = null;
  }
}
