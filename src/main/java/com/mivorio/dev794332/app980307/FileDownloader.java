/*
 * Runs queued download requests one at a time on the IntentService worker thread, and reports each
 * stage as a local broadcast that carries the request's extras. onStartCommand sees every intent
 * first, so cancels are handled there. A cancel for the running URI sets the shared cancelled
 * flags, while any other cancel is stored in cancelledUris with its timestamp. onHandleIntent then
 * skips a queued request if the stored cancel is not older than it, downloads the rest through
 * downloadFile, and sends DOWNLOADED or CANCELLED. ProgressListener relays progress and hands the
 * cancel flag back to Downloader.
 */
package com.mivorio.dev794332.app980307;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Performs the actual file download
 */
public class FileDownloader extends IntentService
{
    /**
     * An intent with this action never starts a download; it cancels the URI in EXTRA_FROM_URI, or
     * the running download when that extra is absent.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev794332.app980307.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev794332.app980307.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev794332.app980307.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev794332.app980307.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev794332.app980307.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev794332.app980307.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app980307.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev794332.app980307.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev794332.app980307.extra.TOTAL_BYTES";
    /**
     * Orders requests against cancels; a value of 0 means no timestamp was given, and then the
     * time check for a running download always passes.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev794332.app980307.extra.TIMESTAMP";

    /**
     * Each broadcast copies the request's extras and then overrides EXTRA_FROM_URI, so receivers
     * can match it to the request.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev794332.app980307.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev794332.app980307.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev794332.app980307.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev794332.app980307.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev794332.app980307.FileDownloader.broadcast.ERROR";

    /**
     * Set in onCreate, which must run before any broadcast is sent.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URI and timestamp of the request onHandleIntent last began; volatile because onStartCommand
     * reads them while the worker thread writes them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a cancel of the running download; cleared when the next download starts.
     */
    private volatile boolean cancelled;
    /**
     * URIs cancelled while queued, with the time of the cancel.
     */
    private final Map<String, Long> cancelledUris = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Replaced for each download and kept in a field so that a cancel or onDestroy can set its
     * flag while Downloader is still using it.
     */
    ProgressListener listener;

    public FileDownloader()
    {
        // Names the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A download still running on the worker thread sees both flags set, so its next progress
        // report returns the cancel to Downloader.
        cancelled = true;
        if (listener != null)
        {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (action != null)
            {
                if (action.equals(ACTION_CANCEL))
                {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    // A missing timestamp reads as 0, which always passes the time check.
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    //True if no timestamp
                    //True if message is later than most recently processed message
                    boolean cancel = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);

                    //Don't cancel if this was already superseded by a later operation
                    if (((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri))) && cancel)
                    {
                        // Example: the running request has timestamp 100, and a cancel for the
                        // same URI stamped 90 predates it, so this branch is skipped. A null URI
                        // stops whatever is running; an empty URI never matches here.
                        cancelled = true;
                        if (listener != null)
                        {
                            listener.cancelled = true;
                        }
                    }
                    else
                    {
                        // Kept for onHandleIntent; a later cancel for the same URI replaces the
                        // stored one.
                        cancelledUris.put(fromUri, timestamp);
                    }
                }
            }
        }

        // The superclass queues every intent for onHandleIntent, including cancels, which it then
        // skips.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A cancel was handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        // Reset first, so a cancel of the previous download does not carry over to this one.
        cancelled = false;
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // The entry is consumed. Example: with a stored cancel at 200, a request stamped 150 is
        // reported as CANCELLED, while one stamped 250 proceeds; a request without a timestamp (0)
        // counts as older.
        final Long cancelTime = cancelledUris.remove(fromUri);
        if ((cancelTime != null) && (timestamp <= cancelTime))
        {
            broadcastCancelled(fromUri, intent);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra, an existing file is overwritten.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        //Validate intent
        if ((fromUri == null) || (toPath == null))
        {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Returns null when an IOException has already been broadcast as ERROR; it can also throw
        // IllegalArgumentException when no file name can be derived.
        final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked after the transfer, so a cancel raised mid-download sends CANCELLED instead of
        // DOWNLOADED even when a file came back.
        if (cancelled)
        {
            broadcastCancelled(fromUri, intent);
            return;
        }

        //Send back the result
        if (toFile != null)
        {
            String friendlyPath = toFile.getAbsolutePath();

            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null)
            {
                downloadedIntent.putExtras(intent.getExtras());
            }

            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, friendlyPath);

            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Resolves the target file, then holds a Wi-Fi lock while Downloader writes to it. Returns the
     * file, or null after invalid parameters or an IOException.
     */
    @SuppressWarnings("deprecation")
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent)
    {
        //Validate parameters
        if ((fromUri == null) || (toPath == null))
        {
            return null;
        }

        //Prepare target file
        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URL; for example, a URI ending in
        // /files/report.pdf normally yields report.pdf inside that directory.
        if (toFile.isDirectory())
        {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
            {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            else
            {
                toFile = new File(toFile, filename);
            }
        }

        //Return existing file if not overwriting
        if (!overwrite && toFile.exists())
        {
            // Returns without any transfer or DOWNLOADING broadcast, yet onHandleIntent still
            // reports DOWNLOADED for it.
            return toFile;
        }

        //Download file
        final WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try
        {
            if (lock != null)
            {
                // Without reference counting, the single release in finally frees the lock no
                // matter how often it was acquired.
                lock.setReferenceCounted(false);
                try
                {
                    // If acquiring fails, the error is only printed and the download goes ahead
                    // without the lock.
                    lock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    e.printStackTrace();
                }
            }

            final String friendlyPath = toFile.getAbsolutePath();

            final Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null)
            {
                downloadingIntent.putExtras(intent.getExtras());
            }

            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, friendlyPath);

            // Sent before the transfer begins, so receivers learn the final absolute path early.
            broadcastManager.sendBroadcast(downloadingIntent);

            // The listener gets a copy of the request so its PROGRESS broadcasts carry the same
            // extras.
            listener = new ProgressListener(fromUri, new Intent(intent));

            // Any IOException from the transfer goes to the catch below, which broadcasts ERROR
            // and leads to a null return.
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
            return toFile;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), intent);
        }
        finally
        {
            // Checked with isHeld because acquire may have failed above.
            if ((lock != null) && (lock.isHeld()))
            {
                lock.release();
            }
        }

        return null;
    }

    /**
     * Copies the request's extras when it has any, then sets the URI that was cancelled.
     */
    private void broadcastCancelled(final String fromUri, final Intent originalIntent)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
        {
            Bundle extras = originalIntent.getExtras();
            if (extras != null)
            {
                intent.putExtras(extras);
            }
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastCancelled, but it also adds the message; for invalid parameters the URI may be
     * null.
     */
    private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
        {
            Bundle extras = originalIntent.getExtras();
            if (extras != null)
            {
                intent.putExtras(extras);
            }
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Per-download callback that supplies the buffer size, takes the total size, and publishes
     * PROGRESS until it is cancelled.
     */
    final class ProgressListener implements Downloader.DownloadListener
    {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        ProgressListener(final String fromUri, final Intent intent)
        {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize()
        {
            // Uses 5% of the total, but at least 2 MiB. A 100 MiB file gives 5 MiB; a 10 MiB file
            // gives 0.5 MiB, so the 2 MiB floor applies, as it also does while the total is still
            // 0.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // Once cancelled, no further PROGRESS broadcasts go out.
            if (!cancelled)
            {
                //Publish progress
                final Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null)
                {
                    progressIntent.putExtras(intent.getExtras());
                }

                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                broadcastManager.sendBroadcast(progressIntent);
            }
            // The returned flag tells the caller whether the download has been cancelled.
            return cancelled;
        }
    }
}
