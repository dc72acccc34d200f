/*
 * An IntentService that loads a playlist file, expands the loaded playlist into tracks from
 * string-array resources, and saves a playlist back to a file, handling one queued request at a
 * time on its worker thread. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers, and
 * reports its outcome as a local broadcast. The last loaded or expanded playlist sits in a static
 * field: expansion reads it and a save request writes it. Cancel requests act at once in
 * onStartCommand, before the queue reaches them, by flagging the current loader and builder.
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

public class Audio274929_PlaylistManager extends IntentService {
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader during a load and the saver during a save; the cancel paths set its state
	 * to CANCELLED from the main thread.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set by a cancel in onStartCommand and cleared when that same cancel reaches onHandleIntent,
	 * so only requests queued ahead of the cancel see it as true.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives one service instance; replaced by the loaded and expanded broadcasts
	 * and by setLoadedPlaylist.
	 */
	private static volatile Playlist loadedPlaylist;
	/**
	 * Name of the preferences file that holds the status under the key "STATUS".
	 */
	private static final String prefsName = "com.mivorio.dev698216.app739285.Audio274929.PlaylistManager";
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = "com.mivorio.dev698216.app739285.Audio274929.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev698216.app739285.Audio274929.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev698216.app739285.Audio274929.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev698216.app739285.Audio274929.PlaylistManager.action.CANCEL";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698216.app739285.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698216.app739285.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev698216.app739285.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev698216.app739285.Audio274929.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev698216.app739285.Audio274929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev698216.app739285.Audio274929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev698216.app739285.Audio274929.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev698216.app739285.Audio274929.PlaylistManager.broadcast.ERROR";

	/**
	 * Matches the prefix of the action and broadcast names, not the extra names, which use a
	 * shorter prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev698216.app739285.Audio274929.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so any file that loads is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio274929_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio274929_PlaylistManager() {
		super("Audio274929_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio274929_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Let a save in progress finish; stop a running load and any running expansion.
		if (status != PlaylistStatus.SAVING) {
			// The status test above keeps a running save alive, because during a save this field
			// holds the saver.
			if (fileLoader != null) {
				if (fileLoader.isPending() || fileLoader.isRunning())
					fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning())
				playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); //milliseconds in 24 hours
				// A missing or empty filename ends with ERROR_LOADING without touching storage.
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over success: a playlist that finished loading, and was
					// already passed to AudioService, is still reported as cancelled rather than
					// loaded.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (loadedPlaylist != null)
						sendLoadedBroadcast(loadedPlaylist, filename);
					else
						sendNotLoadedBroadcast(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist left by an earlier load or expansion; with none it
				// ends with ERROR_EXPANDING and an error broadcast that has neither filename nor
				// id.
				Playlist flatPlaylist = loadedPlaylist;
				if (flatPlaylist != null) {
					String playlistId = flatPlaylist.id;
					Playlist expandedPlaylist = null;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID , 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag and a non-empty filename; a null filename passes this test,
					// and savePlaylist then reports it as ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before this request ran stops it before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, flatPlaylist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so the cancel paths on the main thread can call
							// cancel on it while tracks are added.
							playlistBuilder = new Playlist.PlaylistBuilder(flatPlaylist.id, flatPlaylist.name);
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the flat playlist, and the tracks come
								// from the four resource arrays.
								playlistBuilder.description = flatPlaylist.description;
								playlistBuilder.imageUrl = flatPlaylist.imageUrl;
								playlistBuilder.author = flatPlaylist.author;
								playlistBuilder.link = flatPlaylist.link;
								expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build, so a cancel that arrives during expansion discards the
					// result.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist first. The broadcast then replaces
						// loadedPlaylist with it, and only after that is it saved.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						sendExpandedBroadcast(playlistId, expandedPlaylist);
						// Runs on this worker thread after the broadcast, moving the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand; the requests queued before this one are done, so
				// those after it run
				cancelled = false;
				// Clearing the builder matters because the load branch also tests
				// playlistBuilder.isCancelled(); without this, every later load would be reported
				// as cancelled.
				playlistBuilder = null;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread as soon as the cancel is delivered, while an earlier
				// request may still be running on the worker thread.
				cancelled = true;
				if (fileLoader != null)
					fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}

		// The cancel intent still goes to the superclass, which queues it so onHandleIntent can
		// reset the flag.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast; an
	 * IOException from the save gives the same result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	/**
	 * Reads the persisted value, so it reports the last status set by any instance, even after the
	 * service has stopped; UNKNOWN if nothing is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void writeStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable file. A cancelled or
	 * failed loader leaves the status at LOADING. Example: with a max age of 86,400,000 ms and a
	 * file stamped 90,000,000 ms before the attempt, the age exceeds the limit, the status becomes
	 * STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				// Taken before loading, so time spent reading the file doesn't count toward the
				// playlist's age.
				long loadAttemptAt = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// nothing to read if the loader was cancelled or failed
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long playlistAge = loadAttemptAt - fileLoader.timestamp;
					// A negative age, meaning a timestamp later than the attempt, is treated as
					// stale too.
					if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = fileLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before the loaded broadcast stores it
						// in the static field.
						AudioService.onPlaylistLoaded(playlist);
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

	/**
	 * The broadcasts read the status field, so each status must be set before its broadcast is
	 * sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusToPrefs("STATUS", status);
	}

	private void sendNotLoadedBroadcast(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, and LOADING
		// when the loader failed without throwing.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist == null)
			return;
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so receivers that call getLoadedPlaylist get this playlist.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendExpandedBroadcast(String playlistId, Playlist expandedPlaylist) {
		if (expandedPlaylist == null)
			return;
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the flat playlist, so a later save or expansion works on the expanded one; the
		// broadcast id comes from the expanded playlist.
		loadedPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; filename and id are added only when they are not null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Like the helpers below, this reflects the last status written to preferences, not whether a
	 * request is running right now.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
