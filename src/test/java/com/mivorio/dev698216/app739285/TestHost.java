package com.mivorio.dev698216.app739285;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * What the device does for the screen under Robolectric: creates the services the screen binds
 * (the player and the download cache) and hands their binders to bindService, delivers what the
 * app broadcasts and records what it starts; and what a user does on the screen's list.
 */
final class TestHost
{
    private TestHost()
    {
    }

    /**
     * @return The controllers, the player's first; destroy them when the test ends.
     */
    static List<ServiceController<? extends Service>> bindServices()
    {
        List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.add(player);
        services.add(cache);
        Application application = RuntimeEnvironment.getApplication();
        // Every other intent the screen binds with (START, PLAY) goes to the player.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioService.class), player.get().onBind(new Intent()));
        Intent cacheIntent = new Intent(application, AudioCacheService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(application, AudioCacheService.class), cache.get().onBind(cacheIntent));
        return services;
    }

    /**
     * Closes the screen, which unbinds the services, then destroys the services.
     */
    static void close(ActivityController<? extends Activity> screen, List<ServiceController<? extends Service>> services)
    {
        screen.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services)
        {
            service.destroy();
        }
    }

    /**
     * A receiver that adds every broadcast it receives to the list.
     */
    static BroadcastReceiver receiverInto(final List<Intent> received)
    {
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        };
    }

    /**
     * Hands the screen a playlist the way its PlaylistManager does: as the current playlist, then
     * the PLAYLIST_LOADED broadcast.
     */
    static void loadPlaylist(Playlist playlist)
    {
        Audio258180_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The row at this position of the screen's list, laid out at the size of a phone screen.
     */
    static View row(Activity screen, int position)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    /**
     * Long-presses the row, as the user does, and returns the context menu the screen shows.
     */
    static AlertDialog contextMenu(Activity screen, int position)
    {
        row(screen, position).performLongClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The position of the menu's entry with this text, or -1 when the menu has none.
     */
    static int entry(AlertDialog menu, int textResId)
    {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
        {
            if (menu.getContext().getString(textResId).equals(String.valueOf(items.getItem(i))))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the entry with this text in the menu.
     */
    static void choose(AlertDialog menu, int textResId)
    {
        shadowOf(menu).clickOnItem(entry(menu, textResId));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The next service intent the app started that matches, the others before it dropped; null
     * when none did.
     */
    static Intent startedService(Predicate<Intent> matches)
    {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            if (matches.test(intent))
            {
                return intent;
            }
        }
        return null;
    }
}
