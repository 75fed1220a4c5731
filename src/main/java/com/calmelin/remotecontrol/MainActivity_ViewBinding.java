/*
 * Binds MainActivity's drawer, navigation, toolbar and list views, and routes clicks on the left
 * and right navigation buttons to MainActivity.onClick; unbind nulls the fields and detaches both
 * listeners under the ButterKnife Unbinder contract.
 */
package com.calmelin.remotecontrol;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.quanma.smarthome.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * The two clicked views are kept here so unbind can remove their listeners after the target
   * fields are nulled.
   */
  private View viewNaviButtonRight;

  private View viewNaviButtonLeft;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws, naming the field, if the id is missing from source or the view has the
    // wrong type.
    target.mNavigationView = Utils.findRequiredViewAsType(source, R.id.navigation, "field 'mNavigationView'", NavigationView.class);
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mToolBar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolBar'", RelativeLayout.class);
    // Found as a plain View first because it serves both the field cast and the click listener.
    view = Utils.findRequiredView(source, R.id.navi_button_left, "field 'mNaviButtonLeft' and method 'onClick'");
    target.mNaviButtonLeft = Utils.castView(view, R.id.navi_button_left, "field 'mNaviButtonLeft'", TextView.class);
    viewNaviButtonLeft = view;
    // DebouncingOnClickListener drops further clicks until the main thread has handled the
    // previous one, so a double tap on either button calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.navi_button_right, "field 'mNaviButtonRight' and method 'onClick'");
    target.mNaviButtonRight = Utils.castView(view, R.id.navi_button_right, "field 'mNaviButtonRight'", TextView.class);
    viewNaviButtonRight = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mLRecyclerView = Utils.findRequiredViewAsType(source, R.id.lrecyclerview, "field 'mLRecyclerView'", LRecyclerView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws here, before any field or listener is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNavigationView = null;
    target.mDrawerLayout = null;
    target.mToolBar = null;
    target.mNaviButtonLeft = null;
    target.mNaviButtonRight = null;
    target.mLRecyclerView = null;

    // Listeners are cleared so the views no longer hold a reference to the MainActivity target.
    viewNaviButtonLeft.setOnClickListener(null);
    viewNaviButtonLeft = null;
    viewNaviButtonRight.setOnClickListener(null);
    viewNaviButtonRight = null;
  }
}
