/*
 * A subclass puts the work in runInBackground and starts the task with execute; any exception
 * travels from the worker thread to the UI thread as the task's result.
 */
package lorrevel.corelib;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Runs runInBackground off the UI thread, then onComplete on the UI thread, or onError with the
 * exception that it threw.
 */
public abstract class BackgroundTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = "BackgroundTask";

    public abstract void runInBackground() throws Exception;

    public void onComplete() {
    }

    public void onError(Exception e) {
        Log.e(TAG, "background task failed", e);
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            runInBackground();
            return null;
        } catch (Exception e) {
            // Only Exception is caught here, so an Error is not turned into a call to onError.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (error == null) onComplete();
        else onError(error);
    }
}
