/*
 * Loads, expands and saves a playlist one request at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress is kept in a volatile field and
 * mirrored into private SharedPreferences, so other components can query it through the static
 * readStatus helpers without binding. The playlist in use lives in a static field: a load or an
 * expansion replaces it, and a save writes it out. An expansion rebuilds that playlist from four
 * resource string arrays and can chain into a save. A cancel intent takes effect in onStartCommand
 * on the main thread, where it flags the active file store and builder, and is queued like any
 * other request.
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

public class Audio270506_PlaylistManager extends IntentService {
	// Intent actions
	private static final String ACTION_LOAD = "com.mivorio.dev698216.app739285.Audio270506.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev698216.app739285.Audio270506.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev698216.app739285.Audio270506.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev698216.app739285.Audio270506.PlaylistManager.action.CANCEL";
	// Intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698216.app739285.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev698216.app739285.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698216.app739285.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before widening to long; used only
	 * when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLIS = 1000 * 60 * 60 * 24; // 24 hours
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev698216.app739285.Audio270506.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev698216.app739285.Audio270506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev698216.app739285.Audio270506.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev698216.app739285.Audio270506.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev698216.app739285.Audio270506.PlaylistManager.broadcast.ERROR";
	// Shared preferences
	private static final String PREFS_NAME = "com.mivorio.dev698216.app739285.Audio270506.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy read or write shared state on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
		
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name, which writeStatusPref avoids by storing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * PREFS_NAME plus a dot is the leading part of every action and broadcast constant here, but
	 * not of the extra keys, which use a different prefix.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an explicit intent for this service; its max age of 0 is what makes loadPlaylist skip
	 * the age check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio270506_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Load playlists regardless of how old they are
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	public Audio270506_PlaylistManager() {
		super("Audio270506_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Every branch sets a working status first, so readStatus reports LOADING, EXPANDING or SAVING
	 * while the request runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, loads older than 24 hours come back STALE.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING through the
				// error broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, so a cancel that arrived during loading wins
					// over any result, even a playlist that did load.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so a receiver that calls getCurrentPlaylist
							// sees the playlist named by the broadcast id.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					} else {
						// Reached when nothing was cancelled but loadPlaylist returned null.
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING (the store throws
						// on every error).
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Snapshot of the static field, so a setCurrentPlaylist call during the build does
				// not change the base being expanded.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String originalPlaylistId = originalPlaylist.id;
				// Each resource id must be supplied; a missing extra becomes 0, and getStringArray
				// throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test: with the flag set, savePlaylist then rejects
				// it and reports ERROR_SAVING after EXPANDED.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Runs once; a cancel returns before the build.
				do {
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					
					if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in a field so that onStartCommand and onDestroy can cancel
							// the build from the main thread.
							playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descResId);
								final String[] types = res.getStringArray(typesResId);
								final Playlist.PlaylistBuilder expander = playlistExpander;
								// Copies the playback position and the shuffle and repeat modes,
								// so the expanded playlist resumes where the original one stood.
								expander.currentTrack = originalPlaylist.currentTrack;
								expander.trackPosition = originalPlaylist.trackPosition;
								expander.shuffle = originalPlaylist.shuffle;
								expander.repeat = originalPlaylist.repeat;
								playlist = expander.addTracks(files, titles, descs, types).build();
							}
						}
					}
				} while (false);
				// Catches a cancel that arrived while build() was running, after the loop's own
				// flag check.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the static playlist is replaced and before
					// the expanded broadcast.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent expanded = new Intent();
						expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expanded);
					}
					
					// The status then moves EXPANDED, SAVING, and then SAVED or ERROR_SAVING, each
					// with its own broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if none has been loaded or expanded, this
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand(); the requests queued before this one are done, so
				// those after it run.
				cancelled = false;
				// Dropping the reference keeps a later cancel or onDestroy from acting on a
				// builder that has already finished.
				playlistExpander = null;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A store doing a save is left alone, so destroying the service does not mark a write in
		// progress as cancelled; the store is stopped through its state field, the builder through
		// cancel().
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while another request is still running. The queued cancel intent then clears the
		// cancel in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		// The superclass queues every intent for onHandleIntent, including the cancel itself.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is young enough;
	 * otherwise it returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				long loadTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled load leaves status at LOADING and returns null; a failed one has
				// thrown.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// The time is taken before load(), so the age is measured from the start of
					// the load.
					long ageMillis = loadTimeMillis - playlistStore.timestamp;
					// Example: with a max of 86,400,000 and a file saved 90,000,000 ms before the
					// load, the result is STALE; a timestamp in the future gives a negative age,
					// which is also STALE unless the max is 0 or less.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the caller broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that a cancel can reach it, even though onDestroy skips it
			// while the status is SAVING.
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so once setStatus returns, readStatus on any thread sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}
	
	private void writeStatusPref(String prefName, PlaylistStatus prefValue) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(prefName, prefValue.name());
				prefsEdit.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME,  filename);
		broadcastManager.sendBroadcast(saved);
	}

	/**
	 * The status extra is the status at send time, which tells receivers which operation failed;
	 * the filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS,  status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME,  filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID,  playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}
}
