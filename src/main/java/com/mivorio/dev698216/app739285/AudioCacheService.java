/*
 * Runs a bound and started Android service that keeps one current map of cached audio items and
 * coordinates downloads, saves and loads by starting helper services with intents. queueDownload
 * starts a FileDownloader, raises a foreground notification and records the key as pending.
 * Results arrive as local broadcasts handled by four inner receivers registered in onCreate. These
 * receivers update item status in the current map, rebroadcast AudioCache events, and drop the
 * foreground notification once the active download count reaches zero. Maps are shared through a
 * static table keyed by cache filename, and savingFilename and loadingFilename keep one save and
 * one load running at a time.
 */
package com.mivorio.dev698216.app739285;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev698216.app739285.CacheItem.CacheItemKind;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current cache map at a time in cacheMap. Each public accessor forwards to that map and
 * falls back to an empty item, false or an empty string once onDestroy has set the field to null.
 */
public class AudioCacheService extends Service implements CacheCallbacks {

    /**
     * Static, so registered maps outlive this service instance. putCacheMap creates it lazily as a
     * ConcurrentHashMap, so it stays null until the first put, and getCacheMap returns null until
     * then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file whose map is in cacheMap, and empty until setCurrentFile first runs.
     * Download and cancel intents carry this name so the receivers can tell whether a result
     * belongs to the map in use.
     */
    private String currentFilename = "";
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys whose downloads were started here or reported as DOWNLOADING. Every removal sets the
     * field back to null once the set is empty, and isPendingDownload treats null as holding no
     * keys.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache file a save is running for, or empty. startSaver refuses a second save for the same
     * name, and only a saver broadcast that names this file clears it.
     */
    private String savingFilename;
    /**
     * Cache file a load is running for, or empty. startLoader ignores a repeat request for this
     * name, and the loader receiver clears it on success for the current file, on cancel and on
     * error.
     */
    private String loadingFilename;
    /**
     * Name of a file to load once the running save ends. Each saver result handler starts its
     * loader and then empties this field.
     */
    private String queuedFilename = "";
    private int activeDownloadCount;
    /**
     * Wall-clock times that hasUnsavedChanges compares. lastChangeTime moves on every status
     * callback and every load or merge, while lastSaveTime moves only when the saver reports SAVED
     * for savingFilename.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Given to every map this service constructs or adopts, so a map's delete result becomes
     * either a DELETED broadcast or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created at field initialisation so the accessors work before onCreate; statusListener is
     * declared later and is attached in onCreate and switchToFilename.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Installed on the current map. Each status change marks the map as changed for
     * hasUnsavedChanges, rebroadcasts STATUS_CHANGE with the enum name and the key, and then calls
     * externalListener when that field is set.
     */
    private CacheLoadListener statusListener = new CacheLoadListener() {
        @Override
        public void onLoaded(String key, CacheItemKind status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev698216.app739285.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev698216.app739285.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev698216.app739285.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onLoaded(key, status);
            }
        }
    };
    private CacheLoadListener externalListener;
    private NotificationManager notificationManager;
    /**
     * Package-visible and assigned in onCreate. Every broadcast helper below sends through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    public AudioCacheService() {
    }

    /**
     * One capacity value passed to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // Called for each download that queueDownload starts. The count only goes down in the
        // DOWNLOADED, CANCELLED and ERROR handlers. The foreground notification is removed only
        // when the count reaches zero, and the handlers clamp it there.
        ++activeDownloadCount;
        // Every download calls startForeground with the same notification id, so the one ongoing
        // notification is replaced rather than stacked.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a map for a cache filename, or removes the entry when map is null; null and empty
     * keys are ignored. The table is created on first use, so the check that follows it always
     * passes.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before the table exists, or when no map is registered.
     * switchToFilename uses this null to decide that a loader must be started.
     */
    public static AudioCacheMap getCacheMap(String key) {
        return key != null && key.length() > 0 && cacheMaps != null ? cacheMaps.get(key) : null;
    }

    /**
     * Records in the private AudioCacheService preferences that a cache file has been merged away
     * or was not found, under "notfound_" plus its name. apply writes in the background, and
     * mergeAndDeleteCache reads the flag so the file is not requested again.
     */
    private static void setNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by setNotFound, and returns false for null or empty names and for
     * names never flagged.
     */
    private static boolean isNotFound(Context context, String key) {
        boolean isNotFound = false;
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null)
                isNotFound = preferences.getBoolean("notfound_" + key, false);
        }
        return isNotFound;
    }

    /**
     * Publishes the map in the static table under the key before starting AudioCacheSaver as a
     * foreground service, because the intent carries only the filename. While a save for the same
     * key is running, a second call does nothing until a saver broadcast clears savingFilename.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null && !key.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(key, map);
            intent.putExtra("com.mivorio.dev698216.app739285.extra.FILENAME", key);
            savingFilename = key;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map registered under key current. If none is registered, a map is kept or created,
     * registered under key, and a loader is started to fill it. If one is registered, both
     * listeners are pointed at this service, and with save set the old map is merged into it
     * before the swap.
     */
    private void switchToFilename(String key, boolean save) {
        AudioCacheMap newCache = getCacheMap(key);
        if (newCache == null) {
            // With save set, the map in use is kept for the key, so its entries reach the loaded map.
            cacheMap = save && cacheMap != null ? cacheMap : new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(key, cacheMap);
            startLoader(key);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (save && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFilename = key;
    }

    /**
     * Starts AudioCacheLoader with plain startService for one file at a time, and a request for
     * the name already loading is ignored. Starting the queued name also empties the queue, so the
     * saver receivers do not start it a second time.
     */
    void startLoader(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev698216.app739285.extra.FILENAME", key);
            loadingFilename = key;
            startService(loaderIntent);
            if (key.equals(queuedFilename)) queuedFilename = "";
        }
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * confirmed save. The download handlers call it when the last active download ends, and
     * onDestroy calls it.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Tells listeners that a requested key needs no download, giving the key and the existing file
     * path.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev698216.app739285.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Republishes the current map under its filename and starts a save without checking
     * hasUnsavedChanges; setCurrentFile calls this before it switches away.
     */
    private void saveCurrent() {
        putCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Example: a change at 5000 ms and a save at 4000 ms give true; a SAVED broadcast handled at
     * 6000 ms gives false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is built once and reused, so content text and progress set for one download
     * remain until a later call overwrites them, which is why queueDownload blanks the text. Its
     * channel id "audio_cache" matches the channel that onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which can differ from currentFilename when a
     * SAVE_CACHE intent names another file.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * ArraySet ignores duplicates, so a key added here and again by a DOWNLOADING broadcast is
     * held once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * These setters forward to the current map; after onDestroy has nulled cacheMap, calls to them
     * are dropped without effect.
     */
    public void setItemSize(String key, int size) {
        if (cacheMap != null) cacheMap.setSize(key, size);
    }

    public void setItemSizeAndStatus(String key, int size, CacheItemKind status) {
        if (cacheMap != null) cacheMap.setSizeAndStatus(key, size, status);
    }

    public void setItemStatus(String key, CacheItemKind status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    /**
     * Sends DOWNLOADED with the source key and local path; the downloader receiver and the updater
     * receiver both call it.
     */
    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev698216.app739285.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) cacheMap.setPinned(key, pinned);
    }

    /**
     * Returns true when the key is already pending, is cached with its file present, or a download
     * was started. Returns false for a null or empty key, when there is no map, or when the
     * network is unavailable. A cached entry whose file is missing falls through to a fresh
     * download.
     */
    public boolean queueDownload(String key, boolean forceOverwrite, boolean isAutoPlay, PendingIntent autoPlayIntent) {
        // A repeated request for a key that is already pending neither bumps the download count
        // nor starts a second download.
        if (isPendingDownload(key)) return true;  // if already downloading, don't re-request
        if (cacheMap != null && key != null && key.length() > 0) {
            // forceOverwrite only bypasses this cache check; the downloader intent below always
            // carries OVERWRITE false.
            if (!forceOverwrite && cacheMap.isCached(key)) {
                String cachePath = cacheMap.getPath(key);
                File file = new File(cachePath);
                if (file.exists()) {
                    cacheMap.setStatus(key, CacheItemKind.READY);
                    broadcastAlreadyInCache(key, cachePath);
                    // already in cache so no need to download
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                // Marking the item QUEUED lets cancelDownload find it before any DOWNLOADING
                // broadcast arrives.
                cacheMap.setStatus(key, CacheItemKind.QUEUED);
                // The cache directory is created before the downloader starts. The mkdirs result
                // is not checked, and a directory that already exists is fine.
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();
                // The temporary path is stored on the item, while the intent's TO_PATH carries the
                // final path from getPath.
                String path = cacheMap.getTempPath(key);
                cacheMap.setTempPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev698216.app739285.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.mivorio.dev698216.app739285.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev698216.app739285.extra.AUTOPLAY", isAutoPlay);
                // The name of the current cache file at queue time travels with the download, so
                // its result can be routed to the right cache even after setCurrentFile switches
                // files.
                intent.putExtra("com.mivorio.dev698216.app739285.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev698216.app739285.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev698216.app739285.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.mivorio.dev698216.app739285.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev698216.app739285.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // Only a download that is started counts, so a cache hit or a missing network
                // leaves the count and the notification alone.
                Notification notification =
                        getNotificationBuilder()
                                .setContentText("")
                                .build();
                // Going foreground before startService puts the notification up before the
                // downloader runs.
                startForegroundNotification(notification);
                startService(intent);
                // Recording the key after starting the download makes later calls for it return
                // true at once instead of starting another download.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * CANCELLED carries the name in the FILENAME extra. The saver and loader receivers call it
     * with a cache filename.
     */
    void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app739285.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev698216.app739285.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app739285.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, for saver and loader failures and for
     * download errors that arrive without a message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app739285.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app739285.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev698216.app739285.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null set, a null key and an absent key all give false.
     */
    boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean requestDownload(String key) {
        return queueDownload(key,false, false, null);
    }

    /**
     * Sends CANCEL to FileDownloader only for items that are QUEUED or DOWNLOADING. Status does
     * not change here; the CANCELLED broadcast handler sets it.
     */
    public void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItemKind kind = cacheMap.getStatus(key);
            if (kind == CacheItemKind.QUEUED || kind == CacheItemKind.DOWNLOADING) {
                Intent cancelIntent =
                        new Intent("com.mivorio.dev698216.app739285.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", key);
                cancelIntent.putExtra("com.mivorio.dev698216.app739285.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev698216.app739285.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Example traces: with current "" and new "a", the map in use is kept, registered under "a",
     * and loaded into because none was registered. With current "a" and new "b", "a" is saved
     * first, then "b" gets its registered map or a fresh one. A repeat of the same name, or an
     * empty name, does nothing.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    saveCurrent();
                } else {
                    switchToFilename(filename, true);
                    return;
                }
            }
            switchToFilename(filename, false);
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE, so that the LOADED handler
     * merges it into the current map and deletes it. Empty names, names flagged not found, and the
     * current file are skipped.
     */
    public void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev698216.app739285.extra.FILENAME", filename);
            loaderIntent.putExtra("com.mivorio.dev698216.app739285.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * Returns false when there is no map, the key is null or empty, the network is unavailable, or
     * the item is not cached. Otherwise it returns true; when the file exists it is removed by
     * FileDeleteTask and the map is updated in the callback.
     */
    public boolean deleteCache(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && NetworkState.isAvailable()) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback may run after onDestroy has dropped cacheMap.
                        final AudioCacheMap map = cacheMap;
                        // On success the item is unpinned and set READY, the same state the else
                        // branch gives when the file is already missing. On failure an ERROR
                        // broadcast names the path.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onDeleted(boolean result) {
                                if (result) {
                                    map.setPinned(key, false);
                                    map.setStatus(key, CacheItemKind.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // just set status...
                        cacheMap.setPinned(key, false);
                        cacheMap.setStatus(key, CacheItemKind.READY);
                    }
                }
                return true; // not removed - only asynchronous
            }
        }
        return false;
    }

    /**
     * Each lookup below returns an empty item, false or an empty string when cacheMap is null.
     */
    public CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public boolean hasCacheEntry(String key) {
        return cacheMap != null ? cacheMap.hasEntry(key) : false;
    }

    public boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public String getCachePath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public String getCacheUri(String key) {
        return cacheMap != null ? cacheMap.getUri(key) : "";
    }

    /**
     * The binder is given this instance, so bound clients call the public methods directly in the
     * same process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Gets the broadcast manager first, since the receivers and listeners send through it. Each
     * receiver is created and registered only when its field is null, and the saver and loader
     * registrations reset their in-progress names to empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. This one is low importance, hidden on
        // the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared EMPTY map, so that this instance's status listener
        // is not installed on the shared one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Registers for the five FileDownloader results that FileDownloaderReceiver handles,
        // limited to the default category that the matching intents carry.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev698216.app739285.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev698216.app739285.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev698216.app739285.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev698216.app739285.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev698216.app739285.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,  intentFilter);
            }
        }

        // Registers for the saver's SAVED, CANCELLED and ERROR results.
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev698216.app739285.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev698216.app739285.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev698216.app739285.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,intentFilter);
                savingFilename = "";
            }
        }

        // Registers for the loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR results.
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev698216.app739285.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev698216.app739285.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev698216.app739285.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev698216.app739285.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,intentFilter);
                loadingFilename = "";
            }
        }

        // Registers for the updater's results on downloads recorded into a cache file other than
        // the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev698216.app739285.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev698216.app739285.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev698216.app739285.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,intentFilter);
            }
        }
    }

    /**
     * Unregisters all receivers before saveIfChanged, so the resulting SAVED broadcast no longer
     * reaches this instance. The listeners are then removed from the map, which may still sit in
     * the static table, so later callbacks on it do not reach the destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) cacheMap.statusListener = null;
        if (cacheMap != null) cacheMap.deleteListener = null;
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches action intents. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
     * name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only when hasUnsavedChanges.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev698216.app739285.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev698216.app739285.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                key = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev698216.app739285.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // key can still be empty when no file is current, and startSaver then does
                // nothing.
                saveCache(key);
            }
        } else if (action.equals("com.mivorio.dev698216.app739285.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                key = currentFilename;
            }
            // An empty or null key, or the name already loading, is ignored by startLoader.
            startLoader(key);
        } else if (action.equals("com.mivorio.dev698216.app739285.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivorio.dev698216.app739285.AudioCache.action.DOWNLOAD")) {
            String uriString = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.FROM_URI");
            boolean forceOverwrite = intent.getBooleanExtra("com.mivorio.dev698216.app739285.extra.OVERWRITE", false);
            boolean isAutoPlay = intent.getBooleanExtra("com.mivorio.dev698216.app739285.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev698216.app739285.extra.AUTOPLAY_INTENT");
            // The true or false result is not used for intents; the receivers report the outcome
            // by broadcast.
            queueDownload(uriString, forceOverwrite, isAutoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev698216.app739285.AudioCache.action.DELETE")) {
            String uriString = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.FROM_URI");
            deleteCache(uriString);
        }
        return START_NOT_STICKY;
    }

    /**
     * Applies a downloader result to the current map only when the download was queued under the
     * current file or the map already has the key. DOWNLOADED for another cache file is also
     * handed to AudioCacheUpdater. DOWNLOADED, CANCELLED and ERROR release the key from pending
     * and, when it counted, lower activeDownloadCount.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String filename = intent.getStringExtra(
                    "com.mivorio.dev698216.app739285.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache filename stamped on the download at queue time with the file in
            // use now.
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);
            if ("com.mivorio.dev698216.app739285.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {

                String key = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Moves the item to DOWNLOADING and records the key as pending, which the set
                    // absorbs when queueDownload already added it, and then rebroadcasts with the
                    // path.
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra(
                                "com.mivorio.dev698216.app739285.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItemKind.DOWNLOADING);
                        addPendingDownload(key);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev698216.app739285.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.mivorio.dev698216.app739285.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // This is a separate if rather than an else, but because the action strings differ, at
            // most one branch runs per broadcast.
            if ("com.mivorio.dev698216.app739285.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        String path = intent.getStringExtra(
                                "com.mivorio.dev698216.app739285.extra.TO_PATH");
                        // A downloaded item is pinned, and deleteCache unpins it again when the
                        // file is removed.
                        cacheMap.setPinned(key, true);
                        cacheMap.setStatus(key,
                                CacheItemKind.DOWNLOADED);
                        boolean isAutoPlay = intent.getBooleanExtra(
                                "com.mivorio.dev698216.app739285.extra.AUTOPLAY", false);
                        if (isAutoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                    "com.mivorio.dev698216.app739285.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent makes send throw, and that is
                                    // ignored so the download still completes normally.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // wasPending is read before the key is removed, and a result for the
                        // current file counts even when the key was never recorded. Example: with
                        // two downloads active the count is 2; the first DOWNLOADED lowers it to
                        // 1, and the second lowers it to 0, which saves changes and removes the
                        // foreground notification.
                        boolean wasPending = isCurrentFile || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (wasPending) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for any DOWNLOADED stamped with a different, non-empty cache filename,
                    // even when the current map also had the key, so that file records the
                    // download as well.
                    if (!isCurrentFile) {
                        // if not the currently active cache, update the cache
                        String path = intent.getStringExtra(
                                "com.mivorio.dev698216.app739285.extra.TO_PATH");
                        if (filename != null && filename.length() > 0) {
                            if (key != null && key.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    Intent updaterIntent = new Intent(
                                            "com.mivorio.dev698216.app739285.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copying all the downloader extras forwards AUTOPLAY and
                                        // AUTOPLAY_INTENT, which the updater receiver reads from
                                        // the SAVED broadcast. KEY, PATH and the cache filename
                                        // are then set explicitly.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra(
                                            "com.mivorio.dev698216.app739285.extra.AUDIO_CACHE_FILENAME",
                                            filename);
                                    updaterIntent.putExtra(
                                            "com.mivorio.dev698216.app739285.extra.KEY",
                                            key);
                                    updaterIntent.putExtra(
                                            "com.mivorio.dev698216.app739285.extra.PATH",
                                            path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev698216.app739285.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Progress only refreshes the notification and leaves the map status
                    // unchanged.
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        long bytesRead = intent.getLongExtra(
                                "com.mivorio.dev698216.app739285.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.mivorio.dev698216.app739285.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(
                                "com.mivorio.dev698216.app739285.extra.TO_PATH");
                        // Takes the last path segment for the notification text. For example,
                        // "/a/b/song.mp3" gives "song.mp3", a path that uses only backslashes is
                        // split on the last backslash, and a path with no separator is shown
                        // whole.
                        String fname = "";
                        if (path != null) {
                            int filenameStart = path.lastIndexOf('/');
                            if (filenameStart < 0) {
                                filenameStart = path.lastIndexOf('\\');
                            }
                            if (filenameStart >= 0) {
                                fname = path.substring(filenameStart + 1);
                            } else {
                                fname = path;
                            }
                        }
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(fname)
                                        .setProgress((int) totalBytes, (int) bytesRead, false)
                                        .build();
                        // Using the foreground notification's id updates that notification in
                        // place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.mivorio.dev698216.app739285.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Sets CANCELLED and then follows the same release and count steps as
                    // DOWNLOADED, but sends no AudioCache broadcast of its own.
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        cacheMap.setStatus(key, CacheItemKind.CANCELLED);
                        boolean wasPending = isCurrentFile || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }

                        }
                    }
                }
            } else if ("com.mivorio.dev698216.app739285.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(key)) {
                        cacheMap.setStatus(key, CacheItemKind.ERROR);
                        String message = intent.getStringExtra(
                                "com.mivorio.dev698216.app739285.extra.ERROR_MESSAGE");
                        // Forwards the downloader's message with the key when there is one, and
                        // otherwise sends the generic ERROR with an empty FILE.
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev698216.app739285.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev698216.app739285.extra.ERROR_MESSAGE",
                                    message);
                            broadcastIntent.putExtra("com.mivorio.dev698216.app739285.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        boolean wasPending = isCurrentFile || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts saver results only for savingFilename, so a result for an older or unknown save is
     * ignored. Every accepted outcome clears savingFilename and then starts a queued load, so the
     * load waits for the save it follows. Only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev698216.app739285.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    // The save time is taken when the result arrives, not when the save was
                    // started.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev698216.app739285.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev698216.app739285.extra.FILENAME", key);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // if we have a queued filename to load, do it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // The field is emptied again after startLoader, because startLoader leaves
                        // it set when that name is already loading.
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.mivorio.dev698216.app739285.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    broadcastCancelled(key);
                    savingFilename = "";
                    // if we have a queued filename to load, do it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev698216.app739285.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // if we have a queued filename to load, do it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both normal loads and merge-and-delete loads, which are told apart by the
     * MERGE_AND_DELETE extra that mergeAndDeleteCache puts on the loader intent.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev698216.app739285.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.mivorio.dev698216.app739285.extra.MERGE_AND_DELETE", false);
                    // Example merge: with current "a" and loaded file "b", the map for "b" takes
                    // this service's listeners, absorbs the current map, and becomes current under
                    // the name "a". The file "b" in the app's private files is then deleted,
                    // flagged as not found, and removed from the static table.
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        if (!filename.equals(currentFilename)) {
                            // only merge if not currently loaded
                            AudioCacheMap mapToMerge = getCacheMap(filename);
                            if (mapToMerge != null) {
                                mapToMerge.deleteListener = deleteListener;
                                mapToMerge.statusListener = statusListener;
                                if (mapToMerge != cacheMap && cacheMap != null) {
                                    mapToMerge.merge(cacheMap);
                                }
                                cacheMap = mapToMerge;
                                // Registering the merged map under currentFilename makes it stand
                                // for the current file from now on.
                                putCacheMap(currentFilename, cacheMap);
                                File fileToDelete = getFileStreamPath(filename);
                                final String path = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    // The delete result is not used; the file is flagged as not
                                    // found below in either case.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // The file is flagged even when it was already gone, so
                                // mergeAndDeleteCache will not request it again.
                                setNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        // loaded stays false when the name is the current file or no map was
                        // registered for it, and then neither the change time nor any broadcast is
                        // touched.
                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only when it is still for the current file. A
                        // load that finishes after switchToFilename has moved on is dropped.
                        if (filename.equals(currentFilename)) {
                            // With save set, entries already in the map in use are merged into the
                            // loaded map rather than lost.
                            switchToFilename(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev698216.app739285.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.FILENAME");
                // Only a cancel for the file now loading is reported, and it frees startLoader for
                // that name.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev698216.app739285.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev698216.app739285.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only flagged as not found; for a normal load of
                // the file in progress it becomes a generic ERROR.
                if (mergeAndDelete) {
                    setNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev698216.app739285.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev698216.app739285.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are ignored, and normal load errors are
                // reported only for the file now loading.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that were recorded into a cache file other than the current one. SAVED
     * fires autoplay and broadcasts DOWNLOADED; for a pending key it also releases the key and
     * lowers the count. CANCELLED and ERROR only release a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev698216.app739285.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(
                            "com.mivorio.dev698216.app739285.extra.PATH");
                    boolean isAutoPlay = intent.getBooleanExtra(
                            "com.mivorio.dev698216.app739285.extra.AUTOPLAY", false);
                    if (isAutoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev698216.app739285.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Here, unlike the downloader receiver, only recorded keys count, since these
                    // results never belong to the current file.
                    boolean wasPending = isPendingDownload(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED goes out whether or not the key was pending; only the count
                        // and foreground handling depend on wasPending.
                        broadcastDownloaded(key, path);
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev698216.app739285.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A key that is not pending leaves the count unchanged, so a stray result
                    // cannot take it below the downloads still running.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev698216.app739285.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                        "com.mivorio.dev698216.app739285.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Releases a pending key on an updater error the same way as on cancel, with
                    // no error broadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
