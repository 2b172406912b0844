/*
 * Shared base for the helper IntentServices, which each handle queued Intents one at a time on a
 * worker thread. Each subclass's onHandleIntent builds its reply with answer, which names the
 * subclass and carries the request's extras. The reply goes out through send. onDestroy raises
 * cancelled, which subclasses poll to stop and answer CANCELLED. Foreground workers show one
 * ongoing notification from creation until the service stops.
 */
package com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The part that FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share:
 * each works through its Intents one at a time off the main thread and answers AudioCacheService
 * with local broadcasts that carry the extras of the Intent it was given.
 */
abstract class AudioCacheWorker extends IntentService
{
    /**
     * Requests and answers share this prefix, so the extras that answer copies are read back under
     * the same keys.
     */
    static final String EXTRA = "com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Set when the service is destroyed, so work still running stops and answers CANCELLED.
     */
    volatile boolean cancelled;
    private final boolean foreground;

    /**
     * A foreground worker is one started with startForegroundService, which must go to the
     * foreground at once.
     */
    AudioCacheWorker(String name, boolean foreground)
    {
        super(name);
        this.foreground = foreground;
    }

    /**
     * A foreground worker's notification is on the channel that AudioCacheService creates.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        if (foreground)
        {
            // Every foreground worker uses NOTIFICATION_ID, on channel "audio_cache".
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
        }
    }

    /**
     * The broadcast "<this class's name>.broadcast.<name>", with category DEFAULT and the
     * extras of the source Intent.
     */
    final Intent answer(String name, Intent source)
    {
        // The name comes from the subclass. For example, FileDownloader answering "ERROR" sends
        // "...AppsWorlds.FileDownloader.broadcast.ERROR". putExtras copies every request extra,
        // such as FROM_URI.
        return new Intent(getClass().getName() + ".broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(source);
    }

    final void send(Intent answer)
    {
        // LocalBroadcastManager delivers only to receivers in this process, later, on the main
        // thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    public void onDestroy()
    {
        // Raised before super.onDestroy, so a running handler sees it at its next check.
        cancelled = true;
        super.onDestroy();
    }
}
