/*
 * Room entity for one recording: its status, start and stop times, the video's file name in the
 * edge directory, its pixel size and its byte size. EdgeRecorder fills these fields and
 * EdgeManager stores them, with Date and EventStatus columns passing through
 * EdgeProfileTypeConverter. The video counts as valid only while its file exists on disk.
 */
package com.zalvono.livecam.edge;

import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.File;
import java.util.Date;

@Entity
public class EdgeProfile
{
    static final String TABLE = "EdgeProfile";
    static final String ID = "id";
    static final String STATUS = "status";
    static final String START_TIME = "start_time";
    private static final String STOP_TIME = "stop_time";
    private static final String FILE_NAME = "filename";
    private static final String VIDEO_WIDTH = "video_width";
    private static final String VIDEO_HEIGHT = "video_height";
    static final String FILE_SIZE = "fileSize";

    /**
     * Stored as the ordinal, and shown by ordinal in the list model, so reordering constants
     * changes the meaning of saved rows.
     */
    public enum EventStatus {
        API_EVENT_ST_RECORDED,
        API_EVENT_ST_RECORDING,
        API_EVENT_ST_LOCKED
    }

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = ID)
    public long id;

    @ColumnInfo(name = STATUS)
    public EventStatus status;

    @ColumnInfo(name = START_TIME)
    public Date startTime;

    @ColumnInfo(name = STOP_TIME)
    public Date stopTime;

    @ColumnInfo(name = FILE_NAME)
    public String fileName;

    @ColumnInfo(name = VIDEO_WIDTH)
    public int videoWidth;

    @ColumnInfo(name = VIDEO_HEIGHT)
    public int videoHeight;

    /**
     * Set only when a recording stops (the file's length), so it is 0 while a row is recording.
     */
    @ColumnInfo(name = FILE_SIZE)
    long fileSize;

    @Override
    public String toString()
    {
        return "EdgeFile[ "+id+": "+fileName+", from "+startTime+" to "+stopTime+", "+videoWidth+"x"+videoHeight+", size: "+fileSize+"]";
    }

    public boolean isLocked()
    {
        return this.status == EventStatus.API_EVENT_ST_LOCKED;
    }

    public boolean isRecording() {
        return this.status == EventStatus.API_EVENT_ST_RECORDING;
    }

    public boolean isFileValid() {
        return getFile() != null;
    }

    @Nullable
    public File getFile() {
        File edgeFile = EdgeManager.getVideoFile(this);
        if (edgeFile == null || !edgeFile.exists()) {
            return null;
        }

        return edgeFile;
    }
}
