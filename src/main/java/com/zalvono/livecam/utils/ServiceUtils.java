/*
 * Reports whether a service of the given class is both running and started, by scanning the
 * system's full running-service list for a matching class name; a service that is only bound
 * yields false.
 */
package com.zalvono.livecam.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.zalvono.livecam.misc.App;

public class ServiceUtils {

    public static boolean isServiceRunning(Class<?> clz) {
        ActivityManager manager = (ActivityManager)App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (clz.getName().equals(service.service.getClassName())) {
                if (service.started) {
                    return true;
                }
            }
        }
        return false;
    }
}
