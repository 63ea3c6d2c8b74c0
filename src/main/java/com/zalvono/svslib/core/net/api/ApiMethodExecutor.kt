/*
 * Runs one API method with its params, either blocking on the calling thread or in a coroutine
 * started on the main dispatcher, and reports the outcome through an optional callback. Before
 * either path, it checks the abort flag, connectivity and method.isApiValid, and a failed check
 * skips the method. A run calls preExecute, doExecute, onDataReady and onExecuteComplete in that
 * order, and a null result is turned into a NetworkErrorException. The stop and reset calls share
 * the abort flag, the completion flag and the stored job with the run.
 */
package com.zalvono.svslib.core.net.api

import android.accounts.NetworkErrorException
import android.content.Context
import android.net.ConnectivityManager
import com.zalvono.svslib.core.model.SVSManager
import com.zalvono.svslib.core.net.ConnectionManager
import com.zalvono.svslib.core.net.error.NoSuchApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Execute an API method
 *
 *
 * An API method should finish following steps:
 *
 *
 * 1. create an API method, e.g., MyMethod()
 *
 * 2. create the corresponding parameters, e.g. MyMethod.params()
 *
 * 3. configure the parameters. MyMethod.Params.setXXX...
 *
 * 4. create a method executor with the parameters: ApiMethodExecutor(myMethod, myMethodParams)
 *
 * 5. optional: configure the method: myMethodInstance.setXXX...
 *
 * 6. execute the method: methodExecutor.execute()
 *
 * @param ApiType an API who is in charge of this execution
 * @param ParamsType the corresponding params
 * @param ReturnType the returned vo in the complete of this execution
 */
class ApiMethodExecutor<ApiType : AbsApi, ParamsType : AbsApiMethodParams, ReturnType>(
    private val method: AbsApiMethod<ApiType, ParamsType, ReturnType>,
    private val params: ParamsType
) {
    /**
     * Once stop sets this, later execute calls return without invoking the callback until reset
     * clears it.
     */
    var isAbort = false
        @Synchronized private set
        @Synchronized get

    /**
     * Set by every reported outcome, success or failure, so stop will not cancel a job that has
     * already finished.
     */
    var isComplete = false
        @Synchronized private set
        @Synchronized get
    private var job: Job? = null

    init {
        // Runs only once per executor, so reset does not prepare the params again.
        params.prepare(method)
    }

    fun execute(callback: Callback<ReturnType>?) {
        execute(callback, false)
    }

    fun execute() {
        execute(null)
    }

    fun blockExecute() {
        blockExecute(null)
    }

    fun blockExecute(callback: Callback<ReturnType>?) {
        execute(callback, true)
    }

    private fun execute(callback: Callback<ReturnType>?, block: Boolean) {
        // An aborted executor returns silently, which differs from the failed checks below, since
        // those still reach the callback.
        if (isAbort) {
            return
        }
        if (!isNetworkConnected) {
            // Reports the failure through executeResult, which also marks the executor complete.
            executeResult(false, NetworkErrorException(), null, callback)
            return
        }
        if (!method.isApiValid) {
            executeResult(false, NoSuchApiException(), null, callback)
            return
        }
        if (block) {
            syncExecute(callback)
        } else {
            asyncExecute(callback)
        }
    }

    fun stop() {
        stop(CancellationException())
    }

    fun stop(exception: CancellationException) {
        // In blocking mode job stays null, so stop only sets the flag and has no effect on a run
        // already under way.
        isAbort = true
        job?.let {
            if (!isComplete) {
                // Cancelling makes the pending withContext throw, and the catch below then passes
                // that exception to the callback.
                it.cancel(exception)
            }
        }
    }

    fun reset() {
        isAbort = false
        isComplete = false
        job = null
    }

    private fun syncExecute(callback: Callback<ReturnType>?) {
        // Every step runs on the caller's thread, and any exception, including the one thrown for
        // a null result, ends as a failed callback.
        try {
            method.preExecute(params)
            val returnVo = method.doExecute(params)
            if (returnVo == null) {
                throw NetworkErrorException()
            } else {
                method.onDataReady(returnVo)
                method.onExecuteComplete(returnVo, params)
                executeResult(true, null, returnVo, callback)
            }
        } catch (e: Exception) {
            executeResult(false, e, null, callback)
        }
    }

    private fun asyncExecute(callback: Callback<ReturnType>?) {
        // The job is kept so stop can cancel it. Only doExecute and onDataReady leave the main
        // dispatcher.
        job = GlobalScope.launch(Dispatchers.Main) {
            try {
                method.preExecute(params)
                val returnVo = withContext(ConnectionManager.networkPool) {
                    method.doExecute(params)
                }
                if (returnVo == null) {
                    throw NetworkErrorException()
                } else {
                    // onDataReady runs on the network pool; the callback runs on the main thread
                    withContext(ConnectionManager.networkPool) {
                        method.onDataReady(returnVo)
                    }
                    method.onExecuteComplete(returnVo, params)
                    executeResult(true, null, returnVo, callback)
                }
            } catch (e: Exception) {
                executeResult(false, e, null, callback)
            }
        }
    }

    private fun executeResult(
        isSuccess: Boolean,
        exception: Exception?,
        result: ReturnType?,
        callback: Callback<ReturnType>?,
    ) {
        // The flag is set before the callback, so a stop called from inside the callback finds the
        // run complete.
        isComplete = true
        callback?.invoke(isSuccess, exception, result)
    }

    private val isNetworkConnected: Boolean
        get() {
            val manager = SVSManager.context.getSystemService(
                Context.CONNECTIVITY_SERVICE,
            ) as ConnectivityManager
            val activeNetworkInfo = manager.activeNetworkInfo
            // A missing active network counts as disconnected, because the null-safe comparison
            // with true yields false.
            return activeNetworkInfo?.isConnected == true
        }
}
