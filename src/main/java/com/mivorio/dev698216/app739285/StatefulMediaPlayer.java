package com.mivorio.dev698216.app739285;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that keeps track of its own state, so callers can ask whether an operation is
 * allowed now instead of running into IllegalStateException. The states, and the operations each
 * allows, follow the state diagram in MediaPlayer's documentation.
 */
public class StatefulMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Operations whose validity depends on the player's state.
     */
    public enum Operation
    {
        START,
        PAUSE,
        SEEK_TO,
        GET_POSITION,
        GET_DURATION
    }

    private enum State
    {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        COMPLETED,
        ERROR,
        END
    }

    private final MediaPlayer player = new MediaPlayer();
    private State state = State.IDLE;

    private final MediaPlayer.OnPreparedListener preparedListener;
    private final MediaPlayer.OnCompletionListener completionListener;
    private final MediaPlayer.OnErrorListener errorListener;

    /**
     * The listeners hear of the player's events after its state has been brought up to date.
     */
    public StatefulMediaPlayer(MediaPlayer.OnPreparedListener onPrepared,
                               MediaPlayer.OnCompletionListener onCompletion, MediaPlayer.OnErrorListener onError)
    {
        preparedListener = onPrepared;
        completionListener = onCompletion;
        errorListener = onError;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /**
     * True when the operation is valid in the player's current state.
     */
    public boolean isAllowed(Operation operation)
    {
        switch (operation)
        {
            case START:
            case SEEK_TO:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.COMPLETED;

            case PAUSE:
                return state == State.STARTED || state == State.PAUSED;

            case GET_POSITION:
            case GET_DURATION:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.COMPLETED;

            default:
                return false;
        }
    }

    /**
     * Reads from an asset (or any part of a file) given by its descriptor.
     */
    public void setDataSource(AssetFileDescriptor descriptor) throws IOException
    {
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        state = State.INITIALIZED;
    }

    /**
     * Reads from a path or a URL.
     */
    public void setDataSource(String path) throws IOException
    {
        player.setDataSource(path);
        state = State.INITIALIZED;
    }

    /**
     * The stream the player plays on, an AudioManager.STREAM_ constant; set before preparing.
     */
    @SuppressWarnings("deprecation")
    public void setAudioStreamType(int streamType)
    {
        player.setAudioStreamType(streamType);
    }

    public void prepareAsync()
    {
        player.prepareAsync();
        state = State.PREPARING;
    }

    public void start()
    {
        player.start();
        state = State.STARTED;
    }

    public void pause()
    {
        player.pause();
        state = State.PAUSED;
    }

    public void seekTo(int millis)
    {
        player.seekTo(millis);
    }

    /**
     * Back to the idle state, from any state but released.
     */
    public void reset()
    {
        player.reset();
        state = State.IDLE;
    }

    public void release()
    {
        player.release();
        state = State.END;
    }

    public int getCurrentPosition()
    {
        return player.getCurrentPosition();
    }

    public int getDuration()
    {
        return player.getDuration();
    }

    public boolean isPlaying()
    {
        return state == State.STARTED;
    }

    public void setVolume(float volume)
    {
        player.setVolume(volume, volume);
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener)
    {
        player.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        state = State.PREPARED;
        preparedListener.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // After an error the player reports completion too when the error was not handled; the
        // error state stays then.
        if (state != State.ERROR)
        {
            state = State.COMPLETED;
        }
        completionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        state = State.ERROR;
        return errorListener.onError(mp, what, extra);
    }
}
