/*
 * Keeps separate last-seen timestamps for audio and video and adjusts each incoming value so it
 * never drops below the previous one; the init methods reset that track's history to 0 before a
 * new stream.
 */
package com.zalvono.livecam.utils;

/**
 * Keeps stream PTS values from going backwards
 */

public class PtsUtils {

    public static long sPrevAdoPtsUs;
    public static long sPrevVdoPtsUs;

    public static void initVdoPts(){
        sPrevVdoPtsUs = 0l;
    }
    public static void initAdoPts(){
        sPrevAdoPtsUs = 0l;
    }

    public static long adjVdoPtsMs(final long curPtsUs){
        long curHdlPts = curPtsUs;
        // Equal timestamps pass through unchanged; only a smaller one is lifted, e.g. previous
        // 1000 and current 900 give 1001.
        if(curHdlPts < sPrevVdoPtsUs){
            curHdlPts = sPrevVdoPtsUs + 1;
        }
        sPrevVdoPtsUs = curHdlPts;

        return curHdlPts;
    }

    public static long adjAdoPtsMs(final long curPtsUs){
        long curHdlPts = curPtsUs;
        if(curHdlPts < sPrevAdoPtsUs){
            curHdlPts = sPrevAdoPtsUs + 1;
        }
        sPrevAdoPtsUs = curHdlPts;

        return curHdlPts;
    }
}
