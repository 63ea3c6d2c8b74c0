package com.zalvono.livecam;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The phone's MediaRecorder (robolectric.properties names it for every test and the start):
 * Robolectric's, which writes nothing, and the file it was told to record to, as a phone's
 * recorder would write it (4 KB).
 */
@Implements(MediaRecorder.class)
public class DeviceRecorder extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void start() {
        super.start();
        try {
            Files.write(Path.of(getOutputPath()), new byte[4096]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
