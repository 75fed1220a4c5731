/*
 * Binds eight views of an AddMcmdCpActivity layout, including a name EditText and a
 * MaterialSpinner, to the activity's fields, and nulls them in unbind under the ButterKnife
 * Unbinder contract.
 */
package com.calmelin.remotecontrol;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calmelin.widget.spinner.MaterialSpinner;
import com.quanma.smarthome.R;

public class AddMcmdCpActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind; unbind uses that to reject a second call.
   */
  private AddMcmdCpActivity target;

  public AddMcmdCpActivity_ViewBinding(AddMcmdCpActivity target, View source) {
    this.target = target;

    // Any id missing from source, or bound to a view of a different type, makes the constructor
    // throw with the quoted field name, so the layout must hold all eight views.
    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolBar'", RelativeLayout.class);
    target.mBtnGoback = Utils.findRequiredViewAsType(source, R.id.goback, "field 'mBtnGoback'", Button.class);
    target.mTxtViewTitle = Utils.findRequiredViewAsType(source, android.support.v4.R.id.title, "field 'mTxtViewTitle'", TextView.class);
    target.mBtnMenu = Utils.findRequiredViewAsType(source, R.id.menu, "field 'mBtnMenu'", Button.class);
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mRefreshLayout'", SwipeRefreshLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    target.mEditName = Utils.findRequiredViewAsType(source, R.id.edit_name, "field 'mEditName'", EditText.class);
    target.mSpinner_bind_nv = Utils.findRequiredViewAsType(source, R.id.spinner_bind_nv, "field 'mSpinner_bind_nv'", MaterialSpinner.class);
  }

  @Override
  public void unbind() {
    AddMcmdCpActivity target = this.target;
    // Calling unbind twice throws IllegalStateException; the activity's fields are nulled only on
    // the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolBar = null;
    target.mBtnGoback = null;
    target.mTxtViewTitle = null;
    target.mBtnMenu = null;
    target.mRefreshLayout = null;
    target.mRecyclerView = null;
    target.mEditName = null;
    target.mSpinner_bind_nv = null;
  }
}
