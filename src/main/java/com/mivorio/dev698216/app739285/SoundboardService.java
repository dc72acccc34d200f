/*
 * Runs a sound playback service on top of AudioService and turns action intents into play, pause,
 * skip, stop, rewind and URL commands. onStartCommand matches each intent's action against the
 * getter strings and several fixed strings, then calls the inherited handlers. onPrepared marks
 * playback as playing and updates the notification. Audio focus is requested and released with an
 * AudioFocusRequest on Android O and later, and with a plain focus type on older versions; the
 * shared audioFocus field tracks the result. A receiver registered for the service's whole
 * lifetime pauses playback when the system reports audio becoming noisy.
 */
package com.mivorio.dev698216.app739285;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily and cached, so the same request object is used to request focus and later to
     * abandon it.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    public SoundboardService() {
    }

    @Override
    final void play(Intent intent) {
        // Seeking to 0 before the inherited play makes a repeated play command start the current
        // sound over; the seek happens only when the player's state allows it.
        if (playbackState == AudioService.PlaybackState.Playing) {
            if (mediaPlayer != null && mediaPlayer.isAllowed(StatefulMediaPlayer.Operation.SEEK_TO)) {
                // Already playing: restart from the beginning.
                mediaPlayer.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    protected final void onProgress(String status, long percent) {

    }

    @Override
    final int getPlayMode() {
        return 1;
    }

    @Override
    final int getPauseMode() {
        return 2;
    }

    @Override
    protected final void onStatus(String status) {

    }

    @Override
    protected final void onStop() {
        // No-op
    }

    @Override
    protected final void onSkip() {
        // No-op
    }

    @Override
    protected final void onRewind() {
        // No-op
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev698216.app739285.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev698216.app739285.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev698216.app739285.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev698216.app739285.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev698216.app739285.soundboard.action.REWIND";
    }

    @Override
    protected final void onUrlLoaded() {

    }

    /**
     * Called only from the SDK O branches below, since AudioFocusRequest exists from API 26. Asks
     * for transient focus that allows ducking, accepts a delayed gain, and signals that the app
     * pauses itself instead of being lowered automatically.
     */
    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(buildAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state changes to NO_FOCUS only when the helper reports that the release
            // succeeded; otherwise the service still counts itself focused.
            if (audioFocus == AudioService.AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus(buildAudioFocusRequest())) {
                    audioFocus = AudioService.AudioFocus.NO_FOCUS;
                }
            }
        } else {
            if (audioFocus == AudioService.AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus()) {
                    audioFocus = AudioService.AudioFocus.NO_FOCUS;
                }
            }
        }
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skips the request when focus is already held, so repeated plays do not stack
            // requests; audioFocus becomes FOCUSED only on success.
            if (audioFocus != AudioService.AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(buildAudioFocusRequest())) {
                    audioFocus = AudioService.AudioFocus.FOCUSED;
                }
            }
        } else {
            if (audioFocus != AudioService.AudioFocus.FOCUSED && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                    audioFocus = AudioService.AudioFocus.FOCUSED;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, and onDestroy unregisters it on the same
            // context; any exception here is swallowed so service creation still completes.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Also swallows the exception the platform throws when the receiver was never
            // registered.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(AudioService.PlaybackState.Playing);
        // Example: a title of Rain gives notification text made of Rain followed by the playing
        // string in parentheses.
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and actions that match none of the branches do nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev698216.app739285.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev698216.app739285.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev698216.app739285.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service just to deliver a null intent.
        return START_NOT_STICKY;
    }

    // Pauses playback when the system reports that audio is becoming noisy.
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.media.AUDIO_BECOMING_NOISY")) {
                // Sends the pause through onStartCommand on this same instance instead of starting
                // the service, so it takes effect at once on the receiver's thread.
                Intent pauseIntent = new Intent("com.mivorio.dev698216.app739285.soundboard.action.PAUSE", null, context,
                        AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev698216.app739285.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };
}
