/*
 * Shows a motion-detection settings screen: a switch that turns detection on and off, sensitivity
 * and threshold seek bars, and a live preview surface fed by the shared camera capture manager.
 * The switch and bars push their values into the settings-preview motion detector, and its results
 * come back through onMotionDataDetected to the motion bar panel. onResume registers this fragment
 * as the detector's listener and attaches the preview surface to the capture manager, and onPause
 * undoes both. The preview's aspect ratio and buffer size follow the saved resolution and the
 * device orientation.
 */
package com.zalvono.livecam.fragment;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zalvono.livecam.R;
import com.zalvono.livecam.models.CameraCaptureManager;
import com.zalvono.livecam.motiondet.MotionDetector;
import com.zalvono.livecam.utils.CamDevUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.view.PanelMotionDetectBar;

public abstract class EvtDetSettingsFragment extends Fragment
    implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, MotionDetector.MotionDataListener {


  @BindView(R.id.panel_motion_bar)
  PanelMotionDetectBar mPanelMotionBar;

  @BindView(R.id.motion_surface_layout)
  ConstraintLayout mMotionSurfaceLayout;
  @BindView(R.id.motion_surface)
  SurfaceView mMotionSurface;
  @BindView(R.id.enable)
  Switch mSwchEnable;
  @BindView(R.id.bar_sens)
  SeekBar mBarSens;
  @BindView(R.id.bar_thresh)
  SeekBar mBarThresh;
  @BindView(R.id.motion_settings)
  View mPanelMotionSettins;

  /**
   * Bounds used by getRefinedProgress to clamp a bar value into 1..99.
   */
  private final static int MIN_BAR_VAL = 1;
  private final static int MAX_BAR_VAL = 99;
  /**
   * Preview surface given to CameraCaptureManager; first read from the holder in initSurface, then
   * replaced on each surfaceChanged.
   */
  private Surface mMotionSurfacePreview = null;
  private SurfaceHolder.Callback mSurfaceHolderCallback = null;
  private Unbinder mUnbinder = null;

  /**
   * Needs the views bound, so it can only run after onCreateView. Once the listeners are set, a
   * change of switch state fires onCheckedChanged, which starts or stops the detector, and each
   * progress change fires onProgressChanged, which sends the parameters to the detector.
   */
  protected final void initUI(final boolean blMDEnabled, final int sens, final int thresh) {
    mSwchEnable.setChecked(blMDEnabled);
    setBarsEnable(blMDEnabled);
    mBarSens.setProgress(sens);
    mBarThresh.setProgress(thresh);
  }

  /**
   * GONE hides the settings panel without keeping its space, and both bars are also disabled while
   * detection is off.
   */
  private void setBarsEnable(final boolean enable) {
    mPanelMotionSettins.setVisibility(enable ? View.VISIBLE : View.GONE);
    mBarSens.setEnabled(enable);
    mBarThresh.setEnabled(enable);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull final LayoutInflater inflater,
                           @Nullable final ViewGroup container,
                           @Nullable final Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.fragment_settings_evt_det, container, false);
    // Binding must come before setListeners and initSurface, which use the bound fields; the
    // Unbinder is kept for onDestroyView.
    mUnbinder = ButterKnife.bind(this, v);
    setListeners();
    initSurface();
    return v;
  }

  private void setListeners() {
    mSwchEnable.setOnCheckedChangeListener(this);
    mBarSens.setOnSeekBarChangeListener(this);
    mBarThresh.setOnSeekBarChangeListener(this);
  }

  private void initSurface() {
    mMotionSurface.getHolder().addCallback(getSurfaceCallback());
    // The holder may not have a valid surface yet; onResume checks isValid before using it, and
    // surfaceChanged supplies the surface later.
    mMotionSurfacePreview = mMotionSurface.getHolder().getSurface();
    resizeSurfaceView();
  }

  @Override
  public void onResume() {
    super.onResume();
    initPreviewMotionDetector();
    // A surface that is not valid yet is skipped here; surfaceChanged adds it once the holder has
    // one.
    if (mMotionSurfacePreview != null && mMotionSurfacePreview.isValid()) {
      CameraCaptureManager.getInstance().addOutputSurface(mMotionSurfacePreview);
    }
  }

  @Override
  public void onConfigurationChanged(@NonNull final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    resizeSurfaceView();
  }

  @Override
  public void onPause() {
    // The detector is stopped and this listener dropped first, then the preview surface is
    // detached from the shared capture manager. onResume re-adds the listener and a still-valid
    // surface; otherwise the surface comes back through surfaceChanged.
    releasePreviewMotionDetector();
    CameraCaptureManager.getInstance().removeOutputSurface(mMotionSurfacePreview);
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // getSurfaceCallback returns the cached instance added in initSurface, so this removes the
    // same object; it must run before unbind nulls mMotionSurface.
    mMotionSurface.getHolder().removeCallback(getSurfaceCallback());
    if (mUnbinder != null) {
      mUnbinder.unbind();
      mUnbinder = null;
    }
    super.onDestroyView();
  }

  /**
   * Example: 0 gives 1, 150 gives 99, 42 stays 42.
   */
  protected static int getRefinedProgress(final int progress) {
    return Math.min(MAX_BAR_VAL, Math.max(MIN_BAR_VAL, progress));
  }

  /**
   * Subclasses that override must call this so the panel and the detector keep following the
   * switch.
   */
  @CallSuper
  @Override
  public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
    setBarsEnable(isChecked);
    switchDetector(isChecked);
  }

  @Override
  public void onProgressChanged(final SeekBar seekBar, final int progress,
                                final boolean fromUser) {
    // setDetParam takes both values together, so each change reads the other bar; only a threshold
    // change also moves the threshold marker on the panel. fromUser is ignored, so changes made by
    // code apply too.
    switch(seekBar.getId()) {
      case R.id.bar_sens: {
        MotionDetector.getSettingPreviewInstance().setDetParam(progress, mBarThresh.getProgress());
        break;
      }
      case R.id.bar_thresh: {
        MotionDetector.getSettingPreviewInstance().setDetParam(mBarSens.getProgress(), progress);
        mPanelMotionBar.onThreshChanged(progress);
        break;
      }
    }
  }

  @Override
  public void onStartTrackingTouch(final SeekBar seekBar) {

  }

  @Override
  public void onStopTrackingTouch(final SeekBar seekBar) {

  }

  @Override
  public void onMotionDataDetected(final boolean blMotion, final int amp) {
    // Results update the bar only while the switch is on.
    if (mSwchEnable.isChecked()) {
      mPanelMotionBar.onMotionDataDetected(blMotion, amp);
    }
  }

  private void switchDetector(final boolean start) {
    if (start) {
      MotionDetector.getSettingPreviewInstance().startDetect();
    } else {
      MotionDetector.getSettingPreviewInstance().stopDetect();
      // Resets the bar to no motion with amplitude 0 so it stops showing the last reading.
      mPanelMotionBar.onMotionDataDetected(false, 0);
    }
  }

  /**
   * Sends the current bar values before starting, so detection runs with the on-screen settings;
   * it starts only if the switch is on.
   */
  private void initPreviewMotionDetector() {
    MotionDetector.getSettingPreviewInstance().setDetParam(mBarSens.getProgress(),
                                                           mBarThresh.getProgress());
    MotionDetector.getSettingPreviewInstance().addMotionDataListener(this);
    if (mSwchEnable.isChecked()) {
      MotionDetector.getSettingPreviewInstance().startDetect();
    }
  }

  private void releasePreviewMotionDetector() {
    MotionDetector.getSettingPreviewInstance().stopDetect();
    MotionDetector.getSettingPreviewInstance().removeMotionDataListener(this);
    MotionDetector.getSettingPreviewInstance().releaseParam();
  }

  /**
   * Creates the callback once and caches it, so removeCallback in onDestroyView gets the same
   * object that initSurface added.
   */
  private SurfaceHolder.Callback getSurfaceCallback() {
    if (null == mSurfaceHolderCallback) {
      mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(final SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(final SurfaceHolder holder, final int format,
                                   final int width, final int height) {
          // Each size or format change reads the holder's surface again and adds it to the capture
          // manager.
          mMotionSurfacePreview = holder.getSurface();
          CameraCaptureManager.getInstance().addOutputSurface(mMotionSurfacePreview);
        }

        @Override
        public void surfaceDestroyed(final SurfaceHolder holder) {

        }
      };
    }
    return mSurfaceHolderCallback;
  }

  /**
   * Copies the layout's current constraints, changes only the surface's dimension ratio, and
   * applies them back; then sets the buffer size.
   */
  private void resizeSurfaceView() {
    final ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.clone(mMotionSurfaceLayout);
    constraintSet.setDimensionRatio(R.id.motion_surface, getSurfaceDimenRatio());
    constraintSet.applyTo(mMotionSurfaceLayout);
    updateSurfaceSize();
  }

  private String getSurfaceDimenRatio() {

    final Size reso = CamDevUtils.reso2Size(PrefUtils.getResolution());
    // Orientation is read from the system configuration, not from the fragment's own resources.
    final boolean blIsLandscape = (Configuration.ORIENTATION_LANDSCAPE ==
        Resources.getSystem().getConfiguration().orientation);
    // Landscape keeps the resolution's width:height and portrait swaps them; e.g. 1920x1080 in
    // portrait gives "W,1080:1920". The "W," prefix makes ConstraintLayout derive the width from
    // the ratio.
    final int width = blIsLandscape ? reso.getWidth() : reso.getHeight();
    final int height = blIsLandscape ? reso.getHeight() : reso.getWidth();

    return "W," + String.valueOf(width) + ":" + String.valueOf(height);
  }

  private void updateSurfaceSize(){
    final Size reso = CamDevUtils.reso2Size(PrefUtils.getResolution());
    // The buffer keeps the resolution's own width and height even when the view ratio is swapped
    // for portrait.
    mMotionSurface.getHolder().setFixedSize(reso.getWidth(), reso.getHeight());
  }
}
