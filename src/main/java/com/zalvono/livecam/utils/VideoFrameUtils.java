/*
 * Classifies H.264 Annex B frames by the NAL unit type, which sits in the low five bits of the
 * byte after a four-byte start code. Each method reads relative to the buffer position without
 * moving it.
 */
package com.zalvono.livecam.utils;

import java.nio.ByteBuffer;

public class VideoFrameUtils {

    public static boolean isIFrame(ByteBuffer byteBuffer) {
        boolean isIframe = false;
        try {
            // Type 5 (IDR slice) or 7 (SPS) counts as a key frame. The start code is not checked,
            // and a buffer too short for this read throws and yields false.
            int frameType = byteBuffer.get(byteBuffer.position() + 4) & 0x1f;
            if ((frameType == 5) || (frameType == 7)) {
                isIframe = true;
            }
        } catch (Exception e) {

        }
        return isIframe;
    }

    public static boolean isSPS(ByteBuffer byteBuffer) {
        int position = byteBuffer.position();

        // Needs the 00 00 00 01 start code plus one header byte; isPPS below runs the same check
        // for type 8.
        if (byteBuffer.remaining() < 5) {
            return false;
        }

        if ((byteBuffer.get(position + 0) == (byte) 0x00) &&
                (byteBuffer.get(position + 1) == (byte) 0x00) &&
                (byteBuffer.get(position + 2) == (byte) 0x00) &&
                (byteBuffer.get(position + 3) == (byte) 0x01)) {
            if ((byteBuffer.get(position + 4) & 0x1f) == 7) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPPS(ByteBuffer byteBuffer) {
        int position = byteBuffer.position();

        if (byteBuffer.remaining() < 5) {
            return false;
        }

        if ((byteBuffer.get(position + 0) == (byte) 0x00) &&
                (byteBuffer.get(position + 1) == (byte) 0x00) &&
                (byteBuffer.get(position + 2) == (byte) 0x00) &&
                (byteBuffer.get(position + 3) == (byte) 0x01)) {
            if ((byteBuffer.get(position + 4) & 0x1f) == 8) {
                return true;
            }
        }
        return false;
    }
}
