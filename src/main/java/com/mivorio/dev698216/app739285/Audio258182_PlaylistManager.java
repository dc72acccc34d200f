package com.mivorio.dev698216.app739285;

import android.app.AlarmManager;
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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * step's status is stored in shared preferences so other components can read it through the static
 * helpers, and results go out as local broadcasts.
 */
public class Audio258182_PlaylistManager extends IntentService {

	/**
	 * Holds the last status written by setStatus. It is not cleared when the service stops, so
	 * readers see the last state reached.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev698216.app739285.Audio258182.PlaylistManager";

	private static final String STATUS_PREF = "STATUS";


    // Actions the IntentService can perform
    private static final String ACTION_LOAD = prefix() + "action.LOAD";
    private static final String ACTION_EXPAND = prefix() + "action.EXPAND";
    private static final String ACTION_SAVE = prefix() + "action.SAVE";
	private static final String ACTION_CANCEL = prefix() + "action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = prefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = prefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = prefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = prefix() + "broadcast.ERROR";

    
	// Extra keys
	private static final String EXTRA_FILENAME = "com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698216.app739285.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698216.app739285.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698216.app739285.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev698216.app739285.PlaylistManager.extra.STATUS";

	// References to the playlist file access and builder objects so that
	// loading or expanding can be aborted when the IntentService is stopped
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * status is written on the worker thread and read in onDestroy on the main thread, and
	 * cancelled is the reverse, so both need volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives each service instance. Load and expand replace it; expand
	 * and save read it.
	 */
	private static volatile Playlist currentPlaylist;

    public Audio258182_PlaylistManager() {
		super("Audio258182_PlaylistManager");
	}
	
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent loadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio258182_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored name no longer matches a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		// Get playlist manager status from its shared preferences
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if((preferences != null) && (preferences.contains(STATUS_PREF))){
			String statusName = preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusName);
		}
		
		return currentStatus;
	}
	
    /**
     * Static field initializers call this to build the action and broadcast names, so changing the
     * text renames every action that callers send or listen for.
     */
    public static String prefix() {
		return "com.mivorio.dev698216.app739285.Audio258182.PlaylistManager.";
	}
		
	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
	
	/** 
	 * Whether an expanding process is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/** 
	 * Whether a loading or expanding process is running.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING) || 
				(currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/** 
	 * Whether a saving or expanding process is running.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING) || 
				(currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	/**
	 * Runs on the main thread while the worker may still be busy. It only flags cancellation, and
	 * the worker notices this through isCancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel any active file operation unless saving,
		// and any active builder operation
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}			
		}
		if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}

    /** 
     * Handle actions.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				Playlist loadedPlaylist = null;
				String fileName;
				long maxAgeMillisecs;

				setStatus(PlaylistStatus.LOADING);

				fileName = intent.getStringExtra(EXTRA_FILENAME);
		        // The one-day default applies only to intents that lack the extra; loadIntent
		        // always supplies 0.
		        maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
		        
		        if (fileName != null && !"".equals(fileName)) {
		    		loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
		    	} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// No need to post result if load cancelled
				if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) || 
						((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
					// A cancelled load is dropped even if a playlist was read, so currentPlaylist
					// keeps its old value.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (loadedPlaylist != null) {
					postLoadingResult(fileName, loadedPlaylist);	
				} else {
					// The broadcast carries whatever status loadPlaylist left, such as STALE or
					// NOT_FOUND.
					postNotLoadedResult(fileName);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				String fileName = null;
		        int filesResId = -1;
		        int titlesResId = -1;
		        int descriptionsResId = -1;
		        int trackTypesResId = -1;
				boolean saveAfterExpanding = false;
				
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist from an earlier load or from setCurrentPlaylist.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Resource ids of the string arrays to expand the playlist from
	        	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns off saving. A null name still passes here, and
				// savePlaylist then rejects it with ERROR_SAVING.
				saveAfterExpanding = "".equals(fileName) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					Resources res = getResources();
					if (res != null) {
						playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
						if (playlistBuilder != null) {
							String[] fileNames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
					        String[] descriptions = res.getStringArray(descriptionsResId);
					        String[] trackTypes = res.getStringArray(trackTypesResId);
					        playlistBuilder.description = playlistToExpand.description;
					        playlistBuilder.artwork = playlistToExpand.artwork;
					        playlistBuilder.author = playlistToExpand.author;
					        playlistBuilder.category = playlistToExpand.category;
					        expandedPlaylist = playlistBuilder.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// No need to post result if builder cancelled
				if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				
				// AudioService is told about the expanded playlist.
				// postExpandingResult then swaps currentPlaylist for the expanded one.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
			
					postExpandingResult(expandedPlaylist);	
						
					// Save the expanded playlist if requested
					if(saveAfterExpanding) {
						// Saving moves the status on through SAVING to SAVED or ERROR_SAVING,
						// overwriting EXPANDED.
						savePlaylist(expandedPlaylist, fileName);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				}
				
				return;
							
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; null ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand; the requests queued before this one
				// are done, so those after it run
				cancelled = false;
				playlistBuilder = null;
			}
		}
	}

	/** 
	 * Load from a persisted file.
	 * 
	 */
   private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		
		// Open the playlist file and read the playlist from it
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) {
			try {
				// now is taken before opening, so time spent opening does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);

				// Stop if the file was cancelled or failed
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return null;
				}

				long fileAge = now - playlistFile.timestamp;
				// With maxAge 86,400,000 (one day), a file stamped 90,000,000 ms ago is STALE. A
				// timestamp in the future gives a negative age and is also STALE. A maxAge of 0 or
				// less skips the check.
				if((maxAgeMilliSecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMilliSecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				loadedPlaylist = playlistFile.readPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
				
			} 
			catch (FileNotFoundException e) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/** 
	 * Save and persist the audio items present.
	 *
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if ((playlistToSave == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// SAVING must be set before the file is created so that onDestroy leaves this file
		// operation alone.
		setStatus(PlaylistStatus.SAVING);
		
		// Create File Helper Object to build
		// file content and save to file system.
		playlistFile = new Playlist.PlaylistFile(playlistToSave);
		if(playlistFile == null) {
				return;
		}

		try {
			playlistFile.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			
			postSavingResult(fileName);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

    private void postLoadingResult(String filename, Playlist playlist) {
		if (playlist != null) {
			// Bundle to send back with the result
		    Intent localIntent = new Intent();

		    // Set action to same as intent action for caller to check
		    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    // Set category and data for future expansion if needed
		    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
		    // currentPlaylist is set before broadcasting, so receivers that call
		    // getCurrentPlaylist see the new playlist.
		    setCurrentPlaylist(playlist);
		    
		    localIntent.putExtra(EXTRA_FILENAME, filename);
		    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		    // Broadcast result
		    broadcastManager.sendBroadcast(localIntent);
		}
    }
    
    private void postNotLoadedResult(String filename) {
		// Bundle to send back with the result
	    Intent localIntent = new Intent();

	    // Set action to same as intent action for caller to check
	    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    // Set category and data for future expansion if needed
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    // Receivers get the status name as a string, not the enum.
	    localIntent.putExtra(EXTRA_STATUS, status.name());
	    localIntent.putExtra(EXTRA_FILENAME, filename);

	    // Broadcast result
	    broadcastManager.sendBroadcast(localIntent);
    }
    
    private void postExpandingResult(Playlist playlist) {
		if (playlist != null) {
			// Bundle to send back with the result
		    Intent localIntent = new Intent();

		    // Set action to same as intent action for caller to check
		    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    // Set category and data for future expansion if needed
		    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
		    // Update the manager's static reference to playlist
		    setCurrentPlaylist(playlist);
		    
		    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		    // Broadcast result
		    broadcastManager.sendBroadcast(localIntent);
		}
    }
    
    private void postSavingResult(String fileName) {
	    Intent localIntent = new Intent();

	    // Set action to same as intent action for caller to check
	    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    // Set category and data for future expansion if needed
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

	    localIntent.putExtra(EXTRA_FILENAME, fileName);

	    // Broadcast result
	    broadcastManager.sendBroadcast(localIntent);
    }
     
    private void broadcastError(String filename, String playlistId) {
    	Intent errIntent = new Intent();

    	errIntent.setAction(BROADCAST_ERROR);
    	// Set category and data for future expansion if needed
    	errIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    if (filename != null) {
	    	errIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    
	    if (playlistId != null) {
	    	errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    
	    // Carries the status set just before this call, e.g. ERROR_SAVING or CANCELLED_LOADING.
	    errIntent.putExtra(EXTRA_STATUS, status.name());

       	broadcastManager.sendBroadcast(errIntent);
   }

    
    // Set the class's status and persist to its shared preferences
	private void setStatus(PlaylistStatus value) {
		status = value;
        putStatus(STATUS_PREF, status);
	}
	
	/**
	 * commit() writes synchronously, so getStatus on any thread sees the new value once setStatus
	 * returns.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy instead of waiting behind it. cancelled is reset when the worker reaches the
	 * queued CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel flag checked in onHandleIntent before posting results
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				// Stopping leads to onDestroy, which flags any file or builder work still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
