/*
 * Wires EmptyStyleView's image and text fields to their views by id, failing if either is missing
 * or has the wrong type. unbind sets both fields to null and throws if it is called again.
 */
package com.zalvono.livecam.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class EmptyStyleView_ViewBinding implements Unbinder {

  private EmptyStyleView target;

  @UiThread
  public EmptyStyleView_ViewBinding(EmptyStyleView view) {
    // The view serves as its own lookup root.
    this(view, view);
  }

  @UiThread
  public EmptyStyleView_ViewBinding(EmptyStyleView target, View source) {
    this.target = target;

    target.mImgView = Utils.findRequiredViewAsType(source, R.id.empty_style_image, "field 'mImgView'", ImageView.class);
    target.mTextView = Utils.findRequiredViewAsType(source, R.id.empty_style_text, "field 'mTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EmptyStyleView target = this.target;
    // Guards against a second unbind. EmptyStyleView avoids this by setting its Unbinder to null
    // after use.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImgView = null;
    target.mTextView = null;
  }
}
