package com.zalvono.livecam.utils;

import android.media.MediaCodec;

import com.zalvono.livecam.services.Recording;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Utils for Recording
 */

public class RecordingUtils {

    /**
     * Copies from the source's position to its limit into a new heap buffer, which advances the
     * source position to its limit. sampleTimeMs is wall-clock time at copy, not the PTS.
     */
    public static void updateSampleData(Recording.SampleData sampleData, boolean isVideo, ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        MediaCodec.BufferInfo recBufferInfo = new MediaCodec.BufferInfo();
        int bufferSize = byteBuffer.remaining();
        //produces a deep copy for a media codec input buffer
        ByteBuffer cloneByteBuffer = ByteBuffer.allocate(bufferSize);
        Date cloneDate = new Date();
        cloneByteBuffer.put(byteBuffer);
        ((Buffer) cloneByteBuffer).flip();//because we changed 'position' while we put data in.
        // Offset 0 because the copy starts at index 0 after flip.
        recBufferInfo.set(0, bufferSize, bufferInfo.presentationTimeUs, bufferInfo.flags);

        sampleData.bVdo = isVideo;
        sampleData.sampleTimeMs = cloneDate.getTime();
        sampleData.byteBuf = cloneByteBuffer;
        sampleData.bufInfo = recBufferInfo;
    }

}
