/*
 * Binds DateTimePickerActivity's five annotated view fields by looking up their IDs in a source
 * view, and clears them again on unbind. The one-argument constructor searches the window's decor
 * view. findRequiredViewAsType fails, naming the field in its message, when a view is missing or
 * has the wrong type.
 */
package com.zalvono.livecam.activities;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class DateTimePickerActivity_ViewBinding implements Unbinder {
  private DateTimePickerActivity target;

  @UiThread
  public DateTimePickerActivity_ViewBinding(DateTimePickerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DateTimePickerActivity_ViewBinding(DateTimePickerActivity target, View source) {
    this.target = target;

    target.mSwitchAnyTime = Utils.findRequiredViewAsType(source, R.id.switch_any_time, "field 'mSwitchAnyTime'", Switch.class);
    target.mLayoutAnyTime = Utils.findRequiredViewAsType(source, R.id.layout_any_time, "field 'mLayoutAnyTime'", ConstraintLayout.class);
    target.mLayoutDateTime = Utils.findRequiredViewAsType(source, R.id.layout_date_time, "field 'mLayoutDateTime'", ConstraintLayout.class);
    target.mTvDate = Utils.findRequiredViewAsType(source, R.id.date_desc, "field 'mTvDate'", TextView.class);
    target.mTvTime = Utils.findRequiredViewAsType(source, R.id.time_desc, "field 'mTvTime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DateTimePickerActivity target = this.target;
    // Unbinding a second time throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so any later call is detected as repeated.
    this.target = null;

    target.mSwitchAnyTime = null;
    target.mLayoutAnyTime = null;
    target.mLayoutDateTime = null;
    target.mTvDate = null;
    target.mTvTime = null;
  }
}
