/*
 * Recording.SampleData is a plain mutable holder LiveVideo shares across callbacks: a buffer,
 * MediaCodec.BufferInfo, bVdo and sampleTimeMs.
 */
package com.zalvono.livecam.services;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class Recording {
    public static class SampleData {
        public ByteBuffer                       byteBuf;
        public MediaCodec.BufferInfo            bufInfo;
        public boolean                          bVdo;
        public long                             sampleTimeMs;
    }
}
