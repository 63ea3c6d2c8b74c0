/*
 * Keeps one process-wide link to CameraService, bound through MainActivity, and passes the bound
 * service to ServiceTask callbacks, queuing them until the binder arrives. Once connected, it
 * attaches a listener that records the service's communication and live-stream socket states and
 * forwards each change to registered WSStatusListeners. startService binds with auto-create, and
 * onServiceConnected stores the service, attaches the listener and runs the queue. stopService and
 * a lost connection clear the cached states, detach the listener, reset the service and drop any
 * pending tasks. A dead binding is recovered by unbinding and binding again.
 */
package com.zalvono.livecam.models;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.services.CameraService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraServiceManager {
    private final String TAG = CameraServiceManager.class.getSimpleName();
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile CameraServiceManager instance = null;

    /**
     * Null until onServiceConnected and again after resetService; execute uses this to choose
     * between running a task now and queuing it.
     */
    private CameraService mCameraService;

    /**
     * Communication status starts UNDEFINED but live status starts DISCONNECT; resetStatus
     * restores exactly this pair.
     */
    private WSConnection mWSCommuStatus = WSConnection.UNDEFINED;
    private WSConnection mWSLiveStatus = WSConnection.DISCONNECT;

    public interface ServiceTask {
        /**
         * May run at once on the caller's thread, or later inside onServiceConnected if the
         * service is not bound yet.
         */
        void onConnected(CameraService service);
    }

    // Interface to get webSocket status
    public interface WSStatusListener {
        void onCommuStatusChanged(WSConnection status);
        /**
         * Default no-op, so a listener that only cares about communication status implements a
         * single method.
         */
        default void onLiveStmStatusChanged(WSConnection status) {}
    }

    public enum WSConnection {
        UNDEFINED,
        CONNECTED,
        DISCONNECT
    }

    public static CameraServiceManager getInstance() {
        if (null == instance) {
            synchronized (CameraServiceManager.class) {
                if (null == instance) {
                    instance = new CameraServiceManager();
                    return instance;
                }
            }
        }
        return instance;
    }

    private CameraServiceManager() {
        mCameraService = null;
    }

    /**
     * Each callback stores the new state before notifying, so a listener added later still
     * receives the latest value when it registers.
     */
    private CameraService.WSConnectionListener mWSListener = new CameraService.WSConnectionListener() {
        @Override
        public void onCommuConnect() {
            mWSCommuStatus = WSConnection.CONNECTED;
            notifyCommuStatusChange();
        }

        @Override
        public void onCommuDisconnect() {
            mWSCommuStatus = WSConnection.DISCONNECT;
            notifyCommuStatusChange();
        }

        @Override
        public void onLiveStmConnect() {
            mWSLiveStatus = WSConnection.CONNECTED;
            notifyLiveStmStatusChange();
        }

        @Override
        public void onLiveStmDisconnect() {
            mWSLiveStatus = WSConnection.DISCONNECT;
            notifyLiveStmStatusChange();
        }
    };

    private ServiceConnection mCameraServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            resetService();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // The cast only works for a LocalBinder, which means the service runs in this process.
            CameraService.LocalBinder binder = (CameraService.LocalBinder) service;
            mCameraService = binder.getServiceInstance();
            // Attached before the queued tasks run, so socket events triggered by those tasks are
            // already recorded.
            mCameraService.addWSConnectListener(mWSListener);
            for (ServiceTask task : mTaskList) {
                task.onConnected(mCameraService);
            }
            // Cleared after draining so that each queued task runs exactly once.
            mTaskList.clear();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Log.d(TAG, "onBindingDied");
            // Unbinding first drops the dead connection, and the new bind then brings up a fresh
            // service.
            stopService();
            startService();
        }
    };
    private List<ServiceTask> mTaskList = new ArrayList<>();
    private List<WSStatusListener> mStatusListenerList = new CopyOnWriteArrayList<>();

    public void execute(ServiceTask task) {
        if (mCameraService != null) {
            task.onConnected(mCameraService);
        } else {
            mTaskList.add(task);
        }
    }

    public void startService() {
        boolean bindSuccess = MainActivity.getInstance().bindService(
                new Intent(MainActivity.getInstance(), CameraService.class),
                mCameraServiceConnection,
                Context.BIND_AUTO_CREATE
        );
        Log.d(TAG, "Is startService success ? " + bindSuccess);
    }

    public void stopService() {
        execute(CameraService::releaseLiveVideo);
        // Done here because unbindService does not call onServiceDisconnected for an explicit
        // unbind.
        resetService();
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().unbindService(mCameraServiceConnection);
        }
        Log.d(TAG, "stopService");
    }

    private void resetService() {
        // The guard makes a second reset harmless, for example stopService followed by
        // onServiceDisconnected.
        if (mCameraService != null) {
            // Cached states return to their initial values without notifying listeners.
            resetStatus();
            mCameraService.removeWSConnectListener(mWSListener);
            mCameraService.reset();
            mCameraService = null;
        }
        mTaskList.clear();
    }

    private void resetStatus() {
        mWSCommuStatus = WSConnection.UNDEFINED;
        mWSLiveStatus = WSConnection.DISCONNECT;
    }

    public void reApplySettings(boolean needRestart) {
        // Not queued, so the call is simply ignored while no service is bound.
        if(null != mCameraService) {
            mCameraService.reApplySettings(needRestart);
        }
    }

    public void startWebSockets() {
        execute(CameraService::startWebSockets);
    }

    public void stopWebSockets() {
        // Listeners are dropped before the sockets stop, so the disconnect events this causes
        // reach no one.
        mStatusListenerList.clear();
        execute(CameraService::stopWebSockets);
    }

    public void addWSStatusListener(WSStatusListener listener) {
        if (!mStatusListenerList.contains(listener)) {
            Log.v(TAG, "addWSStatusListener: add listener " + listener + " to " + mStatusListenerList);

            mStatusListenerList.add(listener);
            // Both notifications go to every registered listener, not only the new one, so
            // existing listeners get the current states again.
            notifyCommuStatusChange();
            notifyLiveStmStatusChange();
        }
    }

    public void removeWSStatusListener(WSStatusListener listener) {
        if (mStatusListenerList.contains(listener)) {
            Log.v(TAG, "addWSStatusListener: remove listener " + listener + " from " + mStatusListenerList);
            mStatusListenerList.remove(listener);
        }
    }

    /**
     * Called from the socket threads while the UI thread adds and removes listeners, hence the
     * copy-on-write list.
     */
    private void notifyCommuStatusChange() {
        for (WSStatusListener listener : mStatusListenerList) {
            listener.onCommuStatusChanged(mWSCommuStatus);
        }
    }

    private void notifyLiveStmStatusChange() {
        for (WSStatusListener listener : mStatusListenerList) {
            listener.onLiveStmStatusChanged(mWSLiveStatus);
        }
    }

}
