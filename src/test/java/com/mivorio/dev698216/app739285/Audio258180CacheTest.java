/*
 * Robolectric tests drive the Audio258180 screen with its services bound through TestHost and a
 * playlist of three loopback URLs and one asset, then check two things: the intents the screen
 * starts, read with nextStarted, and the cache service's items, polled with await. Setup has to
 * run in order: the server gives the URLs, the services are bound before the activity is built,
 * and the playlist is loaded into the running screen. Started services are only recorded, so each
 * test runs FileDownloader or AudioCacheLoader by hand when their turn comes.
 */
package com.mivorio.dev698216.app739285;

import static com.mivorio.dev698216.app739285.CacheTestKit.P;
import static com.mivorio.dev698216.app739285.CacheTestKit.await;
import static com.mivorio.dev698216.app739285.CacheTestKit.nextStarted;
import static com.mivorio.dev698216.app739285.CacheTestKit.runNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;

import com.mivorio.dev698216.app739285.CacheItem.CacheItemKind;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/**
 * The screen and its cache service: binding on start, the CacheSyncTask, and the long-press
 * menu's download, cache and playback entries, with downloads from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio258180CacheTest
{
    private Application app;
    private LoopbackAudioServer server;
    private List<ServiceController<? extends Service>> services;
    private AudioCacheService cache;
    private ActivityController<Audio258180> controller;
    private Audio258180 activity;
    private String[] uris;

    /**
     * uris[0] and uris[2] share a path but differ in the query, so they are two separate cache
     * keys. uris[1] is the slow path, which the cancel test holds until it counts down
     * server.release.
     */
    @Before
    public void start() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = new LoopbackAudioServer();
        uris = new String[] {server.url("/song.mp3"), server.url("/slow.mp3"), server.url("/song.mp3?2")};
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        CacheTestKit.dropStaleReceivers();
        services = TestHost.bindServices();
        // Index 1 is the cache service; index 0 is the AudioService that the last test reads the
        // pause and stop actions from.
        cache = (AudioCacheService) services.get(1).get();
        controller = Robolectric.buildActivity(Audio258180.class).setup();
        activity = controller.get();
        // The row order here gives the positions that select and contextMenu use: 0 to 2 are URLs,
        // 3 is the asset row.
        TestHost.loadPlaylist(new Playlist.PlaylistBuilder("Audio258180/playlist_0", "Test")
                .addTracks(new String[] {uris[0], uris[1], uris[2], "audio/tone_a.wav"}, new String[] {"One", "Two", "Three", "Tone"},
                        new String[] {"", "", "", ""}, new String[] {"url", "url", "url", "asset"})
                .build());
    }

    @After
    public void stop()
    {
        // The activity and services are closed before the server stops, so no download is left
        // reading from a closed socket.
        TestHost.close(controller, services);
        server.stop();
    }

    /**
     * Long-presses the row and picks the entry, as the user does.
     */
    private void select(int position, int entryResId)
    {
        TestHost.choose(TestHost.contextMenu(activity, position), entryResId);
    }

    /**
     * The next AudioService intent with this action; the screen's other requests are passed over.
     */
    private Intent started(String action)
    {
        // The loop ends at the first intent whose action matches, so any earlier requests of the
        // same service are used up and lost to later calls.
        Intent intent;
        do
        {
            intent = nextStarted(AudioService.class);
        }
        while (!action.equals(intent.getAction()));
        return intent;
    }

    @Test
    public void startBindsTheCacheWhichMergesTheOldFileAndSyncsTheListStopUnbinds() throws Exception
    {
        // The old map is written under the file name that the merge intent is expected to carry.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://h/old.mp3", CacheItemKind.DOWNLOADED);
        old.writeFile(app, "Audio258180_cache.dat");
        // The pinned file is missing; the downloaded one is there but not pinned.
        cache.setItemPinned(uris[0], true);
        cache.setItemStatus(uris[1], CacheItemKind.DOWNLOADED);
        File present = new File(cache.getCachePath(uris[1]));
        assertTrue(present.getParentFile().mkdirs() && present.createNewFile());

        // After stop, no connection may stay bound. On restart the service binds again, and the
        // sync pass unpins uris[0], whose file is missing, and pins uris[1], whose file exists.
        controller.pause().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.restart().resume();
        await(() -> !cache.getCacheItem(uris[0]).pinned && cache.getCacheItem(uris[1]).pinned);

        Intent merge;
        do
        {
            // Other AudioCacheLoader intents, those without MERGE_AND_DELETE, are passed over.
            merge = nextStarted(AudioCacheLoader.class);
        }
        while (!merge.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        assertEquals("Audio258180_cache.dat", merge.getStringExtra(P + "extra.FILENAME"));
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);
        // The merge deletes the old file, brings in its entry, and leaves the pin that the sync
        // set on uris[1].
        await(() -> !app.getFileStreamPath("Audio258180_cache.dat").exists());
        assertEquals(CacheItemKind.DOWNLOADED, cache.getCacheItem("http://h/old.mp3").status);
        assertTrue(cache.getCacheItem(uris[1]).pinned);
    }

    @Test
    public void downloadEntriesFetchAndPlayAndClearEntriesResetAndDelete()
    {
        // The log records only these two broadcasts, and await returns the next one with that
        // action.
        CacheTestKit log = new CacheTestKit("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED");
        select(0, R.string.audio_context_menu_download);
        runNext(FileDownloader.class);
        assertEquals(uris[0], log.await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItemKind.DOWNLOADED, cache.getCacheItem(uris[0]).status);

        select(2, R.string.audio_context_menu_download_and_play);
        runNext(FileDownloader.class);
        // Download and play pins the item and then sends PLAY with the row's index, 2.
        await(() -> cache.getCacheItem(uris[2]).pinned);
        Intent play = started(P + "audio.action.PLAY");
        assertEquals(2, play.getIntExtra(P + "extra.TRACK_INDEX", -1));

        // The size is set to 5 so that clear position resetting it to 0 can be seen.
        cache.setItemSize(uris[2], 5);
        select(2, R.string.audio_context_menu_clear_position);
        assertEquals(0, cache.getCacheItem(uris[2]).size);

        // Clearing the cache broadcasts DELETED, unpins the item and removes its file.
        select(0, R.string.audio_context_menu_clear_cache);
        assertEquals(uris[0], log.await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(cache.getCacheItem(uris[0]).pinned);
        assertFalse(new File(cache.getCachePath(uris[0])).exists());
        log.close();
    }

    @Test
    public void cancelEntryStopsTheRunningDownloadButAnOlderCancelDoesNot()
    {
        select(1, R.string.audio_context_menu_download);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await(() -> cache.getCacheItem(uris[1]).status == CacheItemKind.DOWNLOADING);

        // This cancel carries timestamp 1, older than the running download, so the download must
        // stay DOWNLOADING.
        Intent stale = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        stale.putExtra(P + "extra.FROM_URI", uris[1]);
        stale.putExtra(P + "extra.TIMESTAMP", 1L);
        downloader.withIntent(stale).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItemKind.DOWNLOADING, cache.getCacheItem(uris[1]).status);
        // When its turn on the worker comes, the ignored cancel is not taken for a download.
        Robolectric.buildIntentService(FileDownloader.class, stale).create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItemKind.DOWNLOADING, cache.getCacheItem(uris[1]).status);

        select(1, R.string.audio_context_menu_cancel_download);
        // The menu's cancel goes to the same service instance that runs the download.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 3);
        await(() -> cache.getCacheItem(uris[1]).status == CacheItemKind.CANCELLED);
        // stopSelf ends the service; the running download then stops at its next progress report.
        downloader.destroy();
        server.release.countDown();
        // Only once the slow response is let through does the download reach its next progress
        // report, and it then removes the partial file without changing the CANCELLED status.
        await(() -> !new File(cache.getCachePath(uris[1]) ).exists() && cache.getCacheItem(uris[1]).status == CacheItemKind.CANCELLED);
    }

    @Test
    public void assetRowsOfferPlaybackButNoDownloadAndPauseAndStopOnlyTheCurrentTrack()
    {
        // Row 3 is an asset, so the entry lookup gives -1 for the download and clear cache
        // entries.
        AlertDialog menu = TestHost.contextMenu(activity, 3);
        assertEquals(-1, TestHost.entry(menu, R.string.audio_context_menu_download));
        assertEquals(-1, TestHost.entry(menu, R.string.audio_context_menu_clear_cache));
        TestHost.choose(menu, R.string.audio_context_menu_play);
        assertEquals(3, started(P + "audio.action.PLAY").getIntExtra(P + "extra.TRACK_INDEX", -1));

        // Row 0 is not the current track, so pause on it starts nothing.
        select(0, R.string.audio_context_menu_pause);
        assertNull(shadowOf(app).peekNextStartedService());
        select(3, R.string.audio_context_menu_pause);
        select(3, R.string.audio_context_menu_stop);
        AudioService service = (AudioService) services.get(0).get();
        // Pause and stop on the current track start the service's own actions, in the order they
        // were picked.
        assertEquals(service.getPauseAction(), nextStarted(AudioService.class).getAction());
        assertEquals(service.getStopAction(), nextStarted(AudioService.class).getAction());
    }
}
