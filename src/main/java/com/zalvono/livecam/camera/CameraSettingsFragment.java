/*
 * Edits a camera's name, stream, overlay, screen-lock, motion detection and recording options on a
 * preference screen. It keeps working copies in member fields, loaded from PrefUtils or from the
 * saved instance state. Simple options change those fields through change listeners. Sub-screens
 * open with startActivityForResult, and onActivityResult folds their results back in, clamping
 * rotation days and sizes on the way. save checks camera permission, then startSave validates the
 * name, closes the screen when nothing differs from PrefUtils, and otherwise refreshes CMS info
 * before sending the camera save and the motion detection save. A successful camera save writes
 * every field to PrefUtils, restarts motion detection and asks the camera service to reapply
 * settings; a mask covers the screen while the tasks run.
 */
package com.zalvono.livecam.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Size;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.zalvono.livecam.R;
import com.zalvono.livecam.edge.EdgeManager;
import com.zalvono.livecam.edge.SeamlessSettingActivity;
import com.zalvono.livecam.exceptions.ErrorCodeException;
import com.zalvono.livecam.fragment.CameraOsdOverlaySettingFragment;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.misc.Common;
import com.zalvono.livecam.misc.Mask;
import com.zalvono.livecam.models.CameraServiceManager;
import com.zalvono.livecam.models.CmsInfoModel;
import com.zalvono.livecam.motiondet.MotionDetector;
import com.zalvono.livecam.services.CameraService;
import com.zalvono.livecam.tasks.SrvCamSaveTask;
import com.zalvono.livecam.tasks.SrvMDParamSaveTask;
import com.zalvono.livecam.tasks.SrvRecShareListTask;
import com.zalvono.livecam.ui.InlineEditTextPreference;
import com.zalvono.livecam.utils.CamDevUtils;
import com.zalvono.livecam.utils.PermUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.vos.sswebapi.SrvCamSaveVo;
import com.zalvono.livecam.vos.sswebapi.SrvRecShareListVo;
import com.zalvono.svslib.core.util.SVSUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Most methods call getActivity() without a null check, so they expect the fragment to be
 * attached. save is the public method that starts the save flow.
 */
public class CameraSettingsFragment extends PreferenceFragmentCompat {
    private static final String TAG = "CameraSettingsFragment";

    /**
     * These codes tell onActivityResult which sub-screen returned. 1001 to 1005 are sub-screen
     * results, and 2001 is the runtime permission request handled in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_EVENT_MOTION_DETECTION = 1001;
    private static final int REQUEST_CODE_RECORDING_ROTATED_BY_DAYS = 1002;
    private static final int REQUEST_CODE_RECORDING_ROTATED_BY_SIZE = 1003;
    private static final int REQUEST_CODE_SEAMLESS = 1004;
    private static final int REQUEST_CODE_CAMERA_OSD_OVERLAY = 1005;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 2001;

    /**
     * Preference widgets are looked up in initPreferences and stay null when the XML lacks their
     * key, so most uses check for null first. startSave and alert use the name field without a
     * check, so they need the camera_name key to exist.
     */
    private InlineEditTextPreference mCameraNamePreference = null;
    private SwitchPreferenceCompat mCameraUseFrontCameraPreference = null;
    private SwitchPreferenceCompat mCameraAudioOnPreference = null;
    private ListPreference mCameraResolutionPreference = null;
    private ListPreference mCameraFPSPreference = null;
    private ListPreference mCameraQualityPreference = null;
    private SwitchPreferenceCompat mCameraStabilizationPreference = null;
    private ListPreference mAutoScreenLockPreference = null;
    private Preference mEventMotionDetectionPreference = null;
    private Preference mCameraOsdOverlayPreference = null;
    private Preference mRecordingRotatedByDaysPreference = null;
    private Preference mRecordingRotatedBySizePreference = null;
    private ListPreference mRecordingStoragePreference = null;
    private Preference mSeamlessRecordingPreference = null;

    /**
     * Created by the first showMask and reused after that; hidden by hideMask, or directly by
     * onDestroy.
     */
    private Mask mMask = null;

    /**
     * Working copies of every setting. They start from PrefUtils or the saved state and change
     * through the listeners and sub-screen results. They reach PrefUtils only in applyChange,
     * after the server accepts the camera save.
     */
    private String mCameraName = null;
    private boolean mCameraUseFrontCamera = false;
    private boolean mCameraAudioOn = false;
    /**
     * Set in applyChange, before the new values are written, when camera side, resolution, fps or
     * quality differ from the stored ones; reApplySettings receives it.
     */
    private boolean mCamFormatChanged = false;
    private String mCameraResolution = null;
    private int mCameraFPS = 0;
    private int mCameraQuality = Common.VideoQuality.MED.GetVal();
    private boolean mCameraStabilization = false;
    private boolean mCameraOsdOverlayEnabled = false;
    private boolean mCameraOsdOverlayDateEnabled = false;
    private boolean mCameraOsdOverlayTimeEnabled = false;
    private String mCameraOsdOverlayText = "";
    private int mCameraOsdOverlayPosition = CameraOsdOverlaySettingFragment.OsdPosition.TOP.ordinal();
    /**
     * Minutes before the screen locks itself; PrefUtils.CAM_AUTO_SCREEN_LOCK_NEVER stands for no
     * lock.
     */
    private int mAutoScreenLock = 1;
    private boolean mEventMotionDetectionOn = false;
    private int mEventMotionDetectionSensitivity = 0;
    private int mEventMotionDetectionThreshold = 0;
    /**
     * Share path of the recording storage. The display name and quota below describe the same
     * share and are refreshed from mRecSharedList whenever the path is found there.
     */
    private String mRecordingStorage = null;
    private String mRecordingStorageDisplayName = null;
    /**
     * Upper bound for mRecordingRotateSize in the same unit, which the size summary shows as GB.
     */
    private int mRecordingStorageQuota = 0;
    private boolean mRecordingRotatedByDaysOn = false;
    private int mRecordingRotateDays = 0;
    private boolean mRecordingRotatedBySizeOn = false;
    private int mRecordingRotateSize = 0;
    /**
     * Seamless recording has its own rotation flags and limits. When normal rotation is turned on,
     * onActivityResult caps the seamless limits at the normal ones.
     */
    private boolean mSeamlessRecordingOn = false;
    private boolean mSeamlessRotateDaysOn = false;
    private boolean mSeamlessRotateSizeOn = false;
    private int mSeamlessRotateDays = 0;
    private int mSeamlessRotateSize = 0;

    /**
     * Holds the last storage-list task and its result. The task is aborted before a new one
     * starts, and the result feeds the storage choices and the name and quota lookups.
     */
    private SrvRecShareListTask mShareListTask = null;
    private SrvRecShareListVo mRecSharedList = null;
    /**
     * Kept so that a repeated save aborts the earlier camera or motion detection task before
     * starting a new one.
     */
    private SrvCamSaveTask mSaveTask = null;
    private SrvMDParamSaveTask mMDSaveTask = null;

    /**
     * The order matters here: the XML must be inflated before initPreferences looks up keys, and
     * initMembers must fill the fields first because initPreferences copies them into the widgets.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_camera_settings, rootKey);
        initMembers(savedInstanceState);
        initPreferences();
    }

    /**
     * hideMask returns early once the activity is destroyed, so the mask is removed directly here.
     */
    @Override
    public void onDestroy() {
        if (null != mMask) {
            mMask.unmask();
        }
        super.onDestroy();
    }

    /**
     * On first creation the working copies come from PrefUtils. After recreation they come from
     * the bundle written by onSaveInstanceState, with PrefUtils as the fallback for most keys.
     * Resolution and fps are then checked against what the chosen camera side supports.
     */
    private void initMembers(Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            mCameraName = PrefUtils.getCameraName();
            mCameraUseFrontCamera = PrefUtils.isFrontCamEnabled();
            mCameraAudioOn = PrefUtils.isAudioEnabled();
            mCameraResolution = PrefUtils.getResolution();
            mCameraFPS = PrefUtils.getFps();
            mCameraQuality = PrefUtils.getQuality();
            // Stabilization always starts off; its preference is hidden in initPreferences.
            mCameraStabilization = false;
            mCameraOsdOverlayEnabled = PrefUtils.isCamOsdOverlayEnabled();
            mCameraOsdOverlayDateEnabled = PrefUtils.isCamOsdOverlayDateEnabled();
            mCameraOsdOverlayTimeEnabled = PrefUtils.isCamOsdOverlayTimeEnabled();
            mCameraOsdOverlayText = PrefUtils.getCamOsdOverlayText();
            mCameraOsdOverlayPosition = PrefUtils.getCamOsdPosition();
            mAutoScreenLock = PrefUtils.getAutoScreenLockTime();
            mEventMotionDetectionOn = PrefUtils.isEventMotionDetectionEnabled();
            mEventMotionDetectionSensitivity = PrefUtils.getEventMotionDetectionSensitivity();
            mEventMotionDetectionThreshold = PrefUtils.getEventMotionDetectionThreshold();
            mRecordingStorage = PrefUtils.getRecordingStorage();
            mRecordingStorageDisplayName = PrefUtils.getRecordingStorageDisplayName();
            mRecordingStorageQuota = PrefUtils.getRecordingStorageQuota();
            mRecordingRotatedByDaysOn = PrefUtils.isRotateByDaysEnabled();
            mRecordingRotateDays = PrefUtils.getRotateDays();
            mRecordingRotatedBySizeOn = PrefUtils.isRotateBySizeEnabled();
            mRecordingRotateSize = PrefUtils.getRotateSize();
            mSeamlessRecordingOn = PrefUtils.isSeamlessRecordingEnabled();
            // On first load, a seamless rotation flag is on when either the normal rotation flag
            // or the stored seamless flag is on. After recreation, only the saved seamless value
            // is used.
            mSeamlessRotateDaysOn = PrefUtils.isRotateByDaysEnabled() || PrefUtils.isSeamlessRecordingRotateByDaysEnabled();
            mSeamlessRotateDays = PrefUtils.getSeamlessRotateDays();
            mSeamlessRotateSizeOn = PrefUtils.isRotateBySizeEnabled() || PrefUtils.isSeamlessRecordingRotateBySizeEnabled();
            mSeamlessRotateSize = PrefUtils.getSeamlessRotateSize();
        } else {
            mCameraName = savedInstanceState.getString("camera_name", PrefUtils.getCameraName());
            mCameraUseFrontCamera = savedInstanceState.getBoolean("camera_front_cam_enabled", PrefUtils.isFrontCamEnabled());
            mCameraAudioOn = savedInstanceState.getBoolean("camera_audio_enabled", PrefUtils.isAudioEnabled());
            mCameraResolution = savedInstanceState.getString("camera_resolution", PrefUtils.getResolution());
            mCameraFPS = savedInstanceState.getInt("camera_fps", PrefUtils.getFps());
            mCameraQuality = savedInstanceState.getInt("camera_quality", PrefUtils.getQuality());
            mCameraStabilization = savedInstanceState.getBoolean("camera_video_stabilization", false);
            // These five overlay keys have no PrefUtils fallback, so a missing key yields false,
            // null or 0.
            mCameraOsdOverlayEnabled = savedInstanceState.getBoolean("camera_osd_overlay_enabled");
            mCameraOsdOverlayDateEnabled = savedInstanceState.getBoolean("camera_osd_overlay_date_enabled");
            mCameraOsdOverlayTimeEnabled = savedInstanceState.getBoolean("camera_osd_overlay_time_enabled");
            mCameraOsdOverlayText = savedInstanceState.getString("camera_osd_overlay_text");
            mCameraOsdOverlayPosition = savedInstanceState.getInt("camera_osd_overlay_position");
            mAutoScreenLock = savedInstanceState.getInt("camera_auto_screen_lock", PrefUtils.getAutoScreenLockTime());
            mEventMotionDetectionOn = savedInstanceState.getBoolean("event_motion_detection_enabled", PrefUtils.isEventMotionDetectionEnabled());
            mEventMotionDetectionSensitivity = savedInstanceState.getInt("event_motion_detection_sensitivity", PrefUtils.getEventMotionDetectionSensitivity());
            mEventMotionDetectionThreshold = savedInstanceState.getInt("event_motion_detection_threshold", PrefUtils.getEventMotionDetectionThreshold());
            mRecordingStorage = savedInstanceState.getString("rec_storage", PrefUtils.getRecordingStorage());
            mRecordingStorageDisplayName = savedInstanceState.getString("rec_storage_display_name", PrefUtils.getRecordingStorageDisplayName());
            mRecordingStorageQuota = savedInstanceState.getInt("rec_storage_quota", PrefUtils.getRecordingStorageQuota());
            mRecordingRotatedByDaysOn = savedInstanceState.getBoolean("rec_rotated_by_days_enabled", PrefUtils.isRotateByDaysEnabled());
            mRecordingRotateDays = savedInstanceState.getInt("rec_rotate_days", PrefUtils.getRotateDays());
            mRecordingRotatedBySizeOn = savedInstanceState.getBoolean("rec_rotated_by_size_enabled", PrefUtils.isRotateBySizeEnabled());
            mRecordingRotateSize = savedInstanceState.getInt("rec_rotate_size", PrefUtils.getRotateSize());
            mSeamlessRecordingOn = savedInstanceState.getBoolean("rec_seamless_enabled", PrefUtils.isSeamlessRecordingEnabled());
            mSeamlessRotateDaysOn = savedInstanceState.getBoolean("rec_seamless_rotate_by_days_enabled", PrefUtils.isSeamlessRecordingRotateByDaysEnabled());
            mSeamlessRotateDays = savedInstanceState.getInt("rec_seamless_rotate_by_days", PrefUtils.getSeamlessRotateDays());
            mSeamlessRotateSizeOn = savedInstanceState.getBoolean("rec_seamless_rotate_by_size_enabled", PrefUtils.isSeamlessRecordingRotateBySizeEnabled());
            mSeamlessRotateSize = savedInstanceState.getInt("rec_seamless_rotate_by_size", PrefUtils.getSeamlessRotateSize());
        }

        // Runs in both branches, so a stored or restored resolution or fps that the current camera
        // side does not support is replaced before the widgets show it.
        updateResolutionAndFPS();
    }

    /**
     * True when the name contains at least one character from the listed punctuation set, such as
     * a dot, slash, colon or quote. Spaces, hyphens and underscores are not in the set. Example:
     * cam.1 matches, cam 1 does not.
     */
    private static boolean hasInvalidCharacters(String name) {
        final String regex = ".*[\\\\{\\}\\|\\^\\[\\]\\?\\=\\:\\+\\/\\*\\(\\)\\$\\!\\.\"#%&',;<>@`~]+.*";
        return name.matches(regex);
    }

    /**
     * Rejects a name that starts with a space or hyphen, ends with a space, or contains any
     * character from hasInvalidCharacters. Example: -cam fails and cam-1 passes. It is static and
     * public, so callers need no fragment instance.
     */
    public static boolean isInvalidName(String name) {
        return name.startsWith(" ") || name.startsWith("-") ||
                name.endsWith(" ") || hasInvalidCharacters(name);
    }

    private void initPreferences() {
        // Each block below looks up one key, seeds the widget from its working copy, and installs
        // listeners that write back to the field. Returning true from a change listener lets the
        // widget accept and show the new value.
        mCameraNamePreference = findPreference("camera_name");
        if (null != mCameraNamePreference) {
            mCameraNamePreference.setText(mCameraName);
            // This is the same pattern that validateInfo applies through isInvalidName and
            // hasInvalidCharacters.
            mCameraNamePreference.setInvalidTextFilterInRegex( ".*[\\\\{\\}\\|\\^\\[\\]\\?\\=\\:\\+\\/\\*\\(\\)\\$\\!\\.\"#%&',;<>@`~]+.*");
            mCameraNamePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                mCameraName = (String) newValue;
                return true;
            });
        }

        mCameraUseFrontCameraPreference = findPreference("camera_front_cam_enabled");
        if (null != mCameraUseFrontCameraPreference) {
            mCameraUseFrontCameraPreference.setChecked(mCameraUseFrontCamera);
            // Switching camera side changes the supported lists, so the new side is stored first,
            // then resolution and fps are re-checked and both lists rebuilt from it.
            mCameraUseFrontCameraPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                mCameraUseFrontCamera = (boolean) newValue;
                updateResolutionAndFPS();
                updateCameraResolutionPreference();
                updateCameraFPSPreference();
                return true;
            });
        }

        mCameraAudioOnPreference = findPreference("camera_audio_enabled");
        if (null != mCameraAudioOnPreference) {
            mCameraAudioOnPreference.setChecked(mCameraAudioOn);
            mCameraAudioOnPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                mCameraAudioOn = (boolean) newValue;
                return true;
            });
        }

        mCameraResolutionPreference = findPreference("camera_resolution");
        if (null != mCameraResolutionPreference) {
            // Entries come from the chosen camera's supported sizes, built by
            // updateCameraResolutionPreference.
            updateCameraResolutionPreference();
            mCameraResolutionPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                mCameraResolution = (String) newValue;
                return true;
            });
        }

        mCameraFPSPreference = findPreference("camera_fps");
        if (null != mCameraFPSPreference) {
            updateCameraFPSPreference();
            mCameraFPSPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // Entry values are strings. A value that does not parse is rejected with false, so
                // the field and the widget keep the old fps.
                try {
                    mCameraFPS = Integer.parseInt((String)newValue);
                    return true;
                } catch(NumberFormatException e) {
                    return false;
                }
            });
        }

        mCameraQualityPreference = findPreference("camera_quality");
        if (null != mCameraQualityPreference) {
            // Labels and values come from every VideoQuality constant. Each value is the
            // constant's number as text, which is what setValue matches below.
            Common.VideoQuality[] videoQualities = Common.VideoQuality.values();
            CharSequence[] labels = new CharSequence[videoQualities.length];
            CharSequence[] values = new CharSequence[videoQualities.length];
            for (int i = 0; i < videoQualities.length; ++i) {
                labels[i] = Common.VideoQuality.toString(videoQualities[i].GetVal());
                values[i] = Integer.toString(videoQualities[i].GetVal());
            }
            videoQualities.toString();
            mCameraQualityPreference.setEntries(labels);
            mCameraQualityPreference.setEntryValues(values);
            mCameraQualityPreference.setValue(Integer.toString(mCameraQuality));
            mCameraQualityPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    mCameraQuality = Integer.parseInt((String)newValue);
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
        }

        mCameraStabilizationPreference = findPreference("camera_video_stabilization");
        if (null != mCameraStabilizationPreference) {
            // Hidden, so the stabilization flag keeps the false value set in initMembers.
            mCameraStabilizationPreference.setVisible(false);
        }

        mCameraOsdOverlayPreference = findPreference("camera_osd_overlay");
        if (null != mCameraOsdOverlayPreference) {
            mCameraOsdOverlayPreference.setSummary(SynoUtils.getString(mCameraOsdOverlayEnabled ? R.string.common_enabled : R.string.common_disabled));
            mCameraOsdOverlayPreference.setOnPreferenceClickListener(preference -> {
                // The sub-screen receives the current overlay copies as extras and returns its
                // edits to onActivityResult under REQUEST_CODE_CAMERA_OSD_OVERLAY.
                Intent intent = new Intent(getActivity(), CameraOsdOverlaySettingActivity.class);
                intent.putExtra("ENABLED", mCameraOsdOverlayEnabled)
                        .putExtra("DATE_ENABLED", mCameraOsdOverlayDateEnabled)
                        .putExtra("TIME_ENABLED", mCameraOsdOverlayTimeEnabled)
                        .putExtra("TEXT", mCameraOsdOverlayText)
                        .putExtra("POSITION", mCameraOsdOverlayPosition);
                startActivityForResult(intent, REQUEST_CODE_CAMERA_OSD_OVERLAY);
                return true;
            });
        }

        mAutoScreenLockPreference = findPreference("camera_auto_screen_lock");
        if (null != mAutoScreenLockPreference) {
            // Builds one entry per option. The NEVER value shows the never label, 1 gets the
            // singular unit, and any other count gets the plural; for example, 5 shows 5 followed
            // by the minutes string. Values are the minute counts as text.
            int[] AutoScreenLockOptions = PrefUtils.CAM_AUTO_SCREEN_LOCK_OPTIONS;
            String[] autoScreenLockEntries = new String[AutoScreenLockOptions.length];
            String[] autoScreenLockValues = new String[AutoScreenLockOptions.length];
            for (int i = 0; i < AutoScreenLockOptions.length; i++) {
                int minute = AutoScreenLockOptions[i];
                autoScreenLockValues[i] = Integer.toString(minute);

                if (PrefUtils.CAM_AUTO_SCREEN_LOCK_NEVER == minute) {
                    autoScreenLockEntries[i] = SynoUtils.getString(R.string.str_never);

                } else if (1 != minute) {
                    autoScreenLockEntries[i] = new StringBuilder().append(minute).append(" ").
                            append(SynoUtils.getString(R.string.str_minutes)).toString();

                } else {
                    autoScreenLockEntries[i] = new StringBuilder().append(minute).append(" ").
                            append(SynoUtils.getString(R.string.str_minute)).toString();
                }
            }
            mAutoScreenLockPreference.setEntries(autoScreenLockEntries);
            mAutoScreenLockPreference.setEntryValues(autoScreenLockValues);
            mAutoScreenLockPreference.setValue(Integer.toString(mAutoScreenLock));
            mAutoScreenLockPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // A lock time other than NEVER is accepted only while the system permission is
                // held. Without it, the field and the widget are forced to NEVER and false is
                // returned, so the picked value is not kept. A value that does not parse is also
                // rejected.
                boolean valid = false;
                try {
                    // Double check the system permission before enabling a lock time
                    if (PrefUtils.CAM_AUTO_SCREEN_LOCK_NEVER == Integer.parseInt((String) newValue)
                            || PermUtils.hasSystemPermission(getActivity())) {
                        mAutoScreenLock = Integer.parseInt((String) newValue);
                        valid = true;
                    } else {
                        mAutoScreenLock = PrefUtils.CAM_AUTO_SCREEN_LOCK_NEVER;
                        mAutoScreenLockPreference.setValue(Integer.toString(mAutoScreenLock));
                        valid = false;
                    }
                } catch(NumberFormatException e) {
                    valid = false;
                }
                return valid;
            });
            // A tap without the system permission asks for it. Returning false keeps the default
            // click handling, so the list dialog still opens.
            mAutoScreenLockPreference.setOnPreferenceClickListener(preference -> {
                if (!PermUtils.hasSystemPermission(getActivity())) {
                    PermUtils.requestSystemPermission(getActivity(), 0);
                }
                return false;
            });
        }

        mEventMotionDetectionPreference = findPreference("event_motion_detection_screen");
        if(null != mEventMotionDetectionPreference) {
            mEventMotionDetectionPreference.setSummary(SynoUtils.getString(mEventMotionDetectionOn ? R.string.common_enabled : R.string.common_disabled));
            mEventMotionDetectionPreference.setOnPreferenceClickListener(preference -> {
                // Motion detection values go out as extras and come back through onActivityResult
                // under REQUEST_CODE_EVENT_MOTION_DETECTION.
                Intent intent = new Intent(getActivity(), EventMotionDetectionActivity.class);
                intent.putExtra("ENABLED", mEventMotionDetectionOn);
                intent.putExtra("SENSITIVITY", mEventMotionDetectionSensitivity);
                intent.putExtra("THRESHOLD", mEventMotionDetectionThreshold);
                startActivityForResult(intent, REQUEST_CODE_EVENT_MOTION_DETECTION);
                return true;
            });
        }

        mRecordingRotatedByDaysPreference = findPreference("rec_rotate_days_screen");
        if(null != mRecordingRotatedByDaysPreference) {
            mRecordingRotatedByDaysPreference.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity(), RecordingRotatedByDaysSettingsActivity.class);
                intent.putExtra("ENABLED", mRecordingRotatedByDaysOn);
                intent.putExtra("DAYS", mRecordingRotateDays);
                // If the sub-screen already runs in this task, the activities above it are cleared
                // and the intent goes to that instance instead of a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_RECORDING_ROTATED_BY_DAYS);
                return true;
            });
            updateRecordingRotatedByDaysPreference();
        }

        mRecordingRotatedBySizePreference = findPreference("rec_rotate_size_screen");
        if(null != mRecordingRotatedBySizePreference) {
            mRecordingRotatedBySizePreference.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity(), RecordingRotatedBySizeSettingsActivity.class);
                intent.putExtra("ENABLED", mRecordingRotatedBySizeOn);
                // The quota goes along so the sub-screen can bound the size; onActivityResult
                // clamps to it again on return.
                intent.putExtra("QUOTA", mRecordingStorageQuota);
                intent.putExtra("SIZE", mRecordingRotateSize);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_RECORDING_ROTATED_BY_SIZE);
                return true;
            });
            updateRecordingRotatedBySizePreference();
        }

        mRecordingStoragePreference = findPreference("rec_storage");
        if(null != mRecordingStoragePreference) {
            // The list starts empty; real choices are filled in after the share list is fetched.
            mRecordingStoragePreference.setEntries(new CharSequence[]{});
            mRecordingStoragePreference.setEntryValues(new CharSequence[]{});
            // Returning true skips the default dialog. The query callback shows it instead, so the
            // choices reflect a fresh fetch.
            mRecordingStoragePreference.setOnPreferenceClickListener(preference -> {
                queryRecordingStorageList(() -> {
                    updateRecordingStoragePreference();
                    getPreferenceManager().showDialog(preference);
                });
                return true;
            });
            mRecordingStoragePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                // A summary of %s makes the widget show the chosen entry again, replacing the red
                // abnormal text that updateRecordingStoragePreference may have set.
                mRecordingStoragePreference.setSummary("%s");
                mRecordingStorage = (String) newValue;
                // Refreshes the display name and quota for the new path, and re-clamps the
                // rotation size to that quota.
                updateRecordingStorageList();
                return true;
            });

            // Initial fetch, so the summary and choices are ready before the first tap.
            queryRecordingStorageList(() -> updateRecordingStoragePreference());
        }

        mSeamlessRecordingPreference = findPreference("rec_seamless");
        if(null != mSeamlessRecordingPreference) {
            mSeamlessRecordingPreference.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent(getActivity(), SeamlessSettingActivity.class);
                // Both the seamless values and the normal rotation values are sent, so the
                // sub-screen has the normal limits alongside its own.
                intent.putExtra("ENABLED", mSeamlessRecordingOn)
                        .putExtra("ROTATE_BY_DAYS", mSeamlessRotateDaysOn)
                        .putExtra("DAYS", mSeamlessRotateDays)
                        .putExtra("ROTATE_BY_SIZE", mSeamlessRotateSizeOn)
                        .putExtra("SIZE", mSeamlessRotateSize)
                        .putExtra("NORMAL_ROTATE_BY_TIME", mRecordingRotatedByDaysOn)
                        .putExtra("NORMAL_TIME", mRecordingRotateDays)
                        .putExtra("NORMAL_ROTATE_BY_SIZE", mRecordingRotatedBySizeOn)
                        .putExtra("NORMAL_SIZE", mRecordingRotateSize);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_SEAMLESS);
                return true;
            });
            updateSeamlessPreference();
        }
    }

    /**
     * Folds a sub-screen's edits back into the working copies and refreshes that preference's
     * summary; nothing is stored until save runs. Every branch reads its values from the extras of
     * data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_EVENT_MOTION_DETECTION:
                // When the screen returns disabled, sensitivity and threshold keep their earlier
                // values.
                mEventMotionDetectionOn = data.getBooleanExtra("ENABLED", false);
                if ( mEventMotionDetectionOn ) {
                    mEventMotionDetectionSensitivity = data.getIntExtra("SENSITIVITY", 0);
                    mEventMotionDetectionThreshold = data.getIntExtra("THRESHOLD", 0);
                }
                updateEventMotionDetectionPreference();
                break;
            case REQUEST_CODE_RECORDING_ROTATED_BY_DAYS:
                mRecordingRotatedByDaysOn = data.getBooleanExtra("ENABLED", false);
                if ( mRecordingRotatedByDaysOn ) {
                    mRecordingRotateDays = data.getIntExtra("DAYS", 0);
                    // Clamps days into 1..PrefUtils.MAX_DAYS. For example, 0 becomes 1 and a value
                    // above MAX_DAYS becomes MAX_DAYS; either way, an alert shows the value used.
                    int clamped = Math.max(Math.min(mRecordingRotateDays, PrefUtils.MAX_DAYS), 1);
                    if (clamped != mRecordingRotateDays) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.str_invalid_value)
                                .setMessage(SynoUtils.formatSynoString(
                                        SynoUtils.getString(R.string.str_invalid_value_msg),
                                        SynoUtils.getString(R.string.str_rotate_by_days),
                                        Integer.toString(clamped)))
                                .setPositiveButton(R.string.str_ok, null).create().show();
                        mRecordingRotateDays = clamped;
                    }
                    // Turning normal day rotation on also turns seamless day rotation on, and the
                    // seamless limit is cut down to the normal one. For example, normal 7 with
                    // seamless 30 gives seamless 7, while seamless 3 stays 3.
                    mSeamlessRotateDaysOn = mRecordingRotatedByDaysOn;
                    mSeamlessRotateDays = Math.min(clamped, mSeamlessRotateDays);
                }
                updateRecordingRotatedByDaysPreference();
                break;
            case REQUEST_CODE_RECORDING_ROTATED_BY_SIZE:
                mRecordingRotatedBySizeOn = data.getBooleanExtra("ENABLED", false);
                if ( mRecordingRotatedBySizeOn ) {
                    // A missing SIZE extra reads as -1, which the clamp below turns into 1.
                    mRecordingRotateSize = data.getIntExtra("SIZE", -1);
                    // Clamps the size into 1..quota. For example, quota 50 with size 80 gives 50
                    // and an alert. With a quota of 0, min yields 0 and max lifts it to 1.
                    int clamped = Math.max(Math.min(mRecordingRotateSize, mRecordingStorageQuota), 1);
                    if (clamped != mRecordingRotateSize) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.str_invalid_value)
                                .setMessage(SynoUtils.formatSynoString(
                                        SynoUtils.getString(R.string.str_invalid_value_msg),
                                        SynoUtils.getString(R.string.str_rotate_by_size),
                                        Integer.toString(clamped)))
                                .setPositiveButton(R.string.str_ok, null).create().show();
                        mRecordingRotateSize = clamped;
                    }
                    // As with days, the seamless size flag follows the normal one, and the
                    // seamless size is capped at the normal size.
                    mSeamlessRotateSizeOn = mRecordingRotatedBySizeOn;
                    mSeamlessRotateSize = Math.min(clamped, mSeamlessRotateSize);
                }
                updateRecordingRotatedBySizePreference();
                break;
            case REQUEST_CODE_SEAMLESS:
                // Missing extras fall back to the current values, so an absent key leaves that
                // setting unchanged. Day and size limits are read only while their flag is on.
                mSeamlessRecordingOn = data.getBooleanExtra("ENABLED", mSeamlessRecordingOn);
                if (mSeamlessRecordingOn) {
                    mSeamlessRotateDaysOn = data.getBooleanExtra("ROTATE_BY_DAYS", mSeamlessRotateDaysOn);
                    if (mSeamlessRotateDaysOn) {
                        mSeamlessRotateDays = data.getIntExtra("DAYS", mSeamlessRotateDays);
                    }
                    mSeamlessRotateSizeOn = data.getBooleanExtra("ROTATE_BY_SIZE", mSeamlessRotateSizeOn);
                    if (mSeamlessRotateSizeOn) {
                        mSeamlessRotateSize = data.getIntExtra("SIZE", mSeamlessRotateSize);
                    }
                }
                updateSeamlessPreference();
                break;
            case REQUEST_CODE_CAMERA_OSD_OVERLAY:
                // The defaults here are true, so a missing ENABLED extra turns the overlay on.
                // Text, position and the date and time flags are read only while it is enabled.
                mCameraOsdOverlayEnabled = data.getBooleanExtra("ENABLED", true);
                if (mCameraOsdOverlayEnabled) {
                    mCameraOsdOverlayDateEnabled = data.getBooleanExtra("DATE_ENABLED", true);
                    mCameraOsdOverlayTimeEnabled = data.getBooleanExtra("TIME_ENABLED", true);
                    mCameraOsdOverlayText = data.getStringExtra("TEXT");
                    mCameraOsdOverlayPosition = data.getIntExtra("POSITION", CameraOsdOverlaySettingFragment.OsdPosition.TOP.ordinal());
                }
                updateOsdOverlayPreference();
                break;
            default:
                break;
        }
    }

    /**
     * Writes every working copy under the keys that initMembers reads back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("camera_name", mCameraName);
        outState.putBoolean("camera_front_cam_enabled", mCameraUseFrontCamera);
        outState.putBoolean("camera_audio_enabled", mCameraAudioOn);
        outState.putString("camera_resolution", mCameraResolution);
        outState.putInt("camera_fps", mCameraFPS);
        outState.putInt("camera_quality", mCameraQuality);
        outState.putBoolean("camera_video_stabilization", mCameraStabilization);
        outState.putInt("camera_auto_screen_lock", mAutoScreenLock);
        outState.putBoolean("camera_osd_overlay_enabled", mCameraOsdOverlayEnabled);
        outState.putBoolean("camera_osd_overlay_date_enabled", mCameraOsdOverlayDateEnabled);
        outState.putBoolean("camera_osd_overlay_time_enabled", mCameraOsdOverlayTimeEnabled);
        outState.putString("camera_osd_overlay_text", mCameraOsdOverlayText);
        outState.putInt("camera_osd_overlay_position", mCameraOsdOverlayPosition);
        outState.putBoolean("event_motion_detection_enabled", mEventMotionDetectionOn);
        outState.putInt("event_motion_detection_sensitivity", mEventMotionDetectionSensitivity);
        outState.putInt("event_motion_detection_threshold", mEventMotionDetectionThreshold);
        outState.putString("rec_storage", mRecordingStorage);
        outState.putString("rec_storage_display_name", mRecordingStorageDisplayName);
        outState.putInt("rec_storage_quota", mRecordingStorageQuota);
        outState.putBoolean("rec_rotated_by_days_enabled", mRecordingRotatedByDaysOn);
        outState.putInt("rec_rotate_days", mRecordingRotateDays);
        outState.putBoolean("rec_rotated_by_size_enabled", mRecordingRotatedBySizeOn);
        outState.putInt("rec_rotate_size", mRecordingRotateSize);
        outState.putBoolean("rec_seamless_enabled", mSeamlessRecordingOn);
        outState.putBoolean("rec_seamless_rotate_by_days_enabled", mSeamlessRotateDaysOn);
        outState.putInt("rec_seamless_rotate_by_days", mSeamlessRotateDays);
        outState.putBoolean("rec_seamless_rotate_by_size_enabled", mSeamlessRotateSizeOn);
        outState.putInt("rec_seamless_rotate_by_size", mSeamlessRotateSize);

        super.onSaveInstanceState(outState);
    }

    /**
     * Checks resolution and fps against the lists the chosen camera side supports. An unsupported
     * value is replaced by the first list entry and written to PrefUtils at once, so isInfoDirty
     * later compares against that corrected value. For example, a stored 1920x1080 on a side
     * offering 1280x720 and 640x480 becomes 1280x720.
     */
    private void updateResolutionAndFPS() {
        List<Size> resoList = CamDevUtils.getResoList(mCameraUseFrontCamera);
        List<Integer> fpsList = CamDevUtils.getFpsList(mCameraUseFrontCamera);

        // Fall back to the first supported resolution and fps if the current ones are not supported
        Size size = CamDevUtils.reso2Size(mCameraResolution);
        // reso2Size above turns the stored string into a Size so it can be compared with the list
        // entries. An empty list leaves the value unchanged.
        if (! resoList.isEmpty()) {
            if (! resoList.contains(size)) {
                mCameraResolution = resoList.get(0).toString();
                PrefUtils.setResolution(mCameraResolution);
            }
        }
        if (! fpsList.isEmpty() && ! fpsList.contains(mCameraFPS)) {
            mCameraFPS = fpsList.get(0);
            PrefUtils.setFps(mCameraFPS);
        }
    }

    /**
     * Entries and values are both Size.toString strings, the same form held in mCameraResolution,
     * so setValue can select the current one.
     */
    private void updateCameraResolutionPreference() {
        if(null != mCameraResolutionPreference) {
            List<Size> resoList = CamDevUtils.getResoList(mCameraUseFrontCamera);
            List<String> resoNameList = new ArrayList<>();
            for(Size size : resoList) {
                resoNameList.add(size.toString());
            }
            CharSequence[] resolutions = resoNameList.toArray(new CharSequence[0]);
            mCameraResolutionPreference.setEntries(resolutions);
            mCameraResolutionPreference.setEntryValues(resolutions);
            mCameraResolutionPreference.setValue(mCameraResolution);
        }
    }

    /**
     * Entries and values are the fps numbers as text; setValue selects the current fps when the
     * list contains it.
     */
    private void updateCameraFPSPreference() {
        if(null != mCameraFPSPreference) {
            List<Integer> fpsList = CamDevUtils.getFpsList(mCameraUseFrontCamera);
            List<String> fpsNameList = new ArrayList<>();
            for(Integer fps : fpsList) {
                fpsNameList.add(fps.toString());
            }
            CharSequence[] fpsChoices = fpsNameList.toArray(new CharSequence[0]);
            mCameraFPSPreference.setEntries(fpsChoices);
            mCameraFPSPreference.setEntryValues(fpsChoices);
            mCameraFPSPreference.setValue(Integer.toString(mCameraFPS));
        }
    }

    private void updateEventMotionDetectionPreference() {
        if(null != mEventMotionDetectionPreference) {
            mEventMotionDetectionPreference.setSummary(SynoUtils.getString(mEventMotionDetectionOn ? R.string.common_enabled : R.string.common_disabled));
        }
    }

    private void updateOsdOverlayPreference() {
        if (null != mCameraOsdOverlayPreference) {
            mCameraOsdOverlayPreference.setSummary(SynoUtils.getString(mCameraOsdOverlayEnabled ? R.string.common_enabled : R.string.common_disabled));
        }
    }

    /**
     * When on, shows the day count followed by the days label; otherwise shows the disabled label.
     */
    private void updateRecordingRotatedByDaysPreference() {
        if(null != mRecordingRotatedByDaysPreference) {
            if ( mRecordingRotatedByDaysOn ) {
                mRecordingRotatedByDaysPreference.setSummary(mRecordingRotateDays + " " + SynoUtils.getString(R.string.str_rotate_days));
            } else {
                mRecordingRotatedByDaysPreference.setSummary(SynoUtils.getString(R.string.common_disabled));
            }
        }
    }

    private void updateRecordingRotatedBySizePreference() {
        if(null != mRecordingRotatedBySizePreference) {
            if ( mRecordingRotatedBySizeOn ) {
                // The size is shown in GB, the unit shared with the storage quota.
                mRecordingRotatedBySizePreference.setSummary(mRecordingRotateSize + " GB");
            } else {
                mRecordingRotatedBySizePreference.setSummary(SynoUtils.getString(R.string.common_disabled));
            }
        }
    }

    private void updateSeamlessPreference() {
        if (null != mSeamlessRecordingPreference) {
            mSeamlessRecordingPreference.setSummary(SynoUtils.getString(mSeamlessRecordingOn ? R.string.common_enabled : R.string.common_disabled));
        }
    }

    /**
     * Called after the storage-list task finishes and the mask is hidden.
     */
    private interface QueryRecordingStorageListCallback {
        void onResponse();
    }
    /**
     * Fetches the recording shares asynchronously, aborting any fetch still running. On completion
     * it caches the result and refreshes the current storage's name, quota and rotation size. The
     * finish listener hides the mask and then runs callback, which may be null.
     */
    private void queryRecordingStorageList(QueryRecordingStorageListCallback callback) {
        if (null != mShareListTask) {
            mShareListTask.abort();
        }
        showMask();
        mShareListTask = new SrvRecShareListTask();
        mShareListTask.setOnCompleteListener(vo -> {
            mRecSharedList = vo;
            updateRecordingStorageList();
        });
        // Errors from the fetch are only printed to the standard error stream.
        mShareListTask.setOnExceptionListener(Throwable::printStackTrace);
        mShareListTask.setOnFinishListener(() -> {
            hideMask();
            if(null != callback) {
                callback.onResponse();
            }
        });
        mShareListTask.execute();
    }

    /**
     * Rebuilds the storage choices from the cached share list and selects the current path when it
     * is among them. When it is not, the summary shows the abnormal status in red and no value is
     * selected, though the choices are still replaced. Does nothing until a list has been fetched.
     */
    private void updateRecordingStoragePreference() {
        if (null != mRecordingStoragePreference && null != mRecSharedList) {
            // The arrays are sized by getTotal and filled by index from getRecShareList, so those
            // two must agree in length.
            String[] labels = new String[mRecSharedList.getTotal()];
            String[] values = new String[mRecSharedList.getTotal()];
            boolean same = false;
            for (int i = 0; i < mRecSharedList.getTotal(); i++) {
                SrvRecShareListVo.RecShare share = mRecSharedList.getRecShareList().get(i);
                labels[i] = share.getDisplayName();
                values[i] = share.getSharePath();
                // same turns true as soon as any share path equals the current path, and stays
                // true.
                same |= mRecordingStorage.equals(share.getSharePath());
            }
            if(same) {
                mRecordingStoragePreference.setValue(mRecordingStorage);
            } else {
                Spannable displayName = new SpannableString(SVSUtils.INSTANCE.getString(R.string.status_abnormal));
                displayName.setSpan(new ForegroundColorSpan(Color.RED), 0, displayName.length(), 0);
                mRecordingStoragePreference.setSummary(displayName);
            }
            mRecordingStoragePreference.setEntries(labels);
            mRecordingStoragePreference.setEntryValues(values);
        }
    }

    /**
     * Looks up the current path in the cached list. When found, it copies the share's display name
     * and quota and clamps the rotation size into 1..quota; for example, size 80 with quota 50
     * becomes 50, and size 0 becomes 1. An unknown path changes nothing.
     */
    private void updateRecordingStorageList() {
        if(null != mRecSharedList) {
            SrvRecShareListVo.RecShare recordingStorage = mRecSharedList.getInfoByPath(mRecordingStorage);
            if (null != recordingStorage) {
                mRecordingStorageDisplayName = recordingStorage.getDisplayName();
                mRecordingStorageQuota = recordingStorage.getQuota();
                mRecordingRotateSize = Math.max(1, Math.min(mRecordingRotateSize, recordingStorage.getQuota()));
            }
        }
    }

    /**
     * Starts the save at once when camera permission is held, passing the audio flag to the check.
     * Otherwise it requests the permission and continues in onRequestPermissionsResult.
     */
    public void save() {
        if(PermUtils.hasCamPermission(getActivity(), mCameraAudioOn)) {
            startSave();
        } else {
            PermUtils.requestCamPermission(getActivity(), REQUEST_CODE_CAMERA_PERMISSION, mCameraAudioOn);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any denied result stops the save without a message. An empty result array passes the
        // loop and goes on to save.
        if (REQUEST_CODE_CAMERA_PERMISSION == requestCode) {
            for(int result : grantResults) {
                if(PackageManager.PERMISSION_DENIED == result) {
                    return;
                }
            }
            startSave();
        }
    }

    /**
     * Hides the keyboard, validates the name, then either closes the screen when nothing changed
     * or starts the saves. The CMS check and the motion detection save run side by side, and the
     * camera save starts only after the CMS check succeeds.
     */
    private void startSave() {
        InputMethodManager imm = (InputMethodManager)App.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Needs the camera_name preference and its edit field; that field's window token is used
        // to close the keyboard.
        imm.hideSoftInputFromWindow(mCameraNamePreference.getEditText().getWindowToken(), 0);

        if ( ! validateInfo() ) {
            return;
        }

        if( isInfoDirty() ) {
            // This mask is hidden by the CMS check on failure, or by the camera save's finish
            // listener.
            showMask();
            checkCMSInfoBeforeSave();
            startMDParamSave();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Checks, in order: empty, longer than PrefUtils.MAX_NAME_LENGTH, then isInvalidName. Only the
     * first failure is reported, and the alert sends focus back to the name field.
     */
    private boolean validateInfo() {
        boolean isValid = true;
        if ( TextUtils.isEmpty(mCameraName) ) {
            alert(SynoUtils.getString(R.string.error_camera_name_empty), true);
            isValid = false;
        } else if ( PrefUtils.MAX_NAME_LENGTH < mCameraName.length() ) {
            alert(
                    SynoUtils.formatSynoString(
                            SynoUtils.getString(R.string.error_field_maximum_length),
                            SynoUtils.getString(R.string.str_camera_name),
                            Integer.toString(PrefUtils.MAX_NAME_LENGTH)),
                    true);
            isValid = false;
        } else if( isInvalidName(mCameraName) ){
            alert(SVSUtils.INSTANCE.getString(R.string.invalid_name), true);
            isValid = false;
        }
        return isValid;
    }

    /**
     * True when any working copy differs from its stored value in PrefUtils; stabilization is not
     * part of the comparison. equals is called on the stored strings, so those must not be null.
     */
    private boolean isInfoDirty() {
        boolean ret = !(
                PrefUtils.getCameraName().equals(mCameraName) &&
                PrefUtils.isFrontCamEnabled() == mCameraUseFrontCamera &&
                PrefUtils.isAudioEnabled() == mCameraAudioOn &&
                PrefUtils.getResolution().equals(mCameraResolution) &&
                PrefUtils.getFps() == mCameraFPS &&
                PrefUtils.getQuality() == mCameraQuality &&
                PrefUtils.getAutoScreenLockTime() == mAutoScreenLock &&
                PrefUtils.isCamOsdOverlayEnabled() == mCameraOsdOverlayEnabled &&
                PrefUtils.isCamOsdOverlayDateEnabled() == mCameraOsdOverlayDateEnabled &&
                PrefUtils.isCamOsdOverlayTimeEnabled() == mCameraOsdOverlayTimeEnabled &&
                PrefUtils.getCamOsdOverlayText().equals(mCameraOsdOverlayText) &&
                PrefUtils.getCamOsdPosition() == mCameraOsdOverlayPosition &&
                PrefUtils.isEventMotionDetectionEnabled() == mEventMotionDetectionOn &&
                PrefUtils.getEventMotionDetectionSensitivity() == mEventMotionDetectionSensitivity &&
                PrefUtils.getEventMotionDetectionThreshold() == mEventMotionDetectionThreshold &&
                PrefUtils.isRotateByDaysEnabled() == mRecordingRotatedByDaysOn &&
                PrefUtils.isRotateBySizeEnabled() == mRecordingRotatedBySizeOn &&
                PrefUtils.getRotateDays() == mRecordingRotateDays &&
                PrefUtils.getRotateSize() == mRecordingRotateSize &&
                PrefUtils.getRecordingStorage().equals(mRecordingStorage) &&
                PrefUtils.getRecordingStorageDisplayName().equals(mRecordingStorageDisplayName) &&
                PrefUtils.getRecordingStorageQuota() == mRecordingStorageQuota &&
                PrefUtils.isSeamlessRecordingEnabled() == mSeamlessRecordingOn &&
                PrefUtils.isSeamlessRecordingRotateByDaysEnabled() == mSeamlessRotateDaysOn &&
                PrefUtils.getSeamlessRotateDays() == mSeamlessRotateDays &&
                PrefUtils.isSeamlessRecordingRotateBySizeEnabled() == mSeamlessRotateSizeOn &&
                PrefUtils.getSeamlessRotateSize() == mSeamlessRotateSize);
        return ret;
    }
    
    /**
     * On failure the mask is hidden here because no camera save will start to hide it. On success
     * the mask stays up until the save task's finish listener (set in startCameraSave) hides it.
     */
    private void checkCMSInfoBeforeSave() {
        CmsInfoModel.getInstance().updateInfo((ret, err) -> {
            if (!ret) {
                // The failure is logged even when err is null; the error dialog appears only for a
                // non-null err.
                Log.e(TAG, "Fail to check cms info", err);
                if (null != err) {
                    SynoUtils.showAlertDialogOnErrorCodeException(getActivity(), err);
                }
                hideMask();
            } else {
                startCameraSave();
            }
        });
    }

    /**
     * Sends the camera fields to the server after aborting any earlier save task. The camera
     * service is flagged as applying settings, and onSaveFailed clears that flag.
     */
    private void startCameraSave() {
        if ( null != mSaveTask ) {
            mSaveTask.abort();
        }

        CameraService.setCamSettingApplying(true);
        PrefUtils.printCameraInfo();

        mSaveTask = new SrvCamSaveTask();
        mSaveTask.setAutoRename(false);
        // The camera id comes from PrefUtils; onSaveSuccess may replace it with the id from the
        // reply.
        mSaveTask.setCamId(PrefUtils.getCamId());
        mSaveTask.setActFromHost(CmsInfoModel.getInstance().isCmsRec());
        mSaveTask.setCamName(mCameraName);
        mSaveTask.setFrontCam(mCameraUseFrontCamera);
        mSaveTask.setAudioOn(mCameraAudioOn);
        mSaveTask.setStreamInfo(mCameraResolution, mCameraFPS, mCameraQuality);
        mSaveTask.setRotByDays(mRecordingRotatedByDaysOn);
        mSaveTask.setRotBySize(mRecordingRotatedBySizeOn);
        mSaveTask.setRotDays(mRecordingRotateDays);
        mSaveTask.setRotSize(mRecordingRotateSize);
        mSaveTask.setRecStorage(mRecordingStorage);
        mSaveTask.setOnCompleteListener(vo -> onSaveSuccess(vo));
        mSaveTask.setOnExceptionListener(e -> onSaveFailed(e));
        mSaveTask.setOnFinishListener(() -> hideMask());
        mSaveTask.execute();
    }

    /**
     * Sends only the motion detection on/off flag and the camera id; no listener observes its
     * result. Sensitivity and threshold reach the detector locally through applyMotionParam.
     */
    private void startMDParamSave() {
        if(null != mMDSaveTask) {
            mMDSaveTask.abort();
        }
        mMDSaveTask = new SrvMDParamSaveTask();
        mMDSaveTask.setCamId(PrefUtils.getCamId());
        mMDSaveTask.setMDEnable(mEventMotionDetectionOn);
        mMDSaveTask.execute();
    }

    /**
     * Runs when the server accepts the save. A null reply, or a corrected id of 0 or less, returns
     * without storing anything or closing the screen; the finish listener still hides the mask.
     * Otherwise the id and storage from the reply are stored, and the rest is applied in order.
     */
    private void onSaveSuccess(SrvCamSaveVo vo) {
        if (null == vo) {
            return;
        }

        int cmsCorrectedCamId = CmsInfoModel.getInstance().getCmsCorrectedCamId(vo.getCamId(), vo.getCamIdOnRec());
        if (cmsCorrectedCamId <= 0) {
            return;
        }
        PrefUtils.setCamId(cmsCorrectedCamId);
        // The reply's share path replaces the local choice. Name and quota are refreshed from the
        // cached list when that path is found in it.
        mRecordingStorage = vo.getSharePath();
        if(null != mRecSharedList) {
            SrvRecShareListVo.RecShare recordingStorage = mRecSharedList.getInfoByPath(mRecordingStorage);
            if (null != recordingStorage) {
                mRecordingStorageDisplayName = recordingStorage.getDisplayName();
                mRecordingStorageQuota = recordingStorage.getQuota();
            }
        }

        // applyChange must run first, because it computes mCamFormatChanged and writes PrefUtils,
        // and the next three steps read those stored values.
        applyChange();
        applyMotionParam();
        updateOSDFlashSetting();
        // mCamFormatChanged, set in applyChange, tells the camera service whether side,
        // resolution, fps or quality changed.
        CameraServiceManager.getInstance().reApplySettings(mCamFormatChanged);
        EdgeManager.getInstance().rotateEdgeFile();
        getActivity().finish();
    }

    /**
     * Shows the error's own message when it carries an ErrInfo other than ERROR_UNKNOWN, otherwise
     * the generic failed-operation text. It also clears the applying flag set in startCameraSave.
     */
    private void onSaveFailed(Exception e) {
        int err = R.string.error_operation_failed;
        if (e instanceof ErrorCodeException) {
            Common.ErrInfo errInfo = ((ErrorCodeException) e).getErrInfo();
            if (Common.ErrInfo.ERROR_UNKNOWN != errInfo) {
                err = errInfo.getStringResId();
            }
        }
        alert(getString(err), false);
        CameraService.setCamSettingApplying(false);
    }

    /**
     * Copies every working value into PrefUtils.
     */
    private void applyChange() {
        
        {
            // Computed before any setter runs, because it compares the old stored values with the
            // new ones. After the writes, it would always be false.
            mCamFormatChanged = PrefUtils.isFrontCamEnabled() != mCameraUseFrontCamera ||
                !PrefUtils.getResolution().equals(mCameraResolution) ||
                PrefUtils.getFps() != mCameraFPS ||
                PrefUtils.getQuality() != mCameraQuality;
            // Likewise, the rotate angle is converted while the stored front-camera flag still
            // holds the old side.
            if (PrefUtils.isFrontCamEnabled() != mCameraUseFrontCamera) {
                int angle = PrefUtils.getBitmapRotateAngle();
                PrefUtils.setBitmapRotateAngle(CamDevUtils.convertAngleIfCamChanged(angle));
            }
            PrefUtils.setCamName(mCameraName);
            PrefUtils.setFrontCamEnabled(mCameraUseFrontCamera);
            PrefUtils.setAudioEnabled(mCameraAudioOn);
            PrefUtils.setResolution(mCameraResolution);
            PrefUtils.setFps(mCameraFPS);
            PrefUtils.setQuality(mCameraQuality);
            PrefUtils.setAutoScreenLock(mAutoScreenLock);
            PrefUtils.setCamOsdOverlayEnabled(mCameraOsdOverlayEnabled);
            PrefUtils.setCamOsdOverlayDateEnabled(mCameraOsdOverlayDateEnabled);
            PrefUtils.setCamOsdOverlayTimeEnabled(mCameraOsdOverlayTimeEnabled);
            PrefUtils.setCamOsdOverlayPosition(mCameraOsdOverlayPosition);
            PrefUtils.setCamOsdOverlayText(mCameraOsdOverlayText);
            PrefUtils.setEventMotionDetectionEnabled(mEventMotionDetectionOn);
            PrefUtils.setEventMotionDetectionSensitivity(mEventMotionDetectionSensitivity);
            PrefUtils.setEventMotionDetectionThreshold(mEventMotionDetectionThreshold);
            PrefUtils.setRotateByDaysEnabled(mRecordingRotatedByDaysOn);
            PrefUtils.setRotateBySizeEnabled(mRecordingRotatedBySizeOn);
            PrefUtils.setRotateDays(mRecordingRotateDays);
            PrefUtils.setRotateSize(mRecordingRotateSize);
            PrefUtils.setRecordingStorage(mRecordingStorage);
            PrefUtils.setRecordingStorageDisplayName(mRecordingStorageDisplayName);
            PrefUtils.setRecordingStorageQuota(mRecordingStorageQuota);
            PrefUtils.setSeamlessRecordingEnabled(mSeamlessRecordingOn);
            PrefUtils.setSeamlessRecordingRotateByDaysEnabled(mSeamlessRotateDaysOn);
            PrefUtils.setSeamlessRecordingRotateBySizeEnabled(mSeamlessRotateSizeOn);
            PrefUtils.setSeamlessRotateDays(mSeamlessRotateDays);
            PrefUtils.setSeamlessRotateSize(mSeamlessRotateSize);
        }
    }

    /**
     * Restarts the motion detector from the stored values: stop, drop the old parameters, set the
     * new sensitivity and threshold, and start again only when detection is enabled.
     */
    private void applyMotionParam() {
        MotionDetector.getInstance().stopDetect();
        MotionDetector.getInstance().releaseParam();
        MotionDetector.getInstance().setDetParam(
                PrefUtils.getEventMotionDetectionSensitivity(), PrefUtils.getEventMotionDetectionThreshold());
        if (PrefUtils.isEventMotionDetectionEnabled()) {
            MotionDetector.getInstance().startDetect();
        }
    }

    /**
     * When the now-selected camera side has no flash, the stored flashlight flag is turned off.
     */
    private void updateOSDFlashSetting() {
        if(!CamDevUtils.isFlashAvailable(PrefUtils.isFrontCamEnabled())) {
            PrefUtils.setFlashLightEnabled(false);
        }
    }

    /**
     * Shows an error dialog unless the activity is finishing. With setFocus, confirming the dialog
     * moves focus to the name field and opens the keyboard for it.
     */
    public void alert(String message, boolean setFocus) {
        if(getActivity().isFinishing()) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.str_error).setMessage(message)
                .setPositiveButton(R.string.str_yes, (dialog, which) -> {
                    if (setFocus) {
                        mCameraNamePreference.getEditText().requestFocus();
                        InputMethodManager imm = (InputMethodManager) App.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mCameraNamePreference.getEditText(), InputMethodManager.SHOW_IMPLICIT);
                    }
                })
                .create().show();
    }

    /**
     * Shows the shared mask; setCancelable(false) is applied once, when the mask is first created.
     */
    private void showMask() {
        if(null == mMask) {
            mMask = new Mask(getActivity());
            mMask.setCancelable(false);
        }
        mMask.mask();
    }
    
    /**
     * Skipped once the activity is destroyed. onDestroy unmasks directly instead.
     */
    private void hideMask() {
        if (getActivity().isDestroyed()) {
            return;
        }
        if (null != mMask) {
            mMask.unmask();
        }
    }
}
