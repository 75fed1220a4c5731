/*
 * Binds the views of the AddAvCpActivity form to its fields and releases them on teardown. The
 * constructor fills toolbar and list views as the other screens do, plus five EditText fields and
 * two MaterialSpinner fields. unbind nulls the same thirteen fields that the constructor assigns.
 * The two lists must stay matched when a field is added or removed.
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

public class AddAvCpActivity_ViewBinding implements Unbinder {
  private AddAvCpActivity target;

  /**
   * Each lookup is required, so a layout that lacks one of these ids or uses another view class
   * stops the binding with a message naming the field. The activity can therefore assume that none
   * of the thirteen fields is null once this constructor returns.
   */
  public AddAvCpActivity_ViewBinding(AddAvCpActivity target, View source) {
    this.target = target;

    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolBar'", RelativeLayout.class);
    target.mBtnGoback = Utils.findRequiredViewAsType(source, R.id.goback, "field 'mBtnGoback'", Button.class);
    // The title id comes from the support library's R, not the app's, so the title view in the
    // layout must carry that id.
    target.mTxtViewTitle = Utils.findRequiredViewAsType(source, android.support.v4.R.id.title, "field 'mTxtViewTitle'", TextView.class);
    target.mBtnMenu = Utils.findRequiredViewAsType(source, R.id.menu, "field 'mBtnMenu'", Button.class);
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'mRefreshLayout'", SwipeRefreshLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    // From here on the fields are form inputs: five text fields and two spinners typed as
    // MaterialSpinner, so the layout must use that class for both.
    target.mEditAvPosition = Utils.findRequiredViewAsType(source, R.id.edit_av_position, "field 'mEditAvPosition'", EditText.class);
    target.mSpinner_av_type = Utils.findRequiredViewAsType(source, R.id.spinner_av_type, "field 'mSpinner_av_type'", MaterialSpinner.class);
    target.mEditAvAccount = Utils.findRequiredViewAsType(source, R.id.edit_av_account, "field 'mEditAvAccount'", EditText.class);
    target.mEditAvSn = Utils.findRequiredViewAsType(source, R.id.edit_av_sn, "field 'mEditAvSn'", EditText.class);
    target.mEditAvPwd = Utils.findRequiredViewAsType(source, R.id.edit_av_pwd, "field 'mEditAvPwd'", EditText.class);
    target.mEditAvVerCode = Utils.findRequiredViewAsType(source, R.id.edit_av_ver_code, "field 'mEditAvVerCode'", EditText.class);
    target.mSpinner_av_ch = Utils.findRequiredViewAsType(source, R.id.spinner_av_ch, "field 'mSpinner_av_ch'", MaterialSpinner.class);
  }

  @Override
  public void unbind() {
    AddAvCpActivity target = this.target;
    // A second call throws instead of quietly doing nothing; target is cleared before the fields
    // so the binding cannot be reused.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolBar = null;
    target.mBtnGoback = null;
    target.mTxtViewTitle = null;
    target.mBtnMenu = null;
    target.mRefreshLayout = null;
    target.mRecyclerView = null;
    target.mEditAvPosition = null;
    target.mSpinner_av_type = null;
    target.mEditAvAccount = null;
    target.mEditAvSn = null;
    target.mEditAvPwd = null;
    target.mEditAvVerCode = null;
    target.mSpinner_av_ch = null;
  }
}
