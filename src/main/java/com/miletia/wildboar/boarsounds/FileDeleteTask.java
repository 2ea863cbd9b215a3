/*
 * Deletes one file on AsyncTask's background executor and hands true or false to the callback on
 * the main thread; only paths[0] is used.
 */
package com.miletia.wildboar.boarsounds;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and hands the result to the callback on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A file that is gone afterwards counts as deleted.
        File file = new File(paths[0]);
        // Example: a path that never existed gives true; a folder still holding a file gives
        // false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
