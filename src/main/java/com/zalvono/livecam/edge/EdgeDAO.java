/*
 * Declares the Room data access interface for the EdgeProfile table. It lists all rows, fetches
 * single rows by lowest or highest id, counts rows, sums the fileSize column, and inserts, updates
 * and deletes entries. EdgeDAO_Impl carries out each annotated query.
 */
package com.zalvono.livecam.edge;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.Date;
import java.util.List;

@Dao
public interface EdgeDAO {
    @Query("SELECT * FROM EdgeProfile")
    List<EdgeProfile> getAll();

    @Query("SELECT * FROM EdgeProfile ORDER BY id ASC LIMIT 1")
    EdgeProfile getEarliest();

    @Query("SELECT * FROM EdgeProfile WHERE status =:status  ORDER BY id ASC LIMIT 1")
    EdgeProfile getEarliest(EdgeProfile.EventStatus status);

    /**
     * Filters on strictly later start times, then takes the lowest id, so the result is the
     * first-inserted match, not the match with the smallest start_time.
     */
    @Query("SELECT * FROM EdgeProfile WHERE start_time >:startDate  ORDER BY id ASC LIMIT 1")
    EdgeProfile getEarliest(Date startDate);

    @Query("SELECT * FROM EdgeProfile ORDER BY id DESC LIMIT 1")
    EdgeProfile getNewest();

    @Query("SELECT COUNT(id) FROM EdgeProfile")
    int getCount();

    @Query("SELECT SUM(fileSize) FROM EdgeProfile")
    long getAllFileSize();

    @Insert
    long insert(EdgeProfile edgeProfile);

    @Delete
    void delete(EdgeProfile edgeProfile);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(EdgeProfile edgeProfile);

    @Query("DELETE FROM EdgeProfile")
    void deleteAll();
}
