/*
 * Date helpers for playback ranges and display. Times are snapped down to 5-second steps or capped
 * at now, and durations become mm:ss or hh:mm:ss. getDateText tests today, then yesterday, then
 * this week, then this year, and the first match picks the label. Calendar checks use the device's
 * default time zone.
 */
package com.zalvono.svslib.core.util

import android.text.format.DateUtils
import com.zalvono.svslib.core.R
import com.zalvono.svslib.core.model.SVSManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object SVSDateUtils {
    fun alignStartDate(startDate: Date): Date {
        return Date(alignStartTime(startDate.time))
    }

    /**
     * Align start date of playback 5 seconds
     */
    fun alignStartTime(timeMs: Long): Long {
        // Integer division floors positive times: 12,345 ms becomes 10,000. Negative times round
        // toward zero instead.
        return timeMs / 5000 * 5000
    }

    fun cropToCurrentDate(stopDate: Date): Date {
        return Date(cropToCurrentTime(stopDate.time))
    }

    fun cropToCurrentTime(timeMs: Long): Long {
        // Future times are cut to now; past times pass through unchanged.
        return Math.min(timeMs, System.currentTimeMillis())
    }

    fun convertSecToDurationStr(totalSec: Long): String {
        val hours = totalSec / 3600
        val minutes = totalSec % 3600 / 60
        val seconds = totalSec % 60
        // Example: 3,725 s has one hour, so it prints 01:02:05, while 125 s prints 02:05. Hours do
        // not wrap at 24, so 90,000 s prints 25:00:00.
        return if (0L == hours)
            String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
        else
            String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
    }

    fun isSameDay(date1: Date, date2: Date): Boolean {
        val c1 = Calendar.getInstance()
        val c2 = Calendar.getInstance()
        c1.time = date1
        c2.time = date2
        return isSameDay(c1, c2)
    }

    fun isSameDay(c1: Calendar?, c2: Calendar?): Boolean {
        return if (c1 != null && c2 != null) {
            // Compares day, month and year in each Calendar's own time zone; a null argument gives
            // false.
            c1[Calendar.DAY_OF_MONTH] == c2[Calendar.DAY_OF_MONTH] && c1[Calendar.MONTH] == c2[Calendar.MONTH] && c1[Calendar.YEAR] == c2[Calendar.YEAR]
        } else false
    }

    fun timestampToDateFmtString(timestampMs: Long, fmt: String): String {
        return dateToDateFmtString(Date(timestampMs), fmt)
    }

    fun dateToDateFmtString(date: Date, fmt: String): String {
        // A new formatter is built per call, so concurrent callers share no formatter state.
        return SimpleDateFormat(fmt, Locale.getDefault()).format(date)
    }

    fun getDateText(date: Date): String {
        return when {
            DateUtils.isToday(date.time) -> {
                SVSUtils.getString(R.string.today)
            }
            isYesterday(date) -> {
                SVSUtils.getString(R.string.yesterday)
            }
            isInAWeek(date) -> {
                getFormatDate(date, DateUtils.FORMAT_SHOW_WEEKDAY)
            }
            isInAYear(date) -> {
                getFormatDate(date, DateUtils.FORMAT_SHOW_DATE)
            }
            else -> {
                getFormatDate(date, DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
            }
        }
    }

    /**
     * Use getDateText() and then concatenate time.
     */
    fun getDateTextWithTime(date: Date): String {
        return getDateText(date) + " " + dateToDateFmtString(date, "HH:mm:ss")
    }

    private fun isYesterday(date: Date): Boolean {
        // Treats the date as yesterday when the instant one day later falls on today.
        val oneDayLater = date.time + DateUtils.DAY_IN_MILLIS
        return DateUtils.isToday(oneDayLater)
    }

    private fun isInAWeek(date: Date): Boolean {
        val now = Calendar.getInstance()
        val cDate = Calendar.getInstance()
        cDate.time = date
        // Only dates in the current month pass. On the 3rd, the 28th of last month is rejected.
        // The difference can be negative, so later days of this month also pass.
        return now[Calendar.YEAR] == cDate[Calendar.YEAR] &&
                now[Calendar.MONTH] == cDate[Calendar.MONTH] && now[Calendar.DAY_OF_MONTH] - cDate[Calendar.DAY_OF_MONTH] < 7
    }

    /**
     * Whether the date is in the current year.
     */
    private fun isInAYear(date: Date): Boolean {
        val now = Calendar.getInstance()
        val cDate = Calendar.getInstance()
        cDate.time = date
        return now[Calendar.YEAR] == cDate[Calendar.YEAR]
    }

    private fun getFormatDate(date: Date, flags: Int): String {
        return DateUtils.formatDateTime(SVSManager.context, date.time, flags)
    }
}
