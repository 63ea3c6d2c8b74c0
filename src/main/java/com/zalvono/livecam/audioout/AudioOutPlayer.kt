/*
 * Decodes base64 G.711 mu-law audio chunks with a MediaCodec decoder and plays the 16-bit PCM
 * output at 8000 Hz through a streaming AudioTrack. Callers' writes feed the decoder's input queue
 * on the caller's thread, while a dedicated thread drains decoded output into the track. Call play
 * once before writing, because it starts the codec and the drain thread. Release interrupts that
 * thread, which then stops and frees both the track and the codec itself.
 */
package com.zalvono.livecam.audioout

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Base64

import java.io.IOException
import java.nio.ByteBuffer

/**
 * Audio output
 */
class AudioOutPlayer {

    private val audioTrack by lazy {
        createAudioTrack()
    }

    private val mediaCodec by lazy {
        MediaCodec.createDecoderByType(CODEC)
    }
    private val bufferInfo = MediaCodec.BufferInfo()

    // Queue pulling thread, getting audio from queue and play it
    private val dequeThread = Thread {
        // Each pass waits at most 10 ms for decoded output, so the interrupt flag is checked often
        // and release takes effect promptly.
        while (!Thread.interrupted()) {
            drain()?.also {
                if (it.remaining() > 0) {
                    audioTrack.write(it, it.remaining(), AudioTrack.WRITE_BLOCKING)
                }
            }
        }
        // Cleanup runs here, after the loop, so the codec is not released while drain is still
        // using it on this thread.
        audioTrack.stop()
        audioTrack.release()
        mediaCodec.stop()
        mediaCodec.release()
    }

    fun play() {
        audioTrack.play()
        openMediaCodec()
    }

    fun write(data: String, size: Int) {
        Base64.decode(data, Base64.DEFAULT).also { decode(it, size) }
    }

    fun release() {
        dequeThread.interrupt()
    }

    private fun createAudioTrack() = AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, CHANNELS, BITS, AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNELS, BITS), AudioTrack.MODE_STREAM)

    private fun openMediaCodec() {
        try {
            val audioFormat = MediaFormat.createAudioFormat(CODEC, SAMPLE_RATE, BITS)
            audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, CHANNELS)

            mediaCodec.configure(audioFormat, null, null, 0)
            mediaCodec.start()
        } catch (e: IOException) {
            throw RuntimeException("IOException while trying to createDecoderByType", e)
        }

        // Start the queue pulling process to play the decoded audio
        dequeThread.start()
    }

    //Decode the byte array and queue to buffer
    private fun decode(byteArray: ByteArray, size: Int) {
        val index = mediaCodec.dequeueInputBuffer(BUFFER_QUERY_TIMEOUT_US.toLong())
        mediaCodec.getInputBuffer(index)?.also { input ->
            input.put(byteArray)

            // Only the first size bytes are queued, with a zero timestamp and no flags.
            mediaCodec.queueInputBuffer(index, 0, size, 0, 0)
        }
    }

    // Pop buffer and return. It should be accessed in queue thread only
    private fun drain(): ByteBuffer? = try {
        val index = mediaCodec.dequeueOutputBuffer(bufferInfo, BUFFER_QUERY_TIMEOUT_US.toLong())
        when {
            index >= 0 -> {
                mediaCodec.getOutputBuffer(index)?.let {
                    // Copies the output into a new buffer so the codec's buffer can be returned at
                    // once, and flip makes the copy readable from position 0.
                    ByteBuffer.allocate(it.remaining()).also { dst -> dst.put(it);dst.flip() }.also {
                        mediaCodec.releaseOutputBuffer(index, false)
                    }
                }
            }
            else -> null
        }
    } catch (e: IllegalStateException) {
        null
    }


    companion object {
        // Audio format we are using
        private const val CODEC = MediaFormat.MIMETYPE_AUDIO_G711_MLAW
        private const val SAMPLE_RATE = 8000
        private const val CHANNELS = AudioFormat.CHANNEL_OUT_STEREO
        private const val BITS = AudioFormat.ENCODING_PCM_16BIT

        private const val BUFFER_QUERY_TIMEOUT_US = 10 * 1000
    }
}
