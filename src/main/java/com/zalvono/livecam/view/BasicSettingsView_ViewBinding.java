/*
 * ButterKnife.bind(BasicSettingsView) uses this binder to fill the view's mTitle and mValue fields
 * from its inflated children, and unbind clears them again. Binding fails at once if either id is
 * missing or is not a TextView.
 */
package com.zalvono.livecam.view;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class BasicSettingsView_ViewBinding implements Unbinder {
  private BasicSettingsView target;

  @UiThread
  public BasicSettingsView_ViewBinding(BasicSettingsView target) {
    this(target, target);
  }

  @UiThread
  public BasicSettingsView_ViewBinding(BasicSettingsView target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mValue = Utils.findRequiredViewAsType(source, R.id.value, "field 'mValue'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BasicSettingsView target = this.target;
    // A second unbind is rejected because the target reference was dropped on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mValue = null;
  }
}
