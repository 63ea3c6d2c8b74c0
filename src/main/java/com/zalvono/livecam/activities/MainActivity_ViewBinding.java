/*
 * Fills MainActivity's three bound view fields by looking up each id under a source view and
 * casting it; a missing view fails here at bind time. unbind nulls the fields and forgets the
 * target.
 */
package com.zalvono.livecam.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;
import com.zalvono.livecam.statusbar.CameraStatusBar;
import com.zalvono.livecam.view.MainBottomBar;
import com.zalvono.livecam.view.MainToolbar;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // With no source given, the lookup runs from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mMainToolbar = Utils.findRequiredViewAsType(source, R.id.panel_toolbar, "field 'mMainToolbar'", MainToolbar.class);
    target.mBottomBar = Utils.findRequiredViewAsType(source, R.id.panel_bottom_bar, "field 'mBottomBar'", MainBottomBar.class);
    target.mStatusBar = Utils.findRequiredViewAsType(source, R.id.panel_status_bar, "field 'mStatusBar'", CameraStatusBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMainToolbar = null;
    target.mBottomBar = null;
    target.mStatusBar = null;
  }
}
