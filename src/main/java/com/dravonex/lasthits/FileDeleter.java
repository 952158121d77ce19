/*
 * Deletes one file on an AsyncTask worker and hands the boolean from File.delete to a callback on
 * the main thread.
 */
package com.dravonex.lasthits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
	void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
	this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
	// Only the first path is used.
	return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
	// result is false when the file was missing or could not be removed.
	callback.onDeleteFinished(result);
    }
}
