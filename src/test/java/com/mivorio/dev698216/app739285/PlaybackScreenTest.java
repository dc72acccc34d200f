/*
 * Drives Audio258180 through its views and menu while feeding the intents the screen starts into a
 * real AudioService, then checks both the service state and what the controls show. open binds
 * services through TestHost, gives the first one a playlist and builds the screen; deliver drains
 * the started-service queue into that player and idles the main looper, and click and menu call
 * deliver so each action's effects land before the assertions. advance moves the main looper clock
 * to trigger timed updates such as the progress time and its blinking while paused.
 */
package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player controls of Audio258180, used as a user uses them, with the bound AudioService
 * receiving the intents the screen starts. Every track lasts 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
    /**
     * The first bound service, which open casts to AudioService; deliver hands it the screen's
     * intents.
     */
    private ServiceController<? extends Service> player;
    private AudioService service;
    private ActivityController<Audio258180> screen;
    private Audio258180 activity;

    @Before
    public void setUp()
    {
        // Every source reports a 10000 ms duration and a 100 ms preparation delay, which is why
        // the tests advance 100 ms after starting a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
    }

    @After
    public void tearDown()
    {
        TestHost.close(screen, services);
    }

    /**
     * Opens the screen (closing one already open); the player it binds holds servicePlaylist, or
     * nothing.
     */
    private void open(Playlist servicePlaylist)
    {
        if (screen != null)
        {
            // Closes the previous screen and its services, so a second open in one test starts
            // with a new player and a new screen.
            tearDown();
        }
        services.clear();
        services.addAll(TestHost.bindServices());
        // Index 0 is cast to AudioService, so bindServices must list the player first.
        player = services.get(0);
        service = (AudioService) player.get();
        // Given null, the player starts with no playlist, and the screen's own list is what gets
        // played.
        service.setPlaylist(servicePlaylist);
        screen = Robolectric.buildActivity(Audio258180.class).setup();
        activity = screen.get();
        // Delivers what the screen started during setup, such as the saved repeat and shuffle
        // modes.
        deliver();
    }

    /**
     * Hands the player the intents the screen started, as the system would.
     */
    private void deliver()
    {
        Intent intent;
        // Each call removes the intent it returns, so the loop ends on an empty queue and no
        // intent is delivered twice.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
            {
                // Intents for other services are skipped; the player gets flags 0 and start id 1
                // each time.
                player.withIntent(intent).startCommand(0, 1);
            }
        }
        // Idling for zero milliseconds runs only tasks already due, such as UI updates the service
        // posted.
        advance(0);
    }

    private static void advance(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void menu(int id)
    {
        shadowOf(activity).clickMenuItem(id);
        deliver();
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id)
    {
        return activity.findViewById(id).getVisibility();
    }

    private View row(int position)
    {
        return TestHost.row(activity, position);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow()
    {
        open(null);
        // Row 1 of the screen's own list is "Tone C".
        row(1).performClick();
        deliver();
        // 100 ms covers the preparation delay set in setUp, after which playback has started.
        advance(100);
        assertTrue(service.isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
        // 10000 ms renders as "0:10", and after two more seconds the current time reads "0:02".
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.play_marker).getVisibility());
        advance(2000);
        assertEquals("0:02", text(R.id.time_current));

        // Paused, the current time blinks.
        click(R.id.pause);
        // Paused, the current time toggles every 500 ms: hidden after the first half second, shown
        // again after the next.
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void transportButtonsSeekBarAndStopMenu()
    {
        // A one-item list with a different id, so the player is not on the screen's list.
        Playlist other = AudioServiceTest.playlist("other", new AudioItem("audio/tone_e.wav", "Other", null, AudioItem.TrackType.ASSET));
        open(other);
        // The player is on another list, so Next only moves the selection.
        click(R.id.next);
        assertNull(service.getCurrentItem());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.play_marker).getVisibility());

        // Play starts the selected row, Tone C, from the screen's list, replacing the player's
        // other list.
        click(R.id.play);
        advance(100);
        assertEquals("Tone C", service.getCurrentItem().title);
        click(R.id.next);
        advance(100);
        // Next moves from Tone C to the third track, and Prev returns to Tone C.
        assertEquals("Track 3", text(R.id.track_title));
        click(R.id.prev);
        advance(100);
        assertEquals("Tone C", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 5000 ms, as fromUser is true, which the time label
        // shows as "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        advance(0);
        assertEquals("0:05", text(R.id.time_current));
        // At least 5000, since playback may already have moved past the seek point.
        assertTrue(service.getCurrentPosition() >= 5000);

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Stopping from the menu clears the track title to an empty string.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatControlsSetShowAndKeepTheMode()
    {
        open(null);
        click(R.id.indicator_shuffle);
        // Each indicator tap cycles its mode, sets it on the service and announces the new mode in
        // a toast.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        // The screen keeps the modes in this preference file under these keys, stored as the enum
        // names; mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev698216.app739285.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // A new screen reads the modes back and hands them to a new player.
        open(null);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareSendsWhatIsPlaying()
    {
        open(null);
        // Row 0 is Tone A, so the share text names it.
        row(0).performClick();
        deliver();
        advance(100);
        menu(R.id.share);
        // Share starts an ACTION_SEND activity whose text is "Listening to " followed by the
        // playing title.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
