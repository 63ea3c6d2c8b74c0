/*
 * Finds the "any" row, the yes and no rows and the switch by id in a root view, checks each view's
 * type and stores it into the selection activity's fields. unbind clears those fields and throws
 * if it is called a second time.
 */
package com.zalvono.livecam.activities;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Switch;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class SelectBooleanActivity_ViewBinding implements Unbinder {
  private SelectBooleanActivity target;

  @UiThread
  public SelectBooleanActivity_ViewBinding(SelectBooleanActivity target) {
    // Uses the decor view as root; the activity instead binds against its inflated scroll view
    // through the two-argument form.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SelectBooleanActivity_ViewBinding(SelectBooleanActivity target, View source) {
    this.target = target;

    target.mLayoutAny = Utils.findRequiredViewAsType(source, R.id.layout_any, "field 'mLayoutAny'", ConstraintLayout.class);
    target.mCheckYes = Utils.findRequiredViewAsType(source, R.id.checktext_yes, "field 'mCheckYes'", CheckedTextView.class);
    target.mCheckNo = Utils.findRequiredViewAsType(source, R.id.checktext_no, "field 'mCheckNo'", CheckedTextView.class);
    target.mSwitchAny = Utils.findRequiredViewAsType(source, R.id.switch_any, "field 'mSwitchAny'", Switch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectBooleanActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutAny = null;
    target.mCheckYes = null;
    target.mCheckNo = null;
    target.mSwitchAny = null;
  }
}
