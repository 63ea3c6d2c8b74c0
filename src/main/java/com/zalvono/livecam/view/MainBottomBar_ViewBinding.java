/*
 * ButterKnife.bind(MainBottomBar) uses this binder to fill mMainBottomMenu and
 * mSelectionBottomMenu, and unbind sets them to null. The main menu must be a MainBottomMenu. The
 * selection menu is looked up as a plain View with no type check.
 */
package com.zalvono.livecam.view;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class MainBottomBar_ViewBinding implements Unbinder {
  private MainBottomBar target;

  @UiThread
  public MainBottomBar_ViewBinding(MainBottomBar target) {
    this(target, target);
  }

  @UiThread
  public MainBottomBar_ViewBinding(MainBottomBar target, View source) {
    this.target = target;

    target.mMainBottomMenu = Utils.findRequiredViewAsType(source, R.id.main_bottom_menu, "field 'mMainBottomMenu'", MainBottomMenu.class);
    target.mSelectionBottomMenu = Utils.findRequiredView(source, R.id.selection_bottom_menu, "field 'mSelectionBottomMenu'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MainBottomBar target = this.target;
    // A second unbind throws because the target reference was already dropped.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMainBottomMenu = null;
    target.mSelectionBottomMenu = null;
  }
}
