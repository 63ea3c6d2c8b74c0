/*
 * Feeds camera frames to SSMotionDetector and passes each result to registered listeners. Callers
 * take one of two lazily created shared instances, call setDetParam and startDetect, then pass
 * frames to detYuvImageMotion, which ignores frames until startDetect has run. Each frame's
 * luminance plane is copied out, scaled to 120 pixels wide with the source aspect ratio, and
 * handed to SSMotionDetector. The verdict and level it returns go to every listener. stopDetect
 * halts processing and tells listeners there is no motion at level 0.
 */
package com.zalvono.livecam.motiondet;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.MutableInt;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MotionDetector {

    /**
     * Both instance fields are volatile so the double-checked locking in the getters publishes a
     * fully built object; the two are separate detectors with their own state and listeners.
     */
    private static volatile MotionDetector instance;
    private static volatile MotionDetector instanceSettingPreview;
    private boolean mIsDetecting = false;
    private SSMotionDetector ssMotionDet = null;
    private static final int MD_SCALED_IMG_WIDTH = 120;

    public interface MotionDataListener {
        void onMotionDataDetected(boolean isMotionDetected, int iLvl);
    }

    private final ArrayList<MotionDataListener> mListenerList = new ArrayList<>();

    private MotionDetector() {
        ssMotionDet = new SSMotionDetector();
    }

    public static MotionDetector getInstance() {
        if (instance == null) {
            synchronized (MotionDetector.class) {
                if (instance == null) {
                    instance = new MotionDetector();
                }
            }
        }
        return instance;
    }

    public static MotionDetector getSettingPreviewInstance() {
        if (instanceSettingPreview == null) {
            synchronized (MotionDetector.class) {
                if (instanceSettingPreview == null) {
                    instanceSettingPreview = new MotionDetector();
                }
            }
        }
        return instanceSettingPreview;
    }

    public void startDetect() {
        mIsDetecting = true;
    }

    public void stopDetect() {
        mIsDetecting = false;
        // Listeners get a final (false, 0) so any motion display is cleared instead of keeping the
        // last value.
        motionDataDetected(false, 0);
    }

    public void addMotionDataListener(MotionDataListener listener) {
        synchronized (mListenerList) {
            mListenerList.add(listener);
        }
    }

    public void removeMotionDataListener(MotionDataListener listener) {
        synchronized (mListenerList) {
            mListenerList.remove(listener);
        }
    }

    public void setDetParam(int iSens, int iThres) {
        ssMotionDet.setDetParam(iSens, iThres);
    }

    public void releaseParam() {
        ssMotionDet.resetParam();
    }

    public boolean isNeedDetect() {
        return mIsDetecting;
    }

    public void detYuvImageMotion(Image image) {
        if (!mIsDetecting) {
            return;
        }
        int iWidth = image.getWidth();
        int iHeight = image.getHeight();

        MutableInt iMotionLvl = new MutableInt(0);
        // The Y plane is treated as a grayscale image with one byte per pixel, so the detector
        // compares brightness only.
        byte[] yuvFrm = reSizeByteArray(getYPlaneDataFromImage(image), iWidth, iHeight);

        // This height matches the one used in reSizeByteArray because both come from
        // getScaledHeight with the same source size.
        boolean isMotionDetected = ssMotionDet.isDetected(MD_SCALED_IMG_WIDTH, getScaledHeight(iWidth, iHeight), yuvFrm, iMotionLvl);
        motionDataDetected(isMotionDetected, iMotionLvl.value);
    }

    private void motionDataDetected(boolean isMotionDetected, int iLvl) {
        synchronized (mListenerList) {
            // Listeners run on the caller's thread while the list lock is held, so add and remove
            // calls from other threads wait until the broadcast ends.
            for (MotionDataListener lis : mListenerList) {
                lis.onMotionDataDetected(isMotionDetected, iLvl);
            }
        }
    }

    private byte[] getYPlaneDataFromImage(Image image) {
        Image.Plane plane = image.getPlanes()[0];
        byte[] bytes = new byte[plane.getBuffer().remaining()];
        plane.getBuffer().get(bytes, 0, bytes.length);
        // Rewinding restores the buffer position so later readers of the same Image see the plane
        // from its start.
        plane.getBuffer().rewind();
        return bytes;
    }

    private byte[] reSizeByteArray(byte[] imageData, int oriWidth, int oriHeight){
        // ALPHA_8 stores one byte per pixel, which lets the luminance bytes become a bitmap that
        // createScaledBitmap can resample with filtering. Both bitmaps are recycled afterwards to
        // free their pixel memory.
        Bitmap fullBitmap = byteArray2Bitmap(imageData, oriWidth, oriHeight);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(fullBitmap, MD_SCALED_IMG_WIDTH, getScaledHeight(oriWidth, oriHeight), true);
        byte[] reSizedData = bitmap2ByteArray(scaledBitmap);
        fullBitmap.recycle();
        scaledBitmap.recycle();
        return  reSizedData;
    }

    private Bitmap byteArray2Bitmap(byte[] imageData, int width, int height){
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        ByteBuffer pixelByff = ByteBuffer.wrap(imageData);
        bitmap.copyPixelsFromBuffer(pixelByff);
        return bitmap;
    }

    private byte[] bitmap2ByteArray(Bitmap bmp){
        ByteBuffer pixelBuff = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
        bmp.copyPixelsToBuffer(pixelBuff);
        return pixelBuff.array();
    }

    private int getScaledHeight(int srcWidth, int srcHeight){
        // A 640x480 source gives 120 * 0.75 = 90; the cast drops any fraction.
        return (int) (MD_SCALED_IMG_WIDTH * ((float)srcHeight / srcWidth));
    }
}
