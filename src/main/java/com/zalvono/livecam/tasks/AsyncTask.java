package com.zalvono.livecam.tasks;

/**
 * The platform AsyncTask, under the name the app's tasks use.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
