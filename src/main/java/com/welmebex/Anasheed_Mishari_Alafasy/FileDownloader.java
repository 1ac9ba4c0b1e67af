/*
 * Downloads one remote URL into a file per queued request on the IntentService worker thread,
 * reporting each stage through local broadcasts that carry the request's own extras.
 * onHandleIntent reads the request, and downloadFile resolves the target file, holds a wifi lock
 * and streams through HttpUtils with a DownloadProgressListener. Cancel requests arrive in
 * onStartCommand on the main thread, ahead of the queue. They set the volatile cancelled flag and
 * the listener's flag, which onProgress returns to stop the transfer. fromUri and lastTimestamp
 * record the request being handled so that cancel requests can be matched against it.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    // Actions
    private static final String ACTION_CANCEL = "com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.action.CANCEL";
    // Parameters
    private static final String EXTRA_FROM_URI = "com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.welmebex.Anasheed_Mishari_Alafasy.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.welmebex.Anasheed_Mishari_Alafasy.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.welmebex.Anasheed_Mishari_Alafasy.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.welmebex.Anasheed_Mishari_Alafasy.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.welmebex.Anasheed_Mishari_Alafasy.extra.TIMESTAMP";
    // Broadcasts
    private static final String ACTION_BROADCAST_DOWNLOADING = "com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_BROADCAST_CANCELLED = "com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_BROADCAST_ERROR = "com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PROGRESS = "com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_BROADCAST_DOWNLOADED = "com.welmebex.Anasheed_Mishari_Alafasy.FileDownloader.broadcast.DOWNLOADED";
    // Parameters
    private static final String EXTRA_PROGRESS_BYTES = "com.welmebex.Anasheed_Mishari_Alafasy.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.welmebex.Anasheed_Mishari_Alafasy.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE";
    // Class members
    private volatile String fromUri;
    private volatile long lastTimestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;
    DownloadProgressListener progressListener;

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
        // Flags a running download so it stops at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * If this is called and the uri does not match the intent from the download
     * request it will be ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is stale only if both timestamps are set and the cancel is older. For
                // example, cancel 100 against a request at 200 is ignored, while a zero on either
                // side passes.
                boolean validTimestamp = !(timestamp != 0L && lastTimestamp != 0L && timestamp < lastTimestamp);
                // If the uri is null, then the current download is cancelled otherwise
                // check if the cancel request matches the download request.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && validTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are also passed on here, so they are queued like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Processes a remote file download request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // These fields are overwritten at the start of each queued request, so cancels are matched
        // against the request currently being processed.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        lastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is downloaded again unless the caller
        // asks otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Check all parameters were provided
        if (fromUri != null && toPath != null) {
            // Download file
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Check if cancelled before continuing
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            // A null file means downloadFile has already broadcast an error, so no second
            // broadcast is sent.
            if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File file = null;

        if (fromUri == null || toPath == null) {
            return null;
        }

        // Get desired file object
        file = new File(toPath);
        // When the target is a directory, a filename is derived from the URL and placed inside it.
        // For example, a directory path plus a URL ending in song.mp3 gives that
        // directory/song.mp3.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // If overwrite is false and we have this file already, return it
        if (!overwrite && file.exists()) {
            return file;
        }

        // Get wifi lock to ensure download continues with screen off
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ExampleApp-FileDownloader");
        if (wifiLock != null) {
            // Because the lock is not reference counted, the single release in finally frees it
            // whatever happened before. If acquire fails, the failure is only logged and the
            // download goes ahead without the lock.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException uoe) {
                uoe.printStackTrace();
            }
        }

        try {

            // Broadcast the start of file downloading
            broadcastDownloading(fromUri, file.getAbsolutePath(), originalIntent);

            // Create cancel and progress objects
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            DownloadProgressListener listener = progressListener;

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            // Download the file
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // The content type is checked before any bytes are written. A rejected type is
                // turned into a FileNotFoundException so that it takes the same error path below.
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, file, listener);
            }

        } catch (FileNotFoundException e) {
            // On either failure the caller gets null, and the error broadcast carries the
            // exception message.
            file = null;
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } catch (IOException e) {
            file = null;
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return file;
    }

    /**
     * Bridges HttpUtils transfer callbacks to progress broadcasts and carries its own cancel flag,
     * which the service sets from other threads.
     */
    final class DownloadProgressListener implements HttpUtils.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Number of bytes between progress reports
        @Override
        public final int getProgressInterval() {
            // Reports every 5% of the content length, but never more often than every 2 MiB. For
            // example, 100,000,000 bytes gives 5,000,000, while 10,000,000 bytes gives 500,000,
            // which is raised to 2,097,152.
            return Math.max((int)(totalBytes * 0.05), 1024*1024*2);
        }

        @Override
        public final void setContentLength(long contentLength) {
            totalBytes = contentLength;
        }

        // Returns true when the download should stop
        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, no further progress is broadcast, and returning true tells the
            // transfer to stop.
            if (!cancelled) {
                broadcastProgress(fromUri, progress, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * All broadcast helpers copy the request's extras first and then set their own keys. Receivers
     * can therefore match an event to its request, and the URI and path here override any
     * caller-supplied values.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progress, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for missing request parameters and for transfer failures; in the first case the
     * URI may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }
}
