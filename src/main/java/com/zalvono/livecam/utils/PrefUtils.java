/*
 * Centralizes reading and writing of the app's persisted settings as static methods over three
 * SharedPreferences stores: the app-wide default store for nearly all camera, recording,
 * motion-detection and overlay values, a private "settings" file holding the first-run wizard
 * flag, and a separate private file holding the login URL. Each getter supplies a hard-coded
 * default when its key is absent. Each setter writes with apply(), so the in-memory value changes
 * at once while the disk write happens in the background. Two getters, getFps and getResolution,
 * derive a device-supported default on first read and persist it. The bitmap rotate angle is also
 * cached in a static field so repeated reads skip the preference lookup.
 */
package com.zalvono.livecam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Size;

import com.zalvono.livecam.fragment.CameraOsdOverlaySettingFragment;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.misc.Common;
import com.zalvono.livecam.services.CameraService;
import com.zalvono.svslib.core.util.SVSPkgVersionUtils;

import io.reactivex.annotations.NonNull;

import java.util.List;

public class PrefUtils {

    private static final String TAG = "PrefUtils";

    /**
     * Key strings are the names values are persisted under, so changing any of them leaves already
     * stored values unreachable and the matching getter silently falls back to its default.
     */
    private static final String SETTINGS = "settings";
    private static final String PREF_NAME_LOGIN_URL = "pref_login_url";
    private static final String PREF_KEY_LOGIN_URL = "login_url";

    public static final String CAM_NAME = "camera_name";
    public static final int MAX_NAME_LENGTH = 32;

    private static final String CAM_ID = "camera_id";
    /**
     * Also the value isPaired compares against: a stored id equal to 0, or no stored id at all,
     * counts as not paired.
     */
    public static final int DEF_CAM_ID = 0;

    public static final String CAM_OSD_OVERLAY_ENABLED = "camera_osd_overlay_enabled";
    public static final String CAM_OSD_OVERLAY_TEXT = "camera_osd_overlay_text";
    public static final String CAM_OSD_OVERLAY_DATE_ENABLED = "camera_osd_overlay_date_enabled";
    public static final String CAM_OSD_OVERLAY_TIME_ENABLED = "camera_osd_overlay_time_enabled";
    public static final String CAM_OSD_OVERLAY_POSITION = "camera_osd_overlay_position";

    private static final String CAM_ORIENTATION = "camera_orientation";
    private static final int DEF_ORIENTATION = 1;

    private static final String CAM_ORIGINAL_BRIGHTNESS = "camera_original_brightness";
    private static final int DEF_BRIGHTNESS = 255;

    private static final String CAM_ORIGINAL_BRIGHTNESS_MODE = "camera_original_brightness_mode";
    private static final int DEF_BRIGHTNESS_MODE = 1;

    private static final String CAM_BITMAP_ROTATE_ANGLE = "camera_bitmap_rotate_angle";
    private static final int DEF_ROT_ANGLE = 0;

    private static final String CAM_POWER_SAVING_ENABLED = "camera_power_saving_enabled";
    private static final boolean DEF_POWER_SAVING = false;

    private static final String CAM_FLASH_LIGHT_ENABLED = "camera_flash_light_enabled";
    private static final boolean DEF_FLASHLIGHT = false;

    public static final String CAM_AUTO_SCREEN_LOCK = "camera_auto_screen_lock";

    /**
     * -1 is both the default returned by getAutoScreenLockTime and the last entry of the options
     * array below.
     */
    public static final int CAM_AUTO_SCREEN_LOCK_NEVER = -1;

    /**
     * setAutoScreenLock stores whatever int it is given; this class does not check the stored
     * value against this array.
     */
    public static final int[] CAM_AUTO_SCREEN_LOCK_OPTIONS = new int[]{1, 2, 5, 10, CAM_AUTO_SCREEN_LOCK_NEVER};

    public static final String CAM_RESOLUTION = "camera_resolution";

    public static final String CAM_QUALITY = "camera_quality";

    public static final String CAM_FPS = "camera_fps";

    public static final String CAM_FRONT_CAM_ENABLED = "camera_front_cam_enabled";

    public static final String CAM_AUDIO_ENABLED = "camera_audio_enabled";

    public static final String CAM_VIDEO_STABILIZATION = "camera_video_stabilization";

    //*** Event motion detection settings ***//
    public static final String EVENT_MOTION_DETECTION_ENABLED = "event_motion_detection_enabled";

    public static final String EVENT_MOTION_DETECTION_SENSITIVITY = "event_motion_detection_sensitivity";

    public static final String EVENT_MOTION_DETECTION_THRESHOLD = "event_motion_detection_threshold";

    //*** Seamless rec settings ***//
    public static final String REC_SEAMLESS_ENABLED = "rec_seamless_enabled";

    public static final String REC_SEAMLESS_ROTATE_BY_DAYS_ENABLED = "rec_seamless_rotate_by_days_enabled";

    public static final String REC_SEAMLESS_ROTATE_BY_SIZE_ENABLED = "rec_seamless_rotate_by_size_enabled";

    public static final String REC_SEAMLESS_ROTATE_DAYS = "rec_seamless_rotate_days";

    public static final String REC_SEAMLESS_ROTATE_SIZE = "rec_seamless_rotate_size";


    public static final String REC_SEAMLESS = "rec_seamless";

    public static final String REC_SEAMLESS_STORAGE = "rec_seamless_storage";

    public static final String REC_SEAMLESS_ROTATE_BY_DAYS = "rec_seamless_rotate_by_days";

    public static final String REC_SEAMLESS_ROTATE_BY_SIZE = "rec_seamless_rotate_by_size";


    //*** recording settings ***//
    public static final String REC_STORAGE = "rec_storage";

    public static final String REC_STORAGE_DISPLAY_NAME = "rec_storage_display_name";

    public static final String REC_STORAGE_QUOTA = "rec_storage_quota";

    public static final String REC_ROTATED_BY_DAYS_ENABLED = "rec_rotated_by_days_enabled";

    public static final String REC_ROTATED_BY_SIZE_ENABLED = "rec_rotated_by_size_enabled";

    public static final String REC_ROTATE_DAYS = "rec_rotate_days";

    public static final String REC_ROTATE_SIZE = "rec_rotate_size";

    private static final String SVS_PACKAGE_BUILD_VERSION = "svs_package_build_version";

    public static final String SZK_SETTINGS_VERSION = "settings_version";
    /*---------------------------------- constant ---------------------------------*/
    private static final String NEED_UPDATE_CAM_CAP = "need_update_cam_cap";
    private static final String APP_DS_SERIAL_NUMBER = "app_ds_serial_number";
    private static final String PLAYER_TIMELINE_ENABLED = "timeline_enabled";

    private static final String DEF_REC_STORAGE = "";
    private static final String DEF_REC_STORAGE_DISPLAY_NAME = "()";
    private static final String DEF_APP_DS_SERIAL_NUMBER = "";
    private static final boolean DEF_MOTION_DETECTION = true;

    private static final boolean DEF_USE_FRONT_CAM = false;
    private static final boolean DEF_AUDIO = true;
    //*** seamless rec settings ***//
    public static final boolean DEF_SEAMLESS = true;
    public static final boolean DEF_SEAMLESS_ROTATE_BY_DAYS_ENABLED = false;
    public static final boolean DEF_SEAMLESS_ROTATE_BY_SIZE_ENABLED = true;
    // in days
    public static final int DEF_SEAMLESS_ROTATE_DAYS = 30;
    public static final int DEF_SEAMLESS_ROTATE_SIZE = 10;

    /**
     * 5 * 365 = 1825 days, a fixed count that does not account for leap days.
     */
    public static final int MAX_DAYS = 5 * 365;

    private static final boolean DEF_ROT_BY_DAYS = false;

    private static final boolean DEF_ROT_BY_SIZE = true;
    private static final int DEF_REC_STORAGE_QUOTA = 1;
    // in days
    private static final int DEF_ROTATE_DAYS = 30;
    private static final int DEF_ROTATE_SIZE = 10;

    /**
     * Evaluated once at class initialization from the MED constant, so the stored and default
     * quality is a plain int, not the enum.
     */
    private static final int DEF_QUALITY = Common.VideoQuality.MED.GetVal();
    private static final int DEF_FPS_VALUE = 30;
    /**
     * Read as the default for the fps key so getFps can tell an unset key apart from any real
     * rate; it is never returned to callers.
     */
    private static final int DEF_FPS_TAG = -1;
    private static final String DEF_RESOLUTION_VALUE = "640x480";
    /**
     * Default for the resolution key; getResolution compares against it to detect an unset value
     * and replace it with a device-derived one.
     */
    private static final String DEF_RESOLUTION_TAG = "";
    /**
     * Persisted by getResolution when the camera reports no sizes at all, so later reads return it
     * rather than probing again.
     */
    private static final String DEF_RESOLUTION_UNSUPPORTED = "0x0";
    private static final int DEF_MD_SENSITIVITY = 50;
    private static final int DEF_MD_THRESHOLD = 50;


    /**
     * Marks the rotate-angle cache as not yet loaded from preferences.
     */
    private static final int UNDEFINE_ROT_ANGLE = -1;

    /**
     * Process-wide cache of the rotate angle; getBitmapRotateAngle fills it on first call and
     * setBitmapRotateAngle keeps it in step with preferences.
     */
    private static int mRotateAngle = UNDEFINE_ROT_ANGLE;

    /**
     * Fetched on each call rather than held in a field, so apart from the rotate angle every
     * getter sees the current stored value.
     */
    private static SharedPreferences getDefaultPreference() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    /**
     * Separate private file that resetDefaultPreference does not touch, so the wizard flag
     * survives a reset of the default store.
     */
    private static SharedPreferences getSettingsPreference() {
        return App.getContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Login URL lives in its own private file, likewise untouched by resetDefaultPreference.
     */
    private static SharedPreferences getLoginPreference() {
        return App.getContext().getSharedPreferences(PREF_NAME_LOGIN_URL, Context.MODE_PRIVATE);
    }

    @NonNull
    public static String getLoginUrl() {
        // Returns an empty string rather than null when no URL has been saved.
        return getLoginPreference().getString(PREF_KEY_LOGIN_URL, "");
    }

    public static void setLoginUrl(@NonNull final String val) {
        getLoginPreference().edit().putString(PREF_KEY_LOGIN_URL, val).apply();
    }

    /**
     * Defaults to true, so the wizard is due on any install where setNeedShowWizard(false) has
     * never been called.
     */
    public static boolean needShowWizard() {
        return getSettingsPreference().getBoolean("firstTimeInstall", true);
    }

    public static void setNeedShowWizard(boolean val) {
        getSettingsPreference().edit().putBoolean("firstTimeInstall", val).apply();
    }

    ////////////
    //Getter//
    //////////

    public static void printCameraInfo(){

        // Calls getFps and getResolution, which may persist derived defaults, so logging can write
        // preferences as a side effect the first time it runs.
        Log.i(TAG, String.format("camId: [%d]\nenabled[%b], front cam [%b], audio: [%b], seamless rec: [%b]\nquality: [%d], reso: [%s], fps: [%d]\nevtDet mot: [%b], sens: [%d], thresh: [%d]\n",
                getCamId(), CameraService.isEnabled(), isFrontCamEnabled(), isAudioEnabled(), isSeamlessRecordingEnabled(),
                getQuality(), getResolution(), getFps(),
                isEventMotionDetectionEnabled(), getEventMotionDetectionSensitivity(), getEventMotionDetectionThreshold()));
    }

    public static boolean getNeedUpdateCamCap(){
        return getDefaultPreference().getBoolean(NEED_UPDATE_CAM_CAP, false);
    }

    public static String getAppDsSerialNumber() { return getDefaultPreference().getString(APP_DS_SERIAL_NUMBER, DEF_APP_DS_SERIAL_NUMBER); }

    public static boolean isFrontCamEnabled(){
        return getDefaultPreference().getBoolean(CAM_FRONT_CAM_ENABLED, DEF_USE_FRONT_CAM);
    }

    public static boolean isAudioEnabled(){
        return getDefaultPreference().getBoolean(CAM_AUDIO_ENABLED, DEF_AUDIO);
    }

    public static boolean isEventMotionDetectionEnabled(){
        return getDefaultPreference().getBoolean(EVENT_MOTION_DETECTION_ENABLED, DEF_MOTION_DETECTION);
    }

    public static boolean isSeamlessRecordingEnabled() {
        // When the package check fails, seamless recording reads as off regardless of the stored
        // flag; setSeamlessRecordingEnabled still stores the flag, and the other seamless getters
        // below do not apply this check.
        boolean isEdgeSupported = SVSPkgVersionUtils.INSTANCE.isSupportLiveCamEdge();
        if (isEdgeSupported) {
            return getDefaultPreference().getBoolean(REC_SEAMLESS_ENABLED, DEF_SEAMLESS);
        }
        else {
            return false;
        }
    }

    public static boolean isSeamlessRecordingRotateByDaysEnabled() {
        return getDefaultPreference().getBoolean(REC_SEAMLESS_ROTATE_BY_DAYS_ENABLED, DEF_SEAMLESS_ROTATE_BY_DAYS_ENABLED);
    }

    public static boolean isSeamlessRecordingRotateBySizeEnabled() {
        return getDefaultPreference().getBoolean(REC_SEAMLESS_ROTATE_BY_SIZE_ENABLED, DEF_SEAMLESS_ROTATE_BY_SIZE_ENABLED);
    }

    public static int getSeamlessRotateDays() {
        return getDefaultPreference().getInt(REC_SEAMLESS_ROTATE_DAYS, DEF_SEAMLESS_ROTATE_DAYS);
    }

    public static int getSeamlessRotateSize() {
        return getDefaultPreference().getInt(REC_SEAMLESS_ROTATE_SIZE, DEF_SEAMLESS_ROTATE_SIZE);
    }

    public static boolean isFlashLightEnabled(){
        return getDefaultPreference().getBoolean(CAM_FLASH_LIGHT_ENABLED, DEF_FLASHLIGHT);
    }

    public static boolean isPowerSavingEnabled(){
        return getDefaultPreference().getBoolean(CAM_POWER_SAVING_ENABLED, DEF_POWER_SAVING);
    }

    public static int getAutoScreenLockTime(){
        // Falls back to CAM_AUTO_SCREEN_LOCK_NEVER (-1) when nothing has been stored.
        return getDefaultPreference().getInt(CAM_AUTO_SCREEN_LOCK, CAM_AUTO_SCREEN_LOCK_NEVER);
    }

    public static boolean isPaired() {
        // Derived entirely from the stored camera id: any id other than DEF_CAM_ID counts as
        // paired, e.g. a missing id or 0 gives false while 7 gives true.
        return (getCamId() != DEF_CAM_ID);
    }

    public static int getCamId(){
        return getDefaultPreference().getInt(CAM_ID, DEF_CAM_ID);
    }

    public static int getQuality(){
        return getDefaultPreference().getInt(CAM_QUALITY, DEF_QUALITY);
    }

    public static int getFps(){
        int defFps = DEF_FPS_VALUE;
        // Reading with the -1 tag as default makes an unset key detectable; a stored -1 is treated
        // exactly like unset. On that path the rate is 30 if the current camera's list (front or
        // back per isFrontCamEnabled) contains it, else the first listed rate, else 0; e.g. a list
        // [15, 24] yields 15.
        int fps = getDefaultPreference().getInt(CAM_FPS, DEF_FPS_TAG);
        if(DEF_FPS_TAG == fps){
            List<Integer> supportedFpsList = CamDevUtils.getFpsList(isFrontCamEnabled());
            if(supportedFpsList.contains(DEF_FPS_VALUE)){
                defFps = DEF_FPS_VALUE;
            }else if(supportedFpsList.size() > 0){
                defFps = supportedFpsList.get(0);
            }else{
                defFps = 0;
            }
            // Persisting the choice means later calls return the stored value directly and no
            // longer consult the device list, even if the front-camera setting changes afterwards.
            setFps(defFps);
            return defFps;
        }
        return fps;
    }

    public static boolean isCamOsdOverlayEnabled(){
        return getDefaultPreference().getBoolean(CAM_OSD_OVERLAY_ENABLED, false);
    }

    public static boolean isCamOsdOverlayDateEnabled(){
        return getDefaultPreference().getBoolean(CAM_OSD_OVERLAY_DATE_ENABLED, true);
    }

    public static boolean isCamOsdOverlayTimeEnabled(){
        return getDefaultPreference().getBoolean(CAM_OSD_OVERLAY_TIME_ENABLED, true);
    }

    public static String getCamOsdOverlayText(){
        return getDefaultPreference().getString(CAM_OSD_OVERLAY_TEXT, "");
    }

    public static int getCamOsdPosition(){
        // Position is stored as an enum ordinal, so reordering OsdPosition changes what already
        // stored values mean; the default is TOP's ordinal.
        return getDefaultPreference().getInt(CAM_OSD_OVERLAY_POSITION, CameraOsdOverlaySettingFragment.OsdPosition.TOP.ordinal());
    }

    public static int getEventMotionDetectionSensitivity(){
        return getDefaultPreference().getInt(EVENT_MOTION_DETECTION_SENSITIVITY, DEF_MD_SENSITIVITY);
    }

    public static int getEventMotionDetectionThreshold(){
        return getDefaultPreference().getInt(EVENT_MOTION_DETECTION_THRESHOLD, DEF_MD_THRESHOLD);
    }

    public static int getBitmapRotateAngle() {
        // A stored value of -1 would match the not-loaded marker, so it would be re-read from
        // preferences on every call.
        if (mRotateAngle == UNDEFINE_ROT_ANGLE) {
            mRotateAngle = getDefaultPreference().getInt(CAM_BITMAP_ROTATE_ANGLE, DEF_ROT_ANGLE);
        }
        return mRotateAngle;
    }

    public static int getOriginalBrightness(){
        return getDefaultPreference().getInt(CAM_ORIGINAL_BRIGHTNESS, DEF_BRIGHTNESS);
    }

    public static int getOriginalBrightnessMode(){
        return getDefaultPreference().getInt(CAM_ORIGINAL_BRIGHTNESS_MODE, DEF_BRIGHTNESS_MODE);
    }

    public static int getOrientation(){
        return getDefaultPreference().getInt(CAM_ORIENTATION, DEF_ORIENTATION);
    }

    public static int getRotateDays() {
        return getDefaultPreference().getInt(REC_ROTATE_DAYS, DEF_ROTATE_DAYS);
    }

    public static int getRotateSize() {
        return getDefaultPreference().getInt(REC_ROTATE_SIZE, DEF_ROTATE_SIZE);
    }

    public static boolean isRotateByDaysEnabled() {
        return getDefaultPreference().getBoolean(REC_ROTATED_BY_DAYS_ENABLED, DEF_ROT_BY_DAYS);
    }

    public static boolean isRotateBySizeEnabled() {
        return getDefaultPreference().getBoolean(REC_ROTATED_BY_SIZE_ENABLED, DEF_ROT_BY_SIZE);
    }

    public static String getRecordingStorage() {
        return getDefaultPreference().getString(REC_STORAGE, DEF_REC_STORAGE);
    }

    public static String getRecordingStorageDisplayName() {
        return getDefaultPreference().getString(REC_STORAGE_DISPLAY_NAME, DEF_REC_STORAGE_DISPLAY_NAME);
    }

    public static int getRecordingStorageQuota() {
        return getDefaultPreference().getInt(REC_STORAGE_QUOTA, DEF_REC_STORAGE_QUOTA);
    }

    public static String getResolution(){
        // Same pattern as getFps: the sentinel default marks an unset key. The preferred 640x480
        // is converted to a Size and looked up in the current camera's size list; if absent, the
        // first listed Size is used through its toString, which gives text such as "1280x720"; an
        // empty list yields "0x0". The result is persisted, so the camera is probed only while the
        // key stays unset.
        String reso = getDefaultPreference().getString(CAM_RESOLUTION, DEF_RESOLUTION_TAG);
        if(DEF_RESOLUTION_TAG.equals(reso)){
            final List<Size> sizeList = CamDevUtils.getResoList(isFrontCamEnabled());
            if(sizeList.contains(CamDevUtils.reso2Size(DEF_RESOLUTION_VALUE))){
                reso = DEF_RESOLUTION_VALUE;
            }else if(sizeList.size() > 0){
                reso = sizeList.get(0).toString();
            }else{
                reso = DEF_RESOLUTION_UNSUPPORTED;
            }
            setResolution(reso);
        }

        return reso;

    }

    public static String getCameraName() {
        // The device name is computed on every read until setCamName stores a value; setCamName
        // stores the string exactly as given.
        return getDefaultPreference().getString(CAM_NAME, SystemUtils.getDeviceName());
    }

    ////////////
    //Setter//
    //////////

    public static void setSvsPackageBuildVersion(int buildVersion) {
        getDefaultPreference().edit().putInt(SVS_PACKAGE_BUILD_VERSION, buildVersion).apply();
    }

    public static void setNeedUpdateCamCap(boolean flag){
        getDefaultPreference().edit().putBoolean(NEED_UPDATE_CAM_CAP, flag).apply();
    }

    public static void setAppDsSerialNumber(String serialNumber) { getDefaultPreference().edit().putString(APP_DS_SERIAL_NUMBER, serialNumber).apply(); }
    public static void setFrontCamEnabled(boolean flag){
        getDefaultPreference().edit().putBoolean(CAM_FRONT_CAM_ENABLED, flag).apply();
    }
    public static void setAudioEnabled(boolean flag){
        getDefaultPreference().edit().putBoolean(CAM_AUDIO_ENABLED, flag).apply();
    }

    public static void setCamOsdOverlayEnabled(boolean flag){
        getDefaultPreference().edit().putBoolean(CAM_OSD_OVERLAY_ENABLED, flag).apply();
    }

    public static void setCamOsdOverlayDateEnabled(boolean flag){
        getDefaultPreference().edit().putBoolean(CAM_OSD_OVERLAY_DATE_ENABLED, flag).apply();
    }

    public static void setCamOsdOverlayTimeEnabled(boolean flag){
        getDefaultPreference().edit().putBoolean(CAM_OSD_OVERLAY_TIME_ENABLED, flag).apply();
    }

    public static void setCamOsdOverlayText(String text){
        getDefaultPreference().edit().putString(CAM_OSD_OVERLAY_TEXT, text).apply();
    }

    public static void setCamOsdOverlayPosition(int pos){
        getDefaultPreference().edit().putInt(CAM_OSD_OVERLAY_POSITION, pos).apply();
    }

    public static void setEventMotionDetectionEnabled(boolean flag){
        getDefaultPreference().edit().putBoolean(EVENT_MOTION_DETECTION_ENABLED, flag).apply();
    }

    public static void setSeamlessRecordingEnabled(boolean flag) {
        getDefaultPreference().edit().putBoolean(REC_SEAMLESS_ENABLED, flag).apply();
    }

    public static void setSeamlessRecordingRotateByDaysEnabled(boolean flag) {
        getDefaultPreference().edit().putBoolean(REC_SEAMLESS_ROTATE_BY_DAYS_ENABLED, flag).apply();
    }

    public static void setSeamlessRecordingRotateBySizeEnabled(boolean flag) {
        getDefaultPreference().edit().putBoolean(REC_SEAMLESS_ROTATE_BY_SIZE_ENABLED, flag).apply();
    }

    public static void setSeamlessRotateDays(int days) {
        getDefaultPreference().edit().putInt(REC_SEAMLESS_ROTATE_DAYS, days).apply();
    }

    public static void setSeamlessRotateSize(int size) {
        getDefaultPreference().edit().putInt(REC_SEAMLESS_ROTATE_SIZE, size).apply();
    }

    public static void setFlashLightEnabled(boolean flag){
        getDefaultPreference().edit().putBoolean(CAM_FLASH_LIGHT_ENABLED, flag).apply();
    }

    public static void setPowerSavingEnabled(boolean flag){
        getDefaultPreference().edit().putBoolean(CAM_POWER_SAVING_ENABLED, flag).apply();
    }

    public static void setAutoScreenLock(int minutes){
        getDefaultPreference().edit().putInt(CAM_AUTO_SCREEN_LOCK, minutes).apply();
    }

    public static void setCamId(int id){
        getDefaultPreference().edit().putInt(CAM_ID, id).apply();
    }

    /**
     * Storing DEF_FPS_TAG (-1) here makes the next getFps call derive and persist a
     * device-supported rate again.
     */
    public static void setFps(int fps){
        getDefaultPreference().edit().putInt(CAM_FPS, fps).apply();
    }

    public static void setQuality(int quality){
        getDefaultPreference().edit().putInt(CAM_QUALITY, quality).apply();
    }

    public static void setEventMotionDetectionSensitivity(int val){
        getDefaultPreference().edit().putInt(EVENT_MOTION_DETECTION_SENSITIVITY, val).apply();
    }

    public static void setEventMotionDetectionThreshold(int val){
        getDefaultPreference().edit().putInt(EVENT_MOTION_DETECTION_THRESHOLD, val).apply();
    }

    public static void setBitmapRotateAngle( int rotateAngle) {
        getDefaultPreference().edit().putInt(CAM_BITMAP_ROTATE_ANGLE, rotateAngle).apply();
        // The cache must be set here too; getBitmapRotateAngle reads preferences only while the
        // cache holds -1, so without this it would keep returning the previously loaded angle.
        mRotateAngle = rotateAngle;
    }

    public static void setOriginalBrightness(int brightness){
        getDefaultPreference().edit().putInt(CAM_ORIGINAL_BRIGHTNESS, brightness).apply();
    }
    public static void setOriginalBrightnessMode(int mode){
        getDefaultPreference().edit().putInt(CAM_ORIGINAL_BRIGHTNESS_MODE, mode).apply();
    }

    public static void setOrientation(int orientation){
        getDefaultPreference().edit().putInt(CAM_ORIENTATION, orientation).apply();
    }
    public static void setRotateByDaysEnabled(boolean flag) {
        getDefaultPreference().edit().putBoolean(REC_ROTATED_BY_DAYS_ENABLED, flag).apply();
    }

    public static void setRotateBySizeEnabled(boolean flag) {
        getDefaultPreference().edit().putBoolean(REC_ROTATED_BY_SIZE_ENABLED, flag).apply();
    }

    public static void setRotateDays(int days) {
        getDefaultPreference().edit().putInt(REC_ROTATE_DAYS, days).apply();
    }
    public static void setRotateSize(int size) {
        getDefaultPreference().edit().putInt(REC_ROTATE_SIZE, size).apply();
    }

    public static void setRecordingStorage(String path) {
        getDefaultPreference().edit().putString(REC_STORAGE, path).apply();
    }
    public static void setRecordingStorageDisplayName(String displayName) {
        getDefaultPreference().edit().putString(REC_STORAGE_DISPLAY_NAME, displayName).apply();
    }
    public static void setRecordingStorageQuota(int quota) {
        getDefaultPreference().edit().putInt(REC_STORAGE_QUOTA, quota).apply();
    }

    /**
     * Storing the unset sentinel makes the next getResolution call probe the camera's size list
     * again.
     */
    public static void setResolution(String reso){
        getDefaultPreference().edit().putString(CAM_RESOLUTION, reso).apply();
    }

    public static void setCamName(final String name) {
        getDefaultPreference().edit().putString(CAM_NAME, name).apply();
    }

    public static void resetDefaultPreference(){
        // Clears only the default store, asynchronously via apply(); the settings and login files
        // keep their contents.
        getDefaultPreference().edit().clear().apply();
    }

    public static boolean isTimelineEnabled(){
        // Defaults to true, so the timeline stays on until it is explicitly disabled.
        return getDefaultPreference().getBoolean(PLAYER_TIMELINE_ENABLED, true);
    }
    public static void setTimelineEnabled(boolean flag){
        getDefaultPreference().edit().putBoolean(PLAYER_TIMELINE_ENABLED, flag).apply();
    }
}
