/*
 * Wraps one AsyncTask per execute call and tracks its progress in status. execute must be called
 * on the UI thread, because onPreExecute runs there synchronously before the background work
 * starts.
 */
package com.wellaren.task;

import android.os.AsyncTask;

/**
 * Runs doInBackground off the UI thread, and onPreExecute, onPostExecute and onCancelled on it.
 */
public abstract class BackgroundTask {
    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    public volatile Status status = Status.PENDING;

    public final void execute(Void... params) {
        // RUNNING is set before onPreExecute, so code run there already sees the task as busy.
        status = Status.RUNNING;
        onPreExecute();
        // A new AsyncTask is made on each execute, so the same BackgroundTask can run again once
        // it has finished.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... unused) {
                return BackgroundTask.this.doInBackground();
            }

            @Override
            protected void onPostExecute(Object result) {
                // FINISHED is set before the subclass callback, so the callback itself already
                // sees it.
                status = BackgroundTask.Status.FINISHED;
                BackgroundTask.this.onPostExecute(result);
            }

            @Override
            protected void onCancelled() {
                status = BackgroundTask.Status.FINISHED;
                BackgroundTask.this.onCancelled();
            }
        }.execute(params);
    }

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();
}
