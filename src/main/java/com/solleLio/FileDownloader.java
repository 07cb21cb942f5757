/*
 * An IntentService that downloads one URI per queued intent to a file or directory, and reports
 * each stage through local broadcasts that carry the request's extras. onHandleIntent takes queued
 * requests one at a time on a worker thread, records the current URI and timestamp, and calls
 * downloadFile, which holds a Wi-Fi lock around DownloadUtils.download. A CANCEL intent is handled
 * directly in onStartCommand on the main thread, so it can reach a running download. It sets the
 * shared volatile flags that DownloadProgressListener hands back on each progress callback.
 */
package com.solleLio;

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

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main thread
     * when matching a cancel, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long requestTimestamp;
    private volatile boolean cancelled;

    /**
     * The listener of the current download, replaced for each download so that a cancel can set
     * its flag.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both the service and the running listener are flagged, so an in-flight download is told
        // to stop when the service is destroyed.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // A null action maps to the empty string, because a switch on a null String throws.
            // Any other action falls through to the normal queue.
            switch (action != null ? action : "") {
                case "com.solleLio.FileDownloader.action.CANCEL":
                    String fromUri = intent.getStringExtra("com.solleLio.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.solleLio.extra.TIMESTAMP", 0);
                    boolean isValidCancelRequest = true;
                    
                    // A cancel older than the current request is ignored: cancel timestamp 150
                    // against request timestamp 200 makes it invalid. A zero on either side skips
                    // this check.
                    if (timestamp != 0 && requestTimestamp != 0 && timestamp < requestTimestamp) {
                        isValidCancelRequest = false;
                    }
                    
                    // A null FROM_URI cancels whatever is running. Otherwise the URI must be
                    // non-empty, equal the current sourceUri and pass the timestamp check.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && isValidCancelRequest)) {
                        cancelled = true;

                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        
                        // The broadcast names the current sourceUri rather than the cancel's own
                        // URI, which may be null.
                        sendCancelledBroadcast(sourceUri, intent);
                        stopSelf();
                    }
                    // Not queued: onHandleIntent would take it for a download without TO_PATH.
                    return START_NOT_STICKY;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sourceUri = intent.getStringExtra("com.solleLio.extra.FROM_URI");
        requestTimestamp = intent.getLongExtra("com.solleLio.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.solleLio.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.solleLio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.solleLio.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.solleLio.extra.OVERWRITE", true);

        // Both extras are required; without them an ERROR broadcast goes out and nothing is
        // downloaded.
        if (sourceUri == null || toPath == null) {
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // downloadFile returns null after an I/O failure, having already sent ERROR, so DOWNLOADED
        // is skipped. An IllegalArgumentException from it is not caught here.
        final File destination = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A stopped download still returns its destination file. Its CANCELLED broadcast has
        // already gone out from onStartCommand.
        if (!cancelled && destination != null) {
            sendDownloadedBroadcast(sourceUri, destination.getAbsolutePath(), intent);
        }
        
    }

    private File downloadFile(String sourceUriText, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (sourceUriText == null || toPath == null) {
            return null;
        }

        final File destinationFile;
        final File candidate = new File(toPath);

        // A directory target takes a filename guessed from the URL; any other path is used as the
        // file itself, whether or not it exists.
        if (candidate.isDirectory()) {
            final String guessedFilename = URLUtil.guessFileName(sourceUriText, null, null);

            if (guessedFilename != null) {
                destinationFile = new File(candidate, guessedFilename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        } else {
            destinationFile = candidate;
        }

        // Keep an existing file when overwriting is not allowed
        if (!overwrite && destinationFile.exists()) {
            // The existing file comes back untouched with no DOWNLOADING broadcast, and
            // onHandleIntent then sends DOWNLOADED for it.
            return destinationFile;
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {

                // Without reference counting, the single release in finally frees the lock however
                // many times acquire ran.
                wifiLock.setReferenceCounted(false);

                // A failed acquire is only logged; the download goes on without the lock.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            sendDownloadingBroadcast(sourceUriText, destinationFile.getAbsolutePath(), requestIntent);

            // The listener gets its own copy of the request intent for its progress broadcasts.
            progressListener = new DownloadProgressListener(sourceUriText, new Intent(requestIntent));
            DownloadUtils.download(sourceUriText, destinationFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return destinationFile;

        } catch (IOException e) {
            // An I/O failure sends ERROR with the exception message and falls through to return
            // null.
            e.printStackTrace();
            sendErrorBroadcast(sourceUriText, e.getMessage(), requestIntent);
        } finally {
            if (wifiLock != null) {
                // The lock is released only when held, since acquire may have failed.
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;

        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total, but at least 2097152 bytes. A total of 104857600
            // gives 5242880, while 10485760 gives 524288, so 2097152 is used. Before setTotalBytes
            // runs, the total is 0 and the minimum applies.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After each step the cancel flag is handed back to DownloadUtils.download; once it is
            // set, no more PROGRESS broadcasts go out.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, requestIntent);
            }

            return cancelled;
        }
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent intent) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.solleLio.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Request extras are copied first so the caller's own keys reach receivers, then FROM_URI
        // and TO_PATH are written over them.
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.solleLio.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.solleLio.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent intent) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.solleLio.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.solleLio.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.solleLio.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent on each progress callback until cancelled, with the total from setTotalBytes, or 0 if
     * that was never called.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.solleLio.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra("com.solleLio.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.solleLio.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.solleLio.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for missing parameters and for I/O failures. fromUri is null when the request lacked
     * FROM_URI.
     */
    private void sendErrorBroadcast(String fromUri, String message, Intent intent) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.solleLio.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }

        broadcastIntent.putExtra("com.solleLio.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.solleLio.extra.ERROR_MESSAGE", message);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Only a matched cancel sends this. The intent passed in is the CANCEL intent, so its extras
     * are copied, not those of the download request.
     */
    private void sendCancelledBroadcast(String fromUri, Intent intent) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.solleLio.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }

        broadcastIntent.putExtra("com.solleLio.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
