package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen's list: built from its arrays, then replaced by what its playlist manager loads and
 * expands, as the manager's broadcasts reach the screen's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
    private static final String PREFIX = "com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev698216.app739285.PlaylistManager.extra.";
    private static final String FILE = "Audio258180_playlist.json";

    private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
    private ActivityController<Audio258180> controller;
    private Audio258180 activity;

    @Before
    public void start()
    {
        // The screen binds to its player and its download cache, as it does in the app.
        Application app = RuntimeEnvironment.getApplication();
        bindable(new Intent("com.mivorio.dev698216.app739285.audio.action.START", null, app, AudioService.class),
                Robolectric.buildService(AudioService.class).create());
        bindable(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create());
        controller = Robolectric.buildActivity(Audio258180.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop()
    {
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services)
        {
            service.destroy();
        }
    }

    @Test
    public void listsEachTrackWithItsDescriptionOrItsNumber()
    {
        assertEquals(Arrays.asList("Tone A", "Tone C", "Track 3"), rowTitles());
        View first = row(0).findViewById(R.id.description);
        assertEquals("A 440 Hz tone", ((TextView) first).getText().toString());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.description).getVisibility());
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

    private void bindable(Intent intent, ServiceController<? extends Service> service)
    {
        services.add(service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.get().onBind(intent));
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
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null)
        {
            if ((PREFIX + "action." + action).equals(intent.getAction()))
            {
                return intent;
            }
        }
        fail("no " + action + " request");
        return null;
    }

    private View row(int position)
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    private List<String> rowTitles()
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
