package com.zalvono.livecam.utils;

import android.text.format.DateUtils;

import com.zalvono.livecam.R;
import com.zalvono.livecam.misc.App;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SvsDateUtils {
    /**
     * Hours are left out when zero and are never capped at 24. For example, 125 gives "02:05",
     * 3725 gives "01:02:05" and 90000 gives "25:00:00".
     */
    public static String convertSecToDurationStr(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        if (0 == hours) {
            return String.format("%02d:%02d", minutes, seconds);
        } else {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

    public static boolean isSameDay(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();

        c1.setTime(d1);
        c2.setTime(d2);

        return isSameDay(c1, c2);
    }

    public static boolean isSameDay(Calendar c1, Calendar c2) {
        // If exactly one calendar is null, the result is false. Otherwise only day of month, month
        // and year are compared, so the time of day never matters.
        if ((null == c1 && c2 != null) || (c1 != null && null == c2)) {
            return false;
        } else if (c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isTimeAM(long timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(timestamp));
        return c.get(Calendar.AM_PM) == Calendar.AM;
    }

    public static String convertTimestampToDateFmtString(long timestamp, String format) {
        return convertTimestampToDateFmtString(new Date(timestamp), format);
    }

    public static String convertTimestampToDateFmtString(Date date, String format) {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads. SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return dateFormat.format(date);
    }

    /*
     * Today:
     *      If the record is recorded today, date string will be "Today"
     * Not Today:
     *      1. If the record is recorded yesterday, date string will be "Yesterday"
     *      2. If the record is earlier than yesterday
     *          -1. If the record is recorded in a week, date string will be the weekday (e.g. Wednesday)
     *          -2. If the record is recorded in the year, date string will be the date without year
     *          -3. If the record is from an earlier year, date string will be the date with abbreviated month and year
     */
    public static String getDateText(Date date) {
        // The order of these checks matters. isInAWeek would also match today and yesterday, so
        // those two must be tested first.
        if (DateUtils.isToday(date.getTime())) {
            return SynoUtils.getString(R.string.todaytext);
        } else if (isYesterday(date)) {
            return SynoUtils.getString(R.string.yesterday);
        } else if (isInAWeek(date)) {
            return getFormatDate(date, DateUtils.FORMAT_SHOW_WEEKDAY);
        } else if (isInAYear(date)) {
            return getFormatDate(date, DateUtils.FORMAT_SHOW_DATE);
        } else {
            return getFormatDate(date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        }
    }

    private static boolean isYesterday(Date date) {
        // A date is yesterday when adding exactly one day to it lands on today.
        return DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS);
    }

    private static boolean isInAWeek(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Only dates in the current month count. With today on the 3rd, a date on the 28th of last
        // month gives false.
        return today.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && today.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH) < 7;
    }

    private static boolean isInAYear(Date date) {
        Calendar today = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return today.get(Calendar.YEAR) == cal.get(Calendar.YEAR);
    }

    private static String getFormatDate(Date date, int flags) {
        return DateUtils.formatDateTime(App.getContext(), date.getTime(), flags);
    }
}
