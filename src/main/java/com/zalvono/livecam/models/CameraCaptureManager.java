/*
 * Runs a Camera2 capture pipeline from a single shared instance that owns one background
 * HandlerThread. Opening, closing, session and reader changes are posted to that thread's handler
 * so they run in order. Opening the camera leads through the device callback to a capture session
 * whose repeating request targets every registered output surface, including the ImageReader
 * surface. Each YUV frame goes to motion detection and, when processing or a snapshot is pending,
 * is turned into an RGBA bitmap that may be saved and is drawn, rotated and with an OSD overlay,
 * onto an encoder or recorder surface. updateBeforeRecording must run before drawing so the
 * rotation matrix, paints and text positions match the frame size.
 */
package com.zalvono.livecam.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.zalvono.livecam.R;
import com.zalvono.livecam.edge.EdgeManager;
import com.zalvono.livecam.fragment.CameraOsdOverlaySettingFragment;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.motiondet.MotionDetector;
import com.zalvono.livecam.services.CameraService;
import com.zalvono.livecam.tasks.SrvSnapshotSaveTask;
import com.zalvono.livecam.utils.CamDevUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.svslib.core.util.SVSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraCaptureManager {
    private static final String TAG = CameraCaptureManager.class.getSimpleName();
    private static final float OSD_OVERLAY_TEXT_SIZE = 20f;
    private static final float OSD_OVERLAY_TEXT_MARGIN = 16f;

    /**
     * Volatile so that the double-checked lock in getInstance never hands out a half-built
     * instance to another thread.
     */
    private static volatile CameraCaptureManager mInstance = null;

    /**
     * Maps the unrotated camera bitmap onto the output canvas; it stays identity until
     * updateRoationMatrix rebuilds it.
     */
    private Matrix mRotateMatrix = new Matrix();
    /**
     * Set by callers and read on the capture thread; the next frame that gets converted serves the
     * request, and the save method clears the flag.
     */
    private boolean mblTakeSnapshot = false;
    private boolean mblEdgeSnapshot = false;
    private OnSnapshotListener mSnapshotListener = null;

    private CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;
    private ImageReader mImageReader;
    /**
     * Neither surface is a camera output; frames reach them by canvas drawing in
     * drawBitmapToSurface, which picks one per frame.
     */
    private Surface mMediaCodecSurface;
    private Surface mMediaRecorderSurface;

    private CaptureRequest.Builder mPreviewRequestBuilder;

    private HandlerThread mCaptureThread;
    private Handler mCaptureHandler;
    private File mEdgeSnapshot;
    private RenderScript mRenderScript;
    private SrvSnapshotSaveTask mSrvSnapshotSaveTask;

    /**
     * Marks that a live session is being closed only to be rebuilt; onClosed takes it with
     * getAndSet so each such close rebuilds exactly once.
     */
    private AtomicBoolean mIsNeedCreateCaptureSession = new AtomicBoolean(false);
    private final ArrayList<Surface> mOutputSurfaceList; // should always add imagereader surface

    private java.text.DateFormat dateFormatter = DateFormat.getLongDateFormat(App.getContext());
    private java.text.DateFormat timeFormatter = java.text.DateFormat.getTimeInstance();
    /**
     * Reused for each overlay draw by resetting its time instead of allocating a Date per frame.
     */
    private Date mFocusDate = new Date();
    private TextPaint textPaint = new TextPaint();
    private TextPaint textStrokePaint = new TextPaint();
    /**
     * These OSD values are derived in updateTextAndPosition and stay at their initial values until
     * updateBeforeRecording runs.
     */
    private float osdMargin = OSD_OVERLAY_TEXT_MARGIN;
    private float dateYPosition = 0f;
    private float customTextYPosition = 0f;
    private String customText = "";

    /**
     * Its methods run on mCaptureHandler because openCamera passes that handler to
     * CameraManager.openCamera.
     */
    private final CameraDevice.StateCallback mCameraCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Log.d(TAG, "CameraDevice onOpened");
            mCameraDevice = camera;
            // A session from an earlier device closed with it and cannot be reused.
            mCaptureSession = null;
            // The session was just cleared, so this builds a new one directly instead of waiting
            // for a close.
            restartCaptureSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.w(TAG, "CameraDevice onDisconnected");
            // Clearing the field lets the guard in openCamera allow a later reopen.
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e(TAG, "CameraDevice onError");
            switch (error) {
                case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                    Log.e(TAG, "Camera device has encountered a fatal error.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                    Log.e(TAG, "CameraDevice has been disabled.");
                    break;
                case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                    Log.e(TAG, "CameraDevice is already in use.");
                    break;
                case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                    Log.e(TAG, "Number of maximum cameras in use has been reached.");
                    break;
                default:
                    Log.e(TAG, "CameraDevice OnError.");
            }
            camera.close();
            mCameraDevice = null;
        }
    };

    /**
     * The thread is started before initImageReader so that getHandler() is not null when the frame
     * listener is registered.
     */
    private CameraCaptureManager() {
        startBackgroundThread();
        mOutputSurfaceList = new ArrayList<>();
        mRenderScript = RenderScript.create(App.getContext());

        initImageReader();
    }

    /**
     * Double-checked locking: the synchronized block is entered only while no instance exists.
     */
    public static CameraCaptureManager getInstance() {
        if (mInstance == null) {
            synchronized (CameraCaptureManager.class) {
                if (mInstance == null) {
                    mInstance = new CameraCaptureManager();
                }
            }
        }
        return mInstance;
    }

    @SuppressLint("MissingPermission")
    public void openCamera() {
        // The work is posted, so this returns before the camera opens; the device arrives later
        // through onOpened, and a held device makes the call a no-op.
        post(() -> {
            if (mCameraDevice != null) {
                return;
            }
            Log.d(TAG, "openCamera");
            boolean isFront = PrefUtils.isFrontCamEnabled();
            String camId = CamDevUtils.getDevCamId(isFront);
            // With no camera id for the chosen facing, nothing is opened and no error is reported.
            if (TextUtils.isEmpty(camId)) {
                return;
            }

            try {
                CameraManager manager = (CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE);
                if (manager != null) {
                    manager.openCamera(camId, mCameraCallback, mCaptureHandler);
                }
            } catch (Exception e) {
                Log.e(TAG, "openCamera exception: " + e.getMessage());
            }
        });
    }

    private void closeCamera() {
        post(() -> {
            if (mCameraDevice != null) {
                Log.d(TAG, "closeCamera");
                mCameraDevice.close();
                mCameraDevice = null;
            }
        });
    }

    /**
     * Both steps are posted to the same handler, so the close runs before the open; the new
     * device's onOpened then rebuilds the session.
     */
    public void restartCamera() {
        closeCamera();
        openCamera();
    }

    /**
     * Session, device and reader teardown are queued first and the thread stop is queued last;
     * quitSafely lets the earlier tasks run. Clearing mInstance makes the next getInstance build a
     * fresh manager with a new thread.
     */
    public void release() {
        stopCaptureSession();
        closeCamera();
        post(() -> {
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
        });
        releaseRenderScript();
        stopBackgroundThread();
        mInstance = null;
    }

    /**
     * Without a device nothing happens; without a session one is created at once; otherwise the
     * flag is set and the close completes in onClosed, which builds the replacement.
     */
    public void restartCaptureSession() {
        if(mCameraDevice == null){
            return;
        }

        if (mCaptureSession == null) {
            createCaptureSession();
        } else {
            mIsNeedCreateCaptureSession.set(true);
            stopCaptureSession();
        }
    }

    private void stopCaptureSession() {
        post(() -> {
            if (mCaptureSession != null) {
                Log.d(TAG, "stopCaptureSession");
                mCaptureSession.close();
                mCaptureSession = null;
            }
        });
    }

    public boolean isCameraOpened() {
        return mCameraDevice != null;
    }

    /**
     * Duplicates are ignored; each new surface rebuilds the session, since a Camera2 session's
     * outputs are fixed when it is created.
     */
    public void addOutputSurface(Surface surface) {
        if (surface != null && !mOutputSurfaceList.contains(surface)) {
            mOutputSurfaceList.add(surface);
            restartCaptureSession();
        }
    }

    /**
     * Codec and recorder surfaces are only forgotten, with no session restart, because they were
     * never camera outputs.
     */
    public void removeOutputSurface(@NonNull Surface surface) {
        if (surface == mMediaCodecSurface) {
            mMediaCodecSurface = null;
        } else if (surface == mMediaRecorderSurface) {
            mMediaRecorderSurface = null;
        } else {
            mOutputSurfaceList.remove(surface);
            restartCaptureSession();
        }
    }

    /**
     * Acts only while a session exists, reusing the builder so AF and fps settings are kept; a
     * later session setup reapplies the flash setting from preferences.
     */
    public void setTorchMode(boolean on) {
        if (mPreviewRequestBuilder != null && mCaptureSession != null) {
            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            try {
                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mCaptureHandler);
            } catch (Exception e) {
                Log.e(TAG, "setTorchMode exception: " + e.getMessage());
            }
        }
    }

    /**
     * The listener is replaced, not queued; a second call before the next frame keeps only the
     * latest listener.
     */
    public void takeSnapshot(OnSnapshotListener listener) {
        mblTakeSnapshot = true;
        mSnapshotListener = listener;
    }

    public void takeEdgeSnapshot(File file) {
        mEdgeSnapshot = file;
        mblEdgeSnapshot = true;
    }

    public void setMediaCodecSurface(Surface surface) {
        mMediaCodecSurface = surface;
    }

    public void setMediaRecorderSurface(Surface surface) {
        mMediaRecorderSurface = surface;
    }

    public Handler getHandler() {
        return mCaptureHandler;
    }

    /**
     * Runnables are dropped without notice once stopBackgroundThread has cleared the handler.
     */
    public void post(Runnable r) {
        if (mCaptureHandler != null) {
            mCaptureHandler.post(r);
        }
    }

    /**
     * The old reader surface is removed from the list and a new reader sized from current
     * preferences is added; the session is not restarted here, so the new surface is used when a
     * session is next created.
     */
    public void renewImageReader() {
        post(() -> {
            if (mImageReader != null) {
                mOutputSurfaceList.remove(mImageReader.getSurface());
                mImageReader.close();
                mImageReader = null;
            }

            initImageReader();
        });
    }

    private void startBackgroundThread() {
        if (mCaptureThread == null) {
            Log.d(TAG, "startBackgroundThread");
            mCaptureThread = new HandlerThread("cameraBackground");
            mCaptureThread.start();
            mCaptureHandler = new Handler(mCaptureThread.getLooper());
        }
    }

    private void stopBackgroundThread() {
        post(() -> {
            if (mCaptureThread == null) {
                return;
            }
            mCaptureThread.quitSafely();
            mCaptureThread = null;
            mCaptureHandler = null;
        });
    }

    /**
     * A fresh callback is made for each session so onClosed can decide whether to rebuild.
     */
    private CameraCaptureSession.StateCallback getCaptureSessionStateCallback() {
        return new CameraCaptureSession.StateCallback() {

            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                Log.d(TAG, "CameraCaptureSession onConfigured");
                // The session must be stored first because updateRequestBuilder starts the
                // repeating request on mCaptureSession.
                mCaptureSession = session;
                updateRequestBuilder();
            }

            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                // On failure mCaptureSession stays null, so the next restartCaptureSession creates
                // a session directly.
                Log.d(TAG, "CameraCaptureSession onConfigureFailed");
            }

            @Override
            public void onClosed(@NonNull CameraCaptureSession session) {
                super.onClosed(session);
                Log.d(TAG, "CameraCaptureSession onClosed");
                // A close started by release never sets the flag, so no session is rebuilt during
                // teardown.
                if (mIsNeedCreateCaptureSession.getAndSet(false)) {
                    createCaptureSession();
                }
            }
        };
    }

    private void createCaptureSession() {
        Log.d(TAG, "createCaptureSession");
        post(() -> {
            try {
                if (mCameraDevice == null) {
                    return;
                }

                // With no output surfaces there is nothing to capture into, so no session is made.
                if (mOutputSurfaceList.isEmpty()) {
                    return;
                }

                // The record template is used, and every surface in the list becomes a target of
                // the one repeating request.
                mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

                for (Surface surface : mOutputSurfaceList) {
                    mPreviewRequestBuilder.addTarget(surface);
                }

                mCameraDevice.createCaptureSession(mOutputSurfaceList, getCaptureSessionStateCallback(), mCaptureHandler);

            } catch (Exception e) {
                Log.e(TAG, "createCaptureSession exception: " + e.getMessage());
            }
        });
    }

    /**
     * Applies continuous autofocus, the fps range for the preferred camera and fps, and flash from
     * preferences, then starts the repeating request with no per-capture callback.
     */
    private void updateRequestBuilder() {
        if (mCameraDevice == null) {
            return;
        }

        try {
            Log.d(TAG, "updateRequestBuilder");
            mPreviewRequestBuilder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    CamDevUtils.fps2Range(PrefUtils.isFrontCamEnabled(), PrefUtils.getFps()));

            if (PrefUtils.isFlashLightEnabled()) {
                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            } else {
                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }

            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mCaptureHandler);
        } catch (Exception e) {
            Log.e(TAG, "updateRequestBuilder exception: " + e.getMessage());
        }
    }

    /**
     * Once mRenderScript is null, transformColorSpace returns null and the frame listener skips
     * drawing and saving.
     */
    private void releaseRenderScript() {
        post(() -> {
            Log.d(TAG, "releaseRenderScript");
            RenderScript.releaseAllContexts();
            mRenderScript = null;
        });
    }

    /**
     * The reader matches the resolution preference and holds at most two images, so every acquired
     * image must be closed or later frames cannot be acquired.
     */
    private void initImageReader() {
        Log.d(TAG, "openImageReader");
        Size reso = CamDevUtils.reso2Size(PrefUtils.getResolution());
        mImageReader = ImageReader.newInstance(reso.getWidth(), reso.getHeight(), ImageFormat.YUV_420_888, 2);
        mImageReader.setOnImageAvailableListener(getOnImageAvailableListener(), getHandler());
        mOutputSurfaceList.add(mImageReader.getSurface());
    }

    /**
     * Runs on the capture handler; each path that gets a non-null image closes it before
     * returning.
     */
    private ImageReader.OnImageAvailableListener getOnImageAvailableListener() {
        return reader -> {
            Image image = reader.acquireNextImage();
            if (image == null) {
                return;
            }

            // Motion detection runs before the early exit, so it sees frames even when no bitmap
            // is needed or the service is disabled.
            if (MotionDetector.getInstance().isNeedDetect()) {
                MotionDetector.getInstance().detYuvImageMotion(image);
            }

            if (MotionDetector.getSettingPreviewInstance().isNeedDetect()) {
                MotionDetector.getSettingPreviewInstance().detYuvImageMotion(image);
            }

            // YUV-to-RGB conversion runs only while the service is enabled and drawing or a
            // pending snapshot needs the bitmap.
            if (!CameraService.isEnabled() || (!CamDevUtils.isNeedProcess() && !mblTakeSnapshot && !mblEdgeSnapshot)) {
                image.close();
                return;
            }

            Bitmap bitmap = yuv420ToBitmap(image);
            // The image can be closed right after conversion because its planes were already
            // copied into the byte array.
            image.close();

            if (bitmap == null) {
                return;
            }

            // Snapshot, edge snapshot and drawing use the same bitmap in that order, and it is
            // recycled only after all have run.
            if (mblTakeSnapshot) {
                saveSnapshot(bitmap);
            }

            if (mblEdgeSnapshot) {
                saveEdgeSnapshot(bitmap);
            }

            if (CamDevUtils.isNeedProcess()) {
                drawBitmapToSurface(bitmap);
            }
            bitmap.recycle();
        };
    }

    /**
     * The flag is cleared first so one request saves one frame. An unfinished earlier save is
     * aborted, the listener gets the rotated bitmap on the capture thread, and then the save task
     * runs with that same bitmap.
     */
    private void saveSnapshot(Bitmap bitmap) {
        mblTakeSnapshot = false;

        if (mSrvSnapshotSaveTask != null && !mSrvSnapshotSaveTask.isComplete()) {
            mSrvSnapshotSaveTask.abort();
        }
        Bitmap rotatedBmp = rotateBitmap(bitmap);

        if (mSnapshotListener != null) {
            mSnapshotListener.onSnapshotAvailable(rotatedBmp);
        }

        mSrvSnapshotSaveTask = SrvSnapshotSaveTask.create(PrefUtils.getCameraName(), null, rotatedBmp);
        mSrvSnapshotSaveTask.setOnFinishListener(() -> {
            if (mSnapshotListener != null) {
                mSnapshotListener.onSnapshotSaveDone();
            }
        });
        mSrvSnapshotSaveTask.execute();
    }

    /**
     * Rotates, scales to the edge snapshot size and writes a JPEG at quality 70; the flag is
     * cleared before the work, so a failed write is not retried on the next frame.
     */
    private void saveEdgeSnapshot(Bitmap bitmap) {
        mblEdgeSnapshot = false;
        try {
            FileOutputStream fos = new FileOutputStream(mEdgeSnapshot);

            Bitmap rotatedBmp = rotateBitmap(bitmap);
            Bitmap scaledBmp = Bitmap.createScaledBitmap(rotatedBmp, EdgeManager.EDGE_SNAPSHOT_WIDTH, EdgeManager.EDGE_SNAPSHOT_HEIGHT, false);

            scaledBmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);

            fos.close();
            mEdgeSnapshot = null;

            rotatedBmp.recycle();
            scaledBmp.recycle();
            Log.i(TAG, "Save Edge Snapshot success.");
        } catch (Exception e) {
            Log.e(TAG, "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * With rotation needed, the bitmap is rotated by the angle from CamDevUtils with filtering;
     * otherwise it comes from Bitmap.createBitmap(source).
     */
    private Bitmap rotateBitmap(Bitmap sourceBitmap) {
        Bitmap rotatedBitmap;
        if (CamDevUtils.isNeedRotate()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(CamDevUtils.getBitmapRotateAngle());
            rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
        } else {
            rotatedBitmap = Bitmap.createBitmap(sourceBitmap);
        }

        return rotatedBitmap;
    }

    /**
     * The preference is split on "x", so a value such as "1280x720" gives width 1280 and height
     * 720, which become 720 by 1280 in portrait.
     */
    public void updateBeforeRecording() {
        // w / h from pref base on landscape mode
        int width = Integer.valueOf(PrefUtils.getResolution().split("x")[0]);
        int height = Integer.valueOf(PrefUtils.getResolution().split("x")[1]);

        // swap if needed
        if (SVSUtils.INSTANCE.isPortrait()) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        // updatePaint must run before updateTextAndPosition, which measures and ellipsizes text
        // with textPaint.
        updateRoationMatrix(width, height);
        updatePaint(width, height);
        updateTextAndPosition(width, height);
    }

    /**
     * Rotates about the center of the output frame; for 90 or 270 degrees the axes swap, so a
     * shift re-aligns the corner. With 720 by 1280 and 90 degrees the pivot is (360,640), the
     * offset is (720-1280)/2 = -280, and the source corner (0,0) lands at (1000,280) then (720,0).
     */
    private void updateRoationMatrix(int width, int height) {
        int angle = CamDevUtils.getBitmapRotateAngle();
        mRotateMatrix.setRotate(angle, width / 2, height / 2);

        if (angle % 180 == 90) {
            int offset = (width - height) / 2;
            if (angle == 270) {
                offset = -offset;
            }
            mRotateMatrix.postTranslate(offset, offset);
        }
    }

    private void updatePaint(int w, int h) {
        // Text scales with the longer side against a 640 px reference: 20 * 1280 / 640 = 40 px.
        float textSize = OSD_OVERLAY_TEXT_SIZE * Math.max(w, h) / 640;
        // init textPaint
        textPaint.setTextSize(textSize);
        textPaint.setColor(SVSUtils.INSTANCE.getColor(R.color.White));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // init stroke text paint
        textStrokePaint.setTextSize(textSize);
        textStrokePaint.setColor(SVSUtils.INSTANCE.getColor(R.color.Black));
        // The black stroke paint shares size and typeface with the fill paint, so drawing fill
        // over stroke gives outlined white text.
        textStrokePaint.setStrokeWidth(3);
        textStrokePaint.setStyle(Paint.Style.STROKE);
        textStrokePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    /*
    * Computes osdMargin, dateYPosition and customTextYPosition
    * for a frame of the given size.
    * */
    private void updateTextAndPosition(int width, int height) {
        // The margin scales like the text size, so 1280 gives 16 * 1280 / 640 = 32; the custom
        // text is cut with an ellipsis to the width left between both margins.
        osdMargin = OSD_OVERLAY_TEXT_MARGIN * Math.max(width, height) / 640;
        customText = PrefUtils.getCamOsdOverlayText();
        customText = TextUtils.ellipsize(customText, textPaint, width - 2 * osdMargin, TextUtils.TruncateAt.END).toString();

        // The stored preference is used as an ordinal of OsdPosition; BOTTOM puts the lines at the
        // bottom and any other value at the top.
        switch (CameraOsdOverlaySettingFragment.OsdPosition.values()[PrefUtils.getCamOsdPosition()]) {
            case BOTTOM:
                // The baseline sits one descent above the bottom margin, so the lowest glyph parts
                // end at the margin.
                dateYPosition = height - osdMargin - textPaint.descent();
                if (!TextUtils.isEmpty(customText)) {
                    // custom text takes the bottom line, date moves one line up
                    customTextYPosition = dateYPosition;
                    dateYPosition = customTextYPosition - (textPaint.descent() - textPaint.ascent());
                }
                break;
            default:
                // ascent is negative, so subtracting it puts the top of the glyphs at the margin;
                // the custom text goes one line height lower.
                dateYPosition = osdMargin - textPaint.ascent();
                customTextYPosition = dateYPosition + (textPaint.descent() - textPaint.ascent());
        }
    }

    /**
     * The recorder surface is used while EdgeManager is recording, otherwise the codec surface; a
     * null or invalid surface skips the frame.
     */
    private void drawBitmapToSurface(Bitmap bitmap) {
        try {
            Surface surface;
            if (EdgeManager.getInstance().isRecording()) {
                surface = mMediaRecorderSurface;
            } else {
                surface = mMediaCodecSurface;
            }

            if (surface == null || !surface.isValid()) {
                return;
            }

            Canvas canvas = surface.lockHardwareCanvas();
            // The frame is drawn through mRotateMatrix, so it appears in output orientation only
            // after updateBeforeRecording has run.
            canvas.drawBitmap(bitmap, mRotateMatrix, null);
            if (PrefUtils.isCamOsdOverlayEnabled()) {
                drawOsdOverlay(canvas);
            }

            surface.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            Log.e(TAG, "drawBitmapToSurface exception: " + e.getMessage());
        }
    }

    /**
     * With only the date enabled the string keeps a trailing space; with both disabled an empty
     * string is drawn. The stroke is drawn before the fill each time so the white fill sits on
     * top.
     */
    private void drawOsdOverlay(Canvas canvas) {
        mFocusDate.setTime(System.currentTimeMillis());
        String dateString = "";
        if (PrefUtils.isCamOsdOverlayDateEnabled()) {
            dateString = dateFormatter.format(mFocusDate) + " ";
        }

        if (PrefUtils.isCamOsdOverlayTimeEnabled()) {
            dateString += timeFormatter.format(mFocusDate);
        }
        canvas.drawText(dateString, osdMargin, dateYPosition, textStrokePaint);
        canvas.drawText(dateString, osdMargin, dateYPosition, textPaint);

        canvas.drawText(customText, osdMargin, customTextYPosition, textStrokePaint);
        canvas.drawText(customText, osdMargin, customTextYPosition, textPaint);
    }

    /**
     * Y, then V, then U bytes are packed into one array that the RenderScript intrinsic reads as
     * NV21; its length follows each plane buffer's remaining bytes, and reading consumes those
     * buffers.
     */
    private Bitmap yuv420ToBitmap(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();

        // get the plane data
        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];
        int ySize = yPlane.getBuffer().remaining();
        int uSize = uPlane.getBuffer().remaining();
        int vSize = vPlane.getBuffer().remaining();

        // copy each plane data to nv21
        byte[] nv21 = new byte[ySize + uSize + vSize];
        yPlane.getBuffer().get(nv21, 0, ySize);
        vPlane.getBuffer().get(nv21, ySize, vSize);
        uPlane.getBuffer().get(nv21, ySize + vSize, uSize);

        return transformColorSpace(nv21, w, h);
    }

    /**
     * A script and both allocations are made on each call. Data is copied unchecked into a 1-D
     * byte allocation, converted into a width by height RGBA allocation, and copied to an
     * ARGB_8888 bitmap; any exception yields null, which the frame listener treats as a skipped
     * frame.
     */
    private Bitmap transformColorSpace(byte[] data, int xSize, int ySize) {
        if (mRenderScript == null) {
            return null;
        }

        try {
            ScriptIntrinsicYuvToRGB intrinsicYUV = ScriptIntrinsicYuvToRGB.create(mRenderScript, Element.U8_4(mRenderScript));

            Type.Builder yuvType = new Type.Builder(mRenderScript, Element.U8(mRenderScript)).setX(data.length);
            Allocation aln = Allocation.createTyped(mRenderScript, yuvType.create(), Allocation.USAGE_SCRIPT);

            Type.Builder rgbaType =new Type.Builder(mRenderScript, Element.RGBA_8888(mRenderScript)).setX(xSize).setY(ySize);
            Allocation out =  Allocation.createTyped(mRenderScript, rgbaType.create(), Allocation.USAGE_SCRIPT);

            Bitmap bmpout = Bitmap.createBitmap(xSize, ySize, Bitmap.Config.ARGB_8888);

            aln.copyFromUnchecked(data);
            intrinsicYUV.setInput(aln);
            intrinsicYUV.forEach(out);

            out.copyTo(bmpout);

            return bmpout;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * onSnapshotAvailable is called on the capture thread with the rotated bitmap before saving
     * starts; onSnapshotSaveDone comes from the save task's finish listener.
     */
    public interface OnSnapshotListener {
        void onSnapshotAvailable(Bitmap bitmap);

        void onSnapshotSaveDone();
    }
}
