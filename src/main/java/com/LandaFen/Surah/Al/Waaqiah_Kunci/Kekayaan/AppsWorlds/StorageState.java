/*
 * Reports storage as writable only in state MEDIA_MOUNTED. Read-only, removed or unmounted storage
 * gives false.
 */
package com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds;

import android.os.Environment;

/**
 * The state of the external storage that holds the cached files.
 */
final class StorageState
{
    private StorageState()
    {
    }

    static boolean isWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
