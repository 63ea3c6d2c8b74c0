/*
 * Drives one MediaRecorder at a time, encoding frames from the camera capture pipeline into a file
 * in the edge directory. Starting prepares the recorder, begins encoding, attaches its input
 * surface to CameraCaptureManager and inserts a RECORDING profile through EdgeManager. Stopping
 * detaches the surface, finalizes the file, marks the profile RECORDED with its stop time and
 * size, then asks EdgeManager to rotate old files. When the maximum duration is reached the
 * recorder restarts itself, so recording goes on as a chain of separate files.
 */
package com.zalvono.livecam.edge;

import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.zalvono.livecam.models.CameraCaptureManager;
import com.zalvono.livecam.utils.CamDevUtils;
import com.zalvono.livecam.utils.PrefUtils;

import java.io.File;
import java.util.Date;

public class EdgeRecorder
{
    // 10 minutes
    private static final int ROTATE_DURATION = 10 * 60 * 1000;

    private static final String TAG = EdgeRecorder.class.getSimpleName();

    private MediaRecorder mRecorder;

    private File mEdgeVideoFile;
    /**
     * Set to true before preparation begins, and set back to false on every failure path and in
     * stopRecording.
     */
    private boolean mRecording = false;

    private Surface mInputSurface;

    private EdgeProfile mEdgeProfile;

    private EdgeManager mEdgeManager;

    EdgeRecorder(EdgeManager edgeManager)
    {
        mEdgeManager = edgeManager;
    }

    /**
     * When the seamless-recording preference is off, nothing starts and isRecording() stays false.
     */
    public void start()
    {
        if (PrefUtils.isSeamlessRecordingEnabled())
            startRecording();
    }

    public void stop()
    {
        stopRecording();
    }

    public boolean isRecording()
    {
        return mRecording;
    }

    /**
     * Detaches the input surface only while a recorder exists, then drops the references.
     */
    public void reset()
    {
        if (mRecorder != null) CameraCaptureManager.getInstance().removeOutputSurface(mInputSurface);
        mRecorder = null;
        mInputSurface = null;
        mEdgeProfile = null;
    }

    public EdgeProfile getEdgeProfile()
    {
        return mEdgeProfile;
    }

    /**
     * Stopping first finalizes the current file and queues its update and a rotation check; the
     * new file's insert is queued after them.
     */
    private void restart()
    {
        stop();
        start();
    }

    /**
     * Initialize MediaRecorder for Start Recording.
     */
    private void prepareMediaSource()
    {
        Log.i(TAG, "prepareMediaSource");
        Date date = new Date();
        // A null file means the edge directory could not be written; with no recorder created,
        // startRecording reads that as a failure.
        mEdgeVideoFile = mEdgeManager.createCaptureFile(date);

        if (mEdgeVideoFile == null)
            return;

        mRecorder = new MediaRecorder();

        // Set MediaRecorder parameter
        mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

        if (PrefUtils.isAudioEnabled())
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        // MediaRecorder needs this order: sources, then output format, then file, encoders and
        // sizes, with prepare() last.
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mEdgeVideoFile.getPath());
        mRecorder.setVideoEncodingBitRate(CamDevUtils.getBitRate());
        mRecorder.setVideoFrameRate(PrefUtils.getFps());

        Size videoSize = CamDevUtils.reso2Size(PrefUtils.getResolution());
        // In portrait the dimensions swap, so a 1280x720 setting records as 720x1280.
        if (CamDevUtils.isLandscape())
            mRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        else // width and height switched...
            mRecorder.setVideoSize(videoSize.getHeight(), videoSize.getWidth());

        mRecorder.setMaxDuration(getEdgeRecMaxDuration());
        mRecorder.setOnInfoListener((m, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
            {
                // Events from a recorder that has since been replaced are ignored.
                if (m == mRecorder)
                {
                    Log.i(TAG, "Rotate recording file by 10 minutes.");
                    restart();
                }
            }
        });

        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        if (PrefUtils.isAudioEnabled())
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try
        {
            mRecorder.prepare();
            // The profile exists only after prepare() succeeds, and it stores the same swapped
            // size the recorder was given.
            createEdgeProfile(CamDevUtils.isLandscape() ? videoSize
                    : new Size(videoSize.getHeight(), videoSize.getWidth()), date);
        }
        catch (Exception e)
        {
            // On failure mRecorder is null and no profile is created, which startRecording reads
            // as a failed start.
            mRecorder.release();
            mRecorder = null;
            Log.e(TAG, "Failed to initial MediaRecorder");
            e.printStackTrace();
        }
    }

    private void startRecording()
    {
        mRecording = true;
        mInputSurface = null;
        prepareMediaSource();

        if (mRecorder == null)
        {
            mRecording = false;
            return;
        }
        Log.i(TAG, "MediaRecorder start");

        try
        {
            // The surface can be handed to the capture pipeline only after start(). The profile is
            // saved last, while its status is RECORDING, so it is inserted.
            mRecorder.start();
            addSurfaceToCaptureManager();

            // WARNING: Begin to record, create the edge profile.
            saveEdgeProfile();
            Log.i(TAG, "start success");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Catch Exception while MediaRecorder start: "+e.getMessage());
            // The recorder and profile are dropped here, so a failed start leaves nothing for
            // stopRecording to finalize.
            mRecording = false;
            mRecorder.release();
            mRecorder = null;
            mEdgeProfile = null;
        }
    }

    private void stopRecording()
    {
        mRecording = false;

        if (mRecorder != null)
        {
            // The surface is detached first, so the capture pipeline stops feeding the recorder
            // before it is stopped.
            CameraCaptureManager.getInstance().removeOutputSurface(mInputSurface);
            Log.i(TAG, "MediaRecorder stop");
            try
            {
                // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded;
                // the error is only logged, and the file is still finalized as RECORDED.
                mRecorder.stop();
            }
            catch (Exception e)
            {
                Log.e(TAG, "EdgeRecorder stop failed: "+e.getMessage());
            }
            mRecorder.reset();
            mRecorder.release();
            // The reference is dropped even if stop threw.
            mRecorder = null;

            // The status change makes saveEdgeProfile update the row instead of inserting it.
            if (mEdgeProfile != null)
            {
                mEdgeProfile.status = EdgeProfile.EventStatus.API_EVENT_ST_RECORDED;
                saveEdgeProfile();
            }
        }

        Log.i(TAG, "MediaRecorder stop success");
        // Rotation is requested even when no recorder was running.
        mEdgeManager.rotateEdgeFile();
    }

    /**
     * Create the EdgeProfile for the new recording.
     */
    private void createEdgeProfile(Size size, Date date)
    {
        // fileSize and stopTime stay unset until saveEdgeProfile runs at stop.
        mEdgeProfile = new EdgeProfile();
        mEdgeProfile.status = EdgeProfile.EventStatus.API_EVENT_ST_RECORDING;
        mEdgeProfile.fileName = mEdgeVideoFile.getName();
        mEdgeProfile.videoWidth = size.getWidth();
        mEdgeProfile.videoHeight = size.getHeight();
        mEdgeProfile.startTime = date;

        Log.i(TAG, "createEdgeProfile: " + mEdgeProfile.fileName);
    }

    // Must called after mRecorder start
    private void addSurfaceToCaptureManager()
    {
        mInputSurface = mRecorder.getSurface();

        if (CamDevUtils.isNeedProcess())
            CameraCaptureManager.getInstance().setMediaRecorderSurface(mInputSurface);
        else
            CameraCaptureManager.getInstance().addOutputSurface(mInputSurface);
    }

    /**
     * The profile's status picks the action: RECORDING inserts a new row, and anything else stamps
     * stop time and file length, queues an update and drops the profile. The insert is queued
     * before the later update on the same handler, so the id is set by the time the update runs.
     */
    private void saveEdgeProfile() {
        Log.i(TAG, "saveEdgeProfile: " + mEdgeProfile.fileName);
        if (mEdgeProfile.isRecording()) {
            mEdgeManager.add(mEdgeProfile);
        } else {
            mEdgeProfile.stopTime = new Date();
            mEdgeProfile.fileSize = mEdgeVideoFile.length();
            mEdgeManager.update(mEdgeProfile);
            mEdgeProfile = null;
        }
    }

    private int getEdgeRecMaxDuration()
    {
        // The value is the maximum duration in milliseconds. One specific device model gets 60000
        // (one minute) and all others get ROTATE_DURATION (600000).
        return Build.MODEL.equals("BTV-W09") ? 60000 : ROTATE_DURATION;
    }
}
