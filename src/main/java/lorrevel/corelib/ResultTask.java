/*
 * A subclass starts it with execute. The result waits in a field between the worker thread and the
 * UI thread, and the returned Exception decides which callback runs.
 */
package lorrevel.corelib;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Like BackgroundTask, with a result: runInBackground returns it off the UI thread and onSuccess
 * receives it on the UI thread, unless onError receives the exception instead.
 */
public abstract class ResultTask<T> extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = "ResultTask";
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the worker
     * finishes, so the value is seen on the UI thread.
     */
    private T result;

    public abstract T runInBackground() throws Exception;

    public abstract void onSuccess(T result);

    public void onError(Exception e) {
        Log.e(TAG, "background task failed", e);
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            result = runInBackground();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (error == null) onSuccess(result);
        else onError(error);
    }
}
