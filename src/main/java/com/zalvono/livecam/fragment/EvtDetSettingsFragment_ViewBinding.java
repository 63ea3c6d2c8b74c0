/*
 * Fills the settings fragment's view fields by finding each id in the inflated view and casting
 * it, and sets them back to null on unbind. ButterKnife's findRequired helpers throw if a view is
 * missing or has the wrong type, and name the field in the message. unbind works only once: it
 * clears target first, so a second call throws IllegalStateException.
 */
package com.zalvono.livecam.fragment;

import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;
import com.zalvono.livecam.view.PanelMotionDetectBar;

public class EvtDetSettingsFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared in unbind; null means the bindings were already released.
   */
  private EvtDetSettingsFragment target;

  @UiThread
  public EvtDetSettingsFragment_ViewBinding(EvtDetSettingsFragment target, View source) {
    this.target = target;

    target.mPanelMotionBar = Utils.findRequiredViewAsType(source, R.id.panel_motion_bar, "field 'mPanelMotionBar'", PanelMotionDetectBar.class);
    target.mMotionSurfaceLayout = Utils.findRequiredViewAsType(source, R.id.motion_surface_layout, "field 'mMotionSurfaceLayout'", ConstraintLayout.class);
    target.mMotionSurface = Utils.findRequiredViewAsType(source, R.id.motion_surface, "field 'mMotionSurface'", SurfaceView.class);
    target.mSwchEnable = Utils.findRequiredViewAsType(source, R.id.enable, "field 'mSwchEnable'", Switch.class);
    target.mBarSens = Utils.findRequiredViewAsType(source, R.id.bar_sens, "field 'mBarSens'", SeekBar.class);
    target.mBarThresh = Utils.findRequiredViewAsType(source, R.id.bar_thresh, "field 'mBarThresh'", SeekBar.class);
    // The settings panel is bound as a plain View, so no type cast is needed.
    target.mPanelMotionSettins = Utils.findRequiredView(source, R.id.motion_settings, "field 'mPanelMotionSettins'");
  }

  @Override
  @CallSuper
  public void unbind() {
    EvtDetSettingsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPanelMotionBar = null;
    target.mMotionSurfaceLayout = null;
    target.mMotionSurface = null;
    target.mSwchEnable = null;
    target.mBarSens = null;
    target.mBarThresh = null;
    target.mPanelMotionSettins = null;
  }
}
