/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the status
 * field and in shared preferences, so the static isLoading, isSaving and isExpanding helpers can
 * read it from any context. A CANCEL intent acts at once in onStartCommand, marking the active
 * file and builder cancelled. Its queued copy later clears the flag, so requests after it run
 * normally. The loaded or expanded playlist is kept in a static field that callers read through
 * getCurrentPlaylist.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio270514_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile. It holds whichever file was touched last.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set only during an expand so a cancel can stop the build. It stays set until a queued CANCEL
     * is handled, and LOAD treats a cancelled leftover builder as a cancelled load.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a cancel and cleared when the queued CANCEL is handled, so every load or expand queued
     * before it reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Last status set on this instance. The error and not-loaded broadcasts copy its name, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives the service instance. broadcastLoaded and the expand branch replace it
     * before notifying receivers.
     */
    private static volatile Playlist currentPlaylist;

    private static final String PREFIX = "com.mivorio.dev698216.app739285.Audio270514.PlaylistManager";

    // extras use a prefix without the "Audio270514" part
    private static final String EXTRA_PREFIX = "com.mivorio.dev698216.app739285.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * Status lives in its own preferences file, named after the action prefix, under the single
     * key below.
     */
    private static final String PREFS_NAME = PREFIX;
    private static final String PREFS_KEY_STATUS = "STATUS";

    public Audio270514_PlaylistManager() {
        super("Audio270514_PlaylistManager");
    }

    /**
     * Same text as PREFIX with a trailing dot.
     */
    public static String getPrefix() {
        return "com.mivorio.dev698216.app739285.Audio270514.PlaylistManager.";
    }

    /**
     * Counts EXPANDING as loading, and isSaving counts it as saving, since an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started here
     * never reports STALE. Without this extra the worker would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio270514_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name; writeStatus stores name(), which always is
     * one.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(PREFS_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, so it must exist before
        // onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);    }

    @Override
    public void onDestroy() {
        // A file being saved is left alone, so a shutdown does not mark an in-progress save
        // cancelled; a file being loaded is cancelled.
        if(this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null) {
                if (this.playlistFile.isPending() || this.playlistFile.isRunning()) {
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        // An unfinished build is cancelled whatever the status.
        if(this.builder != null) {
            if(this.builder.isPending() || this.builder.isRunning()) {
                this.builder.cancel();
            }
        }
        super.onDestroy();
        }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, ahead of the queue, so the load or expand running
            // on the worker sees the cancel while it runs. The intent still goes to super and so
            // is queued as well.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if(this.builder != null) {
                    this.builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once with ERROR_LOADING, without touching any
                // file.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The builder check also covers one left over from an earlier cancelled
                    // expand. When nothing is cancelled, a null playlist means loadPlaylist
                    // already set the status that the not-loaded broadcast carries.
                    if (!cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.builder == null || !this.builder.isCancelled())) {

                        if(playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                // Expanding needs a playlist already loaded or set. It keeps that playlist's id,
                // name, description, author, image URL and link, and replaces the tracks.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // The four resource IDs default to 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must supply real array resources.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null one still reads the flag, and
                // savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {

                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Kept in the field rather than a local so onStartCommand and onDestroy
                        // can cancel it while addTracks and build run.
                        this.builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (this.builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            Playlist.PlaylistBuilder playlistBuilder = this.builder;
                            playlistBuilder.description = currentPlaylist.description;
                            playlistBuilder.author = currentPlaylist.author;
                            playlistBuilder.imageUrl = currentPlaylist.imageUrl;
                            playlistBuilder.link = currentPlaylist.link;
                            playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked after build, so a build cancelled midway reports
                // CANCELLED_EXPANDING even if it returned a playlist.
                if (this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The static is replaced only when the broadcast is built below.
                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null) {
                        // broadcast the message
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio270514_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // Saving moves the status on through SAVING to SAVED or ERROR_SAVING, so after
                    // a saved expand readStatus no longer reports EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getCurrentPlaylist holds; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand; the requests queued before this one are
                // done, so those after it run
                cancelled = false;
                // Dropping the builder keeps its cancelled state from making the next LOAD report
                // cancellation.
                this.builder = null;
            }
        }
    }

    /**
     * Returns null when the file is cancelled, has an error, is stale or is missing. On cancel the
     * status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel from onStartCommand can mark this file
        // while load runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward its age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A max age of 0 or less skips the check, and a future timestamp (negative
                    // age) also counts as stale. Example: with one day, 86,400,000 ms, a file
                    // 90,000,000 ms old gives STALE and a null result.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the cancel check in
                        // onHandleIntent and before broadcastLoaded replaces the static.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than a general load error.
                // FileNotFoundException must be caught before IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Fails with ERROR_SAVING on a null playlist or a null or empty filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            // now create a PlaylistFile object and save playlist contents into it
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a cancel during the save targets this file; onDestroy skips
            // it while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            } else {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory and stored status in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        // broadcast the message
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers calling getCurrentPlaylist get the playlist named by the
        // ID in the broadcast.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String filename) {
        // broadcast the message
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastNotLoaded(String filename) {
        // broadcast the message
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist left, telling receivers why the load gave nothing.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        // broadcast the message
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist ID are added only when known: expand errors send the ID, and load
        // and save errors send the filename.
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
