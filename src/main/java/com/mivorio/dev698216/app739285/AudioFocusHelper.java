/*
 * Requests and releases audio focus through the system AudioManager, registering itself as the
 * focus-change listener, and forwards changes to one callback. There are two request/abandon
 * pairs: the stream-based calls used before API 26 and the AudioFocusRequest calls from API 26 on.
 * A caller releases focus with the form that matches how it requested it. Permanent and transient
 * losses both reach onFocusLoss(false), and only a duckable loss passes true. Transient gains and
 * unknown codes are dropped.
 */
package com.mivorio.dev698216.app739285;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusCallback callback;

    public AudioFocusHelper(Context context, AudioFocusCallback listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        callback = listener;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @SuppressWarnings("deprecation")
    public boolean requestFocus(int durationHint) {
        // Pre-API-26 form; it always asks for STREAM_MUSIC, with durationHint giving the focus
        // duration.
        int result = audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, durationHint);

        // Only an immediate grant counts as success; a failed request returns false.
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @SuppressWarnings("deprecation")
    public boolean abandonFocus() {
        // Abandons by listener identity, which matches the this passed to requestFocus(int).
        int result = audioManager.abandonAudioFocus(this);
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean requestFocus(AudioFocusRequest focusRequest) {
        if (focusRequest != null) {
            int result = audioManager.requestAudioFocus(focusRequest);

            // A delayed grant is also reported as success, because the system may hand over focus
            // later.
            return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    || result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        } else {
            // A null request returns false without calling the system.
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean abandonFocus(AudioFocusRequest focusRequest) {
        if (focusRequest != null) {
            int result = audioManager.abandonAudioFocusRequest(focusRequest);
            return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
        } else {
            return false;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no callback, focus changes are received and dropped.
        if (callback == null) {
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onFocusGain();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                callback.onFocusLoss(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onFocusLoss(true);
                break;

            // Transient gains lead to no callback, the same as any unlisted code.
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            default:
                // ignored
                break;
        }
    }
}
