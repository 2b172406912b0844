/*
 * Calls File.delete on each given path in the background, then reports one combined result to the
 * listener.
 */
package com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its listener on the main thread whether every one
 * of them was deleted.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    interface Listener
    {
        void onFinished(boolean success);
    }

    private final Listener listener;

    DeleteFileTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            // &= never short-circuits, so every path is tried after a failure. A missing file
            // counts as failed, and no paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onFinished(success);
    }
}
