/*
 * Runs an Android service that records downloaded audio files in an AudioCacheMap and drives
 * helper services through local broadcasts: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write named cache files, and AudioCacheUpdater records downloads tagged
 * with a cache other than the current one. Work arrives through onStartCommand actions or bound
 * calls and starts a helper service. The four inner receivers registered in onCreate turn the
 * helpers' replies into status changes on cacheMap and into broadcasts for the rest of the app.
 * currentFilename, loadingFilename, savingFilename and pendingFilename track which cache is active
 * and which load or save is running. Change and save timestamps decide whether a save is needed,
 * and a download counter with a set of pending keys keeps the foreground notification up until the
 * last download ends.
 */
package com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache
{
    /**
     * Shared by every instance and created lazily by registerMap. As a ConcurrentHashMap it
     * rejects null keys and values, so registerMap removes a name instead of putting a null map.
     */
    private static Map<String, AudioCacheMap> maps;
    /**
     * Set in onCreate; every send helper and every receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional outside listener; mapStatusListener forwards each status change to it after
     * broadcasting, and skips it when null.
     */
    private AudioCache.StatusListener statusListener;
    /**
     * Name of the cache file a save is running for. startSaver drops a second save of the same
     * name, and the saver receiver ignores replies whose filename differs; empty means no save is
     * tracked.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file a load is running for. loadCache drops a repeat request for it, and
     * the loader receiver clears it when a matching reply arrives.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per notification shown by download and lowered by onDownloadFinished; when it
     * reaches zero the foreground notification is removed.
     */
    private int downloadCount;
    /**
     * Compared with lastSaveTime by hasChanged: a change newer than the last confirmed save means
     * the cache has unsaved edits.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    // Keys whose download is in progress
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file that cacheMap belongs to, set by useCache. Downloads are tagged with
     * it, and FileDownloaderReceiver compares each reply's tag against it.
     */
    String currentFilename = "";
    /**
     * A cache name to load once the running save ends; the saver receiver loads and clears it on
     * SAVED, CANCELLED or ERROR, and loadCache clears it when that same name is loaded directly.
     */
    private String pendingFilename = "";
    /**
     * Given to every AudioCacheMap this service creates or adopts, so a deletion done by the map
     * reaches the app as DELETED on success or as ERROR with a message naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String toUri, String toPath, boolean success)
        {
            if (success)
            {
                AudioCacheService.this.sendDeleted(toUri, toPath);
                return;
            }
            AudioCacheService.this.sendErrorMessage(toUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Field initializers run in textual order, so mapListener is already set when this map is
     * built; placed above mapListener it would receive null. onCreate replaces this map only if it
     * is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(maxCacheSize(), mapListener);
    /**
     * Attached to the current map. Each status change stamps lastChangeTime so the next
     * saveIfChanged writes it, goes out as a STATUS_CHANGE broadcast carrying the status enum name
     * and the key, and then goes to statusListener if one is set.
     */
    private AudioCache.StatusListener mapStatusListener = new AudioCache.StatusListener()
    {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status)
        {
            AudioCacheService.this.markChanged();
            Intent intent = new Intent();
            intent.setAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.STATUS", status.name());
            intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null)
            {
                AudioCacheService.this.statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int maxCacheSize()
    {
        return 1024;
    }

    /**
     * Each call counts one more download, then posts the notification in the foreground under a
     * fixed id, so repeated calls replace one notification instead of stacking several.
     */
    private void showForegroundNotification(Notification notification)
    {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void markChanged()
    {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Hands a finished download that belongs to another cache file to AudioCacheUpdater, whose
     * replies reach AudioCacheUpdaterReceiver. The source extras are copied first so the autoplay
     * flag and intent travel along; the three explicit extras then overwrite any same-named ones.
     * Nothing starts unless cache name, key and path are all non-empty.
     */
    private void startUpdater(String cacheFilename, String key, String path, Intent source)
    {
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
        {
            Intent intent = new Intent("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null)
            {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.KEY", key);
            intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.PATH", path);
            // From API 26 a service started with startForegroundService must call startForeground
            // soon after it starts, or the system stops the app.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Binds a cache filename to a map in the shared table, or unbinds it when map is null. A null
     * or empty filename does nothing, and registering a name again replaces its earlier map.
     */
    public static void registerMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (maps == null)
            {
                maps = new ConcurrentHashMap<>();
            }
            if (maps != null)
            {
                if (map != null)
                {
                    maps.put(filename, map);
                    return;
                }
                maps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes in this service's private preferences. Example:
     * filename "a.cache" is looked up under "notfound_a.cache", and false comes back if that key
     * was never written. filename must not be null, because length() is called on it first.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean notFound = false;
        if (filename.length() > 0)
        {
            SharedPreferences sharedpreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                notFound = sharedpreferences.getBoolean("notfound_".concat(String.valueOf(filename)), false);
            }
        }
        return notFound;
    }

    /**
     * Registers the map under the filename before starting AudioCacheSaver, so only the name
     * travels in the intent while the map can be fetched through getMap. A request for the name
     * already being saved is dropped until the saver receiver clears savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0
                && map != null && !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerMap(filename, map);
            intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getMap(String name)
    {
        if (name != null && name.length() > 0 && maps != null)
        {
            return maps.get(name);
        }
        return null;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * an isNotFound call right after already sees true.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences sharedpreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                    editor.apply();
                }
            }
        }
    }

    // Merges a loaded cache into the current one, then deletes its file
    private boolean mergeAndDelete(String filename)
    {
        // Refuses the current cache's own name, since the steps below delete the merged file; a
        // name without a registered map also returns false.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
        {
            AudioCacheMap map = getMap(filename);
            if (map != null)
            {
                if (map != null)
                {
                    // The loaded map takes over both listeners so its deletions and status changes
                    // report to this service.
                    map.deleteListener = mapListener;
                    map.statusListener = mapStatusListener;
                    // The current entries are merged into the loaded map, which then becomes
                    // cacheMap and is registered under currentFilename, so the current cache name
                    // now points at the combined contents.
                    if (map != cacheMap && cacheMap != null)
                    {
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    registerMap(currentFilename, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete runs in DeleteFileTask and its outcome is ignored.
                File file = getFileStreamPath(filename);
                String filepath = file.getAbsolutePath();
                if (file.exists())
                {
                    new DeleteFileTask(new DeleteFileTask.Listener()
                    {
                        @Override
                        public final void onFinished(boolean success)
                        {
                        }
                    }).execute(new String[] {
                            filepath
                    });
                }
                // Flags the name as not found so later isNotFound calls for it return true, and
                // drops it from the shared table because its entries now live under
                // currentFilename.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && maps != null)
                {
                    maps.remove(filename);
                }
                // True makes the loader receiver mark the cache changed and broadcast LOADED, so
                // the merged result is written by a later save.
                return true;
            }
        }
        return false;
    }

    /**
     * Saves cacheMap under currentFilename only when a status change is newer than the last
     * confirmed save; startSaver then ignores an empty name or one already being saved.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Sent by download when a request without overwrite finds the cached file still on disk.
     */
    private void sendAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FROM_URI", fromUri);
        intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called only for a SAVED reply that matches savingFilename, so after a cancelled or failed
     * save hasChanged stays true.
     */
    private void markSaved()
    {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Both times start at 0, so a new service reports false. Example: a change at 1000 ms and a
     * save at 1500 ms give false; another change at 2000 ms gives true until the next SAVED reply.
     */
    private boolean hasChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so later calls only change the text and progress on the same builder;
     * setOnlyAlertOnce keeps the repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Drops the set once it is empty, so isDownloading returns false through its null check until
     * addPendingDownload makes a new set.
     */
    private void removePendingDownload(String key)
    {
        if (pendingDownloads != null)
        {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty())
            {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamps at zero so surplus finish calls cannot push the count negative. Example: with two
     * downloads running the first finish leaves 1 and the notification stays; the second leaves 0,
     * which saves unsaved changes and removes the notification as well (true argument).
     */
    private void onDownloadFinished()
    {
        downloadCount--;
        if (downloadCount <= 0)
        {
            downloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Takes the text after the last '/' or, if there is none, after the last backslash; a path
     * with neither comes back unchanged, and null becomes empty. Example: "/data/a/b.mp3" has its
     * last '/' at index 7, so substring(8) gives "b.mp3"; "dir/" gives "".
     */
    static String fileNameOf(String path)
    {
        if (path == null)
        {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0)
        {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0)
        {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    /**
     * Adding a key twice keeps one entry, so the DOWNLOADING reply can add a key that download
     * already added.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename, as
     * SAVE_CACHE in onStartCommand allows.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * This setter and the two below forward to cacheMap, and do nothing once onDestroy has set
     * cacheMap to null.
     */
    public final void setProgress(String key, int value)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, value);
        }
    }

    public final void setProgressAndStatus(String key, int value, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgressAndStatus(key, value, status);
        }
    }

    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Sent for downloads into the current cache and for downloads that AudioCacheUpdater confirms
     * for another cache.
     */
    final void sendDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FROM_URI", fromUri);
        intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Makes the named cache the current one, loading it if not yet known
    final void useCache(String filename, boolean merge)
    {
        // An unknown name gets a new empty map that is registered at once before AudioCacheLoader
        // is asked to read the file; with merge the previous entries are copied in first, so they
        // stay visible while the file loads.
        AudioCacheMap map = getMap(filename);
        if (map == null)
        {
            AudioCacheMap held = cacheMap;
            cacheMap = new AudioCacheMap(maxCacheSize(), mapListener);
            if (merge && held != null)
            {
                cacheMap.merge(held);
            }
            cacheMap.statusListener = mapStatusListener;
            registerMap(filename, cacheMap);
            loadCache(filename);
        } else
        {
            // A known map is adopted as it is; with merge the current entries go into it unless
            // both are the same object.
            map.deleteListener = mapListener;
            map.statusListener = mapStatusListener;
            if (merge && cacheMap != null && map != cacheMap)
            {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set after the map switch in both branches, so from here on FileDownloaderReceiver checks
        // replies against the new name.
        currentFilename = filename;
    }

    /**
     * Returns true at once when this key already has a download pending, before a notification is
     * shown or downloadCount is raised, so a repeated request does not add a second count that
     * onDownloadFinished would never balance. Only a queued download raises downloadCount and
     * shows the notification; true means the file is ready or a download was queued.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isDownloading(uri))
        {
            return true;
        }

        // Returns false without side effects when cacheMap is null, as after onDestroy, or the uri
        // is null or empty.
        if (cacheMap != null && uri != null && uri.length() > 0)
        {
            // Skipped with overwrite; a cached entry whose file has left the disk also falls
            // through and is downloaded again.
            if (!overwrite && cacheMap.isCached(uri))
            {
                String path = cacheMap.getFilePath(uri);
                if ((new File(path)).exists())
                {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    sendAlreadyInCache(uri, path);
                    return true;
                }
            }
            // When storage is not writable nothing is queued, and the method returns false.
            if (StorageState.isWritable())
            {
                showForegroundNotification(getNotificationBuilder().
                        setContentText("").build());
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                String fileName = cacheMap.createFileName(uri);
                cacheMap.setFileName(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FROM_URI", uri);
                intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.AUTOPLAY", autoplay);
                // The tag lets FileDownloaderReceiver decide later whether the reply belongs to
                // the cache then in use or must go to AudioCacheUpdater.
                intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader gets OVERWRITE false whatever the argument was; here the argument
                // only decides whether the cache check above is skipped.
                intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Recorded once the service is started, so a repeat call for the same uri returns
                // early at isDownloading.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string once onDestroy has cleared cacheMap.
     */
    public final String getDirectory()
    {
        if (cacheMap != null)
        {
            return cacheMap.getDirectory();
        } else
        {
            return "";
        }
    }

    /**
     * Starts AudioCacheLoader unless the same name is already loading; loadingFilename then blocks
     * repeats until a loader reply clears it. Loading the name held in pendingFilename fulfils
     * that deferred request, so it is cleared.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }

    final void sendDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FROM_URI", fromUri);
        intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setCached(String key, boolean cached)
    {
        if (cacheMap != null)
        {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * Carries an empty FILE extra and no message, unlike sendErrorMessage.
     */
    final void sendError()
    {
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when nothing is pending, since the set is null then.
     */
    final boolean isDownloading(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Same as download without overwrite or autoplay.
     */
    public final boolean startDownload(String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Returns true for a cached uri with writable storage before the asynchronous delete ends, and
     * also when the stored path is empty, where nothing changes.
     */
    public final boolean delete(String uri)
    {
        if (cacheMap != null && uri != null && uri.length() > 0 && StorageState.isWritable() && cacheMap.isCached(uri))
        {
            String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0)
            {
                // An existing file is deleted in DeleteFileTask; on success the entry is uncached
                // and set READY before DELETED is broadcast, and on failure an ERROR naming the
                // path goes out and the entry stays cached.
                if ((new File(path)).exists())
                {
                    (new DeleteFileTask(new DeleteFileTask.Listener()
                    {
                        @Override
                        public final void onFinished(boolean success)
                        {
                            if (success)
                            {
                                AudioCacheService.this.cacheMap.setCached(uri, false);
                                AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.Status.READY);
                                AudioCacheService.this.sendDeleted(uri, path);
                                return;
                            }
                            AudioCacheService.this.sendErrorMessage(uri,
                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    })).execute(new String[] {
                            path
                    });
                } else
                {
                    // A file already gone from disk is uncached at once, with no broadcast.
                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This lookup and the four below fall back to CacheItem.empty(), false or an empty string when
     * cacheMap is null, as it is after onDestroy.
     */
    public final CacheItem getItem(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(key);
        } else
        {
            return CacheItem.empty();
        }
    }

    public final boolean contains(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.contains(key);
        } else
        {
            return false;
        }
    }

    public final boolean isCached(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(key);
        } else
        {
            return false;
        }
    }

    public final String getFilePath(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFilePath(key);
        } else
        {
            return "";
        }
    }

    public final String getFileName(String key)
    {
        if (cacheMap != null)
        {
            return cacheMap.getFileName(key);
        } else
        {
            return "";
        }
    }

    final void sendLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations, so receivers tell them apart only by the
     * filename.
     */
    final void sendCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a new ServiceBinder wrapping this service for bound clients.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before the receivers below register with it and before any send helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // IMPORTANCE_LOW shows the channel without sound; the lock screen hides it, and it
            // uses no badge, light or vibration.
            NotificationChannel notificationchannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationchannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationchannel.setShowBadge(false);
            notificationchannel.enableLights(false);
            notificationchannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationchannel);
        }
        // The field initializer already built a map, so a new one is made only if it is missing or
        // the shared EMPTY instance; either way the status listener is attached here.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(maxCacheSize(), mapListener);
        }
        cacheMap.statusListener = mapStatusListener;
        // Each receiver is created and registered only when its field is null; onDestroy
        // unregisters it and clears the field.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.FileDownloader.broadcast.ERROR");
            // An intent filter matches only if it holds every category the incoming intent
            // carries, so DEFAULT is added to each filter here.
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so helper replies that arrive late no longer reach
        // this service while it shuts down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The last save runs while cacheMap is still set; startSaver has put the map into the
        // static table, so it stays reachable by name after this instance clears its field.
        saveIfChanged();
        if (cacheMap != null)
        {
            // Detaching the listeners stops the map, which may remain in the static table, from
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * START only keeps the service started and SET_ITEM is accepted but ignored. Returns
     * START_NOT_STICKY, so the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // getAction() is used without a null check, so every start must carry a non-null intent
        // with an action.
        String action = intent.getAction();
        if (!action.equals("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.action.START"))
        {
            if (action.equals("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFilename; with both empty,
                // startSaver ignores the request.
                if ((filename == null || filename.length() == 0) &&
                        currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED the save runs only if hasChanged is true; without it the
                // save starts unconditionally.
                if (!intent.getBooleanExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.ONLY_IF_CHANGED", false) || hasChanged())
                {
                    saveCache(filename);
                }
            } else
            if (action.equals("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.action.LOAD_CACHE"))
            {
                String filename = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null
                        && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }
                // loadCache ignores an empty name and a name that is already loading.
                loadCache(filename);
            } else
            if (!action.equals("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.action.SET_ITEM"))
            {
                if (action.equals("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.action.DOWNLOAD"))
                {
                    String uri = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.AUTOPLAY", false);
                    PendingIntent pendingintent = intent.getParcelableExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.AUTOPLAY_INTENT");
                    // The boolean result of download is dropped here; bound callers receive it
                    // directly.
                    download(uri, overwrite, autoplay, pendingintent);
                } else
                if (action.equals("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.action.DELETE"))
                {
                    String uri = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FROM_URI");
                    delete(uri);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Handles AudioCacheUpdater's replies for downloads tagged with another cache file. A reply
     * ends a counted download only when its key is pending here, so keys never queued by this
     * instance do not lower downloadCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.PATH");
                    // Autoplay fires before DOWNLOADED is broadcast, and a PendingIntent that was
                    // cancelled is ignored.
                    if (intent.getBooleanExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingintent = intent.getParcelableExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.AUTOPLAY_INTENT");
                        if (pendingintent != null)
                        {
                            try
                            {
                                pendingintent.send();
                            }
                            catch (PendingIntent.CanceledException canceledexception) { }
                        }
                    }
                    // DOWNLOADED is broadcast in both cases; only a pending key also clears its
                    // entry and ends its count.
                    if (isDownloading(key))
                    {
                        removePendingDownload(key);
                        sendDownloaded(key, path);
                        onDownloadFinished();
                        return;
                    }
                    sendDownloaded(key, path);
                }
                return;
            }
            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key))
                {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
                return;
            }
            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key))
                {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Turns FileDownloader replies into cacheMap updates and app broadcasts. A reply is handled
     * when it is tagged with the current cache or its URI is already in cacheMap; apart from that,
     * a DOWNLOADED reply that names another cache is passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String cacheExtra = intent.
                    getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.AUDIO_CACHE_FILENAME");

            // The download belongs to the cache currently in use
            boolean currentFile = cacheExtra != null && cacheExtra.equals(currentFilename);

            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.TO_PATH");
                    // Marks the item DOWNLOADING and adds the key to the pending set, so later
                    // CANCELLED, ERROR and updater replies treat it as pending.
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentFile || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (currentFile && intent.getBooleanExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingintent = intent.getParcelableExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.AUTOPLAY_INTENT");
                            if (pendingintent != null)
                            {
                                try
                                {
                                    pendingintent.send();
                                }
                                catch (PendingIntent.CanceledException canceledexception) { }
                            }
                        }
                        // finished is read before removePendingDownload, because isDownloading is
                        // false once the key is gone. A current-cache reply ends one count; a
                        // reply for another cache ends one only when its key was pending.
                        boolean finished = currentFile || isDownloading(fromUri);
                        removePendingDownload(fromUri);
                        if (currentFile)
                        {
                            sendDownloaded(fromUri, toPath);
                        }
                        if (finished)
                        {
                            onDownloadFinished();
                        }
                    }
                    // A download tagged with another cache is also written into that cache by
                    // AudioCacheUpdater. When cacheMap happens to contain the same URI, both this
                    // block and the one above run; autoplay and DOWNLOADED then come only from the
                    // updater's SAVED.
                    if (!currentFile)
                    {
                        String toPath = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.TO_PATH");
                        startUpdater(cacheExtra, fromUri, toPath, intent);
                    }
                }
                return;
            }
            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.contains(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.TO_PATH");
                    // If TOTAL_BYTES is missing both values default to 0, and a maximum of 0 with
                    // indeterminate false shows no progress bar.
                    String fileName = toPath != null ? fileNameOf(toPath) : "";

                    Notification notification = getNotificationBuilder().
                            setContentText(fileName).
                            setProgress((int) totalBytes, (int) progressBytes, false).
                            build();

                    // Posting with the id used by startForeground updates the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.contains(fromUri)))
                {
                    // The status changes for every handled reply, but the count drops only for the
                    // current cache or a pending key, the same rule DOWNLOADED uses.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (currentFile || isDownloading(fromUri))
                    {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
                return;
            }
            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.contains(fromUri)))
                {
                    // A non-empty ERROR_MESSAGE is passed on with the URI; otherwise the generic
                    // ERROR with an empty FILE goes out.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                    {
                        sendErrorMessage(fromUri, message);
                    } else
                    {
                        sendError();
                    }
                    if (currentFile || isDownloading(fromUri))
                    {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Matches loader replies against currentFilename and loadingFilename; replies flagged
     * MERGE_AND_DELETE take their own path, which folds the loaded cache into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // A merge that mergeAndDelete rejects reaches the final return without any
                    // broadcast, and neither merge outcome clears loadingFilename.
                    if (intent.getBooleanExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeAndDelete(filename))
                        {
                            markChanged();
                            sendLoaded(filename);
                            return;
                        }
                    } else
                    if (filename.equals(currentFilename))
                    {
                        // useCache with merge re-adopts the map registered under this name,
                        // merging the current entries into it unless it already is cacheMap;
                        // markChanged then makes the next saveIfChanged write it.
                        useCache(filename, true);
                        if (filename.equals(pendingFilename))
                        {
                            pendingFilename = "";
                        }
                        markChanged();
                        sendLoaded(filename);
                        loadingFilename = "";
                    } else
                    if (filename.equals(loadingFilename))
                    {
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME");
                // A missing file for a merge request is only recorded through markNotFound, with
                // no error broadcast.
                if (intent.getBooleanExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename))
                {
                    sendError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME");
                // Errors from merge requests are ignored; other errors are reported only for the
                // load that is running.
                if (!intent.getBooleanExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename))
                {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Ends the running save on a SAVED, CANCELLED or ERROR reply for savingFilename and ignores
     * replies for other names. Only SAVED stamps lastSaveTime, so after CANCELLED or ERROR the
     * cache still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    markSaved();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCache.broadcast.SAVED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    // A load deferred while this save ran starts now that savingFilename is clear.
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    sendCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    sendError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
