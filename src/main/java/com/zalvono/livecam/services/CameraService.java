/*
 * Bound Android service that ties camera capture, live video and audio, and motion detection to a
 * set of websockets. startWebSockets registers callbacks on the shared CommuWebsocket, creates the
 * live and event stream sockets, and then opens the communication socket. Remote start requests
 * set the stream destination, create the stream and run startStream; captured frames then go
 * through the data listeners to the live socket. The enabled flag is static, so it outlives any
 * one service instance, and every change to it refreshes the camera fragment and the single
 * EnabledListener. Connection-state changes switch between live streaming and edge recording with
 * upload.
 */
package com.zalvono.livecam.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocketState;
import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.edge.EdgeManager;
import com.zalvono.livecam.edge.EdgeUploadService;
import com.zalvono.livecam.fragment.CameraFragment;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.models.CameraCaptureManager;
import com.zalvono.livecam.motiondet.MotionDetector;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.websockets.CommuWebsocket;
import com.zalvono.livecam.websockets.EventStmWebsocket;
import com.zalvono.livecam.websockets.LiveStmWebsocket;

import java.util.ArrayList;

import org.json.JSONObject;

public class CameraService extends Service {
    public static final int STATE_CONTINUE_ADD_FRAME = 0;
    public static final int STATE_STOP_ADD_FRAME = 1;
    public static final int STATE_WAIT_ADD_I_FRAME = 2;
    public static final int STATE_PAUSE_ADD_FRAME = 3;

    /**
     * Byte counts: 4 * 1024 = 4096 and 1024 * 1000 = 1,024,000.
     */
    public static final int RESUME_ADD_NEW_GOP_THRESHOLD = 1024 * 4; // 4KB
    public static final int IGNORE_ADD_NEW_GOP_THRESHOLD = 1024 * 1000; // 1000KB

    private static final String TAG = CameraService.class.getSimpleName();

    /**
     * onBind hands out this binder; after reset() it is null, so later binds receive null.
     */
    private IBinder mBinder = new LocalBinder();

    /**
     * Created once in onCreate and kept until the service is destroyed; start and stop calls reuse
     * the same object.
     */
    private LiveVideo mLiveVdo = null;
    private LiveVideo.VdoDataListener mLiveVdoDataListener = null;

    private LiveAudio mLiveAudio = null;
    private LiveAudio.AudioDataListener mLiveAudioDataListener = null;

    private ArrayList<WSConnectionListener> mWSConnetListeners = new ArrayList<>();
    private LiveStmWebsocket mLiveStmWS = null;
    private EventStmWebsocket mEvtStmWS = null;
    private CommuWebsocket.WSCommuCallback mWSCommuListener = null;
    private LiveStmWebsocket.WSLiveStmCallback mWSLiveListener = null;
    private CommuWebsocket.ConnectionChangeListener mConnectionChangeListener = null;

    private static boolean mEnabled = false;
    /**
     * Only one listener is held, so adding a second replaces the first.
     */
    private static EnabledListener mEnabledListener = null;
    /**
     * Set by pauseRecording only when the camera was enabled, and cleared once resumeRecording has
     * used it.
     */
    private static boolean mIsNeedResumeRecording = false;
    /**
     * While true, startStream returns at once without starting video, audio or detection.
     */
    private static boolean mCamSettingsApplying = false;

    public static boolean isEnabled() {
        return mEnabled;
    }

    /**
     * The flag is stored first, then the UI refresh is posted, then the listener is told on the
     * calling thread.
     */
    public static void setEnabled(boolean mEnabled) {
        CameraService.mEnabled = mEnabled;
        updateEnableStateUI();
        if (mEnabledListener != null) {
            mEnabledListener.onEnabledChanged(mEnabled);
        }
    }

    public static void addEnabledListener(EnabledListener listener) {
        CameraService.mEnabledListener = listener;
    }

    public static void removeEnabledListener() {
        CameraService.mEnabledListener = null;
    }

    public static void setCamSettingApplying(boolean applying) {
        CameraService.mCamSettingsApplying = applying;
    }

    public void addWSConnectListener(WSConnectionListener listener) {
        if (mWSConnetListeners != null) {
            mWSConnetListeners.add(listener);
        }
    }

    public void removeWSConnectListener(WSConnectionListener listener) {
        if (mWSConnetListeners != null) {
            mWSConnetListeners.remove(listener);
        }
    }

    private void notifyWSCommuConnect() {
        if (mWSConnetListeners != null) {
            for (WSConnectionListener listener : mWSConnetListeners) {
                listener.onCommuConnect();
            }
        }
    }

    private void notifyWSCommuDisconn() {
        if (mWSConnetListeners != null) {
            for (WSConnectionListener listener : mWSConnetListeners) {
                listener.onCommuDisconnect();
            }
        }
    }

    private void notifyWSLiveConnect() {
        if (mWSConnetListeners != null) {
            for (WSConnectionListener listener : mWSConnetListeners) {
                listener.onLiveStmConnect();
            }
        }
    }

    private void notifyWSLiveDisconnect() {
        if (mWSConnetListeners != null) {
            for (WSConnectionListener listener : mWSConnetListeners) {
                listener.onLiveStmDisconnect();
            }
        }
    }

    private void onDetectDisconn() {
        notifyWSCommuDisconn();
    }

    private void onDetectConnect() {
        notifyWSCommuConnect();
    }

    /**
     * Built lazily once and reused, so every setListener call passes the same callback object.
     */
    private CommuWebsocket.WSCommuCallback getWSCommuListener() {
        if (mWSCommuListener == null) {
            mWSCommuListener = new CommuWebsocket.WSCommuCallback() {
                @Override
                public void onDetectConnectLost() {
                   // On connection loss both stream sockets are closed before listeners hear of
                   // the disconnect.
                   if (mLiveStmWS != null) mLiveStmWS.closeStm();
                   if (mEvtStmWS != null) mEvtStmWS.closeStm();

                   onDetectDisconn();
                }

                @Override
                public void onDetectConnectSuccess() {
                    // Connect is reported here only while the camera is disabled.
                    if (!isEnabled()) onDetectConnect();
                }

                @Override
                public JSONObject handleStartLiveStream(JSONObject jsonRsp, String dstSockName) throws Exception {
                    // TextUtils.isEmpty treats null and "" alike, so either gives a failure reply
                    // and skips the connect notification below.
                    if (TextUtils.isEmpty(dstSockName)) {
                        jsonRsp.put("success", false);
                        jsonRsp.put("errorMsg", "No specify dstSockName for live stream");
                    } else {
                        // The destination is stored even when the request is then refused.
                        mLiveStmWS.setStmDstSockName(dstSockName);
                        // Refused if the camera is disabled or NetworkUtils.shouldStartEdge() is
                        // true; only the success branch creates the stream and starts capture.
                        if (!isEnabled() || NetworkUtils.shouldStartEdge()) {
                            jsonRsp.put("success", false);
                            jsonRsp.put("errorMsg", "The camera is not enabled in mobile");
                        } else {
                            jsonRsp.put("success", true);
                            mLiveStmWS.createStm();
                            startStream();
                        }
                        // Runs for both success and refusal once a destination name was given.
                        onDetectConnect();
                    }

                    return jsonRsp;
                }

                @Override
                public JSONObject handleStartEventStream(JSONObject jsonRsp, String dstSockName) throws Exception {
                    // Checks run in order: empty name, motion-detection preference, enabled flag.
                    // Only when all pass is the event stream created; the destination is set
                    // before any check.
                    if (mEvtStmWS != null) mEvtStmWS.setStmDstSockName(dstSockName);
                    if (dstSockName.isEmpty()) {
                        jsonRsp.put("success",false);
                        jsonRsp.put("errorMsg","No specify dstSockName for live stream");
                    } else if (!PrefUtils.isEventMotionDetectionEnabled()) { // if event stream disabled, post error
                        jsonRsp.put("success",false);
                        jsonRsp.put("errorMsg","Event settings is not enabled on mobile.");
                    } else if (!isEnabled()) {
                        jsonRsp.put("success",false);
                        jsonRsp.put("errorMsg","The camera is not enabled in mobile");
                    } else {
                        jsonRsp.put("success",true);
                        if (mEvtStmWS != null) {
                            mEvtStmWS.createStm();
                        }
                    }
                    return jsonRsp;
                }

                @Override
                public void onStopLiveStream() {
                    Log.v(TAG, "onStopLiveStream");
                    if (mLiveStmWS != null) mLiveStmWS.closeStm();
                }

                @Override
                public void onStopEventStream() {
                    Log.v(TAG, "onStopEventStream");
                    if (mEvtStmWS != null) mEvtStmWS.closeStm();
                }
            };
        }
        return mWSCommuListener;
    }

    /**
     * Relays live-stream socket creation and closing to every registered WSConnectionListener, in
     * the order they were added.
     */
    private LiveStmWebsocket.WSLiveStmCallback getWSLiveListener() {
        if (mWSLiveListener == null) {
            mWSLiveListener = new LiveStmWebsocket.WSLiveStmCallback() {
                @Override
                public void onStmCreate() {
                    notifyWSLiveConnect();
                }

                @Override
                public void onStmClose() {
                    notifyWSLiveDisconnect();
                }
            };
        }
        return mWSLiveListener;
    }

    private LiveVideo.VdoDataListener getLiveVdoDataListener() {
        if (mLiveVdoDataListener == null) {
            // Once the stream sockets have been released, mLiveStmWS is null, so late frames are
            // dropped with a warning instead of being written.
            mLiveVdoDataListener = (data, size, sampleData) -> {
                if (mLiveStmWS == null) {
                    Log.w(TAG, "Live stream ws is closed and cannot send video");
                    return;
                }
                mLiveStmWS.writeVdoDataToStm(data, size, sampleData);
            };
        }
        return mLiveVdoDataListener;
    }

    private LiveAudio.AudioDataListener getLiveAdoDataListener() {
        if (mLiveAudioDataListener == null) {
            mLiveAudioDataListener = (data, size) -> {
                if (mLiveStmWS == null) {
                    Log.w(TAG, "Live stream ws is closed and cannot send audio");
                    return;
                }
                mLiveStmWS.writeAdoDataToStm(data, size);
            };
        }
        return mLiveAudioDataListener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        // The guard keeps a single LiveVideo even if onCreate runs again.
        if (mLiveVdo == null){
            mLiveVdo = new LiveVideo();
            mLiveVdo.setDataListener(getLiveVdoDataListener());
        }
    }

    /**
     * The callback is set before create() so early events reach it; calling this again reuses the
     * existing stream sockets.
     */
    public void startWebSockets() {
        Log.v(TAG, "startWebSockets");
        CommuWebsocket.getInstance().setListener(getWSCommuListener());
        if (mLiveStmWS == null) {
            mLiveStmWS = new LiveStmWebsocket();
            mLiveStmWS.initial();
            mLiveStmWS.setListener(getWSLiveListener());
        }
        if (mEvtStmWS == null) {
            mEvtStmWS = new EventStmWebsocket();
            mEvtStmWS.initial();
        }
        CommuWebsocket.getInstance().create();
        CommuWebsocket.getInstance().addConnectionChangeListener(getConnectionChangeListener());
    }

    public void stopWebSockets() {
        Log.v(TAG, "stopWebSockets");
        // The connection listener is removed before close(), so this service does not react to the
        // state changes that closing may cause.
        CommuWebsocket.getInstance().removeConnectionChangeListener(getConnectionChangeListener());
        CommuWebsocket.getInstance().close();
        if (mLiveStmWS != null) {
            mLiveStmWS.clearListener();
            mLiveStmWS.release();
            mLiveStmWS = null;
        }
        if (mEvtStmWS != null) {
            mEvtStmWS.release();
            mEvtStmWS = null;
        }
    }

    /**
     * Unlike stopWebSockets, this calls release() on the shared socket and does not remove the
     * connection listener.
     */
    public void releaseWebSockets() {
        Log.v(TAG, "releaseWebSockets");
        CommuWebsocket.getInstance().release();
        if (mLiveStmWS != null) {
            mLiveStmWS.clearListener();
            mLiveStmWS.release();
            mLiveStmWS = null;
        }
        if (mEvtStmWS != null) {
            mEvtStmWS.release();
            mEvtStmWS = null;
        }
    }

    private CommuWebsocket.ConnectionChangeListener getConnectionChangeListener() {
        if (mConnectionChangeListener == null) {
            mConnectionChangeListener = state -> {
                // Only an OPEN connection that is not a tunnel quick-connect stops edge recording
                // and starts the upload service; any other state, including OPEN over a tunnel,
                // takes the else branch.
                if (state == WebSocketState.OPEN && !NetworkUtils.isQuickConnFromTunnel()) {
                    if (EdgeManager.getInstance().isRecording()) {
                        Log.d(TAG, "stop edge recording");
                        EdgeManager.getInstance().stop();
                    }
                    // start upload service
                    SynoUtils.startIntentService(App.getContext(), new Intent(this, EdgeUploadService.class).setAction(EdgeUploadService.INTENT_UPLOAD));
                } else {
                    if (isEnabled()) {
                        if (PrefUtils.isSeamlessRecordingEnabled()) {
                            Log.d(TAG, "stop live & event sockets");
                            // stopStream(false) leaves the enabled flag set, so the camera still
                            // counts as on while edge recording runs.
                            stopStream(false);
                            if (!EdgeManager.getInstance().isRecording()) {
                                Log.d(TAG, "start edge recording");
                                EdgeManager.getInstance().start();
                            }
                        } else {
                            Log.d(TAG, "set play status to be false and stop live & event sockets because of network disconnected & seamless disabled");
                            // stopStream(true) clears the enabled flag, so the camera stays off
                            // after the network returns until it is enabled again.
                            stopStream(true);
                        }
                    } else {
                        // The camera is already disabled, so the stream is only torn down.
                        stopStream(false);
                    }
                }
            };
        }

        return mConnectionChangeListener;
    }

    /**
     * Does nothing when needRestart is false. Live video is stopped before the camera restarts and
     * the image reader is renewed; nothing here starts it again.
     */
    public void reApplySettings(boolean needRestart) {
        if (needRestart) {
            stopLiveVideo();
            CameraCaptureManager.getInstance().restartCamera();
            CameraCaptureManager.getInstance().renewImageReader();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy");
        // Passing true also clears the static enabled flag, which outlives this instance.
        stopStream(true);
        stopLiveAudio();
        releaseWebSockets();
        MotionDetector.getInstance().releaseParam();

        CameraCaptureManager.getInstance().release();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed; the two preferences are reset before the service
        // asks to stop.
        Log.d(TAG, "END");

        // 1. turn off flash light
        PrefUtils.setFlashLightEnabled(false);

        // 2. disable power saving
        PrefUtils.setPowerSavingEnabled(false);

        // 3. stop service
        stopSelf();
    }

    /**
     * If the camera is already open, preview starts now; otherwise this call only opens the camera
     * and does not call startPreview.
     */
    public void openCameraAndStartPreview() {
        if (CameraCaptureManager.getInstance().isCameraOpened()) {
            startPreview();
        } else {
            CameraCaptureManager.getInstance().openCamera();
        }
    }

    public void startPreview() {
        if (!CameraCaptureManager.getInstance().isCameraOpened())
            return;

        // Live video starts only when the camera is enabled and the network is available;
        // otherwise this returns without doing anything.
        if (isEnabled() && NetworkUtils.isNetworkAvailable()) startLiveVideo();
    }

    public void releaseLiveVideo() {
        if (mLiveVdo != null) mLiveVdo.releaseLiveVideo();
    }

    private void startLiveVideo() {
        // start video recorder / streaming
        if (mLiveVdo != null) mLiveVdo.startLiveVideo();
        // start motion detector
        if (PrefUtils.isEventMotionDetectionEnabled()) {
            // Only the detection parameters are set here; startStream is what starts detection.
            MotionDetector.getInstance().setDetParam(PrefUtils.getEventMotionDetectionSensitivity(), PrefUtils.getEventMotionDetectionThreshold());
        }
    }

    private void stopLiveVideo() {
        if (mLiveVdo != null) mLiveVdo.stopLiveVideo();
    }

    private void startLiveAudio() {
        if (PrefUtils.isAudioEnabled()) {
            // Stopping first means a repeated start never leaves the earlier recorder running;
            // each start builds a new LiveAudio.
            stopLiveAudio(); // release previous resource
            // start audio recorder / streaming
            mLiveAudio = new LiveAudio();
            mLiveAudio.setAudioDataListener(getLiveAdoDataListener());
            mLiveAudio.startAudioRecord();
        } else {
            stopLiveAudio();
        }
    }

    private void stopLiveAudio() {
        if (mLiveAudio != null) {
            mLiveAudio.stopAudioRecord();
            // Setting the field to null makes repeated stop calls harmless.
            mLiveAudio = null; // release previous allocated resource in startLiveAudio()
        }
    }

    /**
     * Static because setEnabled is static. It returns if no camera fragment exists; otherwise the
     * refresh is posted to the main activity's UI thread, so it can be called from any thread.
     */
    private static void updateEnableStateUI() {
        CameraFragment camFrag = SynoUtils.getCameraFragment();
        if (camFrag == null) return;

        MainActivity.getInstance().runOnUiThread(camFrag::onEnableStateChanged);
    }

    public void enableLiveStream() {
        setEnabled(true);

        // When edge recording applies and seamless recording is on, streaming stops but the
        // enabled flag stays true, so edge recording takes over.
        if (NetworkUtils.shouldStartEdge() && PrefUtils.isSeamlessRecordingEnabled()) {
            Log.d(TAG, "start edge recording");
            stopStream(false);
            EdgeManager.getInstance().start();
        }
    }

    public void startStream() {
        // Stays a no-op while settings are being applied; a caller must start the stream again
        // after the flag is cleared.
        if (mCamSettingsApplying) {
            return;
        }
        Log.i(TAG, "Start Live stream");
        startLiveVideo();
        startLiveAudio();
        if (PrefUtils.isEventMotionDetectionEnabled()) {
            MotionDetector.getInstance().startDetect();
        }
    }

    /**
     * With true, the camera is switched off: the enabled flag is cleared and any edge recording
     * stops. With false, only the streams are torn down. Teardown runs detection, then video, then
     * audio, then closes both stream sockets.
     */
    public void stopStream(boolean isPowerButton) {
        Log.i(TAG, "Stop Live stream");
        if (isPowerButton) {
            setEnabled(false);
            if (EdgeManager.getInstance().isRecording()) EdgeManager.getInstance().stop();
        }
        MotionDetector.getInstance().stopDetect();
        stopLiveVideo();
        stopLiveAudio();
        if (mLiveStmWS != null) mLiveStmWS.closeStm();
        if (mEvtStmWS != null) mEvtStmWS.closeStm();
    }

    /**
     * Drops the binder, so any later onBind returns null.
     */
    public void reset() {
        mBinder = null;
    }

    /**
     * Example: when enabled, the resume flag becomes true and the camera is disabled; a second
     * pause then sees it disabled and sets the flag to false, so resumeRecording will not
     * re-enable it.
     */
    public void pauseRecording() {
        if (isEnabled()) {
            mIsNeedResumeRecording = true;
            stopStream(true);
        } else {
            mIsNeedResumeRecording = false;
        }
    }

    /**
     * Re-enables through enableLiveStream, so edge-recording rules apply again, and then clears
     * the flag so a second resume does nothing.
     */
    public void resumeRecording() {
        if (mIsNeedResumeRecording) {
            enableLiveStream();
            mIsNeedResumeRecording = false;
        }
    }

    /**
     * Lets in-process clients get this service instance directly from the binder.
     */
    public class LocalBinder extends Binder {
        public CameraService getServiceInstance() {
            return CameraService.this;
        }
    }

    public interface EnabledListener {
        void onEnabledChanged(final boolean enabled);
    }

    /**
     * Commu connect fires after a successful connect while disabled, or after a live-stream
     * request that names a destination; disconnect fires on connection loss. The live pair follows
     * stream socket creation and closing.
     */
    public interface WSConnectionListener {
        void onCommuConnect();
        void onCommuDisconnect();
        void onLiveStmConnect();
        void onLiveStmDisconnect();
    }
}
