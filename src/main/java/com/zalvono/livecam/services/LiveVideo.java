/*
 * Encodes camera frames to H.264 (AVC) through a MediaCodec input surface in callback mode and
 * passes each output buffer, with shared sample metadata, to a listener. openMediaCodec sizes the
 * encoder from the saved resolution and gives its input surface to CameraCaptureManager.
 * closeMediaCodec detaches the surface, parks it in mClosingSurfaces and signals end of input; the
 * callback releases the surface and codec when the end-of-stream buffer arrives. Because that
 * release happens later on the callback, a new codec can open while an older one still drains,
 * each keyed by its own instance.
 */
package com.zalvono.livecam.services;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.zalvono.livecam.models.CameraCaptureManager;
import com.zalvono.livecam.utils.CamDevUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.PtsUtils;
import com.zalvono.livecam.utils.RecordingUtils;
import com.zalvono.livecam.utils.VideoFrameUtils;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class LiveVideo {

    private static final String TAG                     = "LiveVideo";
    /**
     * At 30 fps, for example, this asks for a key frame about every 30 frames.
     */
    private static final int    KEY_FRAME_INTERVAL      = 1;    // 1 second
    /**
     * Static, so every instance shares it; it is updated under its own lock when an SPS buffer
     * appears and passed on every listener call.
     */
    private static final Recording.SampleData sSampleDataExtra = new Recording.SampleData();

    private Surface         mSurfaceMediaCodec  = null;
    private MediaCodec      mMediaCodec         = null;
    private Size            mCameraPreviewSize;
    private VdoDataListener mVdoDataListener    = null;
    // Input surface of each codec that is waiting for end of stream, released by the callback.
    private final Map<MediaCodec, Surface> mClosingSurfaces = new ConcurrentHashMap<>();

    public interface VdoDataListener {
        void onVdoDataPrepared(ByteBuffer byteBuf, int sampleDataSize, Recording.SampleData sampleData);
    }

    /**
     * openMediaCodec reads the resolution again, so a changed setting applies at the next start.
     */
    LiveVideo() {
        mCameraPreviewSize = CamDevUtils.reso2Size(PrefUtils.getResolution());
    }

    void setDataListener(VdoDataListener listener) {
        mVdoDataListener    = listener;
    }

    /**
     * Does the same as stopLiveVideo.
     */
    void releaseLiveVideo() {
        Log.d(TAG, "releaseLiveVideo");
        closeMediaCodec();
    }

    void startLiveVideo() {
        openMediaCodec();
    }

    void stopLiveVideo() {
        closeMediaCodec();
    }

    private void openMediaCodec() {
        // Already open: the call does nothing.
        if (null != mMediaCodec) {
            return;
        }

        mCameraPreviewSize  = CamDevUtils.reso2Size(PrefUtils.getResolution());
        Log.d(TAG, "openMediaCodec width: " + mCameraPreviewSize.getWidth() + ", height: " + mCameraPreviewSize.getHeight());

        try {
            MediaFormat mediaFormat;
            // Portrait swaps the dimensions, so a 1920x1080 size becomes a 1080-wide, 1920-high
            // format.
            if (CamDevUtils.isLandscape()) {
                mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mCameraPreviewSize.getWidth(), mCameraPreviewSize.getHeight());
            } else {
                mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mCameraPreviewSize.getHeight(), mCameraPreviewSize.getWidth());
            }
            // Frames come from the input surface, which is why onInputBufferAvailable has no work
            // to do.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, CamDevUtils.getBitRate());
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEY_FRAME_INTERVAL);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, PrefUtils.getFps());

            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // The callback is set before configure, which Android requires for asynchronous mode.
            mMediaCodec.setCallback(mMediaCodecCallback);
            mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be created after configure and before start.
            mSurfaceMediaCodec = mMediaCodec.createInputSurface();

            // The video timestamp base is reset before the codec produces output.
            PtsUtils.initVdoPts();
            mMediaCodec.start();

            // Which CameraCaptureManager call receives the surface depends on
            // CamDevUtils.isNeedProcess.
            if (CamDevUtils.isNeedProcess()) {
                CameraCaptureManager.getInstance().setMediaCodecSurface(mSurfaceMediaCodec);
            } else {
                CameraCaptureManager.getInstance().addOutputSurface(mSurfaceMediaCodec);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while openMediaCodec" + e.getMessage());
            // On failure the surface and codec are released and the fields cleared, so the next
            // start retries from scratch.
            if (null != mSurfaceMediaCodec) {
                mSurfaceMediaCodec.release();
                mSurfaceMediaCodec = null;
            }
            if (null != mMediaCodec) {
                mMediaCodec.release();
                mMediaCodec = null;
            }
        }
    }

    private void closeMediaCodec() {
        if (mMediaCodec == null) {
            return;
        }

        Log.d(TAG, "closeMediaCodec");
        // The surface is detached from the camera before input is ended.
        CameraCaptureManager.getInstance().removeOutputSurface(mSurfaceMediaCodec);

        if (mMediaCodec != null) {
            if (null != mSurfaceMediaCodec) {
                // Keyed by the codec so the callback can find the surface of the codec that
                // finished even after these fields are cleared or a new codec opened.
                mClosingSurfaces.put(mMediaCodec, mSurfaceMediaCodec);
            }
            try {
                mMediaCodec.signalEndOfInputStream();
            } catch (Exception e) {
                Log.e(TAG, "Catch exception while closeMediaCodec" + e.getMessage());
                Surface closingSurface = mClosingSurfaces.remove(mMediaCodec);
                if (null != closingSurface) {
                    closingSurface.release();
                }
                mMediaCodec.release();
            }
            // Both paths clear the fields; a draining codec is then reachable only through the
            // callback and the map.
            mMediaCodec = null;
            mSurfaceMediaCodec = null;
        }
    }

    private MediaCodec.Callback mMediaCodecCallback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                Log.d(TAG, "MediaCodec onInputBufferAvailable");
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                ByteBuffer  outputBuffer;
                try {
                    outputBuffer = codec.getOutputBuffer(index);
                } catch (Exception e) {
                    Log.e(TAG, "Catch Exception while onOutputBufferAvailable: " + e.getMessage());
                    return;
                }

                // The timestamp is replaced before the info is read further or handed on.
                info.presentationTimeUs = PtsUtils.adjVdoPtsMs(info.presentationTimeUs);
                int sampleDataSize = info.size;

                if (null == outputBuffer) {
                    return;
                }

                outputBuffer.position(info.offset);
                outputBuffer.limit(info.offset + info.size);

                // When VideoFrameUtils detects an SPS, the shared sample data is updated from this
                // buffer while holding its lock.
                if(VideoFrameUtils.isSPS(outputBuffer)) {
                    synchronized (sSampleDataExtra) {
                        RecordingUtils.updateSampleData(sSampleDataExtra, true, outputBuffer, info);
                    }
                }

                // Position and limit are set again so the listener gets the full offset to
                // offset+size range whatever updateSampleData did to them.
                outputBuffer.position(info.offset);
                outputBuffer.limit(info.offset + info.size);

                // The listener must use the buffer before returning, since it goes back to the
                // codec right after.
                if (null != mVdoDataListener) {
                    mVdoDataListener.onVdoDataPrepared(outputBuffer, sampleDataSize, sSampleDataExtra);
                }

                codec.releaseOutputBuffer(index, false);
                // The codec and surface released here are those of the instance that delivered end
                // of stream, not the current fields.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "Read end of stream");
                    Surface closingSurface = mClosingSurfaces.remove(codec);
                    if (null != closingSurface) {
                        closingSurface.release();
                    }

                    try {
                        codec.stop();
                        codec.release();
                    } catch (Exception e) {
                        Log.e(TAG, "Catch Exception while Video MediaCodec stop & release: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                Log.e(TAG, "MediaCodec onError");
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                Log.d(TAG, "MediaCodec onOutputFormatChanged");
            }
        };
}
