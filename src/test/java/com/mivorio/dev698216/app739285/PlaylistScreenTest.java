package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen's list: built from its arrays, then replaced by what its playlist manager loads and
 * expands, as the manager's broadcasts reach the screen's receiver; saved on stop and shown again
 * at the row it was left at.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
    private static final String PREFIX = "com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev698216.app739285.PlaylistManager.extra.";
    private static final String FILE = "Audio258180_playlist.json";

    private List<ServiceController<? extends Service>> services;
    private ActivityController<Audio258180> controller;
    private Audio258180 activity;

    @Before
    public void start()
    {
        // The screen binds to its player and its download cache, as it does in the app.
        services = TestHost.bindServices();
        open(null);
    }

    @After
    public void stop()
    {
        TestHost.close(controller, services);
    }

    @Test
    public void listsEachTrackWithItsDescriptionOrItsNumber()
    {
        assertEquals(Arrays.asList("Tone A", "Tone C", "Track 3"), rowTitles());
        View first = TestHost.row(activity, 0).findViewById(R.id.description);
        assertEquals("A 440 Hz tone", ((TextView) first).getText().toString());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, TestHost.row(activity, 1).findViewById(R.id.description).getVisibility());
    }

    @Test
    public void loadedListIsShownAndNotLoadedListIsExpandedAndSaved() throws Exception
    {
        Playlist saved = new Playlist("Audio258180/playlist_0", null, new ArrayList<AudioItem>(Arrays.asList(
                new AudioItem("http://h/1.mp3", "Saved one", null, AudioItem.TrackType.URL),
                new AudioItem("http://h/2.mp3", "Saved two", null, AudioItem.TrackType.URL))));
        new Playlist.PlaylistFile(saved).save(activity, FILE);
        handle(load());
        assertEquals(Arrays.asList("Saved one", "Saved two"), rowTitles());
        startedRequest("SAVE");

        assertTrue(activity.deleteFile(FILE));
        handle(load());
        handle(startedRequest("EXPAND"));
        assertEquals(Arrays.asList("Tone A", "Tone C", "Track 3"), rowTitles());
        assertTrue(activity.getFileStreamPath(FILE).exists());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        startedRequest("EXPAND");
    }

    @Test
    public void expandableListIsSavedOnStopAndComesBackAtItsRow() throws Exception
    {
        // The shipped arrays have no podcast track; a screen restored while its manager loads
        // keeps the flag it saved, so this one holds an expandable list.
        controller.pause().stop().destroy();
        activity.getSharedPreferences("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        Bundle state = new Bundle();
        state.putBoolean("PlaylistIsExpandable", true);
        open(state);
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < 100; i++)
        {
            items.add(new AudioItem("http://h/" + i + ".mp3", "Episode " + i, null, AudioItem.TrackType.URL));
        }
        new Playlist.PlaylistFile(new Playlist("Audio258180/playlist_0", null, items)).save(activity, FILE);
        handle(load());
        startedRequest("SAVE");
        assertTrue(activity.deleteFile(FILE));
        // Scrolled so that row 50 is at the top; a phone screen shows 34 rows.
        ((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(50, 0);
        TestHost.row(activity, 0);

        controller.pause().stop();
        handle(startedRequest("SAVE"));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(activity, FILE);
        assertEquals(100, file.readPlaylist(activity).size());

        // The next screen scrolls its list to show the row the last one was left at.
        controller.destroy();
        open(null);
        handle(load());
        TestHost.row(activity, 0);
        assertNotNull(list().findViewHolderForAdapterPosition(50));
    }

    private void open(Bundle state)
    {
        controller = Robolectric.buildActivity(Audio258180.class);
        controller = state == null ? controller.setup() : controller.setup(state);
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    private Intent load()
    {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, activity, Audio258180_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    /**
     * Runs a request through the screen's manager and delivers its broadcasts to the screen.
     */
    private void handle(Intent intent)
    {
        Robolectric.buildIntentService(Audio258180_PlaylistManager.class, intent).create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The next request the screen sent its manager with this action.
     */
    private Intent startedRequest(String action)
    {
        Intent intent = TestHost.startedService(started -> (PREFIX + "action." + action).equals(started.getAction()));
        assertNotNull("no " + action + " request", intent);
        return intent;
    }

    private RecyclerView list()
    {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private List<String> rowTitles()
    {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++)
        {
            titles.add(((TextView) TestHost.row(activity, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
