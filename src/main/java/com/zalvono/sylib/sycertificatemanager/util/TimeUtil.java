package com.zalvono.sylib.sycertificatemanager.util;

import java.text.DateFormat;
import java.util.Date;

public class TimeUtil {

    /** A certificate's expiry as a date and time in the user's locale and time zone. */
    public static String getExpireDateTime(Date expireAt) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(expireAt);
    }
}
