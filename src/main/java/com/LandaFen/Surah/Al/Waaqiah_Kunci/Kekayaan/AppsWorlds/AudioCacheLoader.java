/*
 * Handles one load request at a time on the IntentService worker thread. It parses a saved cache
 * file into a fresh map and hands that map to AudioCacheService.registerMap, then broadcasts the
 * outcome. It runs without a foreground notification.
 */
package com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and answers
 * LOADED; FILE_NOT_FOUND when the file is missing or, with MERGE_AND_DELETE, already merged;
 * ERROR when it can't be read; CANCELLED when the service stops first.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
    public AudioCacheLoader()
    {
        // false, so this worker never calls startForeground and is started with plain
        // startService, as the test does.
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        File file = getFileStreamPath(filename);
        // && binds tighter than ||, so the already-merged check runs only for an existing file
        // with MERGE_AND_DELETE set.
        if (!file.exists() || intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)
                && AudioCacheService.isNotFound(this, filename))
        {
            send(answer("FILE_NOT_FOUND", intent));
            return;
        }
        // This map has no DeleteListener. If the file holds more lines than maxCacheSize, read
        // pushes out the oldest entries and deletes their cached files without any broadcast.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.maxCacheSize(), null);
        try
        {
            // An unknown status name in the file raises IllegalArgumentException from valueOf. A
            // partly read map is then dropped and never registered.
            map.read(file);
        }
        catch (IOException | IllegalArgumentException exception)
        {
            send(answer("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", exception.getMessage()));
            return;
        }
        // Checked after the read, so a map finished while the service was being destroyed is never
        // registered.
        if (cancelled)
        {
            send(answer("CANCELLED", intent));
            return;
        }
        AudioCacheService.registerMap(filename, map);
        send(answer("LOADED", intent));
    }
}
