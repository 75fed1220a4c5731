/*
 * Binds the toolbar views and the DragRecyclerView content list of an AvExtActivity layout to its
 * fields, and nulls them again in unbind.
 */
package com.calmelin.remotecontrol;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calmelin.widget.dragview.DragRecyclerView;
import com.quanma.smarthome.R;

public class AvExtActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared in unbind; a null value marks the bindings as already
   * released.
   */
  private AvExtActivity target;

  public AvExtActivity_ViewBinding(AvExtActivity target, View source) {
    this.target = target;

    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolBar'", RelativeLayout.class);
    target.mBtnGoback = Utils.findRequiredViewAsType(source, R.id.goback, "field 'mBtnGoback'", Button.class);
    target.mTxtViewTitle = Utils.findRequiredViewAsType(source, android.support.v4.R.id.title, "field 'mTxtViewTitle'", TextView.class);
    target.mBtnMenu = Utils.findRequiredViewAsType(source, R.id.menu, "field 'mBtnMenu'", Button.class);
    // Like the four lookups above, this throws if drag_scroll_content is missing from source or is
    // not a DragRecyclerView.
    target.mDragScrollContent = Utils.findRequiredViewAsType(source, R.id.drag_scroll_content, "field 'mDragScrollContent'", DragRecyclerView.class);
  }

  @Override
  public void unbind() {
    AvExtActivity target = this.target;
    // A second unbind call lands here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolBar = null;
    target.mBtnGoback = null;
    target.mTxtViewTitle = null;
    target.mBtnMenu = null;
    target.mDragScrollContent = null;
  }
}
