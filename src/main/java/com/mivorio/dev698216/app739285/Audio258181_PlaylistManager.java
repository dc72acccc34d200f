/*
 * An IntentService handles LOAD, EXPAND, SAVE and CANCEL requests one at a time on its worker
 * thread, except that CANCEL also takes effect at once in onStartCommand. Each step records a
 * PlaylistStatus in the status field and, by name, in private shared preferences, so the static
 * readStatus and is-helpers can query progress from any context without the service instance. The
 * static currentPlaylist links the requests: a successful load or expand stores the playlist
 * there, EXPAND reads it as its source and SAVE writes it out. Outcomes go out through
 * LocalBroadcastManager, with filename, playlist id or status name as extras.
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

// Loads, expands and saves playlists in the background and reports the outcome by local broadcast.
public class Audio258181_PlaylistManager extends IntentService {
    /**
     * Static so it survives between service instances; LOAD and EXPAND write it, EXPAND and SAVE
     * read it. Volatile so a write from the worker thread is seen by callers of the static
     * accessors.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Kept equal to the stored preference by setStatus; error and not-loaded broadcasts send its
     * name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in a field so onStartCommand and onDestroy, on the main thread, can mark the current
     * load or save CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistStorage;
    /**
     * Builder of the running expand, held for the same main-thread cancel; reset to null when a
     * CANCEL is dequeued.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set from onStartCommand on the main thread and polled by the worker thread, which clears it
     * when it reaches the queued CANCEL.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * helper has it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio258181_PlaylistManager() {
        super("Audio258181_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; a LOAD intent built without this
     * extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev698216.app739285.Audio258181.PlaylistManager.action.LOAD", null, context, Audio258181_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or holds no playlist. In
     * the last two cases the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistStorage = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if(this.playlistStorage != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is read before load, so the age is measured from when the request
                // started rather than after the file is read.
                long now = System.currentTimeMillis();
                this.playlistStorage.load(this, filename);
                if(!this.playlistStorage.isCancelled() && !this.playlistStorage.hasFailed()) {
                    // Example with a 5,000 ms limit: a timestamp 8,000 ms old gives age 8,000 and
                    // STALE, one 3,000 ms old passes, and a timestamp in the future gives a
                    // negative age and also STALE.
                    long age = now - this.playlistStorage.timestamp;
                    // A maximum age of zero or less accepts a playlist of any age.
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // FRESH is stored and AudioService.onPlaylistLoaded is called with whatever
                    // readPlaylist returns.
                    playlist = this.playlistStorage.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }

                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            this.setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Reads the status name that setStatus writes to the same preferences file, giving UNKNOWN
     * when nothing is stored. valueOf throws IllegalArgumentException for a stored string that is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev698216.app739285.Audio258181.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Prefix of every action and broadcast action string this class uses.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev698216.app739285.Audio258181.PlaylistManager.";
    }

    /**
     * Lets callers outside the service supply the source for a later EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips to ERROR_SAVING and an error
        // broadcast, and so does an IOException from save.
        if(playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStorage = new Playlist.PlaylistFile(playlist);
            if(this.playlistStorage == null) {
                return;
            }

            try {
                this.playlistStorage.save(this, filename);
                // SAVED is stored before PLAYLIST_SAVED goes out, so a receiver that calls
                // readStatus already sees SAVED.
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Field and preference change together; commit writes synchronously, so the stored status is
     * current before the caller's next broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.Audio258181.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev698216.app739285.Audio258181.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.Audio258181.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status name tells receivers which step failed; filename and playlist id are added
        // only when non-null.
        intent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            intent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            intent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored value rather than the field, so they work from an activity or
     * any other ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service stops, a pending or running load is marked CANCELLED, but not while
        // status is SAVING, so a save in progress is not cancelled.
        if(this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.isPending() || this.playlistStorage.isRunning())) {
            this.playlistStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        // A pending or running expand is cancelled as well.
        if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order; a null
        // intent does nothing.
        if(intent != null) {
            String action = intent.getAction();
            if("com.mivorio.dev698216.app739285.Audio258181.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports it for the whole request.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // A cancel request, cancelled storage, or a cancelled expander all report
                    // CANCELLED_LOADING instead of a load result.
                    if(!this.cancelled && (this.playlistStorage == null || !this.playlistStorage.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        // A null result here means stale, missing, unreadable or empty;
                        // PLAYLIST_NOT_LOADED carries the status loadPlaylist left, such as STALE
                        // or NOT_FOUND, or LOADING when it set none.
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent loaded = new Intent();
                                loaded.setAction("com.mivorio.dev698216.app739285.Audio258181.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loaded.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is replaced before the broadcast, so a receiver
                                // calling getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                loaded.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME", filename);
                                loaded.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(loaded);
                            }

                            return;
                        }

                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.mivorio.dev698216.app739285.Audio258181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory("android.intent.category.DEFAULT");
                        notLoaded.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.STATUS", this.status.name());
                        notLoaded.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoaded);
                        return;
                    }

                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // A null or empty filename fails at once with ERROR_LOADING.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            if("com.mivorio.dev698216.app739285.Audio258181.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The source is whatever the last load, expand or setCurrentPlaylist left; with
                // none, EXPAND ends with ERROR_EXPANDING and a broadcast without an id.
                Playlist source = currentPlaylist;
                if(source != null) {
                    String playlistId = source.id;
                    boolean saveAfterExpanding = false;
                    // Each id is 0 when its extra is missing; getStringArray throws
                    // Resources.NotFoundException for an id that names no string array.
                    int filesResId = intent.getIntExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a non-empty filename; a null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }

                    Playlist playlist;
                    // A CANCEL taken in onStartCommand before this point ends the request before
                    // any building.
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        playlist = null;
                        return;
                    } else if(source != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            // The builder is stored in the field before building, so a CANCEL
                            // arriving on the main thread can cancel it mid-build.
                            this.playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if(this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.playlistExpander;
                                // The expanded playlist keeps the source's resource paths along
                                // with its id and name.
                                builder.filesPath = source.filesPath;
                                builder.descriptionsPath = source.descriptionsPath;
                                builder.titlesPath = source.titlesPath;
                                builder.trackTypesPath = source.trackTypesPath;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancel during building wins over any result, even a complete playlist.
                    if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if(playlist != null) {
                        // Order: EXPANDED is stored, AudioService is told, currentPlaylist is
                        // replaced, PLAYLIST_EXPANDED goes out, and only then an optional save
                        // moves the status on to SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if(playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.mivorio.dev698216.app739285.Audio258181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            expanded.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expanded);
                        }

                        if(saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }

                    return;
                }

                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            if("com.mivorio.dev698216.app739285.Audio258181.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with nothing there, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME"));
                return;
            }

            // The requests queued before this CANCEL are done, so those after it run.
            if("com.mivorio.dev698216.app739285.Audio258181.PlaylistManager.action.CANCEL".equals(action)) {
                // Dropping the cancelled builder keeps later LOAD requests from seeing it as
                // cancelled and reporting CANCELLED_LOADING.
                this.cancelled = false;
                this.playlistExpander = null;
            }
        }
    }

    /**
     * CANCEL is acted on here, on the main thread, because onHandleIntent handles intents in
     * arrival order. It would only reach CANCEL after the work CANCEL is meant to stop. The intent
     * is still passed to super, and onHandleIntent clears the cancel when it comes up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && "com.mivorio.dev698216.app739285.Audio258181.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag is polled by the worker thread, and the storage and builder of a request
            // already under way are marked cancelled.
            this.cancelled = true;
            if(this.playlistStorage != null) {
                this.playlistStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if(this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels any pending storage or
            // builder.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
