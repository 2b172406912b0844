/*
 * Persists one registered cache map to private storage per request, running in the foreground, and
 * reports the result in a single broadcast.
 */
package com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and answers
 * SAVED, ERROR when there is no such map or the file can't be written, or CANCELLED.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
    public AudioCacheSaver()
    {
        // true, so onCreate shows the worker's ongoing notification while the save runs.
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // The lookup comes before the cancel check. A missing map is raised as an IOException so
        // it takes the same ERROR path as a failed write.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (cancelled)
        {
            send(answer("CANCELLED", intent));
            return;
        }
        try
        {
            if (map == null)
            {
                throw new IOException("No cache registered as " + filename);
            }
            map.write(getFileStreamPath(filename));
            send(answer("SAVED", intent));
        }
        catch (IOException | IllegalArgumentException exception)
        {
            send(answer("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", exception.getMessage()));
        }
    }
}
