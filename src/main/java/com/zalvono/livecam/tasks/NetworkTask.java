/*
 * Base for one-shot requests: subclasses supply doNetworkAction, and this class checks
 * connectivity first, runs the action, keeps any thrown exception, and on completion calls either
 * the fault hook and exception listener or the success hook and complete listener, then the finish
 * listener. With no network, the exception and finish listeners fire from onPreExecute and the
 * task aborts itself, so onPostExecute reports nothing a second time.
 */
package com.zalvono.livecam.tasks;

import android.accounts.NetworkErrorException;

import com.zalvono.lib.net.NetworkUtil;
import com.zalvono.livecam.misc.App;

public abstract class NetworkTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
    private static final String TAG = NetworkTask.class.getSimpleName();

    /**
     * Set once onPostExecute runs, even when that run reports nothing because the task was
     * cancelled or aborted.
     */
    private boolean isComplete = false;
    private boolean isAborted = false;

    private Exception exception;
    private OnCompleteListener<Result> completeListener;
    private OnExceptionListener exceptionListener;
    private OnFinishListener finishListener;

    public void setException(Exception e) {
        exception = e;
    }

    public Exception getException() {
        return exception;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public boolean isAborted() {
        return isAborted;
    }

    public interface OnCompleteListener<Result> {
        void onComplete(Result result);
    }

    public void setOnCompleteListener(OnCompleteListener<Result> listener) {
        completeListener = listener;
    }

    public interface OnExceptionListener {
        void onException(Exception e);
    }

    public void setOnExceptionListener(OnExceptionListener listener) {
        exceptionListener = listener;
    }

    public interface OnFinishListener {
        void onFinish();
    }

    public void setOnFinishListener(OnFinishListener listener) {
        finishListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isComplete = false;
        isAborted = false;
        if (!NetworkUtil.isNetworkConnected(App.getContext())) {
            exception = new NetworkErrorException("Internet connection unavailable");
            if (exceptionListener != null) {
                exceptionListener.onException(exception);
            }
            if (finishListener != null) {
                finishListener.onFinish();
            }
            abort();
        }
    }

    protected abstract Result doNetworkAction() throws Exception;
    @Override
    protected Result doInBackground(Params... params) {
        if (isCancelled()) {
            return null;
        }
        try {
            return doNetworkAction();
        } catch (Exception e) {
            // The exception is kept and null returned; callers learn of it only through
            // getException or the listeners.
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        isComplete = true;

        if (isCancelled() || isAborted()) {
            return;
        }

        // A non-null exception, whether caught in doInBackground or given through setException,
        // takes the fault path.
        if (exception != null) {
            onPostFault(exception);
            if (exceptionListener != null) {
                exceptionListener.onException(exception);
            }
        } else {
            onPostSuccess(result);
            if (completeListener != null) {
                completeListener.onComplete(result);
            }
        }
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    protected void onPostFault(Exception e) {}
    protected void onPostSuccess(Result result) {}

    /**
     * Runs on the shared thread pool so several tasks can proceed in parallel rather than queueing
     * on the default serial executor.
     */
    public final android.os.AsyncTask<Params, Progress, Result> execute() {
        return executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void abort() {
        isAborted = true;
        cancel(true);
    }
}
