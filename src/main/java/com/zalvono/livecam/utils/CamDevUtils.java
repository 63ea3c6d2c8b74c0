/*
 * Queries the Camera2 service by lens facing for camera ids, output sizes, frame-rate ranges and
 * flash support. It also turns stored preferences into encoder settings such as bit rate and
 * rotation. Most lookups pick their camera through getDevCamId, so the size, fps and range answers
 * all follow its choice. Camera-service exceptions are caught, and the methods fall back to empty
 * results, a zero range or false. Rotation comes from the main activity's display while the camera
 * service is off, and from the stored preference otherwise.
 */
package com.zalvono.livecam.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.misc.App;
import com.zalvono.livecam.misc.Common;
import com.zalvono.livecam.services.CameraService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CamDevUtils {
    private static final String TAG = CamDevUtils.class.getSimpleName();

    private static final int MIN_FPS = 1;
    private static final int MAX_FPS = 30;
    private static final int[] FPS_LIST = new int[] {
            1, 5, 10, 15, 20, 25, 30
    };

    /**
     * Only these three sizes are ever offered; getResoList keeps a camera size only when both
     * width and height match one of them.
     */
    private static final ArrayList<Size> mSupportedResList = new ArrayList<Size>() {{
        add(new Size(640, 480));
        add(new Size(1280, 720));
        add(new Size(1920, 1080));
    }};

    /**
     * Returns the first id whose lens faces the requested way. If none matches, it falls back to
     * the first listed id, or to an empty string when the list is empty. It stays null only if the
     * id list itself cannot be read.
     */
    public static String getDevCamId(boolean isFront) {
        String ret = null;
        try {
            CameraManager manager = (CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE);
            String[] camIds = manager.getCameraIdList();
            if (camIds != null && camIds.length > 0) {
                ret = camIds[0];
            } else {
                ret = "";
            }
            for (String camId : camIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(camId);
                if ((isFront && (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)) ||
                        (!isFront && (CameraCharacteristics.LENS_FACING_BACK == characteristics.get(CameraCharacteristics.LENS_FACING)))) {
                    return camId;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Takes the chosen camera's SurfaceTexture output sizes, sorts them by ascending width, then
     * filters them to the supported list. A camera offering 1920x1080, 1280x960 and 1280x720
     * yields 1280x720 and 1920x1080.
     */
    public static ArrayList<Size> getResoList(boolean isFront)   {
        ArrayList<Size> resoLists = new ArrayList<>();
        CameraManager manager = (CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE);

        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(getDevCamId(isFront));
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            List<Size> videoSizeList = Arrays.asList(map.getOutputSizes(SurfaceTexture.class));
            resoLists.addAll(videoSizeList);
        } catch (Exception e) {
            Log.e(TAG, "getResoList failed: " + e.getMessage());
            // Any lookup failure returns an empty list rather than a partial one.
            return new ArrayList<Size>();
        }
        Collections.sort(resoLists, (Size reso1, Size reso2) -> reso1.getWidth() - reso2.getWidth());

        // remove what is not in supported resolution list
        Iterator<Size> iterator = resoLists.iterator();
        while (iterator.hasNext()) {
            Size camReso = iterator.next();
            if (!mSupportedResList.contains(camReso)) {
                iterator.remove();
            }
        }
        return resoLists;
    }

    /**
     * Parses "WIDTHxHEIGHT", so "1280x720" gives 1280 by 720. Any other number of parts leaves
     * both values at -1, and non-numeric parts make parseInt throw.
     */
    public static android.util.Size reso2Size(String resolution) {
        int width = -1;
        int height = -1;
        String[] wh = resolution.split("x");
        if (2 == wh.length) {
            width = Integer.parseInt(wh[0]);
            height = Integer.parseInt(wh[1]);
        }
        return new android.util.Size(width, height);
    }

    /**
     * Merges all reported ranges into one overall low and high, clamps that span to 1..30, and
     * keeps the FPS_LIST entries inside it. Ranges [15,30] and [30,30] give 15, 20, 25 and 30.
     * With no ranges the clamped bounds become 1 and 0, so the list is empty.
     */
    public static ArrayList<Integer> getFpsList(boolean isFront) {
        ArrayList<Integer> supportedFpsList = new ArrayList<>();

        int availableMinFps = 0;
        int availableMaxFps = 0;

        Range<Integer>[] fpsRangeList = getFpsRangeList(isFront);
        for (final Range<Integer> fpsRange : fpsRangeList) {
            int fpsLow = fpsRange.getLower();
            if (1000 <= fpsLow) {   // to make sure this range is for frame rate not frame duration
                fpsLow = fpsLow/1000;
            }

            // Zero means no value yet, so the first range seeds the running minimum; the maximum
            // below works the same way.
            if (0 == availableMinFps) {
                availableMinFps = fpsLow;
            } else {
                availableMinFps = Math.min(availableMinFps, fpsLow);
            }
            int fpsHi = fpsRange.getUpper();
            if (1000 <= fpsHi) {   // to make sure this range is for frame rate not frame duration
                fpsHi = fpsHi/1000;
            }
            if (0 == availableMaxFps) {
                availableMaxFps = fpsHi;
            } else {
                availableMaxFps = Math.max(availableMaxFps, fpsHi);
            }
        }
        availableMinFps = Math.max(MIN_FPS, availableMinFps);
        availableMaxFps = Math.min(MAX_FPS, availableMaxFps);

        for (final int supportedFps : FPS_LIST) {
            if (supportedFps >= availableMinFps && supportedFps <= availableMaxFps) {
                supportedFpsList.add(supportedFps);
            }
        }

        return supportedFpsList;
    }

    /**
     * Returns the camera's AE target fps ranges, or an empty array if the lookup throws.
     */
    static Range<Integer>[] getFpsRangeList(boolean isFront) {
        Range<Integer>[] result = new Range[0];
        CameraManager manager = (CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            result = manager.getCameraCharacteristics(getDevCamId(isFront)).get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Picks a range that contains targetFps, preferring one fixed at exactly the target. Otherwise
     * it takes the last containing range seen, or range 0 when none contains it. With ranges
     * [15,30] and [30,30], a target of 30 returns [30,30] and a target of 20 returns [15,30].
     */
    public static Range<Integer> fps2Range(boolean isFront, int targetFps) {
        Range<Integer>[] fpsRangeList = getFpsRangeList(isFront);
        if (0 == fpsRangeList.length) {
            return new Range<Integer>(0, 0);
        }

        // When the first range is given in thousandths, the target is scaled the same way so that
        // contains() compares like units.
        if (fpsRangeList[0].getLower().compareTo(1000) >= 0) {
            targetFps *= 1000;
        }

        Range<Integer> matchedRange = null;

        int bestMatch = 0;
        for (int i = 0; fpsRangeList.length > i; i++) {
            if (!fpsRangeList[i].contains(targetFps)) {
                continue;
            }

            bestMatch = i;
            // intersect(t, t) yields [t, t], so this equality holds only for a range whose bounds
            // both equal the target.
            if (fpsRangeList[i].equals(fpsRangeList[i].intersect(targetFps, targetFps))) {
                matchedRange = (fpsRangeList[i]);
                break;
            }
        }

        if (null == matchedRange) {
            matchedRange = fpsRangeList[bestMatch];
        }
        return matchedRange;
    }

    /**
     * The bit rate is width x height x a bits-per-pixel factor chosen by fps band x a quality
     * ratio. At 1280x720, 30 fps and middle quality that is 921600 x 5.68 x 0.66, truncated to
     * 3454894.
     */
    public static int getBitRate() {
        android.util.Size matchedReso = CamDevUtils.reso2Size(PrefUtils.getResolution());
        int resoWidth = matchedReso.getWidth();
        int resoHeight = matchedReso.getHeight();
        int fps = PrefUtils.getFps();
        int quality = PrefUtils.getQuality();

        // Rates below 7.5 fps keep the 1.57 factor.
        double bpp = 1.57;
        if (7.5 <= fps && 12.5 > fps) {
            bpp = 3.0;
        } else if (12.5 <= fps && 17.5 > fps) {
            bpp = 4.06;
        } else if (17.5 <= fps && 22.5 > fps) {
            bpp = 4.57;
        } else if (22.5 <= fps && 27.5 > fps) {
            bpp = 5.09;
        } else if (27.5 <= fps) {
            bpp = 5.68;
        }
        // Any quality value other than HIGH or LOW is treated as middle.
        double quaRatio = 0.66; // middle quality
        if (Common.VideoQuality.HIGH.GetVal() == quality) {
            quaRatio = 1.0;     // high quality
        } else if (Common.VideoQuality.LOW.GetVal() == quality) {
            quaRatio = 0.33;      // low quality
        }
        return (int)(resoWidth * resoHeight * bpp * quaRatio);
    }

    public static boolean isNeedRotate() {
        int rotation = getBitmapRotateAngle();
        return (0 != rotation);
    }

    public static boolean isNeedProcess() {
        return (isNeedRotate() || PrefUtils.isCamOsdOverlayEnabled());
    }

    /**
     * With the camera service off, the angle follows the main activity's display rotation.
     * Rotation 0 gives 90 for the back camera and 270 for the front, 90 gives 0, 270 gives 180,
     * and 180 or no activity gives 0. With the service on, the stored preference value is used.
     */
    public static int getBitmapRotateAngle() {
        int ret = 0;
        if (!CameraService.isEnabled()) {
            MainActivity mainActivity = MainActivity.getInstance();
            if (null == mainActivity) {
                return ret;
            }
            int rotation = mainActivity.getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    boolean isFront = PrefUtils.isFrontCamEnabled();
                    ret = (isFront ? 270 : 90);
                    break;
                case Surface.ROTATION_90:
                    ret = 0;
                    break;
                case Surface.ROTATION_180:  // portrait upside down, not supported
                    break;
                case Surface.ROTATION_270:
                    ret = 180;
                    break;
                default:
                    break;
            }
        } else  {
            ret = PrefUtils.getBitmapRotateAngle();
        }

        return ret;
    }

    /**
     * Treats 0 and 180 degree frames as landscape, so the answer follows whichever rotation source
     * is active.
     */
    public static boolean isLandscape() {
        int rotate = getBitmapRotateAngle();
        return (0 == rotate) || (180 == rotate);
    }

    /**
     * Reports the flash flag of the first camera facing the requested way. It returns false when
     * no camera matches or the lookup throws.
     */
    public static boolean isFlashAvailable(boolean isFront) {
        boolean ret = false;
        try {
            CameraManager manager = (CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE);
            String[] camIds = manager.getCameraIdList();
            for (String camId : camIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(camId);
                if ((isFront && (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)) ||
                        (!isFront && (CameraCharacteristics.LENS_FACING_BACK == characteristics.get(CameraCharacteristics.LENS_FACING)))) {
                    return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Swaps 90 and 270, mirroring the front and back difference in getBitmapRotateAngle; 0, 180
     * and any other value pass through unchanged.
     */
    public static int convertAngleIfCamChanged(int rotateAngle) {
        switch (rotateAngle) {
            case 90:
                rotateAngle = 270;
                break;
            case 270:
                rotateAngle = 90;
            default:
                break;
        }
        return rotateAngle;
    }

    /**
     * Maps a display rotation to an activity orientation. Upside-down 180 and unknown values fall
     * back to portrait.
     */
    public static int getRequestedOrientation(final int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_90:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_270:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }
}
