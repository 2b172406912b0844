/*
 * Declares only the callback that AudioCacheMap.setStatus invokes once the new status is stored
 * and the map's lock is released.
 */
package com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds;

/**
 * The audio cache that AudioCacheService keeps; its entries report every status change through a
 * StatusListener.
 */
public interface AudioCache
{
    interface StatusListener
    {
        /**
         * Called with the key (the audio URI) of the entry whose status was set.
         */
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
