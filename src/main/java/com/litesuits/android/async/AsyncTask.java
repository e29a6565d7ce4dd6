package com.litesuits.android.async;

/**
 * The library's background task; it runs on Android's AsyncTask.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
