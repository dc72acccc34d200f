package com.mivorio.dev698216.app739285;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * An {@link IntentService} that makes a track the device's ringtone, notification sound or alarm
 * sound. The track's audio is copied into the matching public folder, added to the MediaStore and
 * set as the default of its type. The result is broadcast locally as RINGTONE_SET, or as ERROR with
 * the failure's message.
 */
public class SetRingtoneService extends IntentService
{
    LocalBroadcastManager localBroadcastManager;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * RINGTONE_TYPE is a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm. AUDIO_FOLDER is
     * the playlist's asset folder and is used only for asset items.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev698216.app739285.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev698216.app739285.SetRingtoneService.AUDIO_FOLDER");
        int ringtoneType = intent.getIntExtra("com.mivorio.dev698216.app739285.SetRingtoneService.RINGTONE_TYPE", 0);
        String directoryType = getDirectoryType(ringtoneType);

        try
        {
            Uri ringtoneUri = saveAudio(item, folder, ringtoneType, directoryType);
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);

            Intent setIntent = new Intent();
            setIntent.setAction("com.mivorio.dev698216.app739285.SetRingtoneService.RINGTONE_SET");
            setIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localBroadcastManager.sendBroadcast(setIntent);
        }
        catch (IOException | RuntimeException e)
        {
            // SecurityException (no write-settings or storage access) arrives here as well as
            // read, download and write failures.
            e.printStackTrace();
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Returns the public folder of a RingtoneManager type, or null for any other type.
     */
    private static String getDirectoryType(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;

            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                return null;
        }
    }

    /**
     * Copies the track into the public folder and adds it to the media store, flagged only for the
     * chosen type and never as music. The copy keeps the file name of the uri: "audio/a.wav" is
     * saved as "a.wav".
     *
     * @return The media store entry of the copy.
     */
    private Uri saveAudio(AudioItem item, String folder, int ringtoneType, String directoryType) throws IOException
    {
        String name = URLUtil.guessFileName(item.uri, null, null);
        String mimeType = URLConnection.guessContentTypeFromName(name);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri ringtoneUri;
        InputStream in = openAudio(item, folder);
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // From Android 10 the media store makes the file from the entry's name and folder,
                // and it is written through the entry. An entry left empty by a failed copy is
                // removed.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
                ringtoneUri = resolver.insert(contentUri, values);
                if (ringtoneUri == null)
                {
                    throw new IOException("Unable to add " + name + " to the media store");
                }
                try
                {
                    copy(in, resolver.openOutputStream(ringtoneUri));
                }
                catch (IOException e)
                {
                    resolver.delete(ringtoneUri, null, null);
                    throw e;
                }
            }
            else
            {
                // Before Android 10 the file is written to the folder and the entry names its
                // path. An entry left by an earlier copy of the same file is deleted first, so
                // the path has one entry.
                File directory = Environment.getExternalStoragePublicDirectory(directoryType);
                if (!directory.isDirectory() && !directory.mkdirs())
                {
                    throw new IOException("Unable to create " + directory.getAbsolutePath());
                }
                File file = new File(directory, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                ringtoneUri = resolver.insert(contentUri, values);
                if (ringtoneUri == null)
                {
                    throw new IOException("Unable to add " + file.getAbsolutePath() + " to the media store");
                }
            }
        }
        finally
        {
            in.close();
        }
        return ringtoneUri;
    }

    /**
     * Asset items are read from the playlist folder as Audio258180 reads them: folder "music" and
     * file "a.mp3" open "music/a.mp3". Other items are read from their web address.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Copies all of in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app739285.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
