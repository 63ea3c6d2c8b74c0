/*
 * Runs the camera page: it binds the layout views, wires touch and click handlers, and attaches
 * the preview Surface to the shared CameraCaptureManager or detaches it as lifecycle, power-saving
 * and surface callbacks fire. The start and stop buttons hand work to the camera service through
 * CameraServiceManager.execute, while the motion-detection and WS status listeners post icon
 * changes back to the views. Power saving hides the controls, forces screen brightness to 0
 * through system settings when write permission is granted, and removes the preview output;
 * holding the unlock button undoes it. PrefUtils holds the state these steps share, such as the
 * saved original brightness and the flash and power-saving flags, so the original brightness must
 * be saved before it is forced down.
 */
package com.zalvono.livecam.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.audioout.AudioOutManager;
import com.zalvono.livecam.camera.CameraSettingsActivity;
import com.zalvono.livecam.edge.EdgeManager;
import com.zalvono.livecam.edge.EdgeProfile;
import com.zalvono.livecam.misc.Mask;
import com.zalvono.livecam.models.CameraCaptureManager;
import com.zalvono.livecam.models.CameraServiceManager;
import com.zalvono.livecam.motiondet.MotionDetector;
import com.zalvono.livecam.services.CameraService;
import com.zalvono.livecam.statusbar.CameraStatusBar;
import com.zalvono.livecam.utils.CamDevUtils;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.PermUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.utils.SystemUtils;
import com.zalvono.livecam.view.CameraView;
import com.zalvono.livecam.view.PanelCameraReadyToStart;
import com.zalvono.livecam.view.SnapshotPreviewView;
import com.zalvono.svslib.core.model.LoginModel;
import com.zalvono.sylib.passcode.PasscodeApplication;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class CameraFragment extends BaseFragment implements CameraStatusBar.BarHeightMonitor {
    private final static String TAG = "CameraFragment";
    /**
     * Request code for both the system-settings permission screen and the runtime permission
     * request; either result path turns power saving on once permission is granted.
     */
    private final static int CODE_REQUEST_POWER_SAVING = 100;

    @BindView(R.id.text_no_permission) protected TextView mTextNoPermission = null;
    @BindView(R.id.text_request_permission) protected TextView mTextRequestPermission = null;

    @BindView(R.id.panel_camera_ready_to_start) protected PanelCameraReadyToStart mPanelReadyToStart;
    @BindView(R.id.panel_camera_actions) protected View mPanelActions;
    @BindView(R.id.panel_camera_unlock_screen) protected View mPanelUnlockScreen;
    @BindView(R.id.panel_camera_mask) protected View mPanelCameraMask;
    @BindView(R.id.camera_surface) protected SurfaceView mSurfaceView;
    @BindView(R.id.snapshot_preview) protected SnapshotPreviewView mSnapshotPreview;
    @BindView(R.id.power_saving_mask) protected View mPowerSavingMask;

    @BindView(R.id.osd_light) protected ImageView mOsdLight;
    @BindView(R.id.osd_saving) protected ImageView mOsdSaving;
    @BindView(R.id.osd_snapshot) protected ImageView mOsdSnapshot;
    @BindView(R.id.osd_setting) protected ImageView mOsdSetting;
    @BindView(R.id.osd_unlock_screen) protected ImageView mOsdUnlockScreen;
    @BindView(R.id.osd_unlock_screen_surround) protected View mOsdUnlockScreenSrnd;

    @BindView(R.id.rec_icon_container) protected View mRecIconContainer;
    @BindView(R.id.img_rec_icon) protected View mImgRecIcon;
    @BindView(R.id.img_two_way_audio) protected View mImgTwoWayAudio;
    @BindView(R.id.motion_det_container) protected View mMotionDetContainer;
    @BindView(R.id.img_motion_det) protected View mImgMotionDet;
    @BindView(R.id.camera_action_info) protected View mInfoAction;
    @BindView(R.id.camera_action_text) protected TextView mInfoActionText;

    /**
     * True when the camera permission is missing (or the audio permission, when audio is enabled);
     * updateOsdEnabled hides every OSD button while it is set.
     */
    private boolean mblNoPermissionMode = false;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed and onDestroyView; while it is null,
     * onResume and powerSavingOff add nothing to the capture manager.
     */
    private Surface mSurfacePreview = null;
    private Handler mUIHandler = null;
    /**
     * Queues the delayed dimming back to brightness 0 after a touch; each new touch and onStop
     * clear its queue, so a stale dim cannot darken the screen later.
     */
    private Handler mScreenAutoDarkHandler = null;
    /**
     * Holds only the auto screen-lock timer, so cancelAutoPowerSaving can clear it without
     * touching other queued work.
     */
    private Handler mAutoScreenLockHandler = null;
    /**
     * Window in milliseconds: on SDK levels below R, a stop tapped within 4000 ms of the last
     * start is put off by 3 s behind a mask.
     */
    private static final int START_STOP_IGNORED_INTERVAL = 4000;
    /**
     * Wall-clock milliseconds of the last start or immediate stop. During edge recording it is
     * replaced by the recording start time.
     */
    private long mStartStopTimestamp = 0;
    /**
     * Created lazily and kept, so registerMDListener and unRegisterMDListener pass the same
     * instance to add and remove.
     */
    private MotionDetector.MotionDataListener mMotionDataListener = null;
    private CameraServiceManager.WSStatusListener mWSStatusListener = null;

    public CameraFragment() {
        super(R.string.str_camera);
    }

    //
    // lifecycle
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        PrefUtils.printCameraInfo();
        // Locks orientation to the saved preference only while the service is enabled;
        // getActivity() must already be attached here.
        updateOrientation();
        // Each Handler binds to the looper of the thread running onCreate, so the posted work
        // later runs on that thread.
        mScreenAutoDarkHandler = new Handler();
        mAutoScreenLockHandler = new Handler();
        mUIHandler = new Handler();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        // The layout root must be a CameraView, because initView needs its
        // setAutoPowerSavingListener.
        final CameraView root = (CameraView) inflater.inflate(R.layout.fragment_camera, container, false);
        // init view
        ButterKnife.bind(this, root);
        // Must follow ButterKnife.bind, since initView reads the bound view fields.
        initView(root);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the panel layout once for the starting orientation; onConfigurationChanged
        // handles rotations after that.
        updateLayoutByOrientation(getResources().getConfiguration().orientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayoutByOrientation(newConfig.orientation);
    }

    /**
     * Only landscape and portrait change the panel; any other orientation value leaves its current
     * layout in place.
     */
    private void updateLayoutByOrientation(int newOrientation) {
        if (Configuration.ORIENTATION_LANDSCAPE == newOrientation) {
            mPanelReadyToStart.onLayoutHorizontal();
        } else if (Configuration.ORIENTATION_PORTRAIT == newOrientation) {
            mPanelReadyToStart.onLayoutPortrait();
        }
    }

    @Override
    public void onStatusBarHeightChanged(int barHeight) {
        mPanelReadyToStart.onStatusBarHeightChanged(barHeight);
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView");
        // Removing the callback keeps later surface events from reaching this fragment after its
        // views are gone. Clearing the surface keeps onResume and powerSavingOff from re-adding a
        // dead one.
        mSurfaceView.getHolder().removeCallback(mSurfaceHolderCallback);
        mSurfacePreview = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        // Only this handler is nulled; onStop has already removed its pending callbacks.
        mScreenAutoDarkHandler = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        // check permission
        boolean blHasPermission = PermUtils.hasCamPermission(
                getActivity(), PrefUtils.isAudioEnabled());
        // Permission is checked on every start. Without it, power saving is turned off and the
        // flash flag is cleared, so no feature stays active.
        setNoPermissionMode(!blHasPermission);
        if (!blHasPermission) {
            // turn off all feature
            powerSavingOff();
            PrefUtils.setFlashLightEnabled(false);
        }
        // update status
        updateEnableStatus();
        // If power saving is still on, the screen goes dark at once. Otherwise the current
        // brightness and mode are saved as the values to restore. Skipping the save while dark
        // keeps the earlier value rather than recording 0.
        if (PrefUtils.isPowerSavingEnabled()) {
            forceSetBrightnessIfPermit(0, false); // turn off screen
        } else {
            PrefUtils.setOriginalBrightnessMode(SystemUtils.getBrightnessMode());
            PrefUtils.setOriginalBrightness(SystemUtils.getBrightness());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
        // Pending dims are dropped first; the original brightness is then written with restoreMode
        // true, so the saved brightness mode also comes back.
        mScreenAutoDarkHandler.removeCallbacksAndMessages(null);
        forceSetBrightnessIfPermit(PrefUtils.getOriginalBrightness(), true);
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause");
        MainActivity main = ((MainActivity) getActivity());
        // The cast assumes the host activity is MainActivity.
        main.onLeaveCameraPage();

        unRegisterMDListener();
        unRegisterWSStatusListener();
        cancelAutoPowerSaving();
        // Detaches the preview while paused; onResume adds it again or restarts the session.
        CameraCaptureManager.getInstance().removeOutputSurface(mSurfacePreview);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        MainActivity main = ((MainActivity) getActivity());
        main.onEnterCameraPage();

        // Registered here and removed in onPause, so status and motion updates reach the icons
        // only while the page is visible.
        registerMDListener();
        registerWSStatusListener();

        // Sets the surface buffer size from the resolution preference before the surface is
        // re-attached below.
        updPreviewSize();
        restartAutoPowerSaving();
        CameraCaptureManager.getInstance().updateBeforeRecording();
        AudioOutManager.INSTANCE.updateIconStatus();
        // reopen when resume
        if (PrefUtils.isPowerSavingEnabled()) {
            CameraCaptureManager.getInstance().restartCaptureSession();
        } else if (mSurfacePreview != null) {
            CameraCaptureManager.getInstance().addOutputSurface(mSurfacePreview);
        }
        // When seamless recording is off, returning to this page while edge recording runs
        // disables the service and stops that recording.
        if (!PrefUtils.isSeamlessRecordingEnabled() && EdgeManager.getInstance().isRecording()) {
            CameraService.setEnabled(false);
            EdgeManager.getInstance().stop();
        }
    }

    /**
     * Used only while power saving is on. Touch-down lights the screen at half the original
     * brightness, e.g. 200 becomes 100. Touch-up schedules a dim to 0 after 3000 ms. It returns
     * true for every action, including moves.
     */
    private boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:// screen on
                if (PrefUtils.isPowerSavingEnabled()) {
                    // Cancels a pending dim, so a touch within the 3 s window keeps the screen
                    // lit.
                    mScreenAutoDarkHandler.removeCallbacksAndMessages(null);
                    forceSetBrightnessIfPermit(PrefUtils.getOriginalBrightness() / 2, false);
                }
                break;
            case MotionEvent.ACTION_UP: // screen off
                if (PrefUtils.isPowerSavingEnabled()) {
                    mScreenAutoDarkHandler.postDelayed(() -> {
                        forceSetBrightnessIfPermit(0, false);
                    }, 3000);
                }
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Return from the system settings screen: power saving starts only if write permission is
        // now held, whatever the result code.
        if (requestCode == CODE_REQUEST_POWER_SAVING
                && PermUtils.hasSystemPermission(getActivity())) {
            powerSavingOn();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any denied entry aborts; power saving starts only when no grant result is a denial.
        if (requestCode == CODE_REQUEST_POWER_SAVING) {
            for (int grantResult : grantResults) {
                if (PackageManager.PERMISSION_DENIED == grantResult) {
                    return;
                }
            }
            powerSavingOn();
        }
    }

    //
    // public interface
    //
    public void onEnableStateChanged() {
        // Called after the service enable state flips, so the orientation lock and panel, mask and
        // OSD state follow it.
        updateOrientation();
        updateEnableStatus();
    }

    private void registerMDListener() {
        // The motion icon starts hidden and appears only after a callback reports motion.
        mImgMotionDet.setVisibility(View.GONE);
        MotionDetector.getInstance().addMotionDataListener(getMotionDataListener());
    }

    private void unRegisterMDListener() {
        MotionDetector.getInstance().removeMotionDataListener(getMotionDataListener());
    }

    private void registerWSStatusListener() {
        CameraServiceManager.getInstance().addWSStatusListener(getWSListener());
    }

    private void unRegisterWSStatusListener() {
        CameraServiceManager.getInstance().removeWSStatusListener(getWSListener());
    }

    private MotionDetector.MotionDataListener getMotionDataListener() {
        if (mMotionDataListener == null) {
            // Posts the visibility change to the view rather than setting it from the callback's
            // own thread, and skips posting when the view field is null.
            mMotionDataListener = (blMotion, level) -> {
                if (mImgMotionDet != null) {
                    mImgMotionDet.post(() -> {
                        mImgMotionDet.setVisibility(blMotion ? View.VISIBLE : View.GONE);
                    });
                }
            };
        }
        return mMotionDataListener;
    }

    private CameraServiceManager.WSStatusListener getWSListener() {
        if (mWSStatusListener == null) {
            mWSStatusListener = new CameraServiceManager.WSStatusListener() {
                @Override
                public void onCommuStatusChanged(CameraServiceManager.WSConnection newWSConnection) {
                    if (MainActivity.getInstance() != null) {
                        // runOnUiThread moves the OSD refresh onto the UI thread; nothing happens
                        // when there is no MainActivity instance.
                        MainActivity.getInstance().runOnUiThread(() -> updateOsdEnabled());
                    }
                }

                @Override
                public void onLiveStmStatusChanged(CameraServiceManager.WSConnection newWSConnection) {
                    boolean connected = newWSConnection == CameraServiceManager.WSConnection.CONNECTED;
                    // While edge recording, the rec icon stays visible whatever the connection
                    // state; otherwise it shows only for CONNECTED.
                    boolean useIcon = EdgeManager.getInstance().isRecording() ? true : connected;
                    setRecIconVisible(useIcon);
                }
            };
        }
        return mWSStatusListener;
    }

    public void setRecIconVisible(boolean visible) {
        // INVISIBLE keeps the icon's layout space, while the two-way audio icon below uses GONE
        // and gives it up.
        mImgRecIcon.post(() -> mImgRecIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE));
    }

    public void setTwoWayAudioIconVisible(boolean visible) {
        mImgTwoWayAudio.post(() ->
                mImgTwoWayAudio.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    /**
     * UNSPECIFIED lets the activity rotate freely while the service is disabled.
     */
    public void updateOrientation() {
        if (CameraService.isEnabled()) {
            getActivity().setRequestedOrientation(PrefUtils.getOrientation());
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void initView(CameraView root) {
        // touch event
        root.setOnTouchListener((view, event) -> onTouchEvent(event));
        // CameraView calls this back to restart the auto screen-lock countdown.
        root.setAutoPowerSavingListener(this::restartAutoPowerSaving);
        // surface
        mSurfaceView.getHolder().addCallback(mSurfaceHolderCallback);
        // panel action
        mPanelActions.setVisibility(View.VISIBLE);
        ((ConstraintLayout.LayoutParams) mPanelActions.getLayoutParams())
                .setMargins(0, SynoUtils.getStatusBarHeight(), 0, 0);
        mPanelUnlockScreen.setVisibility(View.GONE);
        // permission
        mTextRequestPermission.setOnClickListener(view -> {
            // Opens this app's details page in system settings, where the user can grant the
            // missing permissions.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getActivity().getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        });
        // mPanelReadyToStart
        mPanelReadyToStart.setPlayClickListener(view -> {
            // refuse to start when edge should run without seamless recording
            if (NetworkUtils.shouldStartEdge() && !PrefUtils.isSeamlessRecordingEnabled()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.str_error)
                        .setMessage(R.string.str_cannot_operate_when_disconnect)
                        .setPositiveButton(R.string.str_yes, null)
                        .create()
                        .show();
                return;
            }

            // Start time that the stop handler's 4000 ms window is measured from.
            mStartStopTimestamp = System.currentTimeMillis();

            // The orientation is taken from the display rotation at the moment of start, then
            // saved and locked, so the stream and the bitmap rotation angle follow how the device
            // is held.
            int currOrientation = CamDevUtils.getRequestedOrientation(
                    getActivity().getWindowManager().getDefaultDisplay().getRotation());
            CameraCaptureManager.getInstance().updateBeforeRecording();
            PrefUtils.setBitmapRotateAngle(CamDevUtils.getBitmapRotateAngle());
            PrefUtils.setOrientation(currOrientation);
            getActivity().setRequestedOrientation(currOrientation);
            // execute hands enableLiveStream to the camera service.
            CameraServiceManager.getInstance().execute(CameraService::enableLiveStream);
            mMotionDetContainer.setVisibility(View.VISIBLE);
            AudioOutManager.INSTANCE.updateIconStatus();
        });
        mPanelReadyToStart.setStopClickListener(view -> {
            // while edge recording, count the interval from the recording start
            if(EdgeManager.getInstance().isRecording()) {
                EdgeProfile profile = EdgeManager.getInstance().getCurrenctEdgeProfile();
                if(profile != null) {
                    mStartStopTimestamp = profile.startTime.getTime();
                }
            }

            // Example: start at t=0 and stop at t=1500 on an SDK below R: the screen is masked and
            // the stream stops near t=4500. This delayed branch leaves mStartStopTimestamp
            // unchanged. On R and later, or outside the window, the stop is immediate and the
            // timestamp updates.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    && System.currentTimeMillis() - mStartStopTimestamp < START_STOP_IGNORED_INTERVAL) {
                Mask mask = new Mask(getActivity());
                mask.mask();
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    mask.unmask();
                    stopLiveStream();
                    AudioOutManager.INSTANCE.updateIconStatus();
                }, 3000);
            } else {
                mStartStopTimestamp = System.currentTimeMillis();
                stopLiveStream();
                AudioOutManager.INSTANCE.updateIconStatus();
            }
        });
        // osd light
        mOsdLight.setOnClickListener(view -> {
            // The preference, the button's selected state and the torch always change together, so
            // they stay in step.
            if (PrefUtils.isFlashLightEnabled()) {
                PrefUtils.setFlashLightEnabled(false);
                mOsdLight.setSelected(false);
                CameraCaptureManager.getInstance().setTorchMode(false);
            } else {
                PrefUtils.setFlashLightEnabled(true);
                mOsdLight.setSelected(true);
                CameraCaptureManager.getInstance().setTorchMode(true);
            }
        });
        // osd saving
        mOsdSaving.setOnClickListener(view -> {
            // Power saving needs system-settings write permission. Without it, the passcode skip
            // flag is set before leaving for the permission screen, and the result returns with
            // CODE_REQUEST_POWER_SAVING.
            if (PermUtils.hasSystemPermission(getActivity())) {
                powerSavingOn();
            } else {
                PasscodeApplication.getInstance().setSkipPasscode(true);
                PermUtils.requestSystemPermission(getActivity(), CODE_REQUEST_POWER_SAVING);
            }
        });
        // osd snapshot
        mOsdSnapshot.setOnClickListener(view -> {
            //for animation
            mSnapshotPreview.getBackground().setAlpha(255);
            // The button stays disabled until onSnapshotSaveDone re-enables it, so only one
            // snapshot is in progress at a time.
            mOsdSnapshot.setEnabled(false);
            CameraCaptureManager.getInstance().takeSnapshot(
                    new CameraCaptureManager.OnSnapshotListener() {
                        @Override
                        public void onSnapshotAvailable(Bitmap bitmap) {
                            // The animation is posted to the preview view and uses the bottom menu
                            // height from MainActivity.
                            mSnapshotPreview.post(() -> mSnapshotPreview.startSnapshotAnimation(getView(),
                                    bitmap, MainActivity.getInstance().getBottomMenuHeight()));
                        }

                        @Override
                        public void onSnapshotSaveDone() {
                            mOsdSnapshot.setEnabled(true);
                        }
                    });
        });
        // osd setting
        mOsdSetting.setOnClickListener(view -> goSettingsActivity());
        // osd unlock screen
        mOsdUnlockScreenSrnd.setScaleX(1.2f);
        mOsdUnlockScreenSrnd.setScaleY(1.2f);
        mOsdUnlockScreen.setOnTouchListener((v, event) -> {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: { // screen on
                    // Holding grows the ring over 1000 ms to the screen-diagonal scale, then turns
                    // power saving off. Releasing early cancels the animation, and a cancelled
                    // ViewPropertyAnimator skips its end action, so a full one-second hold is
                    // needed.
                    final float scale = getOsd2ScreenScale(mOsdUnlockScreenSrnd);
                    mScreenAutoDarkHandler.removeCallbacksAndMessages(null);
                    forceSetBrightnessIfPermit(PrefUtils.getOriginalBrightness() / 2, false);
                    mOsdUnlockScreenSrnd.animate().cancel();
                    mOsdUnlockScreenSrnd.animate()
                            .scaleX(scale)
                            .scaleY(scale)
                            .setDuration(1000)
                            .withEndAction(this::powerSavingOff);
                    break;
                }
                case MotionEvent.ACTION_UP: { // screen off
                    // On release the ring shrinks to 1.0 over 500 ms and then returns to 1.2 over
                    // 100 ms, and a dim to 0 is scheduled for 3000 ms later.
                    final float scale = 1.f;
                    mOsdUnlockScreenSrnd.animate().cancel();
                    mOsdUnlockScreenSrnd.animate()
                            .scaleX(scale)
                            .scaleY(scale)
                            .setDuration(500)
                            .withEndAction(() -> mOsdUnlockScreenSrnd.animate()
                                    .scaleX(1.2f)
                                    .scaleY(1.2f)
                                    .setDuration(100));
                    mScreenAutoDarkHandler.postDelayed(() -> {
                        forceSetBrightnessIfPermit(0, false);
                    }, 3000);
                    // Reports a click, because this touch listener consumes the events that would
                    // otherwise produce one.
                    v.performClick();
                    break;
                }
            }
            return true;
        });
    }

    public void stopLiveStream() {
        // stopStream(true) runs on the service; the motion container is hidden at the same time.
        CameraServiceManager.getInstance().execute(service -> service.stopStream(true));
        mMotionDetContainer.setVisibility(View.GONE);
    }

    //
    // private functions
    //
    private void updateEnableStatus() {
        // When the service is disabled, the mask covers the preview at 0.33 alpha, the torch is
        // switched off if it was on, and the power-saving flag is cleared.
        mPanelReadyToStart.onEnableStateChange(CameraService.isEnabled());
        updateOsdEnabled();

        if (CameraService.isEnabled()) {
            mPanelCameraMask.setVisibility(View.GONE);
            mInfoAction.setVisibility(View.GONE);
        } else {
            mPanelCameraMask.setAlpha(0.33f);
            mPanelCameraMask.setVisibility(View.VISIBLE);
            mInfoAction.setVisibility(View.GONE);
            // reset camera status
            if (PrefUtils.isFlashLightEnabled()) {
                PrefUtils.setFlashLightEnabled(false);
                CameraCaptureManager.getInstance().setTorchMode(false);
            }
            PrefUtils.setPowerSavingEnabled(false);
        }
    }

    /**
     * The brightness is saved before it is forced to 0, so powerSavingOff and onStop restore the
     * value from before dimming.
     */
    private void powerSavingOn() {
        ((MainActivity) getActivity()).onEnterPowerSaving();
        mPanelActions.setVisibility(View.GONE);
        mPanelReadyToStart.onPowerSavingOn();
        mPowerSavingMask.setVisibility(View.VISIBLE);
        // The mask and the unlock panel are brought to the front in that order, so the unlock
        // panel ends on top and stays touchable.
        mPowerSavingMask.bringToFront();
        mPanelUnlockScreen.setVisibility(View.VISIBLE);
        mPanelUnlockScreen.bringToFront();
        mOsdUnlockScreen.setEnabled(true);
        PrefUtils.setPowerSavingEnabled(true);
        PrefUtils.setOriginalBrightness(SystemUtils.getBrightness());
        forceSetBrightnessIfPermit(0, false);
        mMotionDetContainer.setVisibility(View.GONE);
        mRecIconContainer.setVisibility(View.GONE);
        // While dark, the capture manager no longer renders into the preview surface.
        CameraCaptureManager.getInstance().removeOutputSurface(mSurfacePreview);
    }

    /**
     * Reverses powerSavingOn. The brightness value comes back, but the mode stays manual until
     * onStop restores it. The preview is re-added only if a surface exists.
     */
    private void powerSavingOff() {
        ((MainActivity) getActivity()).onLeavePowerSaving();
        mPanelUnlockScreen.setVisibility(View.GONE);
        mOsdUnlockScreen.setEnabled(false);
        mOsdUnlockScreenSrnd.setScaleX(1.2f);
        mOsdUnlockScreenSrnd.setScaleY(1.2f);
        mPanelActions.setVisibility(View.VISIBLE);
        mPanelReadyToStart.onPowerSavingOff();
        mPowerSavingMask.setVisibility(View.GONE);
        PrefUtils.setPowerSavingEnabled(false);
        forceSetBrightnessIfPermit(PrefUtils.getOriginalBrightness(), false);
        mMotionDetContainer.setVisibility(View.VISIBLE);
        mRecIconContainer.setVisibility(View.VISIBLE);
        if (null != mSurfacePreview) {
            CameraCaptureManager.getInstance().addOutputSurface(mSurfacePreview);
        }
    }

    /**
     * Each call cancels the previous timer, so any activity resets the countdown. A lock time of N
     * minutes becomes N*60000 ms, e.g. 5 gives 300000. The conditions are checked again when the
     * timer fires.
     */
    private void restartAutoPowerSaving() {
        cancelAutoPowerSaving();
        if (PrefUtils.getAutoScreenLockTime() == PrefUtils.CAM_AUTO_SCREEN_LOCK_NEVER) {
            return;
        }
        mAutoScreenLockHandler.postDelayed(() -> {
            if (CameraService.isEnabled() && PermUtils.hasSystemPermission(getActivity())
                    && !PrefUtils.isPowerSavingEnabled()) {
                powerSavingOn();
            }
        }, PrefUtils.getAutoScreenLockTime() * 60000L);
    }

    private void cancelAutoPowerSaving() {
        mAutoScreenLockHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing without write permission. The mode is switched to manual before the value is
     * written. With restoreMode true, the saved original mode is then written back.
     */
    private void forceSetBrightnessIfPermit(int lightValue, boolean restoreMode) {
        if (PermUtils.hasSystemPermission(getActivity())) {
            if (SystemUtils.getBrightnessMode() != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                SystemUtils.setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            SystemUtils.setBrightness(lightValue);
            if (restoreMode) {
                SystemUtils.setBrightnessMode(PrefUtils.getOriginalBrightnessMode());
            }
        }
    }

    /**
     * Returns the screen diagonal divided by the view width, so the scaled ring covers the whole
     * screen. Example: 1080x1920 gives a diagonal of about 2202.9; for a 200 px view that is about
     * 11.01.
     */
    private float getOsd2ScreenScale(View view) {
        DisplayMetrics display = getResources().getDisplayMetrics();
        return (float) Math.pow(Math.pow((double) display.widthPixels, 2) +
                Math.pow((double) display.heightPixels, 2), 0.5) / view.getWidth();
    }

    private void goSettingsActivity() {
        Intent intent = new Intent(getContext(), CameraSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * The buffer size comes from the resolution preference through CamDevUtils.reso2Size.
     */
    private void updPreviewSize() {
        Size size = CamDevUtils.reso2Size(PrefUtils.getResolution());
        mSurfaceView.getHolder().setFixedSize(size.getWidth(), size.getHeight());
    }

    /**
     * While enabled: light needs a flash on the selected camera, snapshot needs the network and
     * the login's snapshot permission, settings needs the network. While disabled, only settings
     * can be enabled. No-permission mode hides all four buttons.
     */
    public void updateOsdEnabled() {
        boolean blFlashAvailable = CamDevUtils.isFlashAvailable(PrefUtils.isFrontCamEnabled());
        boolean blNetworkAvailable = NetworkUtils.isNetworkAvailable();
        if (CameraService.isEnabled()) {
            mOsdLight.setEnabled(blFlashAvailable);
            mOsdLight.setSelected(PrefUtils.isFlashLightEnabled());
            mOsdSaving.setEnabled(true);
            mOsdSnapshot.setEnabled(blNetworkAvailable && LoginModel.INSTANCE.getAllowLiveviewSnapshot());
            mOsdSetting.setEnabled(blNetworkAvailable);
        } else {
            mOsdLight.setEnabled(false);
            mOsdSaving.setEnabled(false);
            mOsdSnapshot.setEnabled(false);
            mOsdSetting.setEnabled(blNetworkAvailable);
        }
        mOsdLight.setVisibility(mblNoPermissionMode ? View.GONE : View.VISIBLE);
        mOsdSaving.setVisibility(mblNoPermissionMode ? View.GONE : View.VISIBLE);
        mOsdSnapshot.setVisibility(mblNoPermissionMode ? View.GONE : View.VISIBLE);
        mOsdSetting.setVisibility(mblNoPermissionMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the permission text and its request link in place of the ready-to-start panel, or the
     * reverse.
     */
    private void setNoPermissionMode(boolean blNoPermissionMode) {
        mblNoPermissionMode = blNoPermissionMode;
        if (blNoPermissionMode) {
            mTextNoPermission.setVisibility(View.VISIBLE);
            mTextRequestPermission.setVisibility(View.VISIBLE);
            mPanelReadyToStart.setVisibility(View.GONE);
        } else {
            mTextNoPermission.setVisibility(View.GONE);
            mTextRequestPermission.setVisibility(View.GONE);
            mPanelReadyToStart.setVisibility(View.VISIBLE);
        }
    }

    //
    // callbacks
    //
    SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.v(TAG, "surfaceChanged" + width + "x" + height + " format: " + format);
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.v(TAG, "surfaceCreated");
            // In a landscape layout while enabled with a saved portrait orientation, the surface
            // is added after 600 ms instead of at once.
            mSurfacePreview = surfaceHolder.getSurface();
            if (CameraService.isEnabled()
                    && Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation
                    && ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == PrefUtils.getOrientation()) {
                // landscape layout with portrait setting: add the surface after a delay
                mUIHandler.postDelayed(() ->
                        CameraCaptureManager.getInstance().addOutputSurface(mSurfacePreview), 600);
            } else {
                CameraCaptureManager.getInstance().addOutputSurface(mSurfacePreview);
            }
            // Without permission the surface is still attached, but the camera is not opened.
            if (mblNoPermissionMode) {
                return;
            }
            // Posted, so the camera opens after this callback has returned.
            mUIHandler.post(() -> CameraServiceManager.getInstance()
                    .execute(CameraService::openCameraAndStartPreview));

            // cleanup camera setting wait flag
            CameraService.setCamSettingApplying(false);

            // cleanup surface if power saving feature is on
            if (PrefUtils.isPowerSavingEnabled()) {
                // In power saving the surface just added is removed again, so nothing is drawn
                // while the screen is dark.
                CameraCaptureManager.getInstance()
                        .removeOutputSurface(mSurfacePreview);
            }
            // While enabled, an opaque mask covers the first frames, then fades to transparent
            // after a 500 ms delay over 400 ms and is hidden.
            if (CameraService.isEnabled()) {
                mPanelCameraMask.setAlpha(1);
                mPanelCameraMask.setVisibility(View.VISIBLE);
                mPanelCameraMask.animate()
                        .alpha(0)
                        .setStartDelay(500)
                        .setDuration(400)
                        .withEndAction(() -> {
                            mPanelCameraMask.setVisibility(View.GONE);
                        })
                        .start();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.v(TAG, "surfaceDestroyed");
            // Later add calls skip the surface while it is null.
            mSurfacePreview = null;
        }
    };

    @SuppressWarnings("unused")
    private void clearSurface(Surface surface) {
        if (surface == null) {
            return;
        }
        EGL10 egl = (EGL10) EGLContext.getEGL();
        javax.microedition.khronos.egl.EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(eglDisplay, null);

        int[] configAttribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE, 0,
                EGL10.EGL_NONE
        };
        javax.microedition.khronos.egl.EGLConfig[] configs = new javax.microedition.khronos.egl.EGLConfig[1];
        int[] numConfigs = new int[1];
        egl.eglChooseConfig(eglDisplay, configAttribs, configs, configs.length, numConfigs);
        javax.microedition.khronos.egl.EGLConfig eglConfig = configs[0];
        int[] OPENGL_ES2_CONTEXT_ATTRS = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        javax.microedition.khronos.egl.EGLContext eglContext = egl.eglCreateContext(
                eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, OPENGL_ES2_CONTEXT_ATTRS);
        EGLSurface tempSurface = egl.eglCreateWindowSurface(
                eglDisplay, eglConfig, surface, new int[]{EGL14.EGL_NONE});
        egl.eglMakeCurrent(eglDisplay, tempSurface, tempSurface, eglContext);

        // GL calls need the context made current above; the clear colour is opaque black.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT);

        egl.eglSwapBuffers(eglDisplay, tempSurface);
        egl.eglDestroySurface(eglDisplay, tempSurface);
        // release temp egl context/surface
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);
    }

    //
    // override
    //
    @Override
    public boolean isCameraPage() {
        // Marks this fragment as the camera page.
        return true;
    }
}
