/*
 * Runs the same scenarios against each of the eight playlist manager IntentServices, found by
 * reflection from the screen name the parameterized runner passes in. A request is an intent whose
 * action starts with that screen's prefix and whose extras share one EXTRA prefix; handle runs a
 * new service through one intent, and the results come back as local broadcasts that the receiver
 * collects in order and assertResults reduces to their short names. The managers hold the current
 * playlist in static state, set to null before each test through callStatic, which also finds
 * helpers that differ in name between managers. Scenarios cover expanding a template and saving
 * it, loading it back, refused loads with their STATUS, failures, and CANCEL turning queued
 * requests into cancelled results.
 */
package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each of the eight playlist managers, started by intent with its own action prefix as the screens
 * start them; their local broadcasts are received as a screen receives them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extras share this single prefix across all managers, unlike actions and broadcasts, which
     * carry the screen name.
     */
    private static final String EXTRA = "com.mivorio.dev698216.app739285.PlaylistManager.extra.";
    /**
     * The short result names; listen registers prefix + "broadcast." + each of them.
     */
    private static final String[] RESULTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // Each screen name becomes one parameter set, and name = "{0}" puts it in each test's
        // display name.
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String screen : new String[] {"Audio258180", "Audio258181", "Audio258182", "Audio270506", "Audio270514",
                "Audio274921", "Audio274929", "Audio274940"})
        {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Collects broadcasts in arrival order; handle clears the list before each request, so indexes
     * count from that request.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String screen) throws ClassNotFoundException
    {
        // The manager class is the screen name plus "_PlaylistManager"; if it is missing,
        // ClassNotFoundException fails that parameter set.
        manager = (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
        prefix = getClass().getPackage().getName() + "." + screen + ".PlaylistManager.";
    }

    @Before
    public void listen() throws Exception
    {
        IntentFilter filter = new IntentFilter();
        for (String result : RESULTS)
        {
            filter.addAction(prefix + "broadcast." + result);
        }
        // An IntentFilter rejects an intent that carries a category it lacks, so the default
        // category is added to match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The manager's playlist is static and outlives test instances, so it is set to null
        // before each test.
        callStatic(new String[] {"setCurrentPlaylist", "setLoadedPlaylist"}, Playlist.class, null);
    }

    @After
    public void stopListening()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void expandsTheTemplateSavesItAndLoadsItBack() throws Exception
    {
        // The playlist with id list-1 that the expansion below fills from the resource arrays.
        callStatic(new String[] {"setCurrentPlaylist", "setLoadedPlaylist"}, Playlist.class,
                new Playlist("list-1", "Tones", new ArrayList<AudioItem>()));
        // A player that waits for this playlist to play its second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // The player asks to play track index 1 of list-1 and is given a pending LOAD of
        // list.json; after the expansion it holds three tracks at index 1.
        player.withIntent(new Intent(AudioServiceTest.ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(AudioServiceTest.EXTRA + "TRACK_INDEX", 1).putExtra(AudioServiceTest.EXTRA + "PLAYLIST_ID", "list-1")
                .putExtra(AudioServiceTest.EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, request("LOAD", "list.json"), 0)))
                .startCommand(0, 1);
        Intent expand = request("EXPAND", "list.json");
        // The four arrays give the files, titles, descriptions and types for the three tracks;
        // with SAVE_AFTER_EXPANDING the manager broadcasts EXPANDED and then SAVED.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio258180_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio258180_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio258180_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio258180_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(expand);
        assertResults("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals("list-1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(3, player.get().getPlaylist().size());
        assertEquals(1, player.get().getPlaylist().getCurrentIndex());
        player.destroy();

        // Loading the saved file back gives PLAYLIST_LOADED with the same id and three tracks, and
        // the stored status becomes FRESH.
        handle(request("LOAD", "list.json"));
        assertResults("PLAYLIST_LOADED");
        assertEquals("list-1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) callStatic(new String[] {"getCurrentPlaylist", "getLoadedPlaylist"}, null, null);
        assertEquals(3, loaded.size());
        assertEquals(PlaylistStatus.FRESH, status());

        // Saving the current playlist under another name succeeds, and afterwards the manager no
        // longer reports expanding.
        handle(request("SAVE", "copy.json"));
        assertResults("PLAYLIST_SAVED");
        assertFalse((Boolean) callStatic(new String[] {"isExpanding"}, ContextWrapper.class, app));
    }

    @Test
    public void staleMissingCorruptAndUnnamedFilesAreNotLoaded() throws Exception
    {
        // The file is stamped at the current clock time; two days later a MAX_AGE_MILLISECS of 1
        // makes it STALE.
        new Playlist.PlaylistFile(new Playlist("list-1", null, new ArrayList<AudioItem>())).save(app, "old.json");
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        Intent load = request("LOAD", "old.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        handle(load);
        assertResults("PLAYLIST_NOT_LOADED");
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // A file that does not exist gives NOT_FOUND.
        handle(request("LOAD", "missing.json"));
        assertResults("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // Truncated JSON cannot be parsed, which gives ERROR_LOADING both in the broadcast and in
        // the stored status.
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            out.write("{\"timestamp\": 1".getBytes("UTF-8"));
        }
        handle(request("LOAD", "bad.json"));
        assertResults("PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // Without a FILENAME extra the result is an ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED, still with STATUS ERROR_LOADING.
        handle(request("LOAD", null));
        assertResults("ERROR");
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandingWithoutTemplateAndSavingWithoutPlaylistFail() throws Exception
    {
        // listen left the static playlist null and no resource arrays are given, so expanding
        // fails with ERROR_EXPANDING.
        handle(request("EXPAND", "list.json"));
        assertResults("ERROR");
        assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // With no playlist to write, SAVE fails with ERROR_SAVING, which is also stored as the
        // status.
        handle(request("SAVE", "list.json"));
        assertResults("ERROR");
        assertEquals("ERROR_SAVING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelTurnsTheRequestsQueuedBeforeItIntoCancelledAndLaterOnesRun() throws Exception
    {
        // A file and a current playlist both exist, so the LOAD queued after CANCEL can succeed
        // and the EXPAND has a template.
        new Playlist.PlaylistFile(new Playlist("list-1", null, new ArrayList<AudioItem>())).save(app, "list.json");
        callStatic(new String[] {"setCurrentPlaylist", "setLoadedPlaylist"}, Playlist.class,
                new Playlist("list-1", "Tones", new ArrayList<AudioItem>()));
        // CANCEL reaches the service while a LOAD and an EXPAND wait for the worker; a LOAD follows it.
        IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, null).create();
        // The worker looper is read from the private field mServiceLooper; pausing it queues each
        // started request instead of running it at once.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper"));
        worker.pause();
        // Start ids rise from 1 to 4 in request order.
        int startId = 0;
        for (String action : new String[] {"LOAD", "EXPAND", "CANCEL", "LOAD"})
        {
            service.get().onStartCommand(request(action, "list.json"), 0, ++startId);
        }
        // Running the worker handles the four queued requests in order; idling the main looper
        // then delivers their broadcasts.
        worker.idle();
        ShadowLooper.idleMainLooper();
        // The LOAD and EXPAND queued before CANCEL come back as ERROR with cancelled statuses,
        // CANCEL itself broadcasts nothing here, and the LOAD after it loads.
        assertResults("ERROR", "ERROR", "PLAYLIST_LOADED");
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));
        service.destroy();
    }

    private Intent request(String action, String filename)
    {
        // The explicit component makes the intent reach the manager under test.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // A null filename leaves the extra out, which the missing-name case relies on.
        if (filename != null)
        {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        return intent;
    }

    /**
     * Starts a manager with the request, lets it handle it, and delivers its broadcasts.
     */
    private void handle(Intent intent)
    {
        received.clear();
        // create, handleIntent and destroy run the request on the test thread; idling the main
        // looper then delivers the queued broadcasts to the receiver.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
    }

    private void assertResults(String... results)
    {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : received)
        {
            // Strips prefix + "broadcast.", so a full action becomes a short name such as
            // PLAYLIST_LOADED.
            actions.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
        }
        assertEquals(Arrays.asList(results), actions);
    }

    private PlaylistStatus status() throws Exception
    {
        // ContextWrapper only tells callStatic to pass the argument; the application is what the
        // status helper receives.
        return (PlaylistStatus) callStatic(new String[] {"readStatus", "getStatus"}, ContextWrapper.class, app);
    }

    /**
     * Calls the manager's static method of the first of the names it has (the managers name some
     * of their helpers differently).
     */
    private Object callStatic(String[] names, Class<?> parameterType, Object argument) throws Exception
    {
        // Returns the first declared method whose name is in the list, with getDeclaredMethods
        // order unspecified; parameterType is not matched against the signature, and only whether
        // it is null decides whether the argument is passed.
        for (Method method : manager.getDeclaredMethods())
        {
            if (Arrays.asList(names).contains(method.getName()))
            {
                method.setAccessible(true);
                return parameterType == null ? method.invoke(null) : method.invoke(null, argument);
            }
        }
        // Reports the first listed name when the manager declares none of them.
        throw new NoSuchMethodException(names[0]);
    }
}
