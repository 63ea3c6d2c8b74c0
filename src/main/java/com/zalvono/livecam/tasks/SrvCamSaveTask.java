/*
 * Registers or updates this phone as a camera on the server by building one camera Save request
 * and turning any error in the reply into an exception. Callers set fields through the setters,
 * then the task runs `doNetworkAction`, which calls `getRequest`. `getRequest` always sends the
 * camera id and a JSON capability description from `getCamCap`. It adds the full device parameters
 * from `putDevParam` only while `mblUpdateDevParam` is true. `getUpdateCapTask` builds a variant
 * that refreshes only the capabilities of the camera id stored in preferences.
 */
package com.zalvono.livecam.tasks;

import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.zalvono.livecam.exceptions.ErrorCodeException;
import com.zalvono.livecam.net.sswebapi.ApiSrvCamera;
import com.zalvono.livecam.net.sswebapi.SSApiRequest;
import com.zalvono.livecam.utils.CamDevUtils;
import com.zalvono.livecam.utils.PackageVersionUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.vos.ErrorCodeVo;
import com.zalvono.livecam.vos.sswebapi.SrvCamSaveVo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SrvCamSaveTask extends NetworkTask<Void, Void, SrvCamSaveVo> {
    private static final String TAG = SrvCamSaveTask.class.getSimpleName();

    /**
     * `putDevParam` picks one of these two codec values as `audioCodec`, according to
     * `mblAudioOn`.
     */
    private static final int AUDIO_CODEC_NONE = 0;
    private static final int AUDIO_CODEC_AT_AAC = 4;
    private static final int EDGE_LOST_REC = 2;
    /**
     * These strings serve both as the `fov` value and as keys in the capability JSON, so the
     * camera the server selects by `fov` matches a key under which its resolutions are listed.
     */
    private static final String FRONT_CAM = "Front Cam";
    private static final String BACK_CAM = "Back Cam";
    private static final int STREAMING_TYPE = 5;
    private static final int VIDEO_CODEC = 3;

    private int mCamId = 0;
    private boolean mblAudioOn;
    private boolean mblFrontCam;
    private boolean mblRotDays;
    private boolean mblRotSize;
    private boolean mblFromHost;
    private boolean mForcePair = false;
    private boolean mblAutoRename = false;
    /**
     * Defaults to true, so a plain task sends every device parameter; `getUpdateCapTask` turns it
     * off.
     */
    private boolean mblUpdateDevParam = true;
    private int mRotDays;
    private int mRotSize;
    private String mCamName;
    private String mRecStorage;
    private String mStreamInfo;

    public void setCamId(int camId) {
        mCamId = camId;
    }

    public void setAudioOn(boolean blAudioOn) {
        mblAudioOn = blAudioOn;
    }

    public void setFrontCam(boolean blFrontCam) {
        mblFrontCam = blFrontCam;
    }

    public void setRotByDays(boolean blRotDays) {
        mblRotDays = blRotDays;
    }
    
    public void setRotBySize(boolean blRotSize) {
        mblRotSize = blRotSize;
    }
    
    public void setActFromHost(boolean blFromHost) {
        mblFromHost = blFromHost;
    }
    
    public void setForcePair(boolean blForcePair) {
        mForcePair = blForcePair;
    }
    
    public void setAutoRename(boolean blAutoRename) {
        mblAutoRename = blAutoRename;
    }
    
    public void setUpdateDevParam(boolean blUpdateDevParam) {
        mblUpdateDevParam = blUpdateDevParam;
    }
    
    public void setRotDays(int rotDays) {
        mRotDays = rotDays;
    }
    
    public void setRotSize(int rotSize) {
        mRotSize = rotSize;
    }
    
    public void setCamName(String camName) {
        mCamName = camName;
    }

    public void setRecStorage(String recStorage) {
        mRecStorage = recStorage;
    }

    /**
     * Packs the three values into a JSON string such as
     * {"resolution":"1280x720","fps":30,"quality":3} and stores it for the `stream1` parameter. If
     * this is never called, `mStreamInfo` stays null.
     */
    public void setStreamInfo(String resolution, int fps, int quality) {
        JSONObject jsonStreamInfo = new JSONObject();
        try {
            jsonStreamInfo.put("resolution", resolution);
            jsonStreamInfo.put("fps", fps);
            jsonStreamInfo.put("quality", quality);
        }catch(Exception e) {
            Log.e(TAG, "json error");
        }

        mStreamInfo = jsonStreamInfo.toString();
    }

    @Override
    protected SrvCamSaveVo doNetworkAction() throws Exception{

        // A null reply is returned as is; only a reply that carries an error object is turned into
        // an exception.
        ApiSrvCamera<SrvCamSaveVo> request = getRequest();

        SrvCamSaveVo camSaveVo = request.call();

        if (camSaveVo != null) {
            ErrorCodeVo errorVo = camSaveVo.getError();

            if (errorVo != null) {
                // The exception type comes from the numeric error code, and the optional `param1`
                // and `param2` details are copied onto it so the caller can show them.
                ErrorCodeException ex = SSApiRequest.ErrorException.fromId(errorVo.getCode());
                if(errorVo.getErrors() != null) {
                    ex.setErrorParam1(errorVo.getErrors().getParam1());
                    ex.setErrorParam2(errorVo.getErrors().getParam2());
                }
                throw ex;
            }
        }

        return camSaveVo;
    }

    private ApiSrvCamera<SrvCamSaveVo> getRequest() {

        ApiSrvCamera<SrvCamSaveVo> api = new ApiSrvCamera<>(SrvCamSaveVo.class);
        api.setApiName("SYNO.SurveillanceStation.Camera")
                .setApiMethod("Save")
                .setApiVersion(ApiSrvCamera.API_VERSION);

        // `dsId` is always sent as 0.
        api.putParam("id", String.valueOf(mCamId));
        api.putParam("dsId", String.valueOf(0));
        // The capability JSON is sent on every request, including the capability-only update from
        // `getUpdateCapTask`.
        api.putParam("mobileCamCap", getCamCap());
        
        if(mForcePair) {
            // Sent only when pairing is forced, to skip the server's check that the storage path
            // exists.
            api.putParam("SkipStoragePathExistCheck", "true");
        }
        
        if (mblUpdateDevParam)
            putDevParam(api);

        return api;
    }
    
    private void putDevParam(ApiSrvCamera<SrvCamSaveVo> api) {
        // For example, audio on gives "4" and audio off gives "0".
        api.putParam("audioCodec", String.valueOf(mblAudioOn ? AUDIO_CODEC_AT_AAC : AUDIO_CODEC_NONE));
        api.putParam("fov", mblFrontCam ? FRONT_CAM : BACK_CAM);
        api.putParam("stream1", mStreamInfo);
        api.putParam("enableRecordingKeepDays", Boolean.toString(mblRotDays));
        api.putParam("enableRecordingKeepSize", Boolean.toString(mblRotSize));
        api.putParam("recordingKeepDays", String.valueOf(mRotDays));
        api.putParam("recordingKeepSize", String.valueOf(mRotSize));
        api.putParam("actFromHost", Boolean.toString(mblFromHost));

        api.putParam("basic", Boolean.toString(true));
        // Builds a readable device label from the model and OS release, for example "XY-1 Android
        // 13".
        api.putParam("ip", String.format("%s Android %s", Build.MODEL, Build.VERSION.RELEASE));
        api.putParam("model", "LiveCam");
        api.putParam("newName", mCamName);
        api.putParam("port", "80");
        api.putParam("vendor", "Synology");
        api.putParam("streamingType", String.valueOf(STREAMING_TYPE));
        api.putParam("videoCodec", String.valueOf(VIDEO_CODEC));
        api.putParam("userName", SynoUtils.quote(""));
        api.putParam("password", SynoUtils.quote(""));
        api.putParam("autoRename", Boolean.toString(mblAutoRename));

        // `recordSharePath` is omitted, not sent empty, when no storage was chosen.
        if(mRecStorage != null) {
            api.putParam("recordSharePath", mRecStorage);
        }
    }
    
    /**
     * Produces JSON shaped like
     * {"video_format":["h264"],"audio_format":["AAC"],"support_camera":["Front Cam","Back
     * Cam"],"extra_info":{...},"Front Cam":{...},"Back Cam":{...}}.
     */
    private String getCamCap() {
        JSONObject jsonCamCap = new JSONObject();

        JSONArray supportVideoFormat = new JSONArray();
        JSONArray supportAudioFormat = new JSONArray();

        try {
            supportVideoFormat.put("h264");
            supportAudioFormat.put("AAC");

            jsonCamCap.put("video_format", supportVideoFormat);
            jsonCamCap.put("audio_format", supportAudioFormat);
            jsonCamCap.put("support_camera", getSupportCam());
            jsonCamCap.put("extra_info", getExtraInfo());

            jsonCamCap.put(FRONT_CAM, getCamInfo(true));
            jsonCamCap.put(BACK_CAM, getCamInfo(false));

        }catch(Exception e) {
            Log.e(TAG, "json error");
        }

        return jsonCamCap.toString();
    }

    private JSONObject getExtraInfo() {
        JSONObject extraInfo = new JSONObject();

        try {
            extraInfo.put("livecam_platform", "Android");
            extraInfo.put("livecam_platform_version", Build.VERSION.SDK_INT);
            extraInfo.put("livecam_device_model", Build.MODEL);
            extraInfo.put("livecam_app_version", "1.1.1");
            extraInfo.put("motion", "h264");
            // The audio output format and the LED entry are added only when `PackageVersionUtils`
            // reports support. The LED entry also needs a flash on the camera chosen by
            // `mblFrontCam`.
            if (PackageVersionUtils.isSupportAoAndLed()) {
                extraInfo.put("audio_output_format", "PCMU/8000/8/2");
                if (CamDevUtils.isFlashAvailable(mblFrontCam)) {
                    extraInfo.put("external_function", "led");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "json error");
        }

        return extraInfo;
    }

    private JSONArray getSupportCam() {
        JSONArray supportCamArray = new JSONArray();
        supportCamArray.put(FRONT_CAM);
        supportCamArray.put(BACK_CAM);
        return supportCamArray;
    }

    /**
     * Lists each resolution of one camera with the frame rates of that camera. For example, sizes
     * 1920x1080 and 1280x720 with rates [15,30] give
     * {"h264":{"1920x1080":[15,30],"1280x720":[15,30],"bitrate_control":["vbr"]}}.
     */
    private JSONObject getCamInfo(boolean blFrontCam) {
        ArrayList<Integer> fpsList = CamDevUtils.getFpsList(blFrontCam);
        // A single array object is shared by every resolution key, so every resolution lists the
        // same frame rates.
        JSONArray fpsArray = new JSONArray(fpsList);

        JSONObject camInfo = new JSONObject();
        JSONObject camResInfo = new JSONObject();
        JSONArray supportBitRateArray = new JSONArray();
        supportBitRateArray.put("vbr");
        try {
            for (Size size : CamDevUtils.getResoList(blFrontCam)) {
                // `Size.toString()` yields keys of the form "WIDTHxHEIGHT".
                camResInfo.put(size.toString(), fpsArray);
            }
            camResInfo.put("bitrate_control", supportBitRateArray);
            camInfo.put("h264", camResInfo);

        }catch (Exception e) {
            Log.e(TAG, "json error");
        }

        return camInfo;
    }

    /**
     * Leaves every other field at its default. Because `mblUpdateDevParam` is false, the request
     * carries only `id`, `dsId` and `mobileCamCap`.
     */
    public static SrvCamSaveTask getUpdateCapTask() {
        SrvCamSaveTask updateCapTask = new SrvCamSaveTask();
        updateCapTask.setCamId(PrefUtils.getCamId());
        updateCapTask.setFrontCam(PrefUtils.isFrontCamEnabled());
        updateCapTask.setUpdateDevParam(false);

        return updateCapTask;
    }
}
