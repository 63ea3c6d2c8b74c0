/*
 * Gates features on the SVS package build version stored by SVSPrefUtils; each check is true when
 * that build number is at least its threshold.
 */
package com.zalvono.livecam.utils;

import com.zalvono.svslib.core.util.SVSPrefUtils;

public class PackageVersionUtils {

    private static final int PKG_SUPPORT_AO_AND_LED = 6251;
    private static final int PKG_SUPPORT_NON_ADMIN = 6256;
    /**
     * The thresholds rise in order, so a build that passes this check also passes the two above.
     */
    private static final int PKG_SUPPORT_SKIP_STORAGE_PATH_EXIST_CHECK = 6289;

    public static boolean isSupportAoAndLed() {
        return (PKG_SUPPORT_AO_AND_LED <= SVSPrefUtils.INSTANCE.getSVSPkgBuildVersion());
    }
    public static boolean isSupportNonAdmin() {
        return (PKG_SUPPORT_NON_ADMIN <= SVSPrefUtils.INSTANCE.getSVSPkgBuildVersion());
    }
    public static boolean isSupportSkipStoragePathExistCheck() {
        return (PKG_SUPPORT_SKIP_STORAGE_PATH_EXIST_CHECK <= SVSPrefUtils.INSTANCE.getSVSPkgBuildVersion());
    }
}
