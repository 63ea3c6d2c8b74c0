/*
 * Wraps one native media player, referenced by the long handle in mJNIHandler, and forwards every
 * public control or query to a private native method together with that handle. setMedia builds
 * either a live or a recorded player from a URL and authorization string, stopping and freeing any
 * player it replaces, and stopAndFree releases the current one. The private eventListener passes
 * integer events to the registered EventListener. The private playerTimeMsChanged passes play-time
 * updates to each registered time listener, substituting the MJPEG processor's time when a
 * processor is set. init hands an ffmpeg directory to the static native setup.
 */
package com.zalvono.DScam.SynoPlayerLib;

import android.view.Surface;

import java.util.Iterator;
import java.util.Vector;

public class SynoPlayerWrapper {
	private static final String TAG = "SynoPlayerWrapper";
	/**
	 * Native player handle, 0 meaning no media. It is set by setMedia, cleared by stopAndFree, and
	 * tested by hasMedia.
	 */
	private long mJNIHandler = 0;
	/**
	 * Listeners are only added when non-null and not already present, so each one is notified once
	 * per time update.
	 */
	private Vector<SynoPlayer.TimeChangedListener> mTimeChangedListeners = new Vector<SynoPlayer.TimeChangedListener>();
	/**
	 * When non-null, its getRealPlayTimeMs replaces the time passed to every time listener.
	 */
	private MjpegPlayerProcessor mMjpegProcessor = null;

	private EventListener mEventListener;
	/**
	 * Instances come only from getPlayer, and each one starts without media.
	 */
	private SynoPlayerWrapper() {
		mJNIHandler = 0;
	}

	public static SynoPlayerWrapper getPlayer() {
		return new SynoPlayerWrapper();
	}

	public static void init(String ffmpeg_dir) {
		initGlobal(ffmpeg_dir);
	}

	public void setMedia(boolean isLiveView, String url,
			String mediaAuthorization) {
		// The previous player is stopped and freed first, because overwriting the handle would
		// lose the only reference to it.
		if (mJNIHandler != 0)
			stopAndFree();

		if (isLiveView)
			mJNIHandler = getLiveviewPlayerByUrl(url, mediaAuthorization);
		else
			mJNIHandler = getRecPlayerByUrl(url, mediaAuthorization);
	}

	public boolean hasMedia() {
		return mJNIHandler != 0;
	}

	public long getHandler() {
		return mJNIHandler;
	}

	public void setSurface(Surface surface) {
		// Like the other forwarders, this does not check hasMedia and passes the handle as it is,
		// including 0.
		setSurface(mJNIHandler, surface);
	}

	public void play() {
		doPlay(mJNIHandler);
	}

	public void play(long startTimeInMs) {
		// The cast keeps only the low 32 bits, so a start time of 2147483648 ms (2^31) arrives as
		// -2147483648.
		doPlayWithTime(mJNIHandler, (int) startTimeInMs);
	}

	public void pauseResume() {
		doPauseResume(mJNIHandler);
	}

	public void stopAndFree() {
		// The handle is copied and zeroed before the native calls, so hasMedia already reports
		// false and later calls pass 0 instead of the handle being released. The player is stopped
		// before it is freed.
		long tempHandler = mJNIHandler;
		mJNIHandler = 0;
		doStop(tempHandler);
		freePlayer(tempHandler);
	}

	public boolean seekTime(long position) {
		// The position is truncated to int in the same way as in play(long). The native success
		// flag is returned.
		return seekTime(mJNIHandler, (int) position);
	}

	public void setEventListener(EventListener listener) {
		mEventListener = listener;
	}

	public void addTimeChangedListeners(
			SynoPlayer.TimeChangedListener timeChangedListener) {
		// contains uses equals, so a listener equal to one already registered is ignored.
		if (timeChangedListener != null
				&& !mTimeChangedListeners.contains(timeChangedListener))
			mTimeChangedListeners.add(timeChangedListener);
	}

	public void removeTimeChangedListener(
			SynoPlayer.TimeChangedListener timeChangedListener) {
		mTimeChangedListeners.remove(timeChangedListener);
	}

	public void clearTimeChangedListeners() {
		mTimeChangedListeners.clear();
	}

	public void setDebugInfoEnabled(boolean enable) {
		setDebugInfoEnabled(this.mJNIHandler, enable);
	}

	public int[] getResolution() {
		return getResolution(this.mJNIHandler);
	}

	public int getDemuxFps() {
		return getDemuxFps(this.mJNIHandler);
	}

	/**
	 * Forwards to the native getBitRate.
	 */
	public int getBiteRate() {
		return getBitRate(this.mJNIHandler);
	}

	public int getDisplayFps() {
		return getDisplayFps(this.mJNIHandler);
	}

	public String getCodecName() {
		return getCodecName(this.mJNIHandler);
	}

	public void setFocus(boolean enable) {
		setFocus(this.mJNIHandler, enable);
	}

	public void setAudioVolume(int volume) {
		setVolume(this.mJNIHandler, volume);
	}

	public void setRate(double rate) {
		setRate(this.mJNIHandler, rate);
	}

	public void setHWDecodeEnabled(boolean enable) {
		setHWDecodeEnabled(this.mJNIHandler, enable);
	}

	public void setMjpegProcessor(MjpegPlayerProcessor processor) {
		this.mMjpegProcessor = processor;
	}

	public boolean isVideoHWDecode() {
		return isVideoHWDecode(mJNIHandler);
	}

	public long getPlayTimeMs() {
		return getPlayTimeMs(mJNIHandler);
	}

	public byte[] getSnapshotImg() {
		return getSnapshotImg(mJNIHandler);
	}

	public void updateRecInfo(long recId, long startTimeSec, long stopTimeSec) {
		updateRecInfo(mJNIHandler, recId, startTimeSec, stopTimeSec);
	}

	public void updateWebSocketParam(int cameraId, String vssID) {
		updateWebSocketParam(mJNIHandler, cameraId, vssID);
	}

	public void setReverse(boolean reverse) {
		setReverse(this.mJNIHandler, reverse);
	}

	private void eventListener(int event) {
		// Events are dropped when no listener is set.
		if (mEventListener != null)
			mEventListener.onEvent(event);
	}

	private void playerTimeMsChanged(long timeMs) {
		// Vector's iterator is fail-fast, so adding or removing a listener during this loop, for
		// example from inside onTimeChanged, can throw ConcurrentModificationException.
		Iterator<SynoPlayer.TimeChangedListener> listenerIt = mTimeChangedListeners
				.iterator();
		while (listenerIt.hasNext()) {
			SynoPlayer.TimeChangedListener listener = listenerIt.next();
			// Null entries are skipped.
			if (listener != null) {
				// For MJPEG special process
				if (mMjpegProcessor != null)
					timeMs = mMjpegProcessor.getRealPlayTimeMs();

				// With a processor set, the incoming timeMs is replaced on the first listener, and
				// every listener then receives the processor's time.
				listener.onTimeChanged(timeMs);
			}
		}
	}

	// Init
	private static native void initGlobal(String ffmpeg_dir);

	// Play
	private native int doPlay(long handler);

	private native int doPlayWithTime(long handler, int timeInMs);

	private native int doPauseResume(long handler);

	private native int doStop(long handler);

	private native boolean seekTime(long handler, int position);

	private native void freePlayer(long handler);

	// Media
	private native void setSurface(long handler, Surface surface);

	private native long getRecPlayerByUrl(String url, String authorization);

	private native long getLiveviewPlayerByUrl(String url, String authorization);

	// Debug
	private native void setDebugInfoEnabled(long handler, boolean enable);

	private native int[] getResolution(long handler);

	private native int getDemuxFps(long handler);

	private native int getDisplayFps(long handler);

	private native int getBitRate(long handler);

	private native String getCodecName(long handler);

	private native long getPlayTimeMs(long handler);

	// Control
	private native void setVolume(long handler, int volume);

	private native void setRate(long handler, double rate);

	private native void setFocus(long handler, boolean enable);

	private native void setHWDecodeEnabled(long handler, boolean enable);

	private native boolean isVideoHWDecode(long handler);

	private native byte[] getSnapshotImg(long handler);

	private native void updateRecInfo(long handler, long recId,
			long startTimeSec, long stopTimeSec);

	private native void updateWebSocketParam(long handler, int cameraId,
			String vssID);

	private native void setReverse(long handler, boolean reverse);

	/**
	 * Receives the integer codes passed to eventListener.
	 */
	public interface EventListener {
		void onEvent(int event);
	}
}
