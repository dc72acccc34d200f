package com.mivorio.dev698216.app739285;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist: assets from the playlist's folder, the other tracks streamed
 * from their address. Screens bind to it through LocalBinder and drive it with intents carrying
 * the get...Action() actions; it reports back with local broadcasts (STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR), shows a notification while a
 * track plays and holds audio focus through AudioFocusHelper. At the end of a track it goes on as
 * the playlist's repeat and shuffle modes say (Playlist.next).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, AudioFocusCallback
{
    public enum PlaybackState
    {
        /**
         * A track is loading; it plays as soon as it is prepared.
         */
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    public enum AudioFocus
    {
        NO_FOCUS,
        FOCUSED
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev698216.app739285.audio.action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev698216.app739285.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev698216.app739285.broadcast.";

    /**
     * Times a failing stream is loaded again before the error is reported.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Volume while another app may sound over this one.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * The service that sent a PLAYLIST_LOAD_INTENT and waits for the playlist, if any.
     */
    private static AudioService waitingService;

    protected StatefulMediaPlayer mediaPlayer;
    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    protected AudioFocusHelper audioFocusHelper;
    /**
     * Reloads of the failing stream so far; a client sets it to 0 when it starts a track.
     */
    int retryCount;

    private Playlist playlist;
    /**
     * The track in the player: the playlist's current item, or a URL of its own (playUrl).
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private String notificationText = "";
    /**
     * Set when a focus loss paused playback, so that it resumes when the focus comes back.
     * Clients clear it when the user takes over.
     */
    private boolean resumeEnabled;
    private AudioFocusRequest focusRequest;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * Hands a playlist a PlaylistManager has loaded to the service waiting for it (see play).
     * Managers call this on their worker thread, so the hand-over is posted to the main thread.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        handOn(playlist);
    }

    /**
     * As onPlaylistLoaded, for a playlist a manager has expanded.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
        handOn(playlist);
    }

    private static void handOn(final Playlist loaded)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = waitingService;
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
                {
                    service.playLoaded(loaded);
                }
            }
        });
    }

    /**
     * Takes the awaited playlist and plays the track the PLAY intent asked for. A list without
     * that track leaves the service waiting.
     */
    private void playLoaded(Playlist loaded)
    {
        int index = (pendingTrackIndex != -1 ? pendingTrackIndex : loaded.getCurrentIndex());
        if (loaded.isValidIndex(index))
        {
            waitingService = null;
            pendingPlaylistId = null;
            playlist = loaded;
            playTrack(index);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(this, this);
        mediaPlayer = new StatefulMediaPlayer(this, this, this);
        mediaPlayer.setOnBufferingUpdateListener(this);

        // From Android O the notification needs its channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        if (waitingService == this)
        {
            waitingService = null;
        }
        abandonAudioFocus();
        stopForeground(true);
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (getPlayAction().equals(action))
            {
                play(intent);
            }
            else if (getPauseAction().equals(action))
            {
                pause(true);
            }
            else if (getStopAction().equals(action))
            {
                stop();
            }
            else if (getNextAction().equals(action) || getSkipAction().equals(action))
            {
                skip();
            }
            else if (getPreviousAction().equals(action))
            {
                previous();
            }
            else if (getRewindAction().equals(action))
            {
                rewind();
            }
            else if ((ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action))
            {
                pauseIfPlaying();
            }
            else if ((ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action))
            {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getSkipAction()
    {
        return ACTION_PREFIX + "SKIP";
    }

    public String getRewindAction()
    {
        return ACTION_PREFIX + "REWIND";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * PLAY: plays track TRACK_INDEX of the playlist, or its current track without the extra. A
     * PLAYLIST_ID the service does not hold, with a PLAYLIST_LOAD_INTENT, has that playlist loaded
     * first: the intent is sent, and the track plays once the manager hands the playlist on
     * (onPlaylistLoaded).
     */
    void play(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            waitingService = this;
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException ex)
            {
                waitingService = null;
                pendingPlaylistId = null;
            }
            return;
        }

        if (playlist != null)
        {
            playTrack(index != -1 ? index : playlist.getCurrentIndex());
        }
    }

    /**
     * Plays a track of the playlist. The track already in the player is not loaded again: paused
     * it resumes, preparing it goes on, and playing it starts over, unless getPlayMode() is 1,
     * which leaves it playing.
     */
    private void playTrack(int index)
    {
        if (!playlist.isValidIndex(index))
        {
            return;
        }
        if (AudioItem.areSame(currentItem, playlist.getItem(index)))
        {
            if (playbackState == PlaybackState.Paused)
            {
                resume();
                return;
            }
            if (playbackState == PlaybackState.Preparing
                    || (playbackState == PlaybackState.Playing && getPlayMode() == 1))
            {
                return;
            }
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack()
    {
        currentItem = playlist.getCurrentItem();
        loadItem(currentItem, playlist.folder);
    }

    /**
     * Puts the item in the player and starts preparing it; onPrepared plays it. An asset is read
     * from the folder when one is given: folder "audio" and file "a.wav" open "audio/a.wav".
     */
    private void loadItem(AudioItem item, String folder)
    {
        mediaPlayer.reset();
        try
        {
            if (item.isAsset())
            {
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                mediaPlayer.setDataSource(descriptor);
                descriptor.close();
            }
            else
            {
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
        }
        catch (IOException ex)
        {
            fail();
            return;
        }
        requestAudioFocus();
        setNowPlayingText(getCurrentTitle());
        setState(PlaybackState.Preparing);
    }

    /**
     * Plays the URL extra as a track of its own, titled by the TITLE extra; the playlist stays as
     * it is.
     */
    protected void playUrl(Intent intent)
    {
        String url = intent.getStringExtra(EXTRA_PREFIX + "URL");
        if (url != null)
        {
            currentItem = new AudioItem(url, intent.getStringExtra(EXTRA_PREFIX + "TITLE"), null, AudioItem.TrackType.URL);
            loadItem(currentItem, null);
        }
    }

    /**
     * Pauses a playing track. A pause that was asked for (true) gives up the audio focus; one for
     * a focus loss (false) keeps it, so that the focus can come back. Pause mode 2 takes the
     * notification away; otherwise it stays while the service leaves the foreground.
     */
    protected void pause(boolean abandonFocus)
    {
        if (playbackState == PlaybackState.Playing)
        {
            setState(PlaybackState.Paused);
            stopForeground(getPauseMode() == 2);
            if (abandonFocus)
            {
                resumeEnabled = false;
                abandonAudioFocus();
            }
        }
    }

    private void resume()
    {
        requestAudioFocus();
        setState(PlaybackState.Playing);
        showNotification();
    }

    /**
     * PAUSE_IF_PLAYING, sent while an ad covers the screen.
     */
    protected void pauseIfPlaying()
    {
        if (playbackState == PlaybackState.Playing)
        {
            pause(true);
        }
    }

    /**
     * PLAY_IF_PAUSED resumes the paused track if it is still the AUDIO_ITEM that was paused.
     */
    protected void playIfPaused(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_PREFIX + "AUDIO_ITEM");
        if (playbackState == PlaybackState.Paused && (item == null || item.isSameAs(currentItem)))
        {
            resume();
        }
    }

    protected void stop()
    {
        mediaPlayer.reset();
        setState(PlaybackState.Stopped);
        resumeEnabled = false;
        stopForeground(true);
        abandonAudioFocus();
        onStop();
    }

    /**
     * NEXT and SKIP: the next track in play order; after the last comes the first.
     */
    protected void skip()
    {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1)
        {
            startTrack();
            onSkip();
        }
    }

    /**
     * PREVIOUS: the track before in play order; before the first comes the last.
     */
    private void previous()
    {
        if (playlist != null && playlist.previous() != -1)
        {
            startTrack();
            onSkip();
        }
    }

    /**
     * REWIND: back to the start of the track.
     */
    protected void rewind()
    {
        if (mediaPlayer.isAllowed(StatefulMediaPlayer.Operation.SEEK_TO))
        {
            mediaPlayer.seekTo(0);
            onRewind();
        }
    }

    /**
     * A track has begun on NEXT, SKIP or PREVIOUS: clients hear TRACK_CHANGED.
     */
    protected void onSkip()
    {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
    }

    /**
     * REWIND took the track back to its start: clients hear POSITION_CHANGED.
     */
    protected void onRewind()
    {
        sendPosition(0);
    }

    /**
     * After a stop (asked for, at the end of the list or on an error) the service stops itself;
     * it lives on while clients are bound.
     */
    protected void onStop()
    {
        stopSelf();
    }

    /**
     * A URL track has loaded and starts playing: clients hear TRACK_CHANGED.
     */
    protected void onUrlLoaded()
    {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
    }

    /**
     * The now-playing text changed: NOW_PLAYING_TEXT_CHANGED carries it to clients.
     */
    protected void onStatus(String status)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", status);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A playing stream buffers: the notification shows how far, "Title (45%)", until it is done.
     */
    protected void onProgress(String status, long percent)
    {
        String text = (percent < 100 ? status + " (" + percent + "%)" : status);
        if (playbackState == PlaybackState.Playing && !text.equals(notificationText))
        {
            setNotificationText(text);
            showNotification();
        }
    }

    /**
     * 0: PLAY for the track that is playing starts it over. 1: it leaves it playing.
     */
    int getPlayMode()
    {
        return 0;
    }

    /**
     * 1: a paused track keeps its notification. 2: pausing takes the notification away.
     */
    int getPauseMode()
    {
        return 1;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (isStreaming())
        {
            onUrlLoaded();
        }
        setState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle());
        showNotification();
    }

    /**
     * A track of its own (playUrl) ends playback. A playlist track goes on as the repeat and
     * shuffle modes say; Playlist.next gives -1 after the last track when nothing repeats.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist != null && AudioItem.areSame(playlist.getCurrentItem(), currentItem)
                && playlist.next(Playlist.AdvanceReason.COMPLETED) != -1)
        {
            startTrack();
        }
        else
        {
            stop();
        }
    }

    /**
     * A stream may fail for a moment, so it is loaded again, up to MAX_RETRIES times; any other
     * failure stops playback and is reported.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (isStreaming() && retryCount < MAX_RETRIES)
        {
            retryCount++;
            loadItem(currentItem, null);
        }
        else
        {
            fail();
        }
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        onProgress(getCurrentTitle(), percent);
    }

    /**
     * Stops, then sends ERROR; clients show its message in place of the title.
     */
    private void fail()
    {
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, getCurrentTitle()));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onFocusGain()
    {
        audioFocus = AudioFocus.FOCUSED;
        mediaPlayer.setVolume(1.0f);
        if (resumeEnabled && playbackState == PlaybackState.Paused)
        {
            resumeEnabled = false;
            resume();
        }
    }

    /**
     * A loss that lets playback go on lowers the volume; any other pauses playback until the
     * focus comes back.
     */
    @Override
    public void onFocusLoss(boolean canDuck)
    {
        if (canDuck)
        {
            mediaPlayer.setVolume(DUCK_VOLUME);
        }
        else
        {
            audioFocus = AudioFocus.NO_FOCUS;
            if (playbackState == PlaybackState.Playing)
            {
                pause(false);
                resumeEnabled = true;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    AudioAttributes buildAudioAttributes()
    {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once, since focus must be abandoned with the request it was asked for with. Ducking
     * is left to the system.
     */
    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest buildAudioFocusRequest()
    {
        if (focusRequest == null)
        {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(buildAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus()
    {
        if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null)
        {
            boolean granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.requestFocus(buildAudioFocusRequest())
                    : audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
            if (granted)
            {
                audioFocus = AudioFocus.FOCUSED;
            }
        }
    }

    void abandonAudioFocus()
    {
        if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null)
        {
            boolean abandoned = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audioFocusHelper.abandonFocus(buildAudioFocusRequest())
                    : audioFocusHelper.abandonFocus());
            if (abandoned)
            {
                audioFocus = AudioFocus.NO_FOCUS;
            }
        }
    }

    /**
     * Applies the state to the player (Playing starts it, Paused pauses it) and broadcasts
     * STATE_CHANGED with the state's name and the item in the player.
     */
    protected void setState(PlaybackState state)
    {
        if (state == PlaybackState.Playing && !mediaPlayer.isPlaying()
                && mediaPlayer.isAllowed(StatefulMediaPlayer.Operation.START))
        {
            mediaPlayer.start();
        }
        else if (state == PlaybackState.Paused && mediaPlayer.isAllowed(StatefulMediaPlayer.Operation.PAUSE))
        {
            mediaPlayer.pause();
        }
        playbackState = state;
        if (playlist != null)
        {
            playlist.playerState = state;
        }

        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        intent.putExtra(EXTRA_PREFIX + "AUDIO_ITEM", currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPosition(int millis)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
        broadcastManager.sendBroadcast(intent);
    }

    protected void setNotificationText(String text)
    {
        notificationText = text;
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        onStatus(text);
    }

    /**
     * Shows the notification text in the service's foreground notification; tapping it opens the
     * app.
     */
    protected void showNotification()
    {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = (launchIntent != null
                ? PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT) : null);
        Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .build();
        startForeground(R.id.audio_playback_notification, notification);
    }

    /**
     * The title of the track in the player; an untitled playlist track is "Track n", as its row
     * shows it, and an untitled URL its address.
     */
    protected String getCurrentTitle()
    {
        if (currentItem == null)
        {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0)
        {
            return currentItem.title;
        }
        if (playlist != null && AudioItem.areSame(playlist.getCurrentItem(), currentItem))
        {
            return String.format(getString(R.string.track_n), playlist.getCurrentIndex() + 1);
        }
        return currentItem.uri;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getState()
    {
        return playbackState;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * @return The position in the track in milliseconds, or -1 when no track is loaded.
     */
    public int getCurrentPosition()
    {
        return (mediaPlayer.isAllowed(StatefulMediaPlayer.Operation.GET_POSITION) ? mediaPlayer.getCurrentPosition() : -1);
    }

    /**
     * @return The length of the track in milliseconds, or -1 when not known.
     */
    public int getDuration()
    {
        return (mediaPlayer.isAllowed(StatefulMediaPlayer.Operation.GET_DURATION) ? mediaPlayer.getDuration() : -1);
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /**
     * True while a track is loading, playing or paused.
     */
    public boolean hasTrack()
    {
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True when the track in the player comes over the network.
     */
    public boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * Seeks the loaded track; clients hear POSITION_CHANGED with the new position.
     */
    public void seekTo(int millis)
    {
        if (mediaPlayer.isAllowed(StatefulMediaPlayer.Operation.SEEK_TO))
        {
            mediaPlayer.seekTo(millis);
            sendPosition(millis);
        }
    }

    /**
     * Whether a focus loss pause may still resume by itself; clients turn it off when the user
     * takes over.
     */
    public void setResumeEnabled(boolean enabled)
    {
        resumeEnabled = enabled;
    }
}
