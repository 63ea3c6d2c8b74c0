/*
 * Keeps a single WebSocket "communication" channel open to the server, over which the server asks
 * this device to start or stop live and event streams, switch the LED or audio output, update
 * privileges, or unpair. All socket setup, sending and re-login timing run in order on one
 * background HandlerThread through post and postDelayed, while outgoing JSON strings wait in
 * mBufferList until sendData sends them one per posted task. After connecting, a "connect" message
 * goes out first; a successful connectResp starts a keep-alive timer, and a missed keepAliveResp,
 * a dropped socket or a failed connect leads to doReLoginTask, which logs in again and calls
 * create on success. Connection-state listeners are called on the main thread, and stream requests
 * go to the single WSCommuCallback set with setListener.
 */
package com.zalvono.livecam.websockets;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import com.zalvono.lib.util.SynoURL;
import com.zalvono.livecam.R;
import com.zalvono.livecam.audioout.AudioOutManager;
import com.zalvono.livecam.exceptions.ErrorCodeException;
import com.zalvono.livecam.fragment.CameraFragment;
import com.zalvono.livecam.misc.Common;
import com.zalvono.livecam.models.CameraCaptureManager;
import com.zalvono.livecam.models.LoginManager;
import com.zalvono.livecam.net.WebAPI;
import com.zalvono.livecam.recording.RecordingFragment;
import com.zalvono.livecam.recording.RecordingListViewController;
import com.zalvono.livecam.snapshot.SnapshotFragment;
import com.zalvono.livecam.snapshot.SnapshotListViewController;
import com.zalvono.livecam.statusbar.StatusBarController;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.svslib.core.model.LoginModel;
import com.zalvono.sylib.history.HistoryRecord;

import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton: obtain it with getInstance, call setListener and create to connect, and
 * call release to tear it down, after which getInstance builds a fresh instance with a new thread
 * and timer.
 */
public class CommuWebsocket {
	private static final String TAG = CommuWebsocket.class.getSimpleName();
	
	/**
	 * Both the keep-alive period and the reply deadline: a keepAlive sent on one tick must be
	 * answered before the next tick, 3000 ms later.
	 */
	private static final int KEEP_ALIVE_MS = 3000;
	
	public interface ConnectionChangeListener {
		void onChange(WebSocketState state);
	}

	/**
	 * The start-stream handlers receive the partly built reply (with type and token already set),
	 * not the incoming message, and their return value is the JSON sent back; exceptions they
	 * throw leave onTextMessage.
	 */
	public interface WSCommuCallback {
		public void onDetectConnectSuccess();
		public void onDetectConnectLost();
		public JSONObject handleStartLiveStream(JSONObject json, String dstSockName) throws Exception;
		public JSONObject handleStartEventStream(JSONObject json, String dstSockName) throws Exception;
		public void onStopLiveStream();
		public void onStopEventStream();
	}

	/**
	 * Volatile so the double-checked locking in getInstance sees a fully constructed instance.
	 */
	private static volatile CommuWebsocket mInstance = null;
	private final HashSet<ConnectionChangeListener> mConnectionChangeListeners = new HashSet<>();

	private WebSocket mWebSocket = null;
	/**
	 * Main-looper handler, so ConnectionChangeListener callbacks always run on the UI thread.
	 */
	private Handler mNotifyConnectionChangedHandler = new Handler(Looper.getMainLooper());
	/**
	 * Handler for the "Communication" thread; connecting, sending, disconnecting in close and
	 * delayed re-login all run here one after another.
	 */
	private Handler mHandler;
	/**
	 * FIFO of serialized JSON messages; guarded by synchronizing on the list because the socket
	 * callback thread, the timer thread and the handler thread all use it.
	 */
	private final LinkedList<String> mBufferList = new LinkedList<>();
	/**
	 * True once the previous keepAlive was answered; cleared when a keepAlive is queued.
	 */
	private boolean mAcceptAliveResponse = true;
	private TimerTask mTaskKeepAlive = null;
	private WSCommuCallback mActionListener = null;
	/**
	 * Set by release; once true, post and postDelayed drop new tasks and sendData stops writing.
	 */
	private boolean mBlDestroy = false;
	private AlertDialog mLogoutDialog = null;
	private Timer mTimer = new Timer(true);
	private HandlerThread mThread = new HandlerThread("Communication");

	private CommuWebsocket() {
		// The thread must be started before getLooper can return its looper for the handler.
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	public static CommuWebsocket getInstance() {
		if (mInstance == null) {
			synchronized(WebAPI.class) {
				if(mInstance == null) {
					mInstance = new CommuWebsocket();
				}
			}
		}
		return mInstance;
	}

	public boolean isConnected() {
		return mWebSocket != null && mWebSocket.getState() == WebSocketState.OPEN;
	}

	public void addConnectionChangeListener(ConnectionChangeListener l) {
		if (l != null) {
			mConnectionChangeListeners.add(l);
		}
	}

	public void removeConnectionChangeListener(ConnectionChangeListener l) {
		mConnectionChangeListeners.remove(l);
	}
	
	public void setListener(WSCommuCallback listener) {
		this.mActionListener = listener;
	}
	
	private void clearListener() {
		mActionListener = null;
		mConnectionChangeListeners.clear();
	}
	
	/**
	 * Order matters: the timer is cancelled so no keep-alive tick fires, the socket is closed on
	 * the caller's thread, and mBlDestroy is set before mHandler is cleared so postDelayed never
	 * reaches the null handler. Quitting the thread discards tasks still queued on it.
	 */
	public void release() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		closeImmediately();
		
		mBlDestroy = true;
		
		if (mHandler != null) {
			mHandler = null;
		}
		if (mThread != null) {
			mThread.quit();
			mThread.interrupt();
			mThread = null;
		}
		
		LoginManager.getInstance().cancel();
		
		mInstance = null;
		
		clearListener();
	}
	
	public void create() {
		post(() -> {
			WebAPI webAPI = WebAPI.getInstance();
			URL url = webAPI.getRealURL();
			boolean isHttps = LoginModel.INSTANCE.isHttps();
			boolean verifyCer = LoginModel.INSTANCE.isVerifyCer();
			String sock;
			sock = isHttps ? "wss" : "ws";
			sock += "://";
			sock += url.getHost();
			sock += ":";
			sock += url.getPort();
			sock += "/ss_mobile_task/";

			// The session id is sent as the "id" cookie so the socket joins the logged-in session.
			final String cookieStr = "id=" + webAPI.getSessionId();
			final JSONObject obj = getConnectionMessage();

			// Only one socket may exist at a time; a create while a previous socket is still open
			// or connecting is dropped.
			if (mWebSocket != null) {
				Log.e(TAG, "Ignore create new commu because prev commu is not close");
				// Avoid multi commu at the same time
				return;
			}
			
			Log.d(TAG, "Create new commu: " + sock);
			
			try {
				// connect() below is synchronous, so the communication thread blocks for up to
				// 5000 ms while connecting.
				WebSocketFactory webSocketFactory = new WebSocketFactory().setConnectionTimeout(5000);
				if (!verifyCer) {																		// TRUE : not check cer , FALSE : check cer
					webSocketFactory.setSSLContext(NaiveSSLContext.getInstance("TLS"));
					webSocketFactory.setVerifyHostname(false);
				} else {
					// the check that login set up: CA-trusted, or the fingerprint accepted for the host
					webSocketFactory.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
				}
				
				mWebSocket = webSocketFactory.createSocket(sock);
				mWebSocket.addListener(getWebSocketAdapter())
						.addProtocol("communication")
						.addHeader("Cookie", cookieStr)
						.connect();
			} catch (Exception e) {
				// On failure, the field is cleared so a later create can proceed, callers are told
				// the connection is lost, and a new login is scheduled after Common.RECONNECT_MS.
				Log.e(TAG, "Fail to create socket", e);
				mWebSocket = null;
				handleConnectLost();
				doReLoginTask(Common.RECONNECT_MS);
				return;
			}
			
			// Clearing drops messages left from an earlier connection, so the connect message is
			// the first thing sent on the new socket.
			synchronized (mBufferList) {
				mBufferList.clear();
				mBufferList.addLast(obj.toString());
				sendData();
			}
		});
	}

	/**
	 * The keep-alive task is cancelled at once, but the disconnect is posted, so it runs after
	 * sends already queued on the communication thread.
	 */
	public void close() {
		if(mTaskKeepAlive != null)
			mTaskKeepAlive.cancel();

		post(() -> {
			if (mWebSocket == null) {
				return;
			}

			mWebSocket.disconnect();

			mWebSocket = null;
		});
	}

	/**
	 * Runs on the caller's thread; used by release and by the keep-alive timeout. It clears
	 * mWebSocket, and onDisconnected returns early whenever it finds that field null.
	 */
	private void closeImmediately() {
		if(mTaskKeepAlive != null)
			mTaskKeepAlive.cancel();

		if (mWebSocket == null) {
			return;
		}

		mWebSocket.disconnect();

		mWebSocket = null;
	}

	private WebSocketAdapter getWebSocketAdapter() {
		return new WebSocketAdapter() {
			@Override
			public void onStateChanged(WebSocket websocket, WebSocketState newState) {
				Log.d(TAG, "Network status changed: " + newState);
				notifyConnectionChange(newState);
			}

			@Override
			public void onTextMessage(WebSocket websocket, String text) throws Exception {
				Log.v(TAG, "Communication onTextMessage[" + text + "]");

				// A message without "type" makes getString throw, which leaves this callback
				// without a reply.
				JSONObject obj = new JSONObject(text);
				JSONObject ret = new JSONObject();
				String msgType = obj.getString("type");

				// Messages that arrive after release or close are ignored.
				if (mHandler == null || mWebSocket == null) {
					return;
				}

				// Types containing "Resp" are answers to this side's messages and get no reply;
				// every other type is a request whose reply is queued below.
				if(msgType.contains("Resp")) {

					if (msgType.equals("connectResp")) {
						boolean success = obj.getBoolean("success");
						if(success) {
							handleConnectSuccess();
						} else {
							String errMsg = obj.getString("errorMsg");
							Log.e(TAG, "Communication connect failed: " + errMsg);
							handleConnectFailed();
						}
					} else if (msgType.equals("keepAliveResp")) {
						mAcceptAliveResponse = true;
					}
				} else {
					// The token, when present, is echoed so the server can match the reply to its
					// request.
					int token = -1;
					if(obj.has("token")) {
						token = obj.getInt("token");
						ret.put("token", token);
					}

					switch (msgType) {
						// For example
						// {"type":"startStream","token":7,"path":"live","dstSockName":"s"} builds
						// {"token":7,"type":"startStreamResp"}, passes it with "s" to
						// handleStartLiveStream, and sends back whatever that returns.
						case "startStream":
							ret.put("type", "startStreamResp");
							String path = obj.getString("path");
							switch (path) {
								case "live":
									ret = handleStartLiveStm(obj, ret);
									break;
								case "event":
									ret = handleStartEvtStm(obj, ret);
									break;
								default:
									ret.put("success", false);
									ret.put("errorMsg", "No specify stream type(path)");
									break;
							}
							break;
						case "stopStream":
							ret.put("type", "stopStreamResp");
							path = obj.getString("path");
							switch (path) {
								case "live":
									ret = handleStopLiveStm(ret);
									break;
								case "event":
									ret = handleStopEvtStm(ret);
									break;
								default:
									ret.put("success", false);
									ret.put("errorMsg", "No specify stream type(path)");
									break;
							}
							break;
						// These cases and any unknown type set no "type" field, so the reply holds
						// only the token, or is "{}" when none was sent.
						case "unpairCamera":
							handleUnpair();
							break;
						case "restrictConnect":
							handleRestrictConnect();
							break;
						case "enableLed":
							handleEnableLed(obj);
							break;
						case "enableAudioOut":
							handleEnableAudioOut(obj);
							break;
						case "sendAudioOut":
							handleSendAudioOut(obj);
							break;
						case "privUpdated":
							handlePrivUpdated(obj);
							break;
					}

					// The reply is queued under the lock, and sendData is called after the lock is
					// released.
					synchronized (mBufferList) {
						mBufferList.addLast(ret.toString());
					}
					sendData();
				}
			}

			@Override
			public void onBinaryMessage(WebSocket websocket, byte[] data) {
				Log.d(TAG, "Communication onBinaryMessage["+data.length+"]");
			}

			@Override
			public void onPingFrame(WebSocket websocket, WebSocketFrame frame) {
				Log.d(TAG, "Communication onPingFrame");
				mWebSocket.sendPong();
			}

			@Override
			public void onPongFrame(WebSocket websocket, WebSocketFrame frame) {
				Log.d(TAG, "Communication onPongFrame");
			}


			// Only when the field is still set does a drop cancel the keep-alive task, schedule a
			// re-login and notify the callback.
			@Override
			public void onDisconnected(WebSocket websocket,
					WebSocketFrame serverCloseFrame,
					WebSocketFrame clientCloseFrame, boolean closedByServer) {
				Log.d(TAG, "Communication onDisconnected.\nserverCloseFrame: " + serverCloseFrame
						+ "\nclientCloseFrame: " + clientCloseFrame
						+ "\nclosedByServer: " + closedByServer);

				if (mWebSocket == null) {
					return;
				}
				mWebSocket = null;
				if (mTaskKeepAlive != null) {
					mTaskKeepAlive.cancel();
				}
				doReLoginTask(Common.RECONNECT_MS);
				handleConnectLost();
			}
		};
	}
	
	/**
	 * Skipped while the status bar shows a wrong-password state, since the same stored password
	 * would be tried again.
	 */
	private void doReLoginTask(int delayMS) {
		if (StatusBarController.INSTANCE.getStatusType() == StatusBarController.StatusType.WRONG_PASSWORD) {
			return;
		}
		
		postDelayed(()->{
			LoginModel loginModel = LoginModel.INSTANCE;
			
			SynoURL validUrl = SynoURL.composeValidURL(loginModel.getAddress(), loginModel.isHttps(),
					NetworkUtils.DEFAULT_HTTP_PORT, NetworkUtils.DEFAULT_HTTPS_PORT);
			// Login details come from LoginModel, so the retry uses the account and address
			// currently stored there.
			HistoryRecord record = new HistoryRecord(validUrl.getOriginalHost(), loginModel.getAccount(), "",
					validUrl.getPort(), loginModel.getPasswd(), loginModel.isHttps());
			String alias = "";
			LoginManager.getInstance().doLogin(
					null,
					record,
					false,
					true,
					false,
					false,
					alias,
					false,
					false,
					(e)->{
						// On error, a client-blocked code unpairs the device; unless the status is
						// wrong password, another attempt is scheduled, so retries repeat every
						// RECONNECT_MS until login succeeds or release stops new tasks.
						if (e != null) {
							Log.w(TAG, "Catch an exception in login task: " + e.getMessage());
							if (e instanceof ErrorCodeException) {
								ErrorCodeException errorCodeException = (ErrorCodeException)e;
								if (errorCodeException.getErrInfo() == Common.ErrInfo.WEBAPI_ERR_CLIENT_BLOCKED) {
									SynoUtils.doUnPair(true, R.string.error_client_blocked);
								}
							}
							
							if (StatusBarController.INSTANCE.getStatusType() != StatusBarController.StatusType.WRONG_PASSWORD) {
								doReLoginTask(Common.RECONNECT_MS);
							}
							
							return;
						}
						
						// A successful login opens a fresh socket.
						create();
					}
			);
		}, delayMS);
	}

	/**
	 * Each call posts one task that sends at most one queued string, so every enqueue must be
	 * followed by one sendData call; a string polled while the socket is null is discarded.
	 */
	private void sendData() {
		post(() -> {
			String sendString;
			synchronized (mBufferList) {
				sendString = mBufferList.pollFirst();
			}

			if (mWebSocket == null) {
				Log.e(TAG, "Ignore WriteData2Commu because mWebSocket is null");
				return;
			}
			if (!mBlDestroy && sendString != null) {
				Log.v(TAG, "WriteData2Commu["+sendString.length()+"]:\n" + sendString);
				mWebSocket.sendText(sendString);
			}
		});
	}

	private JSONObject getKeepAliveMessage() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("type", "keepAlive");
			
		} catch (JSONException e) {
			throw new RuntimeException("JSONException while trying to create a keep alive json object", e);
		}

		return obj;
	}

	private JSONObject getConnectionMessage() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("type", "connect");
			obj.put("camId", PrefUtils.getCamId());
		} catch (JSONException e) {
			throw new RuntimeException("JSONException while trying to create a connect json object", e);
		}

		return obj;
	}

	private void notifyConnectionChange(WebSocketState newState) {
		// The listener set is read on the main thread at delivery time, not when the state
		// changed.
		mNotifyConnectionChangedHandler.post(() -> {
			for (ConnectionChangeListener l : mConnectionChangeListeners) {
				l.onChange(newState);
			}
		});
	}

	/**
	 * Trace: the first tick at 3000 ms sends keepAlive and clears the flag; a keepAliveResp sets
	 * it again, so the 6000 ms tick sends the next one. If no reply has arrived by 6000 ms, the
	 * socket is closed, a re-login is scheduled with no delay and the callback is told the
	 * connection is lost.
	 */
	private void handleConnectSuccess() {
		mAcceptAliveResponse = true;
		mTaskKeepAlive = new TimerTask(){
			@Override
			public void run() {
				if(mAcceptAliveResponse){
					final JSONObject obj = getKeepAliveMessage();

					mAcceptAliveResponse = false;
					synchronized (mBufferList) {
						mBufferList.addLast(obj.toString());
					}
					sendData();
				} else {
					Log.d(TAG, "Communication keepalive timeout: "+KEEP_ALIVE_MS+" ms");
					closeImmediately();
					doReLoginTask(0);
					handleConnectLost();
				}
			}
		};
		mTimer.schedule(mTaskKeepAlive, KEEP_ALIVE_MS, KEEP_ALIVE_MS);

		if(mActionListener != null) {
			mActionListener.onDetectConnectSuccess();
		}
	}
	
	private void handleConnectLost() {
		if(mActionListener != null) {
			mActionListener.onDetectConnectLost();
		}
	}
	
	/**
	 * The server rejecting the connect message unpairs this device.
	 */
	private void handleConnectFailed() {
		SynoUtils.doUnPair(true, R.string.error_unpaired_by_svs);
	}
	
	/**
	 * With a callback set, "dstSockName" must be present, otherwise the JSONException leaves
	 * onTextMessage and no reply is sent.
	 */
	private JSONObject handleStartLiveStm(JSONObject obj, JSONObject ret) throws Exception {
		String dstSockName;
		if(mActionListener != null) {
			dstSockName = obj.getString("dstSockName");
			ret = mActionListener.handleStartLiveStream(ret, dstSockName);
		} else {
			ret.put("success", false);
			ret.put("errorMsg", "No corresponding handler");
		}
		return ret;
	}
	
	private JSONObject handleStartEvtStm(JSONObject obj, JSONObject ret) throws Exception {
		String dstSockName;
		if(mActionListener != null) {
			dstSockName = obj.getString("dstSockName");
			ret = mActionListener.handleStartEventStream(ret, dstSockName);
		} else {
			ret.put("success", false);
			ret.put("errorMsg", "No corresponding handler");
		}
		return ret;
	}
	
	/**
	 * Stopping always reports success, even when no callback is set to act on it.
	 */
	private JSONObject handleStopLiveStm(JSONObject ret) throws Exception {
		ret.put("success", true);
		
		if(mActionListener != null) {
			mActionListener.onStopLiveStream();
		}
		
		return ret;
	}
	
	private JSONObject handleStopEvtStm(JSONObject ret) throws Exception {
		ret.put("success", true);
		
		if(mActionListener != null) {
			mActionListener.onStopEventStream();
		}
		
		return ret;
	}
	
	private void handleUnpair() {
		SynoUtils.doUnPair(true, R.string.error_unpaired_by_svs);
	}
	
	private void handleRestrictConnect() {
		SynoUtils.doUnPair(true, R.string.error_client_blocked);
	}
	
	/**
	 * A missing or bad "enable" field is logged and swallowed; the request's reply is still sent.
	 */
	private void handleEnableLed(JSONObject obj) {
		try {
			boolean enabled = obj.getBoolean("enable");
			PrefUtils.setFlashLightEnabled(enabled);
			CameraCaptureManager.getInstance().setTorchMode(enabled);
			updateCameraOsd();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleEnableAudioOut(JSONObject obj) {
		try {
			boolean enabled = obj.getBoolean("enable");
			AudioOutManager.INSTANCE.setEnabled(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void handleSendAudioOut(JSONObject obj) {
		try {
			String data = obj.getString("data");
			int size = obj.getInt("size");
			AudioOutManager.INSTANCE.write(data, size);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Applies the new privileges, refreshes the affected screens, and unpairs locally if pairing
	 * is no longer allowed.
	 */
	private void handlePrivUpdated(JSONObject obj) {
		try {
			int userPriv = obj.getInt("userPriv");
			String inaAdvancedPriv = obj.getString("strInaAdvancedPriv");
			LoginModel.INSTANCE.setUserPriv(userPriv);
			LoginModel.INSTANCE.parsePriv(inaAdvancedPriv);
			updateCameraOsd();
			updateRecordingSelectButton();
			updateSnapshotSelectButton();

			if (!LoginModel.INSTANCE.getAllowLiveCamPair()) {
				SynoUtils.doLocalUnPair(R.string.error_no_privilege_to_pair);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void post(Runnable r) {
		postDelayed(r, 0);
	}
	
	/**
	 * Tasks posted after release are dropped silently.
	 */
	private void postDelayed(Runnable r, long delayInMillis) {
		if (!mBlDestroy) {
			mHandler.postDelayed(r, delayInMillis);
		}
	}

	/**
	 * Each UI refresh is skipped when its fragment is absent, and otherwise runs on the main
	 * thread.
	 */
	private void updateCameraOsd() {
		CameraFragment cmFragment = SynoUtils.getCameraFragment();
		if (cmFragment != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(cmFragment::updateOsdEnabled);
		}
	}

	private void updateRecordingSelectButton() {
		RecordingFragment rcFragment = SynoUtils.getRecordingFragment();
		if (rcFragment != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> {
				RecordingListViewController.getInstance().updateTopMenuItemStatus(false);
				rcFragment.leaveSelectionMode();
			});
		}
	}

	private void updateSnapshotSelectButton() {
		SnapshotFragment snapshotFragment = SynoUtils.getSnapshotFragment();
		if (snapshotFragment != null) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> {
				SnapshotListViewController.getInstance().updateTopMenuItemStatus(false);
				snapshotFragment.leaveSelectionMode();
			});
		}
	}

}
