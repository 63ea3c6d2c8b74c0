/*
 * Room converters that store a Date as epoch milliseconds and an EventStatus as its ordinal, with
 * 0 and -1 standing for null.
 */
package com.zalvono.livecam.edge;

import androidx.room.TypeConverter;

import java.util.Date;

public class EdgeProfileTypeConverter
{
    @TypeConverter
    public Date fromTimestamp(long value)
    {
        // A Date exactly at epoch 0 is stored as 0 and reads back as null.
        return value == 0 ? null : new Date(value);
    }

    @TypeConverter
    public long dateToTimestamp(Date date)
    {
        return date == null ? 0 : date.getTime();
    }

    @TypeConverter
    public EdgeProfile.EventStatus intToStatus(int value)
    {
        // Any stored integer outside the enum's range, including -1, reads back as null.
        return (value >= 0 && value < EdgeProfile.EventStatus.values().length) ? EdgeProfile.EventStatus.values()[value] : null;
    }

    @TypeConverter
    public int statusToInt(EdgeProfile.EventStatus type)
    {
        return type == null ? -1 : type.ordinal();
    }
}
