package com.mivorio.dev698216.app739285;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * What the device does for the screen under Robolectric: creates the services the screen binds
 * (the player and the download cache) and hands their binders to bindService.
 */
final class TestHost
{
    private TestHost()
    {
    }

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
}
