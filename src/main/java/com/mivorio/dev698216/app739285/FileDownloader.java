/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage as a
 * local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED), each carrying the
 * request's extras plus the source URI. onHandleIntent reads the request extras, and downloadFile
 * resolves the target file, holds a Wi-Fi lock and hands the transfer to DownloadUtilities with a
 * ProgressListener. Cancel requests are handled on the main thread in onStartCommand, which sets
 * volatile flags on the service and on the current listener. The transfer sees those flags through
 * onProgress, and onHandleIntent then reports cancellation instead of success.
 */
package com.mivorio.dev698216.app739285;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file downloading
 * requests in a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Timestamp extra of the request now in onHandleIntent, or 0 when absent, which turns off the
     * age check in onStartCommand; volatile because the worker thread writes it and the main
     * thread reads it.
     */
    private volatile long timestamp;
    /**
     * Source URI of the current request, matched against a cancel's FROM_URI and echoed in the
     * CANCELLED broadcast.
     */
    private volatile String fromUri;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile
     * returns.
     */
    private volatile boolean cancelled;

    /**
     * Listener of the latest download, replaced for each one; onStartCommand and onDestroy set its
     * own flag so the running transfer stops.
     */
    ProgressListener progressListener;

    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are raised before super so a transfer still running on the worker thread sees
        // the stop.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand.
        if ("com.mivorio.dev698216.app739285.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored in fields rather than locals so onStartCommand can match a cancel against this
        // request.
        fromUri = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev698216.app739285.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev698216.app739285.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev698216.app739285.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            File savedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the success branch so a cancelled transfer sends CANCELLED rather
            // than DOWNLOADED, even when downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            // A null result means downloadFile already broadcast an ERROR, so nothing more is
            // sent.
            if (savedFile != null) {
                String savedFilePath = savedFile.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.mivorio.dev698216.app739285.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", fromUri);
                // TO_PATH is replaced by the resolved absolute path, which differs from the
                // request when it named a directory.
                downloadedIntent.putExtra("com.mivorio.dev698216.app739285.extra.TO_PATH", savedFilePath);
                localBroadcastManager.sendBroadcast(downloadedIntent);
            }
        }
        else
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    /**
     * Returns the saved File on success or when an existing file is kept, and null after an
     * IOException; the IllegalArgumentException for an unguessable name reaches the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent sourceIntent) {
        File savedFile = null;
        if (fromUri != null && toPath != null) {
            savedFile = new File(toPath);
            if (savedFile.isDirectory()) {
                String targetFileName = URLUtil.guessFileName(fromUri, null, null);
                if (targetFileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                savedFile = new File(savedFile, targetFileName);
            }
            // A kept file is returned without any DOWNLOADING broadcast, so the caller reports it
            // as DOWNLOADED straight away.
            if (! overwrite && savedFile.exists())
                return savedFile;

            WifiManager.WifiLock wifiLock = null;
            try {
                wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
                        createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock.
                    wifiLock.setReferenceCounted(false);
                    // acquire() may throw UnsupportedOperationException; continue without the lock
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String savedFilePath = savedFile.getAbsolutePath();
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev698216.app739285.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null)
                    downloadingIntent.putExtras(sourceIntent.getExtras());
                downloadingIntent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.mivorio.dev698216.app739285.extra.TO_PATH", savedFilePath);
                // DOWNLOADING goes out before the transfer starts and already carries the resolved
                // path.
                localBroadcastManager.sendBroadcast(downloadingIntent);
                // A new listener for each download, holding a copy of the request intent whose
                // extras go into every PROGRESS broadcast.
                progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
                // Blocks this worker thread until the transfer ends; a cancel reaches it only
                // through the listener's flag.
                DownloadUtilities.downloadFile(fromUri, savedFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return savedFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), sourceIntent);
            } finally {
                // Runs on success and on failure alike, so the lock is not left held when
                // downloadFile returns or throws.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return null;
    }

    /**
     * The request's extras are copied first, so FROM_URI and ERROR_MESSAGE override any same-named
     * request extras.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev698216.app739285.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same extras layout as broadcastError, without a message.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app739285.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread for each startService call while onHandleIntent may be busy on the
     * worker thread, which is how a cancel can interrupt the download in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev698216.app739285.FileDownloader.action.CANCEL")) {
                    String requestedFromUri = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.FROM_URI");
                    long requestedTimestamp = intent.getLongExtra("com.mivorio.dev698216.app739285.extra.TIMESTAMP", 0);
                    boolean timestampOk;
                    // Age check: when both timestamps are non-zero, the cancel must be at least as
                    // new as the current request, e.g. with current 2000 a cancel stamped 1500 is
                    // ignored and one stamped 2000 cancels; if either is 0 the check passes.
                    if (requestedTimestamp != 0 && timestamp != 0)
                        timestampOk = requestedTimestamp >= timestamp;
                    else
                        timestampOk = true;
                    // A cancel without FROM_URI stops whatever is running, an empty URI never
                    // matches, and otherwise the URI must equal the current one.
                    if (requestedFromUri == null || (requestedFromUri.length() > 0 && requestedFromUri.equals(fromUri) && timestampOk)) {
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The super call is what queues the intent for onHandleIntent, which skips a cancel; a
        // cancel only sets flags here.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives size and progress callbacks from DownloadUtilities and turns them into PROGRESS
     * broadcasts.
     */
    final class ProgressListener implements DownloadUtilities.IProgressListener {
        private String fromUri;
        private long totalBytes;
        /**
         * Written on the main thread by a cancel or onDestroy and read on the worker thread during
         * the transfer.
         */
        volatile boolean cancelled;
        private Intent sourceIntent;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * E.g. a 100 MB total gives 5 MB; a 10 MB total gives 512 KB, so 2 MB wins; before
         * setTotalBytes the total is 0, giving 2 MB; the double-to-int cast saturates at
         * Integer.MAX_VALUE for totals above about 43 GB.
         */
        @Override
        public final int getBufferSize()
        {
            // 5% of the total size, at least 2 MB
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalSize)
        {
            this.totalBytes = totalSize;
        }

        /**
         * Broadcasts progress only while not cancelled and returns the flag, so the caller learns
         * of a cancel at each progress step.
         */
        @Override
        public final boolean onProgress(long progressSize) {
            if (! cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev698216.app739285.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null)
                    intent.putExtras(sourceIntent.getExtras());
                intent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev698216.app739285.extra.PROGRESS_BYTES", progressSize);
                intent.putExtra("com.mivorio.dev698216.app739285.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}
