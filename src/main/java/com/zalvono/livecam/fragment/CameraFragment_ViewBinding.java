/*
 * View binding for CameraFragment in ButterKnife's form. The constructor looks up each view in
 * source by id and assigns it to the matching fragment field, and unbind clears them all. The
 * required-view lookups throw if an id is absent, and the error names the field. unbind may run
 * once; a second call throws IllegalStateException.
 */
package com.zalvono.livecam.fragment;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.livecam.R;
import com.zalvono.livecam.view.PanelCameraReadyToStart;
import com.zalvono.livecam.view.SnapshotPreviewView;

public class CameraFragment_ViewBinding implements Unbinder {
  /**
   * Kept only until unbind; null marks the bindings as cleared.
   */
  private CameraFragment target;

  @UiThread
  public CameraFragment_ViewBinding(CameraFragment target, View source) {
    this.target = target;

    // findRequiredView returns a plain View, so fields bound this way must be declared as View or
    // a supertype of it.
    target.mPowerSavingMask = Utils.findRequiredView(source, R.id.power_saving_mask, "field 'mPowerSavingMask'");
    // Typed lookups also check the view's class. A layout that swaps in another widget type fails
    // here at bind time rather than at first use.
    target.mSurfaceView = Utils.findRequiredViewAsType(source, R.id.camera_surface, "field 'mSurfaceView'", SurfaceView.class);
    target.mPanelCameraMask = Utils.findRequiredView(source, R.id.panel_camera_mask, "field 'mPanelCameraMask'");
    target.mPanelActions = Utils.findRequiredView(source, R.id.panel_camera_actions, "field 'mPanelActions'");
    target.mPanelUnlockScreen = Utils.findRequiredView(source, R.id.panel_camera_unlock_screen, "field 'mPanelUnlockScreen'");
    target.mInfoAction = Utils.findRequiredView(source, R.id.camera_action_info, "field 'mInfoAction'");
    target.mMotionDetContainer = Utils.findRequiredView(source, R.id.motion_det_container, "field 'mMotionDetContainer'");
    target.mImgMotionDet = Utils.findRequiredView(source, R.id.img_motion_det, "field 'mImgMotionDet'");
    target.mImgTwoWayAudio = Utils.findRequiredView(source, R.id.img_two_way_audio, "field 'mImgTwoWayAudio'");
    target.mRecIconContainer = Utils.findRequiredView(source, R.id.rec_icon_container, "field 'mRecIconContainer'");
    target.mImgRecIcon = Utils.findRequiredView(source, R.id.img_rec_icon, "field 'mImgRecIcon'");
    target.mTextNoPermission = Utils.findRequiredViewAsType(source, R.id.text_no_permission, "field 'mTextNoPermission'", TextView.class);
    target.mTextRequestPermission = Utils.findRequiredViewAsType(source, R.id.text_request_permission, "field 'mTextRequestPermission'", TextView.class);
    target.mInfoActionText = Utils.findRequiredViewAsType(source, R.id.camera_action_text, "field 'mInfoActionText'", TextView.class);
    target.mOsdLight = Utils.findRequiredViewAsType(source, R.id.osd_light, "field 'mOsdLight'", ImageView.class);
    target.mOsdSaving = Utils.findRequiredViewAsType(source, R.id.osd_saving, "field 'mOsdSaving'", ImageView.class);
    target.mOsdSnapshot = Utils.findRequiredViewAsType(source, R.id.osd_snapshot, "field 'mOsdSnapshot'", ImageView.class);
    target.mOsdSetting = Utils.findRequiredViewAsType(source, R.id.osd_setting, "field 'mOsdSetting'", ImageView.class);
    target.mOsdUnlockScreen = Utils.findRequiredViewAsType(source, R.id.osd_unlock_screen, "field 'mOsdUnlockScreen'", ImageView.class);
    target.mOsdUnlockScreenSrnd = Utils.findRequiredView(source, R.id.osd_unlock_screen_surround, "field 'mOsdUnlockScreenSrnd'");
    // Custom views are bound the same way, so the layout must declare PanelCameraReadyToStart and
    // SnapshotPreviewView, or subclasses of them, at these ids.
    target.mPanelReadyToStart = Utils.findRequiredViewAsType(source, R.id.panel_camera_ready_to_start, "field 'mPanelReadyToStart'", PanelCameraReadyToStart.class);
    target.mSnapshotPreview = Utils.findRequiredViewAsType(source, R.id.snapshot_preview, "field 'mSnapshotPreview'", SnapshotPreviewView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CameraFragment target = this.target;
    // A second unbind is rejected so that repeated calls show up as an error.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so the guard trips on any later call.
    this.target = null;

    // Nulling every field drops the fragment's references to the views, and any later access to
    // them fails with a NullPointerException.
    target.mPowerSavingMask = null;
    target.mSurfaceView = null;
    target.mPanelCameraMask = null;
    target.mPanelActions = null;
    target.mPanelUnlockScreen = null;
    target.mInfoAction = null;
    target.mMotionDetContainer = null;
    target.mImgMotionDet = null;
    target.mImgTwoWayAudio = null;
    target.mRecIconContainer = null;
    target.mImgRecIcon = null;
    target.mTextNoPermission = null;
    target.mTextRequestPermission = null;
    target.mInfoActionText = null;
    target.mOsdLight = null;
    target.mOsdSaving = null;
    target.mOsdSnapshot = null;
    target.mOsdSetting = null;
    target.mOsdUnlockScreen = null;
    target.mOsdUnlockScreenSrnd = null;
    target.mPanelReadyToStart = null;
    target.mSnapshotPreview = null;
  }
}
