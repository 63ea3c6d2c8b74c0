/*
 * Streams motion events as text messages over a WebSocket. initial() starts a dedicated
 * HandlerThread, and socket creation, writes and closing each run as a Runnable posted to its
 * Handler, so these steps run one at a time on that thread. Once a socket connects, a motion
 * listener is registered; each callback formats a message, queues it in mEventStrList and posts
 * one write that sends the oldest queued message. closeStm or a server disconnect unregisters the
 * listener and sends a close frame. setStmDstSockName must be called before createStm, because the
 * URL is read when the create runnable runs.
 */
package com.zalvono.livecam.websockets;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.zalvono.livecam.motiondet.MotionDetector;
import com.zalvono.livecam.net.WebAPI;
import com.zalvono.svslib.core.model.LoginModel;

import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class EventStmWebsocket {

    private static final String TAG = EventStmWebsocket.class.getSimpleName();

    // WebSocket
    private HandlerThread mEvtStmThread;
    private WebSocket mEvtStmWS = null;
    private String mEvtStmDstSockName;
    private Handler mEvtStmHandler = null;

    // Event Stream
    private LinkedList<String> mEventStrList = new LinkedList<>();
    /**
     * Created once and then reused, so the same instance is passed to both addMotionDataListener
     * and removeMotionDataListener.
     */
    private MotionDetector.MotionDataListener mMotionDataListener = null;

    // Flags
    private boolean mBlDestroy = false;

    /**
     * Must run before createStm, closeStm or any motion callback, because postToHandler uses
     * mEvtStmHandler without a null check.
     */
    public void initial() {
        mEvtStmThread = new HandlerThread("EventStream");
        mEvtStmThread.start();
        mEvtStmHandler = new Handler(mEvtStmThread.getLooper());
    }

    public void release() {
        // Unregisters on the caller's thread, so no new messages are queued while the posted close
        // waits to run.
        MotionDetector.getInstance().removeMotionDataListener(getMotionDataListener());

        // Posted before mBlDestroy is set, because postToHandler would drop it afterwards;
        // quitSafely below still lets this already-due message run.
        postToHandler(mRunCloseEvtStm);

        // Set handler to null to prevent called by mistake. ex: sending close twice
        mBlDestroy = true;

        if (null != mEvtStmHandler) {
            mEvtStmHandler = null;
        }

        if (mEvtStmThread != null) {
            mEvtStmThread.quitSafely();
            mEvtStmThread.interrupt();
            mEvtStmThread = null;
        }
    }

    public void createStm() {
        postToHandler(mRunCreateEvtStm);
    }

    public void closeStm() {
        postToHandler(mRunCloseEvtStm);
    }

    public void setStmDstSockName(String sockName) {
        mEvtStmDstSockName = sockName;
    }

    /**
     * Each listener callback queues one string and posts one write, so strings and writes pair up.
     * If no socket is open, the polled string is dropped.
     */
    private Runnable mRunWriteData2EvtStm = () -> {
        String evtStr;
        synchronized (mEventStrList) {
            evtStr = mEventStrList.pollFirst();
        }

        if(mEvtStmWS == null) {
            Log.e(TAG, "Ignore WriteData2Commu because mCommuWS is null");
            return;
        }

        // Only send motion data when motion thread is not stopped
        if (!mBlDestroy && (evtStr != null)) {
            mEvtStmWS.sendText(evtStr);
        }
    };

    /**
     * Builds a ws or wss URL from the WebAPI host and port plus the destination socket name, and
     * sends the session id as a Cookie header of the form id=<session>.
     */
    private Runnable mRunCreateEvtStm = () -> {
        WebAPI webapi = WebAPI.getInstance();
        URL realURL = webapi.getRealURL();

        boolean isHttps = LoginModel.INSTANCE.isHttps();
        boolean verifyCer = LoginModel.INSTANCE.isVerifyCer();

        String protocol = isHttps ? "wss" : "ws";
        String cmd = "/ss_mobile_task/";
        String url = protocol + "://" + realURL.getHost() + ":" + realURL.getPort() + cmd + "?dstSockName=" + mEvtStmDstSockName;
        String header = "id=" + webapi.getSessionId();


        // A second createStm while a socket is still open does nothing.
        if (null != mEvtStmWS) {
            Log.e(TAG, "Ignore create new live stream because prev live stream is not close");
            return;
        }

        Log.d(TAG, "Create new event stream: " + url);
        try {
            // connect() below blocks the handler thread for up to 5000 ms, so writes and closes
            // posted meanwhile wait behind it.
            WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(5000);
            // When LoginModel says certificates are not verified, the socket uses a context that
            // accepts any server chain and skips the host name check.
            if (!verifyCer) {
                factory.setSSLContext(NaiveSSLContext.getInstance("TLS"));
                factory.setVerifyHostname(false);
            } else {
                // the check that login set up: CA-trusted, or the fingerprint accepted for the host
                factory.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            }

            // The listener is attached before connect so that ping and disconnect events from the
            // new socket are observed.
            mEvtStmWS = factory.createSocket(url)
                        .addListener(this.mEvtStmWSAdapter)
                          .addProtocol("stream")
                          .addHeader("Cookie", header)
                          .connect();
        } catch (IOException e) {
            throw new RuntimeException("IOException while trying to RunCreateEventStream", e);
        } catch (WebSocketException e) {
            // A failed handshake leaves mEvtStmWS null and the listener unregistered, so a later
            // createStm can retry; IO and algorithm errors are instead rethrown unchecked on the
            // handler thread.
            Log.e(TAG, "WebSocketException while trying to RunCreateEventStream");
            return;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException while trying to RunCreateEventStream", e);
        }

        // Drops messages queued before this socket existed and every pending post on this handler,
        // so queued strings and posted writes both start from zero.
        synchronized (mEventStrList) {
            mEventStrList.clear();
            mEvtStmHandler.removeCallbacksAndMessages(null);
        }

        // Registered only after a successful connect, so motion messages are produced only while a
        // socket exists.
        MotionDetector.getInstance().addMotionDataListener(getMotionDataListener());
    };

    /**
     * Returns early when no socket is open, so a close posted by both closeStm and onDisconnected
     * acts only once.
     */
    private Runnable mRunCloseEvtStm = () -> {
        if (mEvtStmWS == null) {
            Log.e(TAG, "Ignore close event because EvtStmWS is null");
            return;
        }

        MotionDetector.getInstance().removeMotionDataListener(getMotionDataListener());

        mEvtStmWS.sendClose();
        // Clearing the reference lets a later createStm open a new socket; writes still queued
        // then hit the null check and drop their strings.
        mEvtStmWS = null;
    };

    private WebSocketAdapter mEvtStmWSAdapter = new WebSocketAdapter() {
        @Override
        public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            Log.d(TAG, "EvtStream onPingFrame");
            // Replies to each ping with a pong through the current socket reference.
            mEvtStmWS.sendPong();
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                   WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            Log.i(TAG, "EvtStream onDisconnected");

            // Teardown goes through the handler so the reference is cleared on the same thread as
            // create and write; the post is ignored after release.
            postToHandler(mRunCloseEvtStm);
        }
    };

    private MotionDetector.MotionDataListener getMotionDataListener() {
        if (mMotionDataListener == null) {
            mMotionDataListener = (isTrigger, level) -> {
                // Example: a trigger at level 42 gives "IsTrig:1 Level:42\r\n", 19 characters, so
                // the header carries Content-Length: 19.
                String motionData = String.format(Locale.US, "IsTrig:%d Level:%d\r\n", isTrigger ? 1 : 0, level);
                String motionStr = String.format(Locale.US, "Content-Type: motion\r\nContent-Length: %d\r\n\r\n", motionData.length());
                motionStr += motionData;

                synchronized (mEventStrList) {
                    mEventStrList.addLast(motionStr);
                }

                postToHandler(mRunWriteData2EvtStm);
            };
        }
        return mMotionDataListener;
    }

    /**
     * Silently drops the runnable once release has run.
     */
    private void postToHandler(Runnable runnable) {
        if (!mBlDestroy) {
            mEvtStmHandler.post(runnable);
        }
    }
}
