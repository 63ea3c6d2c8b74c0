/*
 * Captures mono 16-bit PCM from the microphone on one thread, encodes it to AAC with a MediaCodec
 * drained by a second thread, and hands each encoded frame, with a header added by
 * AudioFrameUtils.addADTS, to an optional listener. startAudioRecord opens the AudioRecord and
 * starts the recording thread, then configures the codec and starts the drain thread.
 * stopAudioRecord moves the codec state to STOP, so the recording thread queues end of stream; the
 * drain thread then sees the end-of-stream flag, sets STOPPED and releases the codec.
 * mMediaCodecCloseLock keeps encode and that release from touching the codec at the same time.
 */
package com.zalvono.livecam.services;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.zalvono.livecam.utils.AudioFrameUtils;
import com.zalvono.livecam.utils.PtsUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

public class LiveAudio {

    private final String TAG                = LiveAudio.class.getSimpleName();
    /**
     * Each dequeue call waits at most 10 000 µs (10 ms) for a buffer.
     */
    private final int MEDIA_CODEC_TIMEOUT_US= 10000;
    /**
     * The state moves STOPPED to STARTING to RUN in openMediaCodec, RUN to STOP in
     * closeMediaCodec, STOP to STOPPING on the recording thread once end of stream is queued, and
     * to STOPPED when drain sees the end-of-stream flag.
     */
    private final int MEDIA_CODEC_STARTING  = 0;
    private final int MEDIA_CODEC_RUN       = 1;
    private final int MEDIA_CODEC_STOP      = 2;
    private final int MEDIA_CODEC_STOPPING  = 3;
    private final int MEDIA_CODEC_STOPPED   = 4;

    private volatile AudioRecord            mAudioRec           = null;
    /**
     * Single permit, held by encode while it uses the codec, by the drain thread while it stops
     * and releases it, and briefly by isMediaCodecReleased.
     */
    private Semaphore                       mMediaCodecCloseLock= new Semaphore(1);
    private MediaCodec                      mMediaCodec         = null;
    /**
     * Filled by drain and then read by the drain thread's loop for the frame timestamp, so only
     * that thread touches it.
     */
    private MediaCodec.BufferInfo           mBufferInfo         = new MediaCodec.BufferInfo();
    /**
     * Set from getMinBufferSize before the codec opens; it sizes each PCM read and the codec's
     * KEY_MAX_INPUT_SIZE.
     */
    private int                             mAudioRecReadByteSize;
    private int                             mAudioRecMaxByteBufSize;    // mAudioRecReadByteSize * 2
    /**
     * True from start until stop; encode also checks it to decide whether to keep retrying for an
     * input buffer and whether to queue data or end of stream.
     */
    private volatile boolean                mblAudioRec         = false;
    private MediaFormat                     mMediaFormat;
    /**
     * Starts at STOPPED so that the first openMediaCodec call can proceed.
     */
    private int                             mMediaCodecState    = MEDIA_CODEC_STOPPED;
    private AudioDataListener               mAudioDataListener  = null;

    public interface AudioDataListener {
        void onAudioDataPrepared(ByteBuffer byteBuf, int sampleDataSize);
    }

    public void setAudioDataListener(AudioDataListener listener) {
        mAudioDataListener = listener;
    }

    public void clearAudioDataListener() {
        mAudioDataListener = null;
    }

    /**
     * A second call while recording returns at once. openAudioRecord must run first because
     * openMediaCodec uses the read size it computes.
     */
    public void startAudioRecord() {
        Log.i(TAG, "startAudioRecord");
        if (mblAudioRec) {
            return;
        }
        mblAudioRec = true;
        openAudioRecord();
        openMediaCodec();
    }

    public void stopAudioRecord() {
        Log.i(TAG, "stopAudioRecord");
        // STOP is set before the flag is cleared, so the recording thread still queues end of
        // stream. Clearing the flag also stops encode from retrying on a full input queue, so the
        // recording thread cannot hang there.
        closeMediaCodec();
        mblAudioRec = false;
        clearAudioDataListener();

        // Wait until the recording thread has released mAudioRec
        while(null != mAudioRec);
    }

    /**
     * Keeps reading after the flag clears while the state is STOP, so one more pass can queue end
     * of stream. Each pass reads at most mAudioRecReadByteSize bytes of PCM and copies them into
     * byteBuf for encode.
     */
    private Runnable mRunnableAudioRec = () -> {
        ByteBuffer byteBuf  = ByteBuffer.allocate(mAudioRecReadByteSize);
        byte[] data         = new byte[mAudioRecReadByteSize];

        mAudioRec.startRecording();
        while (mblAudioRec || MEDIA_CODEC_STOP == mMediaCodecState) {
            byteBuf.clear();
            int readLen = mAudioRec.read(data, 0, data.length);
            // A negative read result is clamped to 0, so nothing is copied; the readLen > 0 check
            // below then skips encoding it.
            byteBuf.put(data, 0, Math.max(readLen, 0));
            byteBuf.flip();
            Log.v(TAG, "AudioRecord readLen: " + readLen);

            // The state is read once so both checks see the same value.
            int state = mMediaCodecState;
            if (MEDIA_CODEC_STOP == state) {
                // Signal end of stream to the encoder
                encode(null, System.nanoTime() / 1000L);
                mMediaCodecState = MEDIA_CODEC_STOPPING;
            } else if (MEDIA_CODEC_RUN == state && readLen > 0){
                encode(byteBuf, System.nanoTime() / 1000L);
            }
        }
        mAudioRec.stop();
        mAudioRec.release();
        // stopAudioRecord waits for this null before returning.
        mAudioRec = null;
    };

    private void openAudioRecord() {
        mAudioRecReadByteSize   = AudioRecord.getMinBufferSize(AudioFrameUtils.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The AudioRecord's internal buffer is twice the per-read size.
        mAudioRecMaxByteBufSize = mAudioRecReadByteSize * 2;

        mAudioRec = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioFrameUtils.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mAudioRecMaxByteBufSize);
        // The thread starts recording at once; PCM read before the codec reaches RUN is not
        // encoded.
        new Thread(mRunnableAudioRec).start();
    }

    private void openMediaCodec() {
        Log.i(TAG, "openMediaCodec");
        // A new codec opens only after the previous drain thread has released its codec and
        // reached STOPPED.
        while (!isMediaCodecReleased());
        // Proceeds only from STOPPED, so a codec still draining or already running is left alone.
        if (MEDIA_CODEC_STOPPED != mMediaCodecState) {
            return;
        }
        mMediaCodecState = MEDIA_CODEC_STARTING;

        try {
            mMediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AudioFrameUtils.SAMPLE_RATE, AudioFrameUtils.AAC_CHANNEL_COUNT);
            mMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE      , MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mMediaFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK     , AudioFormat.CHANNEL_IN_MONO);
            mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE         , AudioFrameUtils.AAC_BIT_RATE);
            mMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE   , mAudioRecReadByteSize);

            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mMediaCodec.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();
            // RUN is what lets the recording thread pass PCM to encode.
            mMediaCodecState = MEDIA_CODEC_RUN;
            new Thread(mRunMediaCodec).start();
        } catch (Exception e) {
            Log.e(TAG, "Catch exception while openMediaCodec: " + e.getMessage());
            if (null != mMediaCodec) {
                mMediaCodec.release();
                mMediaCodec = null;
            }
            // Resetting to STOPPED lets a later start try again.
            mMediaCodecState = MEDIA_CODEC_STOPPED;
        }
    }

    /**
     * True when no codec exists; taking the permit makes the check wait while encode or the
     * release is using the codec.
     */
    private boolean isMediaCodecReleased() {
        mMediaCodecCloseLock.acquireUninterruptibly();
        try {
            return null == mMediaCodec;
        } finally {
            mMediaCodecCloseLock.release();
        }
    }

    /**
     * Only a running codec moves to STOP; in any other state the call changes nothing.
     */
    private void closeMediaCodec() {
        Log.i(TAG, "closeMediaCodec");
        if (MEDIA_CODEC_RUN == mMediaCodecState) {
            mMediaCodecState = MEDIA_CODEC_STOP;
        }
    }

    // Caller: mRunnableAudioRec, block when MediaCodec buffer is full
    private void encode(ByteBuffer audioData, long presentationTimeUs) {
        // A null buffer means end of stream and gives a length of 0.
        int len = (null == audioData)?
                0 : audioData.remaining();
        try {
            int inputIndex;
            mMediaCodecCloseLock.acquire();
            if (null != mMediaCodec) {
                // -1 means no input buffer freed within 10 ms. While recording, the loop retries;
                // after stop the flag is false, so only one 10 ms attempt is made and a -1 just
                // gets logged.
                do {
                    inputIndex = mMediaCodec.dequeueInputBuffer(MEDIA_CODEC_TIMEOUT_US);
                } while(mblAudioRec && -1 == inputIndex);
            } else {
                return;
            }

            if (inputIndex >= 0) {
                // An empty buffer, or any call after recording stopped, queues a zero-length
                // buffer flagged end of stream instead of data.
                if (len != 0 && mblAudioRec) {
                    ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(inputIndex);
                    inputBuffer.clear();
                    inputBuffer.put(audioData);
                    mMediaCodec.queueInputBuffer(inputIndex, 0, len, presentationTimeUs, 0);
                } else {
                    mMediaCodec.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            } else {
                Log.i(TAG, "Fail to dequeue MediaCodec InputBuffer: " + inputIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, "Catch exception while encode: " + e.getMessage());
        } finally {
            mMediaCodecCloseLock.release();
        }
    }

    /**
     * Drains the codec until drain sets STOPPED on the end-of-stream buffer, then stops and
     * releases the codec under the lock and nulls the field that isMediaCodecReleased checks.
     */
    private Runnable mRunMediaCodec = () -> {
        PtsUtils.initAdoPts();
        while (MEDIA_CODEC_STOPPED != mMediaCodecState) {
            ByteBuffer aacFrame   = drain();

            // drain returns null on a timeout, a config buffer or an exception, and the loop
            // simply polls again.
            if (null == aacFrame || aacFrame.remaining() <= 0) {
                continue;
            }

            mBufferInfo.presentationTimeUs = PtsUtils.adjAdoPtsMs(mBufferInfo.presentationTimeUs);
            // Moves the position back to 0 before the header is added.
            aacFrame.rewind();
            ByteBuffer aacWithADTS   = AudioFrameUtils.addADTS(aacFrame);
            int sampleDataSize  = aacWithADTS.remaining();

            // Read once so a concurrent clearAudioDataListener cannot null it between the check
            // and the call.
            AudioDataListener listener = mAudioDataListener;
            if (null != listener) {
                listener.onAudioDataPrepared(aacWithADTS, sampleDataSize);
            }

        }

        try {
            // Waits for any encode call in progress before the codec is released.
            mMediaCodecCloseLock.acquire();
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        } catch (InterruptedException e) {
            throw new RuntimeException(
                    "Interrupted while trying to lock MediaCodecCloseLock", e);
        } finally {
            mMediaCodecCloseLock.release();
        }
    };

    // Caller: mRunMediaCodec
    private ByteBuffer drain() {
        ByteBuffer  byteBuf = null;
        int         outputBufferIndex;
        try {
            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, MEDIA_CODEC_TIMEOUT_US);
            if (outputBufferIndex < 0) {
                return null;
            }

            ByteBuffer  outputBuffer = mMediaCodec.getOutputBuffer(outputBufferIndex);
            outputBuffer.position(mBufferInfo.offset);
            outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
            byteBuf = ByteBuffer.allocate(outputBuffer.remaining());
            byteBuf.put(outputBuffer);
            byteBuf.flip();

            mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            // The last buffer with data is still returned after STOPPED is set, so the loop
            // delivers it before ending.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.i(TAG, "MediaCodec read end of stream");
                mMediaCodecState = MEDIA_CODEC_STOPPED;
            }
            // Codec config buffers are dropped after their output buffer has been released.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)!= 0) {
                Log.i(TAG, "MediaCodec ignore config buffer");
                return null;
            }

        } catch (Exception e) {
            Log.e(TAG, "Catch exception while drain: " + e.getMessage());
            return null;
        }

        return byteBuf;
    }
}
