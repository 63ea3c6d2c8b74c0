/*
 * ButterKnife.bind(ItemBottomTab) uses this binder to fill mTabImage and mTabText from the
 * children with ids tab_image and tab_text, and unbind sets them to null. Each lookup fails at
 * bind time if the child is missing or of the wrong type.
 */
package com.zalvono.livecam.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class ItemBottomTab_ViewBinding implements Unbinder {
  private ItemBottomTab target;

  @UiThread
  public ItemBottomTab_ViewBinding(ItemBottomTab target) {
    this(target, target);
  }

  @UiThread
  public ItemBottomTab_ViewBinding(ItemBottomTab target, View source) {
    this.target = target;

    target.mTabImage = Utils.findRequiredViewAsType(source, R.id.tab_image, "field 'mTabImage'", ImageView.class);
    target.mTabText = Utils.findRequiredViewAsType(source, R.id.tab_text, "field 'mTabText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ItemBottomTab target = this.target;
    // Unbinding twice throws because the target reference is dropped on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabImage = null;
    target.mTabText = null;
  }
}
