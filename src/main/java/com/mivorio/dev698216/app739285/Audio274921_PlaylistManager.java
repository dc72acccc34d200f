/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, one
 * request at a time, and reports each outcome with a local broadcast. Each step's status is kept
 * in a volatile field and also written to SharedPreferences, so the static helpers such as
 * isLoadingOrExpanding can read it from any ContextWrapper. The playlist lives in a static field:
 * a successful load or expand replaces it, and expand and save read it, reporting an error when it
 * is null. Cancelling takes two steps: onStartCommand sets the flag and cancels the loader or
 * expander on the main thread, and the same intent clears the flag once it reaches the worker.
 */
package com.mivorio.dev698216.app739285;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio274921_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, and PREFS_NAME is derived from it, so changing it
     * also moves the stored status to a new preferences file.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev698216.app739285.Audio274921.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Extra keys use their own prefix, not ACTION_PREFIX, so senders must use these constants
     * rather than build the keys from ACTION_PREFIX.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698216.app739285.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILENAME = "com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698216.app739285.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev698216.app739285.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Drops the trailing dot, so "...Audio274921.PlaylistManager." becomes
     * "...Audio274921.PlaylistManager" as the preferences file name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives a single service instance and can be read through getCurrentPlaylist;
     * volatile because the worker thread writes it while other threads read it.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Used for both loading and saving, and volatile because onStartCommand and onDestroy set its
     * state from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status, read for EXTRA_STATUS in broadcasts and by onDestroy to
     * decide whether to cancel.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand() and read on the worker thread. It stays set
     * until the worker reaches the queued ACTION_CANCEL.
     */
    private volatile boolean cancelled;

    public Audio274921_PlaylistManager() {
        super("Audio274921_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent
     * without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio274921_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing or
     * unreadable. The reason is left in status, except that a cancelled load leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before loading so a cancel from the main thread can reach this
        // loader while load() runs.
        this.loader = new Playlist.PlaylistFile();

        if (loader == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // The time is taken before load() so the age is measured from when the request
            // started.
            long currentDateMilliSecs = System.currentTimeMillis();
            loader.load(this, filename);
            // don't return a playlist if it was cancelled.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long playlistAgeMilliSecs = currentDateMilliSecs - loader.timestamp;
                // A saved playlist older than the specified maximum age is stale
                if (maxAgeMillis > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it can hear of a playlist that the broadcast then reports as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so callers get an answer even when no service instance is
     * running; if nothing was ever stored, the result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty filename ends at ERROR_SAVING with an error broadcast; a null
     * filename is left out of that broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader is replaced by one that wraps the playlist, and onDestroy does not cancel it
        // while the status is SAVING.
        this.loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }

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

    /**
     * Updates the field and the preferences together, so broadcasts from this instance and the
     * static status queries agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPreference(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, value.name());
        // commit() writes synchronously; all callers run on the worker thread from onHandleIntent.
        editor.commit();
    }

    /**
     * EXTRA_STATUS comes from the current status field, so every caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is left to finish; only a pending or running load is cancelled, by setting its
        // state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // make sure any pending loaders are cancelled
                // note that saving is not cancelled
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so other components see the
            // service as busy from the start.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Without the extra a file older than one day is stale; createLoadIntent sends 0 to
            // accept any age.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // Any of three signals counts. An expander left over from an earlier expand also
            // counts here once cancelled, until the queued ACTION_CANCEL sets it to null.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast goes out, so receivers
                    // that call getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason loadPlaylist left in status, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The expansion works on whatever playlist is current, so it depends on an earlier
            // load, expand or setCurrentPlaylist.
            Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // These are the settings for the playlist
            int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
            // Each id defaults to 0 when its extra is missing; 0 is never a valid resource id, so
            // getStringArray would throw Resources.NotFoundException.
            int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
            int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
            int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty string turns saving off. A null filename still lets the flag through,
            // and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

            Playlist expandedPlaylist = null;

            // The flag is checked before building, so a cancel that arrived during an earlier
            // request stops this one before any work is done.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();

                if (res != null) {
                    // Kept in the field so onStartCommand and onDestroy can cancel it in the
                    // middle of a build.
                    this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResourceId);
                        String[] titles = res.getStringArray(titlesResourceId);
                        String[] descriptions = res.getStringArray(descriptionsResourceId);
                        String[] trackTypes = res.getStringArray(trackTypesResourceId);

                        // The builder keeps the source's id and name, and the metadata is copied
                        // across so the expanded playlist matches the original apart from its
                        // tracks.
                        expander.author = playlist.author;
                        expander.album = playlist.album;
                        expander.genre = playlist.genre;
                        expander.artworkPath = playlist.artworkPath;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during the build wins even when build() returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }

            if (expandedPlaylist != null) {
                // Order on success: status, AudioService, current playlist, broadcast, then the
                // optional save, which moves status on to SAVED or ERROR_SAVING and sends its own
                // broadcast.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again when its input is valid, or ERROR_SAVING when there
            // is no current playlist or filename.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // note: check ACTION_CANCEL in onStartCommand() to cancel expanding; the requests
            // queued before this one are done, so those after it run
            cancelled = false;
            // Clearing the expander stops an already cancelled builder from making later loads
            // report CANCELLED_LOADING.
            expander = null;
        }
    }

    /**
     * Runs on the main thread. ACTION_CANCEL is handled here because queued intents wait behind
     * the one in progress. The intent is still passed on and reaches onHandleIntent(), where it
     * clears the cancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel here, while onHandleIntent() may still be busy on the worker thread.
                cancelled = true;
                if (loader != null) {
                    // The load is cancelled by setting its state directly, as onDestroy does.
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The IntentService base class queues the intent, including ACTION_CANCEL, for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
