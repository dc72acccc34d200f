package com.mivorio.dev698216.app739285;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev698216.app739285.CacheItem.CacheItemKind;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. SET_DOWNLOADED marks
 * KEY pinned and DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered map, else the
 * file's contents, else a new map) and writes that map to the file. SAVED or ERROR is reported
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, so the cache service can finish the download.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground on each start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.mivorio.dev698216.app739285.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.KEY");
        String action = "com.mivorio.dev698216.app739285.AudioCacheUpdater.broadcast.SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try
                {
                    map.readFile(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // a first download for this file starts it
                }
            }
            map.setPinned(key, true);
            map.setStatus(key, CacheItemKind.DOWNLOADED);
            map.writeFile(this, filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.mivorio.dev698216.app739285.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev698216.app739285.extra.KEY", key);
        result.putExtra("com.mivorio.dev698216.app739285.extra.PATH",
                intent.getStringExtra("com.mivorio.dev698216.app739285.extra.PATH"));
        result.putExtra("com.mivorio.dev698216.app739285.extra.AUTOPLAY",
                intent.getBooleanExtra("com.mivorio.dev698216.app739285.extra.AUTOPLAY", false));
        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev698216.app739285.extra.AUTOPLAY_INTENT");
        if (autoPlayIntent != null)
        {
            result.putExtra("com.mivorio.dev698216.app739285.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }
}
