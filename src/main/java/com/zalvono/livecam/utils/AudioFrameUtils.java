/*
 * Holds the mono 16-bit PCM capture settings and the AAC-LC encoder settings used by the audio
 * path. addADTS wraps one raw AAC frame in a 7-byte ADTS header so the frame can stand on its own
 * as ADTS data. It copies the payload in after the header and returns a new buffer, flipped so it
 * is ready to read.
 */
package com.zalvono.livecam.utils;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioFrameUtils {

    public static final int CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    public static final int SAMPLE_RATE = 44100;
    public static final int AAC_BIT_RATE = 128000;
    public static final byte AAC_CHANNEL_COUNT = 1;
    public static final int AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    public static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final String AAC_MIME = "audio/mp4a-latm";    //advanced audio codec

    private static final int ADTS_HEADER_SIZE = 7;
    private static final byte ADTS_PROFILE = 2;
    private static final byte ADTS_FREQ_IDX = 4;
    // 44100 : 4
    // 22050 : 7

    public static ByteBuffer addADTS(ByteBuffer aac) {
        if (aac == null || aac.remaining() == 0) {
            return null;
        }

        // The 13-bit frame length counts the header plus the payload. For a 100-byte frame it is
        // 107: byte 4 gets 0 in its low bits, byte 5 gets 107>>3 = 0x0D, and byte 6 gets
        // (107<<5)&0xE0 = 0x60 plus 31, which is 0x7F.
        int adtsFrameLength = ADTS_HEADER_SIZE + aac.remaining();
        ByteBuffer adts = ByteBuffer.allocate(adtsFrameLength);
        adts.put((byte)0xFF);   //11111111 syncword
        adts.put((byte)0xF9);   //1111 1 00 1
        // Profile 2 minus 1 shifted by 6 gives 0x40, index 4 shifted by 2 gives 0x10, and one
        // channel shifted right by 2 adds 0, so this byte is 0x50.
        adts.put((byte)(((ADTS_PROFILE - 1) << 6) + (ADTS_FREQ_IDX << 2) + (AAC_CHANNEL_COUNT >> 2))); //channel_conf0
        adts.put((byte)(((AAC_CHANNEL_COUNT & 3) << 6) + (adtsFrameLength >> 11 & 3)));  //channel_conf1 + frame_length1
        adts.put((byte)((adtsFrameLength >> 3) & 0xFF));    //frame_length2
        adts.put((byte)(((adtsFrameLength << 5) & 0xE0) + 31)); //frame_length3 + adts_buffer_fullness1
        adts.put((byte)0xFC);   //adts_buffer_fullness2

        // Copies the remaining payload and moves the caller's buffer position up to its limit.
        adts.put(aac);
        ((Buffer) adts).flip();

        return adts;
    }

}
