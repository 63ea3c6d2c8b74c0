/*
 * Registers simulated hardware with Robolectric's shadows for the running test. The camera manager
 * gets two cameras whose characteristics come from camera(). Every H.264 and AAC encoder and every
 * AAC and G.711 decoder shares one codec that copies its input into its output. External storage
 * is marked mounted and given block counts, and each AudioRecord gets a source whose reads are
 * paced by record(). Launcher calls install before the app is launched, so the app finds this
 * hardware on its first query.
 */
package com.zalvono.livecam;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Range;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The phone's hardware for Robolectric's own camera, codec and microphone: a back and a front
 * camera with the resolutions and frame rates the app offers, H.264 and AAC encoders and AAC and
 * G.711 decoders that hand their input on as output, a microphone that records silence in real
 * time, and mounted storage of 32 GB with 16 GB free.
 */
public class Device {
    public static void install() {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        // Camera ids "0" and "1": only the back camera reports a flash.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, false));
        // Input and output buffers are 64 KiB each, and the lambda copies each input buffer into
        // the output unchanged, so every codec registered below emits exactly what it is fed.
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passThrough);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_G711_MLAW, passThrough);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs counts 4096-byte blocks: 8<<20 = 8,388,608 blocks is 32 GiB in total, and
        // 4<<20 = 4,194,304 blocks is 16 GiB, given as both free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8 << 20, 4 << 20, 4 << 20);
        // Both read variants leave the caller's buffer as it is and report the full requested size
        // as read, after the pacing delay.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return record(record, sizeInBytes);
            }

            @Override
            public int readInDirectBuffer(java.nio.ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                return record(record, sizeInBytes);
            }
        });
    }

    /** Silence, as fast as the microphone records it. */
    private static int record(AudioRecord record, int sizeInBytes) {
        try {
            // Delay is bytes divided by the byte rate at two bytes per sample, e.g. 3200 bytes
            // mono at 16000 Hz gives 1000*3200/(2*1*16000) = 100 ms; integer division truncates.
            Thread.sleep(1000L * sizeInBytes / (2L * record.getChannelCount() * record.getSampleRate()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the read still reports the full size.
            Thread.currentThread().interrupt();
        }
        return sizeInBytes;
    }

    private static CameraCharacteristics camera(int facing, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // One fixed 15 fps range, one variable 7–30 range and one fixed 30 fps range.
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 15), new Range<>(7, 30), new Range<>(30, 30)});
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        // Each of the three sizes is offered in both the PRIVATE format (used for surfaces) and
        // YUV_420_888.
        for (Size size : new Size[] {new Size(640, 480), new Size(1280, 720), new Size(1920, 1080)}) {
            map.addOutputSize(ImageFormat.PRIVATE, size);
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return characteristics;
    }
}
