package com.mivorio.dev698216.app739285;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.putCacheMap) and reports LOADED; a missing file gives FILE_NOT_FOUND and an
 * unreadable one ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev698216.app739285.extra.MERGE_AND_DELETE", false);
        String action;
        try
        {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.readFile(this, filename);
            AudioCacheService.putCacheMap(filename, map);
            action = "com.mivorio.dev698216.app739285.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e)
        {
            action = "com.mivorio.dev698216.app739285.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            action = "com.mivorio.dev698216.app739285.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev698216.app739285.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev698216.app739285.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
