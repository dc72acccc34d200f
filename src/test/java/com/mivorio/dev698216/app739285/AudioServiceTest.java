/*
 * Plays tracks in AudioService and in SoundboardService using Robolectric's ShadowMediaPlayer,
 * then checks the resulting broadcasts, states, notifications and audio-focus requests. Every
 * command goes through start, which idles the main looper once: the command's own work runs, but
 * no clock time passes. advance then moves the clock so that preparation, playback and completion
 * fire at their times. The receiver copies five broadcast actions into broadcasts, which states
 * and last read afterwards. The create listener appends each new player's shadow to players, so
 * players.get(0) is the first MediaPlayer made.
 */
package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService, and SoundboardService built on it, driven by the intents the screen, the ads and
 * the playlist managers send. Every source lasts 10 s and is prepared 100 ms after prepareAsync.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * The prefixes from which each action, extra and broadcast name is built by concatenation.
     */
    static final String ACTION = "com.mivorio.dev698216.app739285.audio.action.";
    static final String EXTRA = "com.mivorio.dev698216.app739285.extra.";
    static final String SOUNDBOARD = "com.mivorio.dev698216.app739285.soundboard.action.";
    static final String BROADCAST = "com.mivorio.dev698216.app739285.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Filled in creation order by the listener set in setUp.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    final BroadcastReceiver receiver = TestHost.receiverInto(broadcasts);
    /**
     * A wildcard type, because startSoundboard replaces it with a SoundboardService controller.
     */
    ServiceController<? extends AudioService> controller;
    AudioService service;

    @Before
    public void setUp()
    {
        // Gives every data source the same media info, so assets and URLs alike play without real
        // media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(BROADCAST + action);
        }
        // Registered before the service is created, so its first broadcasts are caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    static Playlist playlist(String id, AudioItem... items)
    {
        // Copied into an ArrayList so the playlist gets a list it can change, unlike the
        // fixed-size list Arrays.asList returns.
        return new Playlist(id, null, new ArrayList<>(Arrays.asList(items)));
    }

    /**
     * The app's shipped playlist, built from the screen's arrays as its PlaylistManager builds it:
     * "Tone A", "Tone C" and an untitled third tone, each naming its asset path.
     */
    static Playlist tones()
    {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The four arrays are read in parallel, with row i of each giving one track.
        return new Playlist.PlaylistBuilder("tones", null).addTracks(res.getStringArray(R.array.Audio258180_track_files),
                res.getStringArray(R.array.Audio258180_track_titles), res.getStringArray(R.array.Audio258180_track_descriptions),
                res.getStringArray(R.array.Audio258180_track_types)).build();
    }

    Intent intent(String action)
    {
        // controller.withIntent passes the intent straight to the controller's own service, so the
        // soundboard tests use this helper too.
        return new Intent(action, null, app, AudioService.class);
    }

    void start(Intent intent)
    {
        controller.withIntent(intent).startCommand(0, 1);
        // Runs only what is due at the current clock time, so a 100 ms preparation stays pending.
        ShadowLooper.idleMainLooper();
    }

    void play(Playlist playlist, int index)
    {
        // The playlist is set directly, so PLAY only has to name the index.
        service.setPlaylist(playlist);
        start(intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", index));
    }

    static void advance(long millis)
    {
        // Moves the clock forward, running each task as it comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    List<String> states()
    {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction()))
            {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    Intent last(String broadcast)
    {
        Intent found = null;
        for (Intent intent : broadcasts)
        {
            // Each match replaces the one kept before, so the newest wins; the result is null if
            // none came.
            found = (BROADCAST + broadcast).equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    String notificationTitle()
    {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    ShadowAudioManager.AudioFocusRequest focusRequest()
    {
        // The arguments of the most recent focus request, including its listener.
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
    }

    @Test
    public void playsTheShippedAssetsAndStopsAfterTheLastWhenRepeatIsOff()
    {
        Playlist playlist = tones();
        // Index 1 is "Tone C". Only Preparing has been sent, because the 100 ms preparation has
        // not run yet.
        play(playlist, 1);
        assertEquals(Arrays.asList("Preparing"), states());
        assertEquals("Tone C", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));

        // After the 100 ms preparation the track plays from a local asset, not a stream, with the
        // 10000 ms duration.
        advance(100);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(10000, service.getDuration());

        // At 100 + 10000 ms the second track completes, and index 2 is now preparing.
        advance(10000);
        // The untitled third track is named as its row names it.
        assertEquals("Track 3", service.getNowPlayingText());
        // 100 ms prepares the last track and 10000 ms plays it out. With repeat off, its
        // completion ends playback instead of wrapping.
        advance(100 + 10000);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
        assertEquals(2, playlist.getCurrentIndex());
        // The playlist keeps the state the player reached.
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        // The service stopped itself once nothing was left to play.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void repeatOneTrackReplaysAndAllTracksWrapsInShuffledOrder()
    {
        Playlist playlist = tones();
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, 100 + 10000 + 100 ms prepares index 2, plays it out and prepares it
        // again. So it is playing once more and the index has not moved.
        play(playlist, 2);
        advance(100 + 10000 + 100);
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS with shuffle: each completion moves to what Playlist.next gives, the first
        // track after the last, and playback never stops.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        for (int i = 0; i < 4; ++i)
        {
            int current = playlist.getCurrentIndex();
            // Playlist.next is called only to learn the index the service should reach.
            int expected = playlist.next(Playlist.AdvanceReason.MANUAL);
            // Setting the index back undoes next's move, so the service advances from the same
            // place.
            playlist.setCurrentIndex(current);
            // The track had just been prepared, so 10000 ms plays it out and 100 ms prepares the
            // next.
            advance(10000 + 100);
            assertEquals(expected, playlist.getCurrentIndex());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void streamsUrlItemsAndReportsAnErrorAfterThreeRetries()
    {
        String url = "http://127.0.0.1:9/live";
        ShadowMediaPlayer.setMediaInfoProvider(source ->
        {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 100);
            // Each attempt meets an error 500 ms into playback.
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        // A STREAM item is given to the player by its URL.
        play(playlist("radio", new AudioItem(url, "Radio", null, AudioItem.TrackType.STREAM)), 0);
        advance(100);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        assertNotNull(last("TRACK_CHANGED"));

        // Each attempt takes 600 ms: 100 ms to prepare plus 500 ms to the error. 4 * 600 covers
        // the first attempt and three retries, after which the service gives up.
        advance(4 * 600);
        assertEquals(3, service.retryCount);
        // The message names the item's title.
        assertEquals("Unable to play Radio", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseIfPlayingAndPlayIfPausedResumeOnlyThePausedItem()
    {
        play(tones(), 0);
        advance(100);
        // PAUSE_IF_PLAYING pauses the playing track, and the STATE_CHANGED broadcast carries the
        // paused item.
        start(intent(ACTION + "PAUSE_IF_PLAYING"));
        assertTrue(service.isPaused());
        AudioItem paused = last("STATE_CHANGED").getParcelableExtra(EXTRA + "AUDIO_ITEM");
        assertEquals("Tone A", paused.title);

        // A different item, index 1 of a fresh playlist, does not resume playback.
        start(intent(ACTION + "PLAY_IF_PAUSED").putExtra(EXTRA + "AUDIO_ITEM", tones().getItem(1)));
        assertTrue(service.isPaused());
        // Passing back the paused item as it was received resumes playback.
        start(intent(ACTION + "PLAY_IF_PAUSED").putExtra(EXTRA + "AUDIO_ITEM", paused));
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForAPlaylistItDoesNotHoldLoadsItThenPlaysTheTrack() throws Exception
    {
        Playlist saved = tones();
        // The saved playlist gets an id that differs from the "tones" playlist the service holds.
        saved.id = "Audio258180/playlist_0";
        new Playlist.PlaylistFile(saved).save(app, "Audio258180_playlist.json");
        service.setPlaylist(tones());
        Intent load = Audio258180_PlaylistManager.createLoadIntent(app, "Audio258180_playlist.json");
        // PLAY names a playlist the service does not hold. Instead of playing, the service fires
        // the pending intent to load it, so no track is set yet.
        start(intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
        assertFalse(service.hasTrack());

        // The manager runs the LOAD the pending intent started and hands the playlist on.
        Intent sent = shadowOf(app).getNextStartedService();
        // The service the pending intent started must be the LOAD from createLoadIntent.
        assertEquals(load.getAction(), sent.getAction());
        // handleIntent runs the manager's work on the test thread. It loads the file and hands the
        // playlist to the service, which then starts track 1.
        Robolectric.buildIntentService(Audio258180_PlaylistManager.class, sent).create().handleIntent();
        advance(100);
        assertEquals("Audio258180/playlist_0", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void notifiesWhilePlayingAndPausesOrDucksOnFocusLoss()
    {
        play(tones(), 0);
        advance(100);
        // While a track plays, the foreground notification's title is the track's title.
        assertEquals("Tone A", notificationTitle());
        ShadowAudioManager.AudioFocusRequest request = focusRequest();
        // AudioService asks for lasting focus with AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);

        // The listener from the focus request is called directly, as the system would call it.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.2 but keeps playing.
        assertEquals(0.2f, players.get(0).getLeftVolume(), 0.001f);
        assertTrue(service.isPlaying());
        // A transient loss pauses playback and takes the service out of the foreground.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Regaining focus resumes playback and restores full volume.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(1.0f, players.get(0).getLeftVolume(), 0.001f);

        // A pause the user asked for gives the focus up and is not undone by a later gain.
        start(intent(ACTION + "PAUSE"));
        // The pause abandoned the focus request.
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusRequest());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void focusHelperMapsFocusChangesToTheCallback()
    {
        final List<String> calls = new ArrayList<>();
        AudioFocusHelper helper = new AudioFocusHelper(app, new AudioFocusCallback()
        {
            @Override
            public void onFocusGain()
            {
                calls.add("gain");
            }

            @Override
            public void onFocusLoss(boolean canDuck)
            {
                calls.add("loss " + canDuck);
            }
        });
        for (int change : new int[] {AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT})
        {
            helper.onAudioFocusChange(change);
        }
        // Five changes give four calls. LOSS and LOSS_TRANSIENT both report a loss that cannot
        // duck, CAN_DUCK reports one that can, and AUDIOFOCUS_GAIN_TRANSIENT calls nothing.
        assertEquals(Arrays.asList("gain", "loss false", "loss false", "loss true"), calls);
    }

    void startSoundboard()
    {
        // Cleared so that players.get(0) is the soundboard's first player.
        players.clear();
        // The AudioService is destroyed before the soundboard replaces it; tearDown destroys the
        // replacement.
        controller.destroy();
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        service.setPlaylist(tones());
    }

    @Test
    public void soundboardPlayRestartsAndItsTransportActionsWork()
    {
        startSoundboard();
        start(intent(SOUNDBOARD + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 0));
        // 100 ms to prepare plus 3000 ms into Tone A. The soundboard's notification title adds the
        // state to the track title.
        advance(100 + 3000);
        assertEquals("Tone A (Playing)", notificationTitle());
        // Playing the same index again restarts the track from its start without a new Preparing
        // or Playing broadcast.
        start(intent(SOUNDBOARD + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 0));
        assertTrue(service.getCurrentPosition() < 100);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        start(intent(SOUNDBOARD + "PAUSE"));
        assertTrue(service.isPaused());
        // Pausing asks for the notification to be removed.
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        // SKIP moves to index 1, Tone C, which is prepared and then played for 3000 ms.
        start(intent(SOUNDBOARD + "SKIP"));
        advance(100 + 3000);
        assertEquals("Tone C", service.getCurrentItem().title);
        // REWIND goes back to the start of the current track.
        start(intent(SOUNDBOARD + "REWIND"));
        assertTrue(service.getCurrentPosition() < 100);
        start(intent(SOUNDBOARD + "STOP"));
        assertTrue(service.isStopped());
        // STOP stops playback but leaves the service running.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void soundboardPlaysUrlsPausesForAdsAndNoiseAndDucksForOthers()
    {
        startSoundboard();
        String url = "http://127.0.0.1:9/bell.mp3";
        // URL plays a web address under the given title instead of a playlist track.
        start(intent(SOUNDBOARD + "URL").putExtra(EXTRA + "URL", url).putExtra(EXTRA + "TITLE", "Bell"));
        advance(100);
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        // The soundboard asks for transient focus during which others may duck, unlike
        // AudioService's AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focusRequest().durationHint);
        focusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, players.get(0).getLeftVolume(), 0.001f);

        // Without an AUDIO_ITEM extra, PAUSE_IF_PLAYING and PLAY_IF_PAUSED still pause and resume
        // the URL sound.
        start(intent(SOUNDBOARD + "PAUSE_IF_PLAYING"));
        assertTrue(service.isPaused());
        start(intent(SOUNDBOARD + "PLAY_IF_PAUSED"));
        assertTrue(service.isPlaying());
        // A global broadcast, not a local one. Idling the looper delivers it, and the service
        // pauses.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPaused());
    }
}
