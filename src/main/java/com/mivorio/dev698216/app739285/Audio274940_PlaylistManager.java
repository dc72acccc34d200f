/*
 * Loads, expands and saves playlists on one background worker thread, one request at a time, and
 * reports each outcome as a local broadcast. Requests arrive as intents built by createLoadIntent
 * or by callers using the action names; onHandleIntent dispatches on the action to loadPlaylist,
 * expandPlaylist and savePlaylist. These share the loader and expander fields, the cancelled flag,
 * and the static currentPlaylist. Every step records its status both in memory and in shared
 * preferences, so other components can read it through the static status helpers. A cancel intent
 * acts at once in onStartCommand, then clears itself when it reaches the queue.
 */
package com.mivorio.dev698216.app739285;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService used for asynchronous loading, expanding and saving of playlists.
 * The current status is stored in SharedPreferences; it can be read via the
 * static method getStatus.
 * On completion, a broadcast is sent including a status, filename and/or playlist id
 * where applicable.
 * The current playlist is stored in a static variable rather than passed in intents.
 */
public class Audio274940_PlaylistManager extends IntentService {

    /**
     * Action names are the shared prefix plus a suffix, so a sender must use exactly
     * getActionPrefix() followed by "action.LOAD" and so on to be dispatched.
     */
    private static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast names share the action prefix; receivers rebuild them from getActionPrefix()
     * because these constants are private.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Extras use a different prefix than actions and broadcasts
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev698216.app739285.PlaylistManager.";

    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME =
        "com.mivorio.dev698216.app739285.Audio274940.PlaylistManager";

    private static final String STATUS_SETTING_NAME = "STATUS";

    /** 86400000 = 24 * 60 * 60 * 1000 => 24 hours  */
    private final long DAY_IN_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives each service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist. It is replaced only after a successful load or
     * expand.
     */
    private static volatile Playlist currentPlaylist;

    // Volatile for threads simultaneously reading...
    private volatile PlaylistStatus status
        = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file object of the most recent load or save, so onDestroy checks the status before
     * cancelling it, to leave a running save alone.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Set by expandPlaylist and cleared when a cancel intent reaches the queue; onStartCommand and
     * onDestroy cancel it from other threads.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * It stays true until the cancel intent itself is handled.
     */
    private volatile boolean cancelled;

    // Reusable broadcaster object
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio274940_PlaylistManager() {
        super("Audio274940_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev698216.app739285.Audio274940.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set the broadcast manager (it's reusable)
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels unfinished work so it does not keep running after the service is destroyed. A loader
     * that belongs to a save in progress is skipped.
     */
    @Override
    public void onDestroy(){
        if (status != PlaylistStatus.SAVING
            && null != loader && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (null != expander
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the work in flight
     * now rather than after every request queued ahead of it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Tell the service to cancel the current pending action, if any
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued through the superclass; onHandleIntent clears the
        // cancel when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch sets a starting status, does
     * the work, then broadcasts either a result or an error carrying the final status.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is one day; createLoadIntent always passes 0,
                // which turns the age check off.
                final long maxFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DAY_IN_MILLISECS);
                // A missing or empty filename fails before any file access; broadcastError omits a
                // null filename, so the broadcast then carries only the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxFileAgeMillisecs);
                // Loading can take a while, so cancellation is checked afterwards through the
                // flag, the loader and the expander alike. This check also catches a cancelled
                // load, which returns null and leaves the status at LOADING.
                if (cancelled || (null != loader && loader.isCancelled())
                    || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist here carries whatever status loadPlaylist left, such as STALE,
                // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                // Note: status has been set in loadPlaylist method
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static is set before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    Audio274940_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is currently held; if none is held, the
                // else branch reports ERROR_EXPANDING with no playlist id.
                final Playlist playlist = Audio274940_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty. For
                    // example, filename "" gives false; a null filename with the flag set gives
                    // true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this request ran stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId,
                                descriptionsResId, trackTypesResId, resources);
                        }
                    }
                    // The expander may have been cancelled while building, by onStartCommand or
                    // onDestroy; that result is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the static playlist is replaced and before
                    // receivers hear of the expansion.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio274940_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs in the same worker pass, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently held; savePlaylist itself rejects a null
                // playlist or empty filename.
                savePlaylist(Audio274940_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand; the requests queued before this one
                // are done, so those after it run
                cancelled = false;
                // Dropping the expander means a later load no longer sees the old expander as
                // cancelled.
                expander = null;
            }
        }
    }

    /**
     * Load a playlist from a specified file, unless it's older than a specified age.
     * @param filename Filename (minus path) to load playlist from
     * @param maxAgeMillis Maximum age of the saved playlist relative to now; 0 or less
     *                     disables the check
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A fresh loader for each load is what onStartCommand and onDestroy mark as cancelled.
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If loading was cancelled, null is returned and the status is left unchanged; a
                // failed load throws.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A saved playlist older than the max age (or dated in the future) is stale
                    final long age = now - loader.timestamp;
                    // For example, with a maximum of 86400000 and a timestamp 90000000 ms before
                    // now, age exceeds the maximum and the playlist is STALE. A timestamp after
                    // now gives a negative age, which is also stale.
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent checks for
                    // cancellation or broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
                                      int descriptionsResId, int trackTypesResId, Resources resources) {
        // The builder starts from the current playlist's id and name and copies its other
        // metadata, so only the tracks come from the four resource string arrays.
        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
        Playlist expandedPlaylist = null;
        if (null != expander) {
            final String[] audioUrls = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            // A local copy keeps using the same builder even if another thread changes the
            // volatile field meanwhile.
            final Playlist.PlaylistBuilder builder = expander;
            builder.description = playlist.description;
            builder.album = playlist.album;
            builder.artist = playlist.artist;
            builder.artwork = playlist.artwork;
            expandedPlaylist = builder.addTracks(audioUrls, titles, descriptions, trackTypes)
                .build();
        }
        return expandedPlaylist;
    }

    // Stores the status in memory and in shared preferences
    private void setStatus(PlaylistStatus status) {
        // The in-memory value feeds broadcasts from this service; the stored copy is what
        // getStatus returns to other components.
        this.status = status;
        putStatus(STATUS_SETTING_NAME, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings
            = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable on the worker thread and means
                // a following getStatus already sees the value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings
            = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null
            && settings.contains(STATUS_SETTING_NAME)) {
            return PlaylistStatus
                .valueOf(settings.getString(STATUS_SETTING_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Preferences persist, so this reports the last status written even when no request is
     * currently running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    // Static to avoid having to pass/parcel the big playlist object around.
    static void setCurrentPlaylist(Playlist playlist) {
        Audio274940_PlaylistManager.currentPlaylist = playlist;
    }

    // Getter for cached playlist object held in static variable
    static Playlist getCurrentPlaylist() {
        return Audio274940_PlaylistManager.currentPlaylist;
    }

    /**
     * The loader field is reused for saving; onDestroy sees the SAVING status and leaves this
     * loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status goes into every error broadcast, so one action lets receivers tell which
     * step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Builds an explicit intent aimed at this service carrying the LOAD action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD,
            null, context, Audio274940_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
