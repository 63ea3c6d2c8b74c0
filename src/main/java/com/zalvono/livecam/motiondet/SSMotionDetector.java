/*
 * Decides whether a grayscale frame shows motion by comparing it against a slowly adapting
 * background. isDetected runs at most one pass per 150 ms and reuses the last result in between.
 * It keeps the previous frame and reseeds the background when the pixel count changes. detMotion
 * first spends three frames blending the background toward the scene, then counts pixels that
 * differ from it by more than a sensitivity-derived margin. setDetParam and resetParam set the
 * tuning and clear all state.
 */
package com.zalvono.livecam.motiondet;

import android.util.Log;
import android.util.MutableInt;

import java.util.Arrays;
import java.util.Date;

public class SSMotionDetector {
    private static final String TAG = SSMotionDetector.class.getSimpleName();
    private static final int MAX_SENSITIVE = 100;
    private static final int MAX_THRESHOLD = 100;
    private static final int BACKGROUND_TUNE_IFRAME = 3;
    private static final int MOTION_DET_TIME_INTERVAL_MS = 150;

    /**
     * Starts at the epoch so the first isDetected call passes the 150 ms check.
     */
    private Date mPrevDetTime = new Date(0);
    private MD_RET mCurrMdResult;

    //Main member
    private int mSens;
    private int mThreshold;
    private int mFrameCount;
    private int mCurrLvl;
    private int mDetBufSize;
    private byte[] mBackground;
    private byte[] mPrevFrame;

    public enum MD_RET{
        MD_ERROR ,
        MD_DETECT,
        MD_NO_DETECT,
    }

    public void resetParam(){
        mCurrMdResult = MD_RET.MD_NO_DETECT;
        mDetBufSize = 0;
        mPrevDetTime = new Date(0);
        mSens = 0;
        mThreshold = 0;
        mFrameCount = 0;
        mCurrLvl = 0;
        mPrevFrame = null;
        mBackground = null;
    }

    public void setDetParam(int iSens, int iThres){
        mSens = iSens;
        // Out-of-range values are clamped, not rejected: 150 becomes 100 and -5 becomes 0.
        if((mSens > MAX_SENSITIVE) || (mSens < 0)){
            Log.w(TAG, "Attempting to set invalid motion sensitivity: "+ mSens);
            mSens = Math.max(mSens, 0);
            mSens = Math.min(mSens, MAX_SENSITIVE);
        }
        mThreshold = iThres;
        if((mThreshold > MAX_THRESHOLD) || (mThreshold < 0)){
            Log.w(TAG, "Attempting to set invalid motion threshold: "+ mThreshold);
            mThreshold = Math.max(mThreshold, 0);
            mThreshold = Math.min(mThreshold, MAX_THRESHOLD);
        }
    }

    public boolean isDetected(int width, int height, byte[] frame, MutableInt motionLvl){
        Date dtCurrTime = new Date();
        long lDifInterval = dtCurrTime.getTime() - mPrevDetTime.getTime();
        lDifInterval = Math.abs(lDifInterval);
        if(lDifInterval > MOTION_DET_TIME_INTERVAL_MS){
            mPrevDetTime = dtCurrTime;
            motionLvl.value = 0;

            if((null != frame)
                    && (width > 0)
                    && (height > 0)){

                int iFrameSize = width * height;

                //frm changed
                if(iFrameSize != mDetBufSize){
                    //not first time
                    if(mDetBufSize != 0){
                        Log.i(TAG, "Resolution changed ["+ mDetBufSize + "] => [" + iFrameSize + "]. Reset det blocks");
                    }

                    reallocateBackgroundBuf(iFrameSize);
                    // A new size seeds the background with the new frame, so differences are
                    // measured against the scene instead of against zeros.
                    mBackground = Arrays.copyOf(frame, iFrameSize);
                }

                //assign buffer
                frame = Arrays.copyOf(frame, iFrameSize);

                // On the first frame mPrevFrame is null, so detMotion reports no motion and only
                // that frame is stored.
                MD_RET emRet = detMotion(mPrevFrame, frame, motionLvl);
                mCurrLvl = motionLvl.value;
                mCurrMdResult = emRet;

                //backup previous frame
                mPrevFrame = frame;

                //response
                return MD_RET.MD_DETECT == emRet;
            }else{
                //set prev frame
                mPrevFrame = null;
                return false;
            }
        }else{
            // Between passes the cached level and verdict are returned unchanged, so callers
            // faster than 150 ms see repeated values.
            motionLvl.value = mCurrLvl;
            return MD_RET.MD_DETECT == mCurrMdResult;
        }
    }

    private void reallocateBackgroundBuf(int iFrameSize){
        mBackground = new byte[iFrameSize];
        mDetBufSize = iFrameSize;
    }

    private MD_RET detMotion(byte[] prevFrm, byte[] currFrm, MutableInt motionLvl){
        MD_RET mdRet = MD_RET.MD_NO_DETECT;

        if((null == prevFrm) || (null == currFrm)){
            return mdRet;
        }

        //background collect
        if(mFrameCount < BACKGROUND_TUNE_IFRAME){
            for (int i = 0; i< mDetBufSize; i++){
                // Each tuning frame moves a pixel halfway toward the current value: background 100
                // and frame 140 give 120.
                mBackground[i] = (byte)((mBackground[i] & 0xFF) + 0.5 * ((currFrm[i] & 0xFF) - (mBackground[i] & 0xFF)));
            }
            mFrameCount++;
        }else{
            // detection
            int iLvl = 0;
            int iSens = SensToLevel(mSens);

            int iDiffCount = 0, iTotalCount = 0;
            int iChange = 0;

            for (int i = 0; i < mDetBufSize; i++){
                iChange = (currFrm[i] & 0xFF) - (mBackground[i] & 0xFF);
                // With sensitivity 80 the margin is (100 - 80) * 2 = 40, so only pixels whose
                // brightness changed by more than 40 count.
                if(Math.abs(iChange) > iSens){
                    ++iDiffCount;
                }
                float fChange = iChange*0.1f;
                // Rounding away from zero makes every nonzero difference move the background by at
                // least one step: a change of 25 adds 3, and a change of -7 adds -1.
                int iAdd = (int)((fChange > 0)? Math.ceil(fChange) : Math.floor(fChange));
                mBackground[i] += iAdd;
                ++iTotalCount;
            }

            //normalize
            if(iTotalCount != 0){
                // Scaling by 400 means 25% changed pixels already reaches the cap of 100; in a
                // 120x90 frame, 270 changed pixels out of 10800 give a level of 10.
                iLvl = iDiffCount * 400 / iTotalCount;
            }

            iLvl = (iLvl > MAX_THRESHOLD)? MAX_THRESHOLD : iLvl;
            motionLvl.value = iLvl;

            if(iLvl >= mThreshold){
                mdRet = MD_RET.MD_DETECT;
            }
        }
        return mdRet;
    }

    private static int SensToLevel(int iSens)
    {
        return (MAX_SENSITIVE-iSens)*2;
    }
}
