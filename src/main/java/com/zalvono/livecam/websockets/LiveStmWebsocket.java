package com.zalvono.livecam.websockets;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.zalvono.livecam.net.WebAPI;
import com.zalvono.livecam.services.CameraService;
import com.zalvono.livecam.services.Recording;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.VideoFrameUtils;
import com.zalvono.svslib.core.model.LoginModel;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class LiveStmWebsocket {

    private static final String TAG = LiveStmWebsocket.class.getSimpleName();

    /**
     * Both callbacks run on the handler thread: onStmCreate after connect once the media info is
     * queued, and onStmClose at the start of every close run, even when no socket was open.
     */
    public interface WSLiveStmCallback {
        void onStmCreate();
        void onStmClose();
    }

    // WebSocket
    private HandlerThread mLiveStmThread;
    private WebSocket mLiveStmWS = null;
    private String mLiveStmDstSockName;
    private Handler mLiveStmHandler = null;

    // Live Stream
    private final LinkedList<ByteBuffer> mLiveStmByteBufList = new LinkedList<>();

    // Flags
    private boolean mBlDestroy = false;

    /**
     * Sum of the remaining bytes of the queued buffers: it rises on add, falls on poll and is
     * reset when a stream is created. Being static, it is shared by all instances.
     */
    private static volatile long sLiveStmDataTotalLen;
    /**
     * INIT means no stream, or a closed one. WAIT_FOR_I waits for the next key frame, START_ADD
     * queues samples, and STOP_ADD lets the backlog drain. Only the fact that the values differ
     * matters.
     */
    private static final int LIVE_STREAM_STATE_INIT = 1;
    private static final int LIVE_STREAM_STATE_START_ADD = 0;
    private static final int LIVE_STREAM_STATE_WAIT_FOR_I = 2;
    private static final int LIVE_STREAM_STATE_STOP_ADD = 3;
    /**
     * Read without the lock for checks; moves between states go through switchStmFrameState, which
     * applies a change only from the expected state.
     */
    private static volatile int sLiveStmFrameState = LIVE_STREAM_STATE_INIT;

    // Listener
    private WSLiveStmCallback mActionListener = null;

    public void setListener(WSLiveStmCallback callback) {
        mActionListener = callback;
    }

    public void clearListener() {
        mActionListener = null;
    }

    public void initial() {
        mLiveStmThread = new HandlerThread("LiveStream");
        mLiveStmThread.start();
        mLiveStmHandler = new Handler(mLiveStmThread.getLooper());
    }

    public void release() {
        // Posted before mBlDestroy is set, because postToHandler would drop it afterwards;
        // quitSafely still runs this already-due close.
        postToHandler(mRunCloseLiveStm);

        // Set handler to null to prevent called by mistake. ex: sending close twice
        mBlDestroy = true;

        if (null != mLiveStmHandler) {
            mLiveStmHandler = null;
        }

        if (mLiveStmThread != null) {
            mLiveStmThread.quitSafely();
            mLiveStmThread.interrupt();
            mLiveStmThread = null;
        }
    }

    public void createStm() {
        postToHandler(mRunCreateLiveStm);
    }

    public void closeStm() {
        postToHandler(mRunCloseLiveStm);
    }

    public void setStmDstSockName(String sockName) {
        mLiveStmDstSockName = sockName;
    }

    /**
     * size must equal frame.remaining(), or the put overflows the allocated buffer. Example: a
     * 1000-byte frame gets the 50-byte ASCII header, so 1050 bytes are queued and the backlog
     * rises by 1050.
     */
    public void writeVdoDataToStm(ByteBuffer frame, int size, Recording.SampleData sampleDataInfo) {
        long liveStreamDataTotalLen;
        // A snapshot of the backlog, used only for the pause decision below.
        synchronized (mLiveStmByteBufList) {
            liveStreamDataTotalLen = sLiveStmDataTotalLen;
        }

        // For some reason the client could not handle the live stream data
        // When too much data is queued, we stop to add new data at the next key frame
        // When the queue is almost drained, we will restart the stream
        if (sLiveStmFrameState == LIVE_STREAM_STATE_START_ADD) {
            if (CameraService.IGNORE_ADD_NEW_GOP_THRESHOLD <= liveStreamDataTotalLen) {
                if (VideoFrameUtils.isIFrame(frame)) {
                    Log.d(TAG, "Pause adding video data to LiveStreamByteBufList");
                    switchStmFrameState(LIVE_STREAM_STATE_START_ADD, LIVE_STREAM_STATE_STOP_ADD);
                }
            }
        }

        // Live stream is paused, wait for the key frame and resume it
        if (sLiveStmFrameState == LIVE_STREAM_STATE_WAIT_FOR_I) {
            // Resumes only at a key frame, so after a pause the receiver's video restarts at a
            // frame it can decode on its own.
            if (VideoFrameUtils.isIFrame(frame)) {
                Log.d(TAG, "Resume to add video data to LiveStreamByteBufList");

                switchStmFrameState(LIVE_STREAM_STATE_WAIT_FOR_I, LIVE_STREAM_STATE_START_ADD);

                int extraLen = 0;
                ByteBuffer extraData = null;

                // Copies the codec extra data under the SampleData lock, then rewinds the shared
                // buffer so its next reader again starts at position zero.
                synchronized (sampleDataInfo) {
                    if (sampleDataInfo.byteBuf != null) {
                        extraLen = sampleDataInfo.byteBuf.remaining();
                        extraData = ByteBuffer.allocate(extraLen);
                        extraData.put(sampleDataInfo.byteBuf);
                        extraData.flip();
                        sampleDataInfo.byteBuf.rewind();
                    }
                }

                // If we has extra config data, send it before the I frame
                if (extraLen > 0) {
                    // Append header to extra config data
                    String headerForStream = String.format(Locale.US, "Content-Type: video/h264\r\nContent-Length: %d\r\n\r\n", extraLen);
                    ByteBuffer byteDataForStream = ByteBuffer.allocate(headerForStream.length() + extraLen);
                    // The header is ASCII, so its character count equals its byte count and fits
                    // the allocated size.
                    byte[] headerData = headerForStream.getBytes();

                    byteDataForStream.put(headerData);
                    byteDataForStream.put(extraData);
                    byteDataForStream.flip();

                    synchronized (mLiveStmByteBufList) {
                        int dataLen = byteDataForStream.remaining();
                        Log.v(TAG, "Add video extra[" + dataLen + "] to LiveStreamByteBufList");
                        mLiveStmByteBufList.addLast(byteDataForStream);
                        sLiveStmDataTotalLen += dataLen;
                        // One post per queued buffer keeps posted writes and queued buffers
                        // paired.
                        postToHandler(mRunWriteData2LiveStm);
                    }
                }
            }
        }

        if (sLiveStmFrameState == LIVE_STREAM_STATE_START_ADD) {
            // Append header to frame
            String headerForStream = String.format(Locale.US, "Content-Type: video/h264\r\nContent-Length: %d\r\n\r\n", size);
            ByteBuffer byteDataForStream = ByteBuffer.allocate(headerForStream.length() + size);
            byte[] headerData = headerForStream.getBytes();

            byteDataForStream.put(headerData);
            byteDataForStream.put(frame);
            byteDataForStream.flip();

            synchronized (mLiveStmByteBufList) {
                int dataLen = byteDataForStream.remaining();
                Log.v(TAG, "Add video data[" + dataLen + "] to LiveStreamByteBufList");
                mLiveStmByteBufList.addLast(byteDataForStream);
                sLiveStmDataTotalLen += dataLen;
                postToHandler(mRunWriteData2LiveStm);
            }
        }
    }

    public void writeAdoDataToStm(ByteBuffer frame, int size) {
        // Example: a 200-byte AAC frame gets a 48-byte header, so 248 bytes are allocated.
        String headerForStream = String.format(Locale.US, "Content-Type: audio/aac\r\nContent-Length: %d\r\n\r\n", size);
        ByteBuffer byteDataForStream = ByteBuffer.allocate(headerForStream.length() + size);

        // We should only send audio data while video data is being added
        if (sLiveStmFrameState == LIVE_STREAM_STATE_START_ADD) {
            byteDataForStream.put(headerForStream.getBytes());
            byteDataForStream.put(frame);
            byteDataForStream.flip();
            Log.v(TAG, "MediaCodec add audio data[" + byteDataForStream.remaining() + "] to LiveStreamByteBufList");
            synchronized (mLiveStmByteBufList) {
                mLiveStmByteBufList.addLast(byteDataForStream);
                sLiveStmDataTotalLen += byteDataForStream.remaining();
                postToHandler(mRunWriteData2LiveStm);
            }
        }
    }

    /**
     * Returns "video-h264", or "video-h264/audio-aac" when the audio preference is on; it is read
     * each time a stream is created.
     */
    private String getMediaInfo() {
        String mediaInfo = "";

        mediaInfo += "video-h264";

        if (PrefUtils.isAudioEnabled()) {
            mediaInfo += "/audio-aac";
        }

        return mediaInfo;
    }

    private Runnable mRunWriteData2LiveStm = () -> {
        ByteBuffer byteBuf;
        synchronized (mLiveStmByteBufList) {
            byteBuf = mLiveStmByteBufList.pollFirst();
            // The backlog is reduced before the socket check, so the count still matches the queue
            // when the buffer is dropped for lack of a socket.
            sLiveStmDataTotalLen -= byteBuf.remaining();
        }
        byte[] buf = new byte[byteBuf.remaining()];

        // Once the queue is almost drained after a pause, wait for the next I frame to resume
        if (LIVE_STREAM_STATE_STOP_ADD == sLiveStmFrameState) {
            // Compares the backlog after this buffer has been removed, so draining down to
            // RESUME_ADD_NEW_GOP_THRESHOLD or below triggers the switch.
            if (CameraService.RESUME_ADD_NEW_GOP_THRESHOLD >= sLiveStmDataTotalLen) {
                Log.d(TAG, "Live stream resume to wait adding a I frame");
                switchStmFrameState(LIVE_STREAM_STATE_STOP_ADD, LIVE_STREAM_STATE_WAIT_FOR_I);
            }
        }

        if (mLiveStmWS == null) {
            Log.e(TAG, "Live stream ignore WriteData2LiveStream because LiveStreamWS is null");
            return;
        }

        byteBuf.get(buf);
        byteBuf.clear();

        // Only send image data when live stream thread is not stopped
        if (!mBlDestroy) {
            Log.v(TAG, "Live stream write data to websocket: " + buf.length);
            mLiveStmWS.sendBinary(buf);
        }
    };

    /**
     * Besides the event-style ws/wss URL and session Cookie, prepares the first message. Example:
     * with audio the info is 20 characters and its header 48, giving a 68-byte buffer.
     */
    private Runnable mRunCreateLiveStm = () -> {
        WebAPI webapi = WebAPI.getInstance();
        URL realURL = webapi.getRealURL();

        boolean isHttps = LoginModel.INSTANCE.isHttps();
        boolean verifyCer = LoginModel.INSTANCE.isVerifyCer();

        String protocol = isHttps ? "wss" : "ws";
        String cmd = "/ss_mobile_task/";
        String url = protocol + "://" + realURL.getHost() + ":" + realURL.getPort() + cmd + "?dstSockName=" + mLiveStmDstSockName;
        String header = "id=" + webapi.getSessionId();

        String mediaInfo = getMediaInfo();
        String headerForStream = String.format(Locale.US, "Content-Type: media-info\r\nContent-Length: %d\r\n\r\n", mediaInfo.length());

        ByteBuffer byteDataForStream = ByteBuffer.allocate(headerForStream.length() + mediaInfo.length());

        // A second createStm while a socket is still open does nothing.
        if (null != mLiveStmWS) {
            Log.e(TAG, "Ignore create new live stream because prev live stream is not close");
            return;
        }

        Log.d(TAG, "Create new live stream: " + url);
        try {
            // connect() blocks the handler thread for up to 5000 ms; when certificates are not
            // verified, any server chain is accepted and the host name check is skipped.
            WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(5000);
            if (!verifyCer) {
                factory.setSSLContext(NaiveSSLContext.getInstance("TLS"));
                factory.setVerifyHostname(false);
            } else {
                // the check that login set up: CA-trusted, or the fingerprint accepted for the host
                factory.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            }
            mLiveStmWS = factory.createSocket(url)
                    .addListener(this.mLiveStmWSAdapter)
                    .addProtocol("stream")
                    .addHeader("Cookie", header)
                    .connect();
        } catch (IOException e) {
            throw new RuntimeException("IOException while trying to RunCreateLiveStream", e);
        } catch (WebSocketException e) {
            // A failed handshake leaves mLiveStmWS null and the state unchanged, so a later
            // createStm can retry; IO and algorithm errors are rethrown unchecked.
            Log.e(TAG, "WebSocketException while trying to RunCreateLiveStream");
            return;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException while trying to RunCreateLiveStream", e);
        }

        // Send the media info for live stream
        byteDataForStream.put(headerForStream.getBytes());
        byteDataForStream.put(mediaInfo.getBytes());
        byteDataForStream.flip();
        // Clears stale buffers and every pending post, then queues the media info as the first
        // message and sets the backlog to its size, so the count matches the queue again.
        synchronized (mLiveStmByteBufList) {
            mLiveStmByteBufList.clear();
            mLiveStmHandler.removeCallbacksAndMessages(null);
            mLiveStmByteBufList.addLast(byteDataForStream);
            sLiveStmDataTotalLen = byteDataForStream.remaining();
            postToHandler(mRunWriteData2LiveStm);            // Start to send the media info
        }

        sLiveStmFrameState = LIVE_STREAM_STATE_WAIT_FOR_I;
        notifyStmCreate();
    };

    private Runnable mRunCloseLiveStm = () -> {
        // Notifies before the socket check, so listeners hear about every close run.
        notifyStmClose();
        synchronized (mLiveStmByteBufList) {
            // INIT makes both writers drop samples until the next create.
            sLiveStmFrameState = LIVE_STREAM_STATE_INIT;
        }

        if (mLiveStmWS == null) {
            Log.e(TAG, "Ignore close live stream because LiveStreamWS is null");
            return;
        }

        Log.d(TAG, "LiveStream send close");
        mLiveStmWS.sendClose();
        mLiveStmWS = null;
    };

    /**
     * These callbacks run on the WebSocket library's thread, not the handler thread.
     */
    private WebSocketAdapter mLiveStmWSAdapter = new WebSocketAdapter() {
        @Override
        public void onTextMessage(WebSocket websocket, String text) {
            Log.d(TAG, "LiveStream onTextMessage[" + text + "]");
        }

        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] data) {
            Log.d(TAG, "LiveStream onBinaryMessage[" + data.length + "]");
        }

        @Override
        public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {
            Log.d(TAG, "LiveStream onPingFrame");
            websocket.sendPong();
        }

        @Override
        public void onPongFrame(WebSocket websocket, WebSocketFrame frame) {
            Log.d(TAG, "LiveStream onPongFrame");
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                   WebSocketFrame clientCloseFrame, boolean closedByServer) {
            Log.i(TAG, "LiveStream onDisconnected");

            // Skips the post when a close already cleared the reference, as after closeStm's own
            // close frame leads to this disconnect.
            if (mLiveStmWS == null) {
                return;
            }

            postToHandler(mRunCloseLiveStm);
        }
    };

    private void notifyStmCreate() {
        if (null != mActionListener) {
            mActionListener.onStmCreate();
        }
    }

    private void notifyStmClose() {
        if (null != mActionListener) {
            mActionListener.onStmClose();
        }
    }

    /**
     * A compare-and-set under the list lock: if another thread has already changed the state, for
     * example a close setting INIT, the switch is skipped.
     */
    private void switchStmFrameState(int from, int to) {
        synchronized (mLiveStmByteBufList) {
            if (sLiveStmFrameState == from) {
                sLiveStmFrameState = to;
            }
        }
    }

    /**
     * Drops the post after release and before initial.
     */
    private void postToHandler(Runnable runnable) {
        if (!mBlDestroy && (null != mLiveStmHandler)) {
            mLiveStmHandler.post(runnable);
        }
    }

}
