/*
 * Fills the view fields of an AddAvActivity from an inflated layout, then clears them again. The
 * constructor finds each view by id and casts it to its field's type. unbind nulls every field the
 * constructor set, so the activity no longer holds those views.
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

public class AddAvActivity_ViewBinding implements Unbinder {
  private AddAvActivity target;

  /**
   * Every lookup is required: a missing id or a view of the wrong class stops the binding with an
   * error naming the field. The layout and these fields must change together.
   */
  public AddAvActivity_ViewBinding(AddAvActivity target, View source) {
    this.target = target;

    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mRefreshLayout'", SwipeRefreshLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolBar'", RelativeLayout.class);
    target.mBtnGoback = Utils.findRequiredViewAsType(source, R.id.goback, "field 'mBtnGoback'", Button.class);
    // The title is found by the support library's id, not the app's, so the layout's title view
    // must use that id.
    target.mTxtViewTitle = Utils.findRequiredViewAsType(source, android.support.v4.R.id.title, "field 'mTxtViewTitle'", TextView.class);
    target.mBtnMenu = Utils.findRequiredViewAsType(source, R.id.menu, "field 'mBtnMenu'", Button.class);
  }

  @Override
  public void unbind() {
    AddAvActivity target = this.target;
    // unbind works once; a second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRefreshLayout = null;
    target.mRecyclerView = null;
    target.mToolBar = null;
    target.mBtnGoback = null;
    target.mTxtViewTitle = null;
    target.mBtnMenu = null;
  }
}
