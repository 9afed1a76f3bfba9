/*
 * AsyncTask that deletes the file at the first given path on a worker thread and passes the
 * outcome to the callback on the main thread.
 */
package com.mivorio.dev794332.app980307;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread. A file already gone counts as
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        File file = new File(paths[0]);
        // exists is checked only when delete fails, so a missing file gives true and a file that
        // is still there gives false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onComplete(success);
    }
}
