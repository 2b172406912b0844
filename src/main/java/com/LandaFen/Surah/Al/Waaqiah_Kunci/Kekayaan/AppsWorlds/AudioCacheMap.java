/*
 * Holds the cache's entries in access order, so the least recently used entry is pushed out first.
 * Every accessor locks the map, while setStatus calls its listener only after the lock is
 * released. write and read share one tab-separated line format. The loader, saver and updater use
 * that format for saved caches, and read replays lines in recency order. Getters go through
 * getItem and never add a key, while every setter goes through item and adds the key when it is
 * missing.
 */
package com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's entries, keyed by audio URI, with their files in one directory on external storage.
 * It holds at most its capacity: adding past it pushes out the least recently used entry, whose
 * cached file is deleted and reported to the DeleteListener. Setting a key that is not held adds
 * it. Synchronized, since the saver, loader and updater services use maps off the main thread.
 */
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * With capacity 0, every added entry is pushed out as soon as it is put, so EMPTY never holds
     * a key. Setters still change a throwaway item, and setStatus still calls any listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read inside removeEldestEntry. When it is null, pushed-out files are still deleted, just
     * without a report.
     */
    DeleteListener deleteListener;
    AudioCache.StatusListener statusListener;
    /**
     * Access order (true) means get and put move a key to the end. Iteration therefore runs from
     * least to most recently used, and the first entry is the one pushed out.
     */
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener listener)
    {
        deleteListener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Runs after every put, so size is at most capacity + 1 here and one entry leaves
                // per insertion. For example, capacity 2 holding a and b, then put c: size 3 > 2,
                // so a is removed.
                if (size() <= capacity)
                {
                    return false;
                }
                CacheItem item = eldest.getValue();
                File file = new File(getDirectory(), item.fileName);
                // Only a cached entry with a non-empty name whose file exists gets a delete
                // attempt. The entry itself is removed either way, and success is false when
                // delete fails, for example on a directory that holds files.
                if (item.cached && item.fileName.length() > 0 && file.exists())
                {
                    boolean success = file.delete();
                    if (deleteListener != null)
                    {
                        deleteListener.onDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Both the get and the put mark the key as most recently used. Adding a new key may push out
     * the eldest entry and delete its file.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds every entry of the other map to this one; where both hold a key, the other's entry wins.
     */
    void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> entries;
        // Entries are copied under the other map's lock, which is released before this map's lock
        // is taken. The two locks are never held together, so merges in opposite directions can't
        // deadlock.
        synchronized (other)
        {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            // Keys already held move to the most recent end. New keys may push out this map's
            // oldest entries and delete their files.
            items.putAll(entries);
        }
    }

    synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key)
    {
        // getItem marks a held key as recently used but never adds an unknown key, which reads as
        // false.
        return getItem(key).cached;
    }

    synchronized void setCached(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    /**
     * Every call is passed to the statusListener, even when the status stays the same.
     */
    void setStatus(String key, CacheItem.Status status)
    {
        synchronized (this)
        {
            item(key).status = status;
        }
        // The field is copied once, so the null check and the call see the same listener. The call
        // runs outside the lock, so other threads can use the map meanwhile.
        AudioCache.StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    void setProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        // Progress is stored first, so the listener called by setStatus already sees the new
        // value.
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized String getFileName(String key)
    {
        return getItem(key).fileName;
    }

    synchronized void setFileName(String key, String fileName)
    {
        item(key).fileName = fileName;
    }

    /**
     * A name for the URI's download, taken from its last path segment, that neither a file in the
     * directory nor another entry uses yet.
     */
    synchronized String createFileName(String uri)
    {
        // Example: a last segment of "song (1).mp3" becomes "song__1_.mp3", since each character
        // outside letters, digits, dot, underscore and hyphen becomes "_". A URI with no path
        // segment gives "audio".
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null || name.isEmpty() ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String fileName = name;
        // Prefixes always go on the cleaned name, never on the previous try. If "a.mp3" is taken,
        // the next tries are "1_a.mp3" and then "2_a.mp3".
        for (int i = 1; new File(getDirectory(), fileName).exists() || isUsed(fileName); i++)
        {
            fileName = i + "_" + name;
        }
        return fileName;
    }

    /**
     * Scans every entry linearly and does not change access order. Its only caller is the
     * synchronized createFileName, so the lock is already held.
     */
    private boolean isUsed(String fileName)
    {
        for (CacheItem item : items.values())
        {
            if (item.fileName.equals(fileName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The path of the key's file, or "" when it has no file name.
     */
    synchronized String getFilePath(String key)
    {
        // An unknown key also yields "", because getItem returns an empty item without adding the
        // key.
        String fileName = getFileName(key);
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
    }

    String getDirectory()
    {
        // Built fresh on every call and not locked. Nothing here creates the directory.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The key's entry, or an empty one that is not held when the key is unknown.
     */
    synchronized CacheItem getItem(String key)
    {
        // A hit counts as a use and moves the key to the most recent end.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The one file format of saved caches: a line an entry, least recently used first, holding
     * its URI, file name, cached flag and status, separated by tabs.
     */
    synchronized void write(File file) throws IOException
    {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
        {
            // Iterating entrySet doesn't reorder, so lines come out in recency order. read puts
            // them back in that order. Progress is not written, so a key new to the reading map
            // starts at 0.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.cached + "\t" + item.status.name() + "\n");
            }
        }
    }

    /**
     * Adds the entries of a file that write made; a line that is not in that form is an error.
     */
    synchronized void read(File file) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // The -1 limit keeps trailing empty fields. For example, "k\t\tfalse\tREADY" still
                // splits into 4 fields, with an empty file name.
                String[] fields = line.split("\t", -1);
                if (fields.length != 4)
                {
                    throw new IOException("Not a cache entry: " + line);
                }
                // An existing key keeps its progress and moves to the most recent end. A new key
                // may push out the eldest entry, deleting its file.
                CacheItem item = item(fields[0]);
                item.fileName = fields[1];
                // Any text other than "true", in any letter case, reads as false.
                item.cached = Boolean.parseBoolean(fields[2]);
                // An unknown name throws IllegalArgumentException. Lines read before it stay in
                // the map.
                item.status = CacheItem.Status.valueOf(fields[3]);
            }
        }
    }
}
