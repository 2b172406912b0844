/*
 * A plain mutable record whose defaults mean: no file, not cached, READY, 0 progress.
 */
package com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds;

/**
 * One entry of an AudioCacheMap: the name of its file in the map's directory, whether that file
 * holds the downloaded audio, the entry's status and its download progress.
 */
public class CacheItem
{
    /**
     * Saved by name() and read back with valueOf, so renaming a constant makes saved lines
     * unreadable.
     */
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
