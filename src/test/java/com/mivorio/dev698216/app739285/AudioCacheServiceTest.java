/*
 * Drives AudioCacheService with start intents, then uses CacheTestKit.runNext to run each worker
 * service it asked the platform to start, because Robolectric only records those requests. Results
 * are read from a CacheTestKit log of local broadcasts, from the service's cache items and from
 * the files on disk. Downloads, saves and loads finish on worker threads, so every test waits with
 * the kit's await. That wait idles the main looper and polls for up to 20 seconds. setUp clears
 * the shared LocalBroadcastManager before it creates the service and the log.
 */
package com.mivorio.dev698216.app739285;

import static com.mivorio.dev698216.app739285.CacheTestKit.P;
import static com.mivorio.dev698216.app739285.CacheTestKit.await;
import static com.mivorio.dev698216.app739285.CacheTestKit.runNext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mivorio.dev698216.app739285.CacheItem.CacheItemKind;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

/**
 * AudioCacheService with FileDownloader, FileDeleteTask and the loader, saver and updater
 * services, each started by the intent the service sends, against a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private Application app;
    private LoopbackAudioServer server;
    /**
     * Reassigned in saveCacheWritesTheMapThatALaterLoadReads, so tearDown destroys the second
     * service, not the first.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private CacheTestKit log;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Must run before the service and the log register. Otherwise their receivers would sit in
        // the old instance that this call drops.
        CacheTestKit.dropStaleReceivers();
        server = new LoopbackAudioServer();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // The actions are given relative to P, and the kit adds the prefix.
        log = new CacheTestKit("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED");
    }

    @After
    public void tearDown()
    {
        // LocalBroadcastManager is process-wide, so receivers must not outlive the test.
        controller.destroy();
        log.close();
        server.stop();
    }

    private void send(String action, String uri)
    {
        // An explicit intent whose full action is P + "AudioCache.action." + action; the URI
        // travels in the FROM_URI extra.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // Delivered to the service created in setUp; the command runs on the test thread.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void download(String uri)
    {
        send("DOWNLOAD", uri);
        // DOWNLOAD only asks for a FileDownloader. This starts it with the intent the service
        // built, and runNext fails the test if none was started.
        runNext(FileDownloader.class);
    }

    @Test
    public void downloadFetchesTheFileAndPinsItThenTheCacheAnswers() throws Exception
    {
        String uri = server.url("/song.mp3");
        download(uri);

        // The kit's await polls until a DOWNLOADED broadcast has arrived and returns the first
        // one.
        String path = log.await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(service.getCachePath(uri), path);
        assertEquals(1, log.count("AudioCache.broadcast.DOWNLOADING"));
        // await returns the earliest PROGRESS broadcast, so the test expects that first report to
        // count every byte of server.audio.
        assertEquals(server.audio.length, log.await("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        // The server keeps the Accept header of the last request it answered.
        assertEquals("audio/*", server.lastAccept);
        assertArrayEquals(server.audio, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItemKind.DOWNLOADED, item.status);
        assertTrue(item.pinned);

        // The file is still there, so a second request is answered from the cache.
        send("DOWNLOAD", uri);
        // No worker is run here, so ALREADY_IN_CACHE is sent while the DOWNLOAD command itself is
        // handled.
        assertEquals(path, log.await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItemKind.READY, service.getCacheItem(uri).status);
        // Nothing is downloading, so the download notification stays down.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlOrHttpErrorGivesErrorAndNoFile()
    {
        String[] uris = {server.url("/page.html"), server.url("/missing.mp3")};
        String[] messages = {"Unacceptable MIME type text/html", "HTTP 404"};
        for (int i = 0; i < uris.length; i++)
        {
            download(uris[i]);
            // A fresh final copy for the lambda. After the pass for index i, exactly i + 1 errors
            // have been logged: 1 for the HTML page, then 2 after the 404.
            int errors = i + 1;
            await(() -> log.count("AudioCache.broadcast.ERROR") == errors);
            String uri = uris[i];
            assertEquals(CacheItemKind.ERROR, service.getCacheItem(uri).status);
            // Taken as this pass's error because it is the newest intent in the log.
            Intent error = log.received.get(log.received.size() - 1);
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(messages[i]));
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
        assertEquals(2, log.count("AudioCache.broadcast.ERROR"));
        assertEquals(0, log.count("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFileOrReportsThePath() throws Exception
    {
        String uri = server.url("/song.mp3");
        download(uri);
        // The item is pinned only once the worker has finished, so the test waits for that before
        // deleting.
        await(() -> service.getCacheItem(uri).pinned);

        send("DELETE", uri);
        assertEquals(service.getCachePath(uri), log.await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(service.getCachePath(uri)).exists());
        assertFalse(service.getCacheItem(uri).pinned);
        // Deleting a downloaded item unpins it and puts its status back to READY.
        assertEquals(CacheItemKind.READY, service.getCacheItem(uri).status);

        // A directory with a file in it cannot be deleted.
        String other = server.url("/other.mp3");
        File stuck = new File(service.getCachePath(other));
        // The child leaves a non-empty directory at the cache path, and File.delete cannot remove
        // that.
        assertTrue(new File(stuck, "inside").mkdirs());
        service.setItemPinned(other, true);
        send("DELETE", other);
        Intent error = log.await("AudioCache.broadcast.ERROR");
        // The message is the unable_to_delete_file string filled in with the directory's absolute
        // path.
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getAbsolutePath()),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A failed delete leaves the pin in place.
        assertTrue(service.getCacheItem(other).pinned);
    }

    @Test
    public void saveCacheWritesTheMapThatALaterLoadReads()
    {
        String key = server.url("/song.mp3");
        String early = server.url("/early.mp3");
        service.setItemPinned(early, true);  // before a cache file is chosen
        service.setCurrentFile("save_test.dat");
        // Choosing a file makes the service ask for an AudioCacheLoader, which runs here.
        runNext(AudioCacheLoader.class);
        log.await("AudioCache.broadcast.ERROR");  // no file yet
        service.setItemPinned(key, true);
        service.setItemStatus(key, CacheItemKind.DOWNLOADED);

        // The intent has no component; the controller hands it to the same service with a new
        // start id.
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        runNext(AudioCacheSaver.class);
        assertEquals("save_test.dat", log.await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // getFileStreamPath points into the app's private files directory, where the saver wrote.
        assertTrue(app.getFileStreamPath("save_test.dat").exists());

        controller.destroy();
        // Drops the map kept under this name, so the fresh service can only get its entries by
        // reading the file.
        AudioCacheService.putCacheMap("save_test.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService fresh = controller.get();
        fresh.setCurrentFile("save_test.dat");
        // Before its loader runs, the new service has no entry for the key.
        assertFalse(fresh.hasCacheEntry(key));
        runNext(AudioCacheLoader.class);
        log.await("AudioCache.broadcast.LOADED");
        assertTrue(fresh.getCacheItem(key).pinned);
        assertEquals(CacheItemKind.DOWNLOADED, fresh.getCacheItem(key).status);
        // The entry made before any cache file was chosen was kept in the map and saved with it.
        assertTrue(fresh.getCacheItem(early).pinned);
    }

    @Test
    public void downloadForAnOlderCacheFileIsWrittenByTheUpdater() throws Exception
    {
        String key = server.url("/song.mp3");
        service.setCurrentFile("old_cache.dat");
        // The request is made while old_cache.dat is current.
        service.requestDownload(key);
        // Switching files before the downloader runs makes the download belong to a cache file the
        // service no longer holds.
        service.setCurrentFile("new_cache.dat");
        runNext(FileDownloader.class);
        await(() -> log.count("FileDownloader.broadcast.DOWNLOADED") == 1);
        // After the FileDownloader's DOWNLOADED broadcast the service asks for an
        // AudioCacheUpdater, which runs here.
        runNext(AudioCacheUpdater.class);

        assertEquals(key, log.await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The map for new_cache.dat, now current, gets no entry.
        assertFalse(service.hasCacheEntry(key));
        // A separate map reads old_cache.dat from the app's files to see what the updater wrote.
        AudioCacheMap written = new AudioCacheMap(10, null);
        written.readFile(app, "old_cache.dat");
        assertTrue(written.getItem(key).pinned);
        assertEquals(CacheItemKind.DOWNLOADED, written.getStatus(key));
    }

    @Test
    public void offlineNothingIsDownloadedOrDeletedAndMeteredNetworksDoNotDownload()
    {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(NetworkState.isAvailable());
        assertFalse(NetworkState.allowsDownloads());  // Robolectric's network is mobile, metered
        // With no active network the service counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        String key = server.url("/song.mp3");
        assertFalse(NetworkState.isAvailable());
        // requestDownload refuses while offline and never puts up the foreground notification.
        assertFalse(service.requestDownload(key));
        assertNull(shadowOf(service).getLastForegroundNotification());
        service.setItemPinned(key, true);
        // Even a pinned item is not deleted while offline: deleteCache returns false.
        assertFalse(service.deleteCache(key));
        // No FileDownloader, delete task or other service was started.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
