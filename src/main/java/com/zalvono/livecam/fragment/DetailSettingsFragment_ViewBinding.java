/*
 * Binds DetailSettingsFragment's title text and up button and routes up-button clicks to onBtnUp.
 * It keeps the button so unbind can detach the listener. unbind clears the fields and the listener
 * once; a second call throws.
 */
package com.zalvono.livecam.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;

public class DetailSettingsFragment_ViewBinding implements Unbinder {

  private DetailSettingsFragment target;

  private View btnUpClickView;

  @UiThread
  public DetailSettingsFragment_ViewBinding(DetailSettingsFragment target, @NonNull View source) {
    this.target = target;
    target.mTxtTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTxtTitle'", TextView.class);
    // One lookup serves both the field and the click method, and the description names both for
    // the error message.
    View btnUp = Utils.findRequiredView(source, R.id.btn_up, "field 'mBtnUp' and method 'onBtnUp'");
    target.mBtnUp = Utils.castView(btnUp, R.id.btn_up, "field 'mBtnUp'", ImageButton.class);
    this.btnUpClickView = btnUp;
    // DebouncingOnClickListener ignores repeat clicks that arrive in quick succession, so a double
    // tap pops the back stack only once.
    btnUp.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBtnUp();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DetailSettingsFragment target = this.target;
    if(target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    } else {
      this.target = null;
      target.mTxtTitle = null;
      target.mBtnUp = null;
      // Removing the listener releases the anonymous class's captured reference to the fragment.
      this.btnUpClickView.setOnClickListener(null);
      this.btnUpClickView = null;
    }
  }
}
