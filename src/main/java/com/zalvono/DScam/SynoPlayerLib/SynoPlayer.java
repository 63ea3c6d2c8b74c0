/*
 * A SurfaceView that plays a stream through a shared player wrapper, or through an
 * MjpegPlayerProcessor for recorded MJPEG URLs, with setup work done on a per-view background
 * HandlerThread. play and updateWebSocketParam first cancel pending background work. They then
 * post a task that stores the config, binds the surface, starts playback and arms either a
 * one-shot fallback check or a repeating retry. Wrapper status events are moved to the main
 * thread, cached in mCurPlayerStatus and forwarded to the listener. The retry and fallback timers
 * read that cached status to decide whether to replay. The surface's layout size is recomputed
 * from the video resolution on resolution changes and configuration changes.
 */
package com.zalvono.DScam.SynoPlayerLib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class SynoPlayer extends SurfaceView {

    /**
     * Status codes delivered by the wrapper's event callback and cached in mCurPlayerStatus.
     */
    public static final int PLAY = 0;
    public static final int PAUSE = 1;
    public static final int STOP = 2;
    public static final int BUFFERING = 3;
    public static final int EOF = 4;
    public static final int ERROR = 5;
    public static final int RESOLUTION_CHANGED = 6;
    public static final int NONE = -1;
    /**
     * Twenty seconds: used both as the fallback-check delay and as the period of the retry loop.
     */
    public static final int PLAYER_RETRY_PERIOD = 20 * 1000;

    private static final String TAG = SynoPlayer.class.getSimpleName();
    /**
     * Set in init from SynoPlayerWrapper.getPlayer(); most public methods null-check it before
     * delegating.
     */
    private SynoPlayerWrapper mPlayerWrapper = null;
    private SynoPlayerConfig mConfig;
    private EventListener mEventListener = null;
    private HandlerThread mBGHandlerThread;
    /**
     * Both handlers run on the same background looper, so play tasks and retries execute one at a
     * time. Keeping them as separate Handler objects lets clearBGTask and clearRetry cancel each
     * group without touching the other.
     */
    private Handler mBGHandler;
    private Handler mRetryHandler;
    private boolean mblFixedAspectRatio = false;
    private boolean mIsReverse = false;
    private boolean mDebugInfoEnabled = false;
    private boolean mHWDecodeEnabled = true;
    /**
     * Written only on the main thread from wrapper events; starts as STOP.
     */
    private int mCurPlayerStatus = STOP;
    /**
     * Non-null only while a one-shot layout listener is registered, which keeps at most one
     * pending at a time.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = null;
    private MjpegPlayerProcessor mMjpegProcessor = null;
    /**
     * True while a play or updateWebSocketParam task is running; the retry runnable skips its
     * replay while it is set.
     */
    private AtomicBoolean mProcessing = new AtomicBoolean(false);

    public SynoPlayer(Context context) {
        super(context);
        init();
    }

    public SynoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SynoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The listener removes itself on the first layout pass after the change, so adjustSize
        // reads the container's new dimensions, for example after a rotation.
        if (mLayoutListener == null) {
            mLayoutListener = () -> {
                getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
                mLayoutListener = null;
                adjustSize();
            };
            getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        }
    }

    public boolean isFixedAspectRatio() {
        return mblFixedAspectRatio;
    }

    public void setFixedAspectRatio(boolean blFixedAspectRatio) {
        mblFixedAspectRatio = blFixedAspectRatio;
        adjustSize();
    }

    public boolean isSameMediaUrl(SynoPlayerConfig config) {
        if (mConfig == null || config == null) {
            return false;
        }
        // Strips digit-valued start= and flushTo= parameters, so WebSocket URLs that differ only
        // in position compare equal. For example, "a?start=100&x=1" and "a?start=250&x=1" both
        // become "a?&x=1".
        if (isPlayWithWebSocket()) {
            return TextUtils.equals(mConfig.getWebSocketUrl().replaceAll("start=[0-9]*", "").replaceAll("flushTo=[0-9]*", ""),
                    config.getWebSocketUrl().replaceAll("start=[0-9]*", "").replaceAll("flushTo=[0-9]*", ""));
        }
        // On this path getUrl yields the current HTTP URL, and the new config's URL is built with
        // the current fallback mode so the two are comparable.
        return TextUtils.equals(mConfig.getUrl(), config.getFullUrl(mConfig.isFallbackMode()));
    }

    public boolean isLiveView() {
        return mConfig != null && mConfig.isLiveView();
    }

    public boolean isPlayWithWebSocket() {
        return mConfig != null && mConfig.isUseWebSocket();
    }

    public void replay(long seekTimeMs) {
        // Reuses the stored config with a new position; setSeekTimeMs clamps negative values to 0.
        if (mConfig != null) {
            mConfig.setSeekTimeMs(seekTimeMs);
            play(mConfig);
        }
    }

    public void play(SynoPlayerConfig config) {
        // Drops any queued setup or pending fallback check so an older request cannot run after
        // this one.
        clearBGTask();
        if (config == null) {
            Log.e(TAG, "play with null config!");
            // A null config stops playback and forgets the current config.
            stop();
            mConfig = null;
            return;
        }

        mBGHandler.post(() -> {
            mProcessing.set(true);
            setMedia(config);
            // setMedia has just decided whether the MJPEG processor handles this URL, and if so it
            // takes precedence over the wrapper.
            if (mMjpegProcessor != null) {
                Log.i(TAG, "mMjpegProcessor play seekTimeMS: " + config.getSeekTimeMs());
                mMjpegProcessor.play(config.getSeekTimeMs());
            } else {
                Log.i(TAG, "mPlayerWrapper play seekTimeMS: " + config.getSeekTimeMs());
                if (isPlayWithWebSocket()) {
                    // WebSocket playback starts without a seek argument; seeking on that path goes
                    // through updateWebSocketParam.
                    mPlayerWrapper.play();
                } else {
                    mPlayerWrapper.play(config.getSeekTimeMs());
                }
            }
            // The fallback check is only armed for configs that ask for it and have not yet
            // entered fallback mode; every other config goes straight to the retry loop.
            if (mConfig != null && mConfig.isNeedCheckFallback()) {
                checkFallBack();
            } else {
                startRetry();
            }
            mProcessing.set(false);
        });
    }

    /**
     * Resumes the wrapper with whatever media it already has, without reconfiguring.
     */
    void play() {
        if (mPlayerWrapper != null) {
            mPlayerWrapper.play();
        }
    }

    /**
     * Called on the background thread from play; it makes the config current and pushes URL,
     * cookie, surface and decoder flags to the wrapper.
     */
    void setMedia(SynoPlayerConfig config) {
        Log.i(TAG, "setMedia: [ live: " + config.isLiveView() + ", ws: " + isPlayWithWebSocket() + ", " + config.getUrl() + "]");
        if (mPlayerWrapper != null) {
            // The view's reverse flag is copied into the config before it becomes current.
            config.setReverse(isReverse());
            mConfig = config;
            mPlayerWrapper.setMedia(config.isLiveView(), config.getUrl(), config.getCookie());
            mPlayerWrapper.setSurface(getHolder().getSurface());
            mPlayerWrapper.setHWDecodeEnabled(mHWDecodeEnabled);
            mPlayerWrapper.setDebugInfoEnabled(mDebugInfoEnabled);
            // Must run after mConfig is set, because it decides which engine is used for the next
            // play call.
            initMjpegPlayerProcessor(config.isLiveView(), config.getUrl(), config.getCookie());
        }
        // Start and stop dates are passed as epoch milliseconds, with null sent as 0.
        updateRecInfo(config.getStartTime(), config.getStopTime(), config.getSeekTimeMs());
    }

    public int getPlayerStatus() {
        return mCurPlayerStatus;
    }

    public boolean isPlaying() {
        return mCurPlayerStatus == PLAY;
    }

    public boolean isPause() {
        return mCurPlayerStatus == PAUSE;
    }

    public boolean isRunning() {
        return isPlaying() || isPause();
    }

    public boolean isStop() {
        return mCurPlayerStatus == STOP;
    }

    public boolean isEOF() {
        return mCurPlayerStatus == EOF;
    }

    public boolean hasMedia() {
        // A stored config counts as media even before the wrapper reports any.
        if (mConfig != null) {
            return true;
        }
        if (mPlayerWrapper != null) {
            return mPlayerWrapper.hasMedia();
        }
        return false;
    }

    public SynoPlayerConfig getConfig() {
        return mConfig;
    }

    public void stopBGThread() {
        // Tasks already due still run first. Afterwards postOnBG silently drops new work.
        mBGHandlerThread.quitSafely();
    }

    public void pauseResume() {
        if (mPlayerWrapper != null) {
            mPlayerWrapper.pauseResume();
        }
        if (mMjpegProcessor != null) {
            mMjpegProcessor.pauseResume();
        }
    }

    public void stop() {
        Log.i(TAG, "Player stopAndFree");
        // Pending work is cleared here on the caller's thread and again inside the task. A play
        // task already running when stop was called can call startRetry after the first
        // clearRetry.
        clearBGTask();
        clearRetry();
        postOnBG(() -> {
            clearRetry();
            if (mPlayerWrapper != null) {
                mPlayerWrapper.stopAndFree();
            }
            if (mMjpegProcessor != null) {
                mMjpegProcessor.free();
                mMjpegProcessor = null;
                mPlayerWrapper.setMjpegProcessor(null);
            }
            // The layout listener belongs to the view tree, so it is removed back on the UI thread
            // via View.post.
            post(() -> {
                if (mLayoutListener != null) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
                    mLayoutListener = null;
                }
            });
        });
    }

    public void clear() {
        // stop runs asynchronously, but the config is dropped immediately, so hasMedia and
        // getConfig reflect the clear at once.
        stop();
        mConfig = null;
        clearTimeChangedListeners();
    }

    @Deprecated
    public boolean seekTime(long timeMs) {
        // The MJPEG processor seeks itself. WebSocket playback re-issues its config with the new
        // position. Otherwise the wrapper's own seek result is returned.
        if (mMjpegProcessor != null) {
            mMjpegProcessor.seekTime(timeMs);
            return true;
        } else if (mPlayerWrapper != null && mConfig != null) {
            if (isPlayWithWebSocket()) {
                mConfig.setSeekTimeMs(timeMs);
                updateWebSocketParam(mConfig);
                return true;
            }
            return mPlayerWrapper.seekTime(timeMs);
        }
        return false;
    }

    public void setEventListener(EventListener l) {
        if (mPlayerWrapper != null) {
            // The listener is stored only when a wrapper exists to produce events.
            mEventListener = l;
            mPlayerWrapper.setEventListener(status -> {
                // The wrapper reports status from its own thread; the Observable hops to the main
                // thread before the cached status and the view are touched.
                Observable.just(status)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(newStatus -> {
                            Log.i(TAG, "status changed: " + String.valueOf(newStatus));
                            mCurPlayerStatus = newStatus;
                            switch (mCurPlayerStatus) {
                                case EOF:
                                    break;

                                case ERROR:
                                    break;

                                case PLAY:
                                    // Reaching PLAY without WebSocket on a config that allows it
                                    // notifies the config through fallbackForceDisableWebSocket.
                                    if (mConfig != null && mConfig.isAllowWebSocket() && !mConfig.mIsUseWebSocket) {
                                        mConfig.fallbackForceDisableWebSocket();
                                    }
                                    if (mMjpegProcessor != null) {
                                        mMjpegProcessor.startPlay();
                                    }
                                    break;

                                case PAUSE:
                                    if (mMjpegProcessor != null) {
                                        mMjpegProcessor.pausePlay();
                                    }
                                    break;

                                case RESOLUTION_CHANGED:
                                    adjustSize();
                                    // after resizing, the player is treated as playing again
                                    mCurPlayerStatus = PLAY;
                                    break;

                                default:
                                    break;
                            }
                            // The listener receives the raw status, so it still sees
                            // RESOLUTION_CHANGED even though the cached status was reset to PLAY.
                            if (mEventListener != null) {
                                mEventListener.onEvent(newStatus);
                            }
                        });
            });
        }
    }

    public void setDebugInfoEnabled(boolean enable) {
        mDebugInfoEnabled = enable;
        if (mPlayerWrapper != null) {
            mPlayerWrapper.setDebugInfoEnabled(enable);
        }
    }

    public int[] getResolution() {
        // Returns {0, 0} without a wrapper; callers treat a zero dimension as unknown resolution.
        int[] res = {0, 0};
        return mPlayerWrapper != null ? mPlayerWrapper.getResolution() : res;
    }

    public int getDemuxFps() {
        //read FPS which demuxer got from stream.
        if (mPlayerWrapper != null) {
            return mPlayerWrapper.getDemuxFps();
        }
        return 0;
    }

    public int getBitRate() {
        if (mPlayerWrapper != null) {
            return mPlayerWrapper.getBiteRate();
        }
        return 0;
    }

    public int getDisplayFps() {
        //read FPS which displayer got from stream.
        if (mPlayerWrapper != null) {
            return mPlayerWrapper.getDisplayFps();
        }
        return 0;
    }

    public String getCodecName() {
        // An empty string is returned when there is no wrapper.
        String codecName = "";
        if (mPlayerWrapper != null) {
            codecName = mPlayerWrapper.getCodecName();
        }
        return codecName;
    }

    public void setFocus(boolean focus) {
        if (mPlayerWrapper != null) {
            mPlayerWrapper.setFocus(focus);
        }
    }

    public void setAudioVolume(int percent) {
        if (mPlayerWrapper != null) {
            mPlayerWrapper.setAudioVolume(percent);
        }
    }

    public void setRate(double playbackRate) {
        if (mPlayerWrapper != null) {
            mPlayerWrapper.setRate(playbackRate);
        }
    }

    public void setHWDecodeEnabled(boolean enabled) {
        mHWDecodeEnabled = enabled;
        if (mPlayerWrapper != null) {
            mPlayerWrapper.setHWDecodeEnabled(enabled);
        }
    }

    private void updateRecInfo(Date start, Date stop, long seekTimeMs) {
        mPlayerWrapper.updateRecInfo(start == null ? 0 : start.getTime(),
                stop == null ? 0 : stop.getTime(),
                seekTimeMs);
    }

    /**
     * Changes WebSocket parameters on the existing media instead of reloading it, unless the video
     * type differs.
     */
    public void updateWebSocketParam(SynoPlayerConfig config) {
        clearBGTask();
        if (config == null) {
            Log.w(TAG, "play with null config!");
            stop();
            return;
        }

        // A different video type cannot be switched in place, so it goes through a full play.
        if (mConfig.mVideoType != config.mVideoType) {
            play(config);
            return;
        }

        mBGHandler.post(() -> {
            mProcessing.set(true);
            mConfig = config;
            mConfig.setReverse(isReverse());
            Log.i(TAG, "updateWebSocketParam: [ live: " + config.isLiveView() + ", ws: " + isPlayWithWebSocket() + ", " + config.getUrl() + "]");
            updateRecInfo(config.getStartTime(), config.getStopTime(), config.getSeekTimeMs());
            // A paused player is resumed before the new parameters are applied.
            if (isPause()) {
                mPlayerWrapper.pauseResume();
            }
            mPlayerWrapper.updateWebSocketParam(mConfig.getMode(), mConfig.getUrl());
            mPlayerWrapper.setReverse(isReverse());
            // The retry loop is restarted so its 20 s window counts from this update.
            startRetry();
            mProcessing.set(false);
        });
    }

    public boolean isReverse() {
        return mIsReverse;
    }

    public void setReverse(boolean reverse) {
        mIsReverse = reverse;
    }

    public void applyReverse(boolean isReverse) {
        // This is a no-op when the direction is unchanged or nothing is loaded.
        if (mPlayerWrapper == null || mIsReverse == isReverse || mConfig == null) {
            return;
        }
        setReverse(isReverse);
        // The current position is captured so playback in the new direction starts where it was.
        mConfig.setSeekTimeMs(getPlayTimeMs());
        updateWebSocketParam(mConfig);
    }

    public boolean isVideoHWDecode() {
        if (mPlayerWrapper != null) {
            return mPlayerWrapper.isVideoHWDecode();
        }
        return false;
    }

    public void addTimeChangedListeners(TimeChangedListener listener) {
        mPlayerWrapper.addTimeChangedListeners(listener);
    }

    public void removeTimeChangedListener(TimeChangedListener listener) {
        mPlayerWrapper.removeTimeChangedListener(listener);
    }

    public void clearTimeChangedListeners() {
        mPlayerWrapper.clearTimeChangedListeners();
    }

    public long getPlayTimeMs() {
        // When the MJPEG processor is active, its clock is used instead of the wrapper's.
        if (mMjpegProcessor != null) {
            return mMjpegProcessor.getPlayTimeMs();
        } else if (mPlayerWrapper != null) {
            return mPlayerWrapper.getPlayTimeMs();
        }
        return 0;
    }

    public Bitmap getSnapshotImg() {
        Bitmap bmp;

        int[] res = getResolution();
        byte[] pixels = mPlayerWrapper == null ? null : mPlayerWrapper.getSnapshotImg();

        // A snapshot needs a known non-zero resolution and pixel bytes from the wrapper.
        if (res == null || res.length != 2 || res[0] == 0 || res[1] == 0 || pixels == null) {
            return null;
        }

        try {
            // ARGB_8888 needs width × height × 4 bytes; for example, 1920×1080 needs 8,294,400
            // bytes. copyPixelsFromBuffer throws if the buffer is too short, and that failure is
            // turned into a null result.
            bmp = Bitmap.createBitmap(res[0], res[1], Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        } catch (Exception e) {
            return null;
        }

        return bmp;

    }

    public void adjustSize() {
        int videoWidth = 0;
        int videoHeight = 0;

        int[] res = getResolution();
        if (null != res && 2 == res.length) {
            videoWidth = res[0];
            videoHeight = res[1];
        }

        // Until the stream reports a resolution, the layout is left unchanged.
        if (0 == videoWidth || 0 == videoHeight)
            return;

        adjustSurfaceResolution(videoWidth, videoHeight);
    }

    private void init() {
        // The thread and handlers must exist before any play or stop call posts to them.
        initThread();
        mPlayerWrapper = SynoPlayerWrapper.getPlayer();
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface is re-bound when created, since setMedia may have run before the
                // surface existed.
                if (mPlayerWrapper != null) {
                    mPlayerWrapper.setSurface(getHolder().getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    private void initThread() {
        // Each view gets its own thread, named from its hash code.
        mBGHandlerThread = new HandlerThread("SynoPlayer_" + hashCode());
        mBGHandlerThread.start();
        mBGHandler = new Handler(mBGHandlerThread.getLooper());
        mRetryHandler = new Handler(mBGHandlerThread.getLooper());
    }

    private void initMjpegPlayerProcessor(boolean isLiveView, String url, String cookie) {
        // Only recorded (non-live) URLs that MjpegPlayerProcessor recognises get a processor. The
        // wrapper is told of every change so both sides agree on which engine is active.
        if (!isLiveView && MjpegPlayerProcessor.isMjpegPlayer(url)) {
            // An existing processor is kept when the URL refers to the same recording id.
            if (mMjpegProcessor == null || !mMjpegProcessor.isSameRecId(url)) {
                mMjpegProcessor = new MjpegPlayerProcessor(this, cookie);
                mPlayerWrapper.setMjpegProcessor(mMjpegProcessor);
            }
            // If the URL cannot be parsed, the processor is dropped and playback falls back to the
            // wrapper.
            if (!mMjpegProcessor.parseUrl(url)) {
                mMjpegProcessor = null;
                mPlayerWrapper.setMjpegProcessor(null);
            }
        } else {
            mMjpegProcessor = null;
            mPlayerWrapper.setMjpegProcessor(null);
        }
    }

    private void adjustSurfaceResolution(int videoWidth, int videoHeight) {
        View containerView = (View) getParent();
        if (containerView == null) {
            return;
        }

        int width;
        int height;
        // With a fixed aspect ratio, the video's proportions are fitted into the container.
        // Otherwise the container's own proportions are used, which yields exactly the container
        // size.
        if (mblFixedAspectRatio) {
            width = videoWidth;
            height = videoHeight;
        } else {
            width = containerView.getWidth();
            height = containerView.getHeight();
        }
        if (0 == width || 0 == height) {
            return;
        }
        int cw = containerView.getWidth();
        int ch = containerView.getHeight();
        // fit inside the container: scale to its height, or to its width if that is too wide
        int dw = (int) (width * ((float) ch / height));
        // For example, a 1080×1920 container with 1920×1080 video gives dw = 1920 × (1920/1080) =
        // 3413. That exceeds 1080, so ch = 1080 × (1080/1920) = 607 and dw = 1080.
        if (dw > cw) {
            ch = (int) (height * ((float) cw / width));
            dw = cw;
        }

        Log.v(TAG, "Surface new width: " + dw + " height: " + ch);
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = dw;
        lp.height = ch;
        setLayoutParams(lp);
    }

    private void postOnBG(Runnable runnable) {
        // Once stopBGThread has quit the looper, new work is discarded instead of posted.
        if (mBGHandlerThread.isAlive()) {
            mBGHandler.post(runnable);
        }
    }

    private void clearBGTask() {
        // This removes everything queued on mBGHandler, including a pending fallback check.
        // Retries live on mRetryHandler and are not affected.
        mBGHandler.removeCallbacksAndMessages(null);
    }

    private void checkFallBack() {
        // Retries are suspended during the fallback window so they cannot replay before the check
        // decides.
        clearRetry();

        mBGHandler.postDelayed(() -> {
            // After 20 s, a running player just starts the retry loop. Otherwise the config is
            // switched to its fallback URL and replayed once.
            if (isRunning()) {
                startRetry();
            } else {
                Log.w(TAG, "Player cannot play: " + mConfig.getUrl());
                mConfig.enterFallbackMode();
                Log.w(TAG, "Player set fallback mode: " + mConfig.getUrl());
                play(mConfig);
            }
        }, PLAYER_RETRY_PERIOD);
    }

    private void startRetry() {
        clearRetry();
        mRetryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable reschedules itself before checking, so the loop keeps firing every
                // 20 s until clearRetry is called.
                mRetryHandler.postDelayed(this, PLAYER_RETRY_PERIOD);
                // A replay happens only when no setup task is in progress and the player is
                // neither running nor at end of file.
                if (!mProcessing.get() && !isRunning() && !isEOF()) {
                    Log.i(TAG, "Player retry");
                    if (isPlayWithWebSocket()) {
                        // A failed WebSocket session is retried over HTTP, in forward direction.
                        mConfig.mIsUseWebSocket = false;
                        mIsReverse = false;
                    }
                    replay(getPlayTimeMs());
                }
            }
        }, PLAYER_RETRY_PERIOD);
    }

    private void clearRetry() {
        mRetryHandler.removeCallbacksAndMessages(null);
    }

    public interface EventListener {
        void onEvent(int status);
    }

    public interface TimeChangedListener {
        void onTimeChanged(long timeMS);
    }
}
