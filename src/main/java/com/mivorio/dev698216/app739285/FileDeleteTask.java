package com.mivorio.dev698216.app739285;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onDeleted(boolean result);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    /**
     * False when the file could not be deleted, including when it no longer exists.
     */
    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onDeleted(result);
    }
}
