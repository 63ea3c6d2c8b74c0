/*
 * ButterKnife.bind(MainToolbar) uses this binder to fill mMainToolbar and mSelectionModeToolbar
 * from the children with ids toolbar and selection_mode_toolbar, and unbind sets them to null.
 * Binding fails if either child is missing or is not the declared Toolbar or LinearLayout type.
 */
package com.zalvono.livecam.view;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class MainToolbar_ViewBinding implements Unbinder {
  private MainToolbar target;

  @UiThread
  public MainToolbar_ViewBinding(MainToolbar target) {
    this(target, target);
  }

  @UiThread
  public MainToolbar_ViewBinding(MainToolbar target, View source) {
    this.target = target;

    target.mMainToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mMainToolbar'", Toolbar.class);
    target.mSelectionModeToolbar = Utils.findRequiredViewAsType(source, R.id.selection_mode_toolbar, "field 'mSelectionModeToolbar'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainToolbar target = this.target;
    // Calling unbind a second time throws because the target reference is cleared on the first
    // call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMainToolbar = null;
    target.mSelectionModeToolbar = null;
  }
}
