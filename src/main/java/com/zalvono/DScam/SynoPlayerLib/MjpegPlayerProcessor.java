/*
 * Drives MJPEG playback by rewriting the stream URL for a SynoPlayer. parseUrl must succeed first:
 * it stores the URL and reads the frame count, start time, stop time and event id from the query,
 * then derives a frame rate. play, seekTime and pauseResume turn a millisecond position into a
 * start frame and write it into framestart. The rewritten URL goes to the player inside a new
 * MjpegConfig. Play time is tracked locally from wall-clock stamps that startPlay and pausePlay
 * set.
 */
package com.zalvono.DScam.SynoPlayerLib;

import android.util.Log;

public class MjpegPlayerProcessor {
    private static final String TAG = MjpegPlayerProcessor.class.toString();
    public static final String SZK_IS_MJPEG_PLAYER = "isMjpegPlayer";
    public static final String SZK_FRAME_COUNT = "frameCount";
    public static final String SZK_START_TIME = "startTime";
    public static final String SZK_STOP_TIME = "stopTime";
    public static final String SZK_FRAME_START = "framestart";
    public static final String SZK_EVENT_ID = "eventId";

    private String mStrUrl;
    private String mStrCookie;
    private String mStrRecId;
    private long mTotalFrameCount = 0;
    private long mStartTime;
    private long mStopTime;
    private double mFps;
    private SynoPlayer mSynoPlayer = null;

    private long mFirstPlayTimeMs = 0;
    private long mPlayerTimeMs = 0;


    public static boolean isMjpegPlayer(String url){
        return getUrlQueryValue(url, SZK_IS_MJPEG_PLAYER).equals("1");
    }

    public void play(long positionMs) {
        playWithNewUrl(positionMs);
    }

    public void seekTime(long positionMs) {
        playWithNewUrl(positionMs);
    }

    /**
     * While the player is playing, this adds the wall time since startPlay to the stored offset:
     * after play(5000) and 2000 ms of playing, it gives 7000.
     */
    public long getPlayTimeMs() {
        if (mSynoPlayer.getPlayerStatus() == SynoPlayer.PLAY) {
            return (System.currentTimeMillis() - mFirstPlayTimeMs) + mPlayerTimeMs;
        } else {
            return mPlayerTimeMs;
        }
    }

    public long getRealPlayTimeMs() {
        // mStartTime is multiplied by 1000 to match the millisecond play time.
        return mStartTime * 1000 + getPlayTimeMs();
    }
    public void startPlay() {
        mFirstPlayTimeMs = System.currentTimeMillis();
    }

    public void pausePlay() {
        // Folds the time played since startPlay into the stored offset, so the next startPlay
        // counts on from there.
        mPlayerTimeMs += System.currentTimeMillis() - mFirstPlayTimeMs;
    }
    public void pauseResume() {
        if (mSynoPlayer.isPause()) {
            playWithNewUrl((int)mPlayerTimeMs);
        } else if (mSynoPlayer.isPlaying()) {
            mSynoPlayer.stop();
        }
    }
    public boolean isSameRecId(String url) {
        String eventId = getUrlQueryValue(url, SZK_EVENT_ID);
        return mStrRecId.equals(eventId);
    }
    public boolean parseUrl(String url) {
        if(null == url || url.isEmpty()) {
            return false;
        }
        mStrUrl = url;
        // A missing key gives "", and Long.valueOf then throws NumberFormatException, which
        // makes this return false.
        try {
            mTotalFrameCount = Long.valueOf(getUrlQueryValue(url, SZK_FRAME_COUNT));
            mStartTime = Long.valueOf(getUrlQueryValue(url, SZK_START_TIME));
            mStopTime = Long.valueOf(getUrlQueryValue(url, SZK_STOP_TIME));
        } catch (NumberFormatException e) {
            Log.w(TAG, "parseUrl failed, please check mjpeg url format.");
            return false;
        }
        mStrRecId = getUrlQueryValue(url, SZK_EVENT_ID);
        // Zero or negative values are rejected, as is a stop time that is not after the start,
        // which keeps the fps divisor positive.
        if(0 >= mTotalFrameCount || 0 >= mStartTime || 0 >= mStopTime || mStopTime <= mStartTime) {
            Log.w(TAG, "parseUrl failed, please check mjpeg url format.");
            return false;
        }
        // For example, 300 frames with start 1000 and stop 1010 gives 30 frames per unit.
        mFps = mTotalFrameCount / (double)(mStopTime - mStartTime);
        return true;
    }

    public void free() {
        mSynoPlayer = null;
    }

    public MjpegPlayerProcessor(SynoPlayer player, String cookie){
        mSynoPlayer = player;
        mStrCookie = cookie;
    }
    private String replaceUrlQueryValue(String url, String key, String value){
        String prevValue = getUrlQueryValue(url, key);
        // When the key is absent or its value is empty, the URL is returned unchanged.
        if( null == prevValue || prevValue.isEmpty() ) {
            return url;
        }
        StringBuffer buffer = new StringBuffer(url);
        int startKey = buffer.indexOf(key);
        int start = buffer.indexOf("=", startKey) + 1;
        int end = buffer.indexOf("&", startKey);
        if(0 > end) {
            end = buffer.length();
        }
        if(start >= end){
            return url;
        }
        return buffer.replace(start, end, value).toString();
    }

    /**
     * Takes the text between the first '=' after the key's first occurrence and the next '&', or
     * the end of the URL. For "frameCount=300&startTime=10" this gives "300" for frameCount and
     * "10" for startTime. Any other case yields "".
     */
    private static String getUrlQueryValue(String url, String key){
        if(url != null && !url.isEmpty() && url.contains(key)){
            int startKey = url.indexOf(key);
            int start = url.indexOf("=", startKey) + 1;
            int end = url.indexOf("&", startKey);
            if(0 > end && url.length() > start){
                return url.substring(start);
            }
            if(start >= end){
                return "";
            }
            return url.substring(start, end);
        }
        return "";
    }

    private void playWithNewUrl(long millTime) {
        // The frame number is truncated: at 30 fps, 2500 ms gives frame 75.
        int currentFrame = (int)(mFps * millTime / 1000.0);
        String frameStart = String.valueOf(currentFrame);
        // Resets the offset to the new position, so getPlayTimeMs counts from there.
        mPlayerTimeMs = millTime;
        mSynoPlayer.setMedia(new MjpegConfig(
                replaceUrlQueryValue(mStrUrl, SZK_FRAME_START, frameStart)
                , mStrCookie, millTime));
        mSynoPlayer.play();
    }
}
