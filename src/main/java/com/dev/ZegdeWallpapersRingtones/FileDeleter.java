/*
 * Runs File.delete on the first path in the background and hands the boolean to the callback in
 * onPostExecute; the result is false for a missing file or a non-empty directory.
 */
package com.dev.ZegdeWallpapersRingtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
