/*
 * Robolectric tests that drive AudioCacheService through its start actions and its bound methods,
 * downloading from a local HTTP server. Each test starts the service with START, reaches it
 * through its binder, and listens for the service's broadcasts plus FileDownloader's PROGRESS.
 * PROGRESS is kept as a snapshot of the download notification, and every other broadcast is
 * recorded in arrival order. Tests then poll with await until the expected broadcasts arrive,
 * failing after ten seconds.
 */
package com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Each job of the service, started as Android starts it. Robolectric only records the services
 * that are started; await plays the host's part and runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Ends in "." so names append directly, as in PACKAGE + "AudioCache.action.START".
     */
    private static final String PACKAGE = "com.LandaFen.Surah.Al.Waaqiah_Kunci.Kekayaan.AppsWorlds.";
    private static final String EXTRA = PACKAGE + "extra.";
    /**
     * The server sends this body for every path, including 404 and HTML answers. Tests compare
     * downloaded bytes and progress against its contents and length.
     */
    private static final byte[] SONG = "not really audio, but bytes all the same".getBytes(StandardCharsets.UTF_8);

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Every received broadcast except PROGRESS, in arrival order. received filters it by name.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Notification> progressNotifications = new ArrayList<>();
    /**
     * Keyed by request path. HttpServer handlers run on its own threads while the test thread
     * reads the counts, hence the concurrent map.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // PROGRESS comes straight from FileDownloader, not under AudioCache.broadcast, and is
            // matched by suffix.
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS"))
            {
                // The service has just handled this progress; its notification shows it now.
                progressNotifications.add(shadowOf(application.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification));
                return;
            }
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Created by the first serve call in a test and reused, so all URLs share one port.
     */
    private HttpServer server;

    @Before
    @SuppressWarnings("unchecked")
    public void start()
    {
        // Storage is marked mounted, so StorageState.isWritable reports true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // startCommand runs onStartCommand with START once, like a first start by the system.
        controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, 1);
        // Only valid in the same process, where onBind hands back a ServiceBinder.
        service = ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent())).getService();
        IntentFilter filter = new IntentFilter(PACKAGE + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"})
        {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + name);
        }
        // Every answer carries CATEGORY_DEFAULT. An intent matches a filter only if the filter
        // lists all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
    }

    @After
    public void stop()
    {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        // Null once a test has destroyed the service itself, so it is not destroyed twice.
        if (controller != null)
        {
            controller.destroy();
        }
        if (server != null)
        {
            server.stop(0);
        }
    }

    @Test
    public void startCreatesTheChannelAndListensToEveryHelper() throws Exception
    {
        // SET_ITEM with only FROM_URI still leaves "x" out of the map, as the next assert shows.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(action("START"), 0, 2));
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", "x"), 0, 3));
        assertFalse(service.contains("x"));
        assertNotNull(application.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));

        // These four fake helper answers stand in for the helpers. The asserts show how the
        // service turns them into its own broadcasts: the downloader's ERROR marks "failed" as
        // ERROR, and the updater's SAVED becomes DOWNLOADED with KEY as FROM_URI.
        localBroadcast(PACKAGE + "FileDownloader.broadcast.ERROR", EXTRA + "FROM_URI", "failed", EXTRA + "AUDIO_CACHE_FILENAME", "");
        localBroadcast(PACKAGE + "AudioCacheSaver.broadcast.SAVED", EXTRA + "FILENAME", "");
        localBroadcast(PACKAGE + "AudioCacheUpdater.broadcast.SAVED", EXTRA + "KEY", "updated", EXTRA + "PATH", "/u.mp3");
        Intent notFound = new Intent(PACKAGE + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", "gone").putExtra(EXTRA + "MERGE_AND_DELETE", true);
        LocalBroadcastManager.getInstance(application).sendBroadcast(notFound);
        // LocalBroadcastManager delivers through the main looper, which only await drains, so the
        // asserts wait here.
        await(() -> received("ERROR").size() == 1 && received("SAVED").size() == 1 && received("DOWNLOADED").size() == 1);
        assertEquals(CacheItem.Status.ERROR, service.getItem("failed").status);
        assertEquals("updated", received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheService.isNotFound(application, "gone"));
    }

    @Test
    public void downloadFetchesIntoTheCacheShowingProgress() throws Exception
    {
        // Both URLs share the single server started by the first call.
        String a = serve() + "/a.mp3";
        String b = serve() + "/b.mp3";
        service.useCache("downloads", false);
        PendingIntent play = PendingIntent.getBroadcast(application, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // With AUTOPLAY set, the PendingIntent is sent after the download, which the assert on
        // test.PLAY confirms.
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", a).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 2);
        // The status is QUEUED at once, before any helper has run.
        assertTrue(service.startDownload(b));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(b).status);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        File saved = application.getFileStreamPath("downloads");
        // Also waits for the "downloads" file, which the updater writes after each download.
        await(() -> received("DOWNLOADED").size() == 2 && saved.exists());

        for (String uri : new String[] {a, b})
        {
            assertTrue(service.isCached(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
            assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
            assertEquals(service.getDirectory(), new File(service.getFilePath(uri)).getParent());
        }
        assertEquals(service.getFilePath(a), received("DOWNLOADED").stream()
                .filter(intent -> a.equals(intent.getStringExtra(EXTRA + "FROM_URI"))).findFirst().get().getStringExtra(EXTRA + "TO_PATH"));
        // Asserts the first snapshot is already at full progress and max. This holds when the
        // short SONG arrives in a single read.
        Notification progress = progressNotifications.get(0);
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(application).getBroadcastIntents().stream().anyMatch(intent -> "test.PLAY".equals(intent.getAction())));
        // The file name is the URL's last segment, unprefixed, because the directory held no
        // "a.mp3" beforehand.
        assertTrue(Files.readAllLines(saved.toPath()).contains(a + "\ta.mp3\ttrue\tDOWNLOADED"));

        // Already cached, so the service answers ALREADY_IN_CACHE, resets the status to READY and
        // starts no helper.
        assertTrue(service.download(a, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getFilePath(a), received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(a).status);
        assertNull(shadowOf(application).peekNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        // With the second argument true, the cached entry is fetched again, as the second hit on
        // /a.mp3 shows.
        assertTrue(service.download(a, true, false, null));
        await(() -> received("DOWNLOADED").size() == 3);
        assertEquals(2, (int)hits.get("/a.mp3"));
    }

    @Test
    public void refusedAndFailedDownloadsEndInError() throws Exception
    {
        String page = serve() + "/page.html";
        String missing = serve() + "/missing.mp3";
        // page.html answers 200 but is refused by its text/html type. missing.mp3 answers 404.
        service.startDownload(page);
        service.startDownload(missing);
        await(() -> received("ERROR").size() == 2);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertFalse(service.isCached(page));
        List<String> messages = received("ERROR").stream().map(intent -> intent.getStringExtra(EXTRA + "ERROR_MESSAGE")).collect(Collectors.toList());
        // The message list is the failure text, so a miss shows what actually came back.
        assertTrue(messages.toString(), messages.stream().anyMatch(message -> message.contains("text/html")));
        assertTrue(messages.toString(), messages.stream().anyMatch(message -> message.contains("404")));
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsRecordedInThatCache() throws Exception
    {
        String a = serve() + "/a.mp3";
        // The cache is switched while the download is still queued. The result still lands in
        // "earlier"'s file and stays out of the current map.
        service.useCache("earlier", false);
        service.startDownload(a);
        service.useCache("later", false);
        await(() -> received("DOWNLOADED").size() == 1);
        assertEquals(a, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(Files.readAllLines(application.getFileStreamPath("earlier").toPath()).contains(a + "\ta.mp3\ttrue\tDOWNLOADED"));
        assertFalse(service.contains(a));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        // cachedFile writes SONG into the cache directory and marks the entry cached.
        File song = cachedFile("song", "song.mp3");
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", "song"), 0, 2);
        await(() -> received("DELETED").size() == 1);
        assertFalse(song.exists());
        assertFalse(service.isCached("song"));
        assertEquals(CacheItem.Status.READY, service.getItem("song").status);
        assertEquals(song.getPath(), received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));

        // An unknown key returns false and is not added by the attempt.
        assertFalse(service.delete("unknown"));
        assertFalse(service.contains("unknown"));

        // A directory that holds a file can't be deleted as a file.
        File stuck = cachedFile("stuck", "stuck");
        // The file is swapped for a directory holding a file, so the delete fails.
        assertTrue(stuck.delete() && new File(stuck, "inside").mkdirs());
        assertTrue(service.delete("stuck"));
        await(() -> received("ERROR").size() == 1);
        assertEquals(application.getString(R.string.unable_to_delete_file, stuck.getPath()),
                received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached("stuck"));
    }

    @Test
    public void saveCacheWritesTheCurrentMapWhenAskedAndOnDestroy() throws Exception
    {
        // With no saved "saved" file yet, useCache ends in one ERROR, waited out here before
        // saving.
        service.useCache("saved", false);
        await(() -> received("ERROR").size() == 1);
        // ONLY_IF_CHANGED with nothing changed starts no saver.
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull("nothing changed, so no save", shadowOf(application).peekNextStartedService());

        cachedFile("song", "song.mp3");
        service.setStatus("song", CacheItem.Status.DOWNLOADED);
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 3);
        await(() -> received("SAVED").size() == 1);
        File file = application.getFileStreamPath("saved");
        assertEquals(List.of("song\tsong.mp3\ttrue\tDOWNLOADED"), Files.readAllLines(file.toPath()));

        // The service tells changes from saves by their time in milliseconds.
        Thread.sleep(5);
        service.setStatus("later", CacheItem.Status.QUEUED);
        // Destroying the service saves once more. controller is nulled so stop won't destroy
        // again.
        controller.destroy();
        controller = null;
        // Polled through readLines, so a file not yet written reads as empty instead of failing
        // await. The empty second field is an entry that never got a file name.
        await(() -> readLines(file).contains("later\t\tfalse\tQUEUED"));
    }

    @Test
    public void useCacheLoadsASavedCacheIntoTheCurrentOne() throws Exception
    {
        Files.write(application.getFileStreamPath("library").toPath(), "saved-song\tsaved.mp3\ttrue\tDOWNLOADED\n".getBytes(StandardCharsets.UTF_8));
        service.setStatus("held", CacheItem.Status.QUEUED);
        // true merges the saved entries into the current map. The existing "held" entry keeps its
        // QUEUED status.
        service.useCache("library", true);
        await(() -> received("LOADED").size() == 1);
        assertEquals("library", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("saved-song"));
        assertEquals("saved.mp3", service.getFileName("saved-song"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("held").status);

        // A missing file ends in ERROR.
        service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"), 0, 2);
        await(() -> received("ERROR").size() == 1);
    }

    @Test
    public void mergeAndDeleteTakesAnOldCacheIntoTheCurrentOne() throws Exception
    {
        File old = application.getFileStreamPath("old");
        Files.write(old.toPath(), "old-song\told.mp3\ttrue\tDOWNLOADED\n".getBytes(StandardCharsets.UTF_8));
        service.setStatus("held", CacheItem.Status.QUEUED);
        // The loader is started directly. After LOADED, the file is gone and its name counts as
        // not found.
        application.startService(new Intent(application, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        await(() -> received("LOADED").size() == 1 && !old.exists());
        assertTrue(service.isCached("old-song"));
        assertTrue(service.contains("held"));
        assertTrue(AudioCacheService.isNotFound(application, "old"));
    }

    @Test
    public void boundCallersReadAndChangeEntries() throws Exception
    {
        // Each setStatus here sends one STATUS_CHANGE, two in all.
        service.setStatus("entry", CacheItem.Status.QUEUED);
        service.setProgress("entry", 40);
        assertEquals(40, service.getItem("entry").progress);
        service.setProgressAndStatus("entry", 70, CacheItem.Status.DOWNLOADING);
        service.setCached("entry", true);
        CacheItem item = service.getItem("entry");
        assertEquals(70, item.progress);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertTrue(service.contains("entry") && service.isCached("entry"));
        // No file name has been set, so the path is "".
        assertEquals("", service.getFilePath("entry"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath(), service.getDirectory());
        // These reads add no key, so "other" stays unknown.
        assertFalse(service.contains("other") || service.isCached("other"));

        // The second change, from setProgressAndStatus, carries the key in FILE and the status
        // name in STATUS.
        await(() -> received("STATUS_CHANGE").size() == 2);
        Intent change = received("STATUS_CHANGE").get(1);
        assertEquals("entry", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFullMapPushesOutItsOldestEntryAndItsFile() throws Exception
    {
        File first = cachedFile("first", "first.mp3");
        File stuck = cachedFile("second", "stuck");
        assertTrue(stuck.delete() && new File(stuck, "inside").mkdirs());
        // Fills the map exactly. With capacity N, "first" and "second" plus entry2 through
        // entry(N-1) make N keys.
        for (int i = 2; i < AudioCacheService.maxCacheSize(); i++)
        {
            service.setCached("entry" + i, false);
        }
        // contains uses containsKey, which doesn't reorder, so "first" is still the eldest.
        assertTrue(first.exists() && service.contains("first"));
        // "one more" pushes out "first" and deletes its file, giving DELETED. "and another" pushes
        // out "second", whose directory can't be deleted, giving ERROR.
        service.setCached("one more", false);
        service.setCached("and another", false);
        await(() -> received("DELETED").size() == 1 && received("ERROR").size() == 1);
        assertFalse(first.exists() || service.contains("first") || service.contains("second"));
        assertEquals(first.getPath(), received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(application.getString(R.string.unable_to_delete_file, stuck.getPath()),
                received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // entry2 is now the eldest but stays, because only two keys were added.
        assertTrue(service.contains("entry2") && service.contains("and another"));
    }

    private static Intent action(String name)
    {
        return new Intent(PACKAGE + "AudioCache.action." + name);
    }

    private List<Intent> received(String name)
    {
        return broadcasts.stream().filter(intent -> intent.getAction().equals(PACKAGE + "AudioCache.broadcast." + name))
                .collect(Collectors.toList());
    }

    private void localBroadcast(String action, String... extras)
    {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        // Extras come in key, value pairs, so an odd count throws.
        for (int i = 0; i < extras.length; i += 2)
        {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    /**
     * A cached entry of the current map whose file (in the map's directory) exists.
     */
    private File cachedFile(String key, String fileName) throws Exception
    {
        File file = new File(service.getDirectory(), fileName);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        // Set through the service's cacheMap, so the file name is recorded before the entry is
        // marked cached.
        service.cacheMap.setFileName(key, fileName);
        service.setCached(key, true);
        return file;
    }

    private static List<String> readLines(File file)
    {
        // Any read failure yields an empty list, so await keeps polling instead of throwing.
        try
        {
            return Files.readAllLines(file.toPath());
        }
        catch (Exception exception)
        {
            return List.of();
        }
    }

    /**
     * Serves SONG as audio at any path ending in .mp3 but /missing.mp3, and an HTML page at
     * /page.html, on this machine only; returns its base URL.
     */
    private String serve() throws Exception
    {
        if (server == null)
        {
            // Port 0 picks a free port, bound to the loopback address only.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange ->
            {
                String path = exchange.getRequestURI().getPath();
                hits.merge(path, 1, Integer::sum);
                boolean audio = path.endsWith(".mp3") && !path.equals("/missing.mp3");
                exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
                // Every answer declares SONG's length and sends it, even with status 404.
                exchange.sendResponseHeaders(audio || path.equals("/page.html") ? 200 : 404, SONG.length);
                try (OutputStream body = exchange.getResponseBody())
                {
                    body.write(SONG);
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Plays the host's part until done: creates each service that was started and hands it its
     * Intent, and runs what reached the main looper.
     */
    private void await(BooleanSupplier done) throws Exception
    {
        // Ten seconds from the first poll.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            Intent started;
            // getNextStartedService removes each recorded start. startCommand then hands the
            // Intent to that service, as the system would.
            while ((started = shadowOf(application).getNextStartedService()) != null)
            {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
            // Delivers pending local broadcasts and main-thread work posted by the helpers.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
            {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the helpers' worker threads time to progress between polls.
            Thread.sleep(10);
        }
    }
}
