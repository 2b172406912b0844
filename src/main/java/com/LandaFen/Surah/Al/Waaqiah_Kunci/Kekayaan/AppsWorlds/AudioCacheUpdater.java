/*
 * Records a finished download in a named cache and writes that cache's file. When the map is
 * registered, the live map is changed, so readers of that map see the entry at once. Otherwise
 * only the saved file's contents are updated, and the temporary map is never registered.
 */
package com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as cached at PATH and DOWNLOADED in the cache AUDIO_CACHE_FILENAME
 * (the map registered under that name, else the one in its saved file), writes that cache's file
 * and answers SAVED, ERROR, or CANCELLED when the service stops first.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action returns without any broadcast.
        if (!"com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        // Cancellation is checked only here. Once the update starts, it runs through the write.
        if (cancelled)
        {
            send(answer("CANCELLED", intent));
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        try
        {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
            {
                // An unregistered name starts from the saved file, or empty when there is none. In
                // that case write creates the file.
                map = new AudioCacheMap(AudioCacheService.maxCacheSize(), null);
                if (file.exists())
                {
                    map.read(file);
                }
            }
            // The file name and cached flag are set before the status, because setStatus calls the
            // listener, which should see the full entry.
            map.setFileName(key, AudioCacheService.fileNameOf(intent.getStringExtra(EXTRA + "PATH")));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // If read fails, this write is skipped and the saved file stays as it was.
            map.write(file);
            send(answer("SAVED", intent));
        }
        catch (IOException | IllegalArgumentException exception)
        {
            send(answer("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", exception.getMessage()));
        }
    }
}
