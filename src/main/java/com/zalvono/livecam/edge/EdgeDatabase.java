/*
 * Room database, schema version 1, holding only EdgeProfile rows, converting fields through
 * EdgeProfileTypeConverter and exposing edgeDao.
 */
package com.zalvono.livecam.edge;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = {EdgeProfile.class}, version = 1, exportSchema = false)
@TypeConverters(EdgeProfileTypeConverter.class)
public abstract class EdgeDatabase extends RoomDatabase {
    public abstract EdgeDAO edgeDao();
}
