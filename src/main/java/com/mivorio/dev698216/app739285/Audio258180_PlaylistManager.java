package com.mivorio.dev698216.app739285;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the background thread of this service. Expanding builds a playlist
 * from the track resource arrays named in the request. Broadcasts one of the following Intents when one of
 * the tasks is complete:
 * <ul>
 * <li>com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_LOADED
 * <li>com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * <li>com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * <li>com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_SAVED
 * <li>com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.ERROR
 * </ul>
 */
public class Audio258180_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by all service instances. LOAD and EXPAND set it only on success;
     * EXPAND and SAVE read it.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Builder used by this PlaylistManager to expand a playlist. May be cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Handler used by this PlaylistManager to load or save a playlist file. May be cancelled.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * Broadcasts results when actions are completed or fail.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * True, if {@link #onStartCommand(Intent, int, int)} received a cancel request.
     */
    private volatile boolean cancelRequested;

    /**
     * Current status of this PlaylistManager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates the service; the name labels its worker thread.
     */
    public Audio258180_PlaylistManager() {
        // IntentService handles requests one at a time on this named worker thread.
        super("Audio258180_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist from the specified file and parse it, regardless of its age.
     *
     * @param context  Context for creating the intent.
     * @param filename Name of a file from which the playlist may be loaded.
     * @return Intent to load a playlist from the specified file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio258180_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME", filename);
        // 0 turns off the age check. If the extra is missing, onHandleIntent defaults it to 24
        // hours.
        intent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist if a file exists, and the file was created or modified no more than {@code maxAgeMillis} ago.
     *
     * @param filename      Name of the file to load, if it exists.
     * @param maxAgeMillis  If positive, the file must be no older than {@code maxAgeMillis}.
     *                      Unused otherwise.
     * @return A playlist, if a file exists and is no older than {@code maxAgeMillis}.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                Playlist playlist = null;
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a file modified at 9,000,000 and read at 10,000,000 is 1,000,000 ms
                    // old. A negative age, meaning the file time is in the future, counts as stale
                    // when a max age is set.
                    long age = currentTimeMillis - loader.timestamp;
                    if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                        // A stale file leaves the playlist null, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                // Null is also returned when the loader was cancelled or failed, and the status
                // then stays as last set.
                return playlist;
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Gets the status of the PlaylistManager.
     *
     * @param context Context for loading the shared preference.
     * @return Current status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status lives in shared preferences so the static checks can read it from any context
        // without the service instance.
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no enum constant.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the prefix of the actions and broadcasts of {@code PlaylistManager}.
     *
     * @return The prefix of the actions and broadcasts of {@code PlaylistManager}.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param currentPlaylist Most recently loaded playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio258180_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the given playlist to the named file.
     *
     * @param playlist {@link Playlist} to save.
     * @param filename Relative filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails with ERROR_SAVING before the loader is
        // touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy and a cancel request can reach the running file
            // handler.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the status in this instance and persists it to shared preferences.
     *
     * @param status Current status.
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so readStatus sees the new value once this returns.
        this.status = status;
        persistStatus("STATUS", status);
    }

    /**
     * Broadcasts an Intent with the filename of the saved playlist.
     *
     * @param filename Name of the saved playlist file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persist the status to shared preferences.
     *
     * @param key   Key in which the status value should be stored.
     * @param value Status value to store.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error along with all available parameters.
     *
     * @param filename   Filesystem filename where a playlist may exist or where it may have been saved.
     * @param playlistId Playlist's unique identifier.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status is read at send time, so setStatus must run before this is called.
        intent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     *
     * @return The most recently loaded or expanded {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines if the playlist manager is presently expanding a playlist.
     *
     * @param context Context for loading the shared preference.
     * @return {@code true} if the playlist manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING also counts as loading and as saving, because an expansion can end with a
        // save.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the playlist manager is presently loading or expanding a playlist.
     *
     * @param context Context for loading the shared preference.
     * @return {@code true} if the playlist manager is loading or expanding a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the playlist manager is presently saving or expanding a playlist.
     *
     * @param context Context for loading the shared preference.
     * @return {@code true} if the playlist manager is saving or expanding a playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast below has a manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the status is not SAVING, so a save in progress
        // is left to run.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader
                .isRunning())) {
            this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Processes load, expand and save requests on the worker thread.
     *
     * @param intent Intent with the request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME");
                // A missing extra means a 24-hour limit (86,400,000 ms); createLoadIntent passes 0
                // to skip the check.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel request, a cancelled loader, or a cancelled expander turns the
                    // result into a CANCELLED_LOADING error.
                    if (!cancelRequested && (this.loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            Intent notify = new Intent();
                            notify.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            notify.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            notify.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME", filename);
                            notify.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(notify);
                        } else {
                            // there wasn't anything to load
                            Intent notify = new Intent();
                            notify.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notify.addCategory("android.intent.category.DEFAULT");
                            notify.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.STATUS", status.name());
                            notify.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notify);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Expansion needs a loaded playlist as its template. Its id, name, root path,
                // media type, base URL and sort order carry over.
                Playlist template = currentPlaylist;
                if (template != null) {
                    String playlistId = template.id;
                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // cancelRequested stays set until the queued CANCEL is handled, so every
                    // request queued before it sees it.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else {
                        Resources resources = template != null ? getResources() : null;
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(template.id, template.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.rootPath = template.rootPath;
                                expander.mediaType = template.mediaType;
                                expander.baseUrl = template.baseUrl;
                                expander.sortOrder = template.sortOrder;
                                playlist = expander.addTracks(filenames, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during the build wins over a finished
                    // playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            Intent notify = new Intent();
                            notify.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            notify.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            notify.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(notify);
                            // The save runs after the EXPANDED broadcast, so receivers can get it
                            // before the file is written. The save sends its own PLAYLIST_SAVED or
                            // ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; null gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand; the requests queued before this one are done, so
                // those after it run
                cancelRequested = false;
                expander = null;
            }
        }
    }

    /**
     * Receives requests to cancel a pending service request.
     *
     * @param intent  Intent with the request.
     * @param flags   Passed on to the superclass.
     * @param startId Passed on to the superclass.
     * @return Value from the superclass implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // This runs on the main thread while the worker may be mid-request, which is why
                // these fields are volatile. Marking the loader and the expander lets the running
                // request see the cancel.
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Once the service is destroyed, requests still queued are not handled.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent clears the cancel when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
