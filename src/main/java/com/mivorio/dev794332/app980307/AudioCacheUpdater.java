/*
 * Marks one audio cache entry as downloaded: it loads the cache map from a file, sets the entry's
 * path, pinned flag and state, then saves the map back, all on the IntentService worker thread.
 * For each intent, onStartCommand runs first on the main thread. On Android O and later it puts
 * the service in the foreground with a quiet notification, and for the cancel action it cancels
 * the current token and stops the service. The volatile cacheTask token is shared by both threads,
 * so a cancel or onDestroy can reach a running load or save. Results go out as local broadcasts
 * (saved, cancelled or error) that carry the request's extras.
 */
package com.mivorio.dev794332.app980307;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Used both to create the channel in onCreate and to build the foreground notification, so the
     * two must stay equal.
     */
    private static String notificationChannelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * True while startForeground is in effect, so stopForeground is only called when there is
     * something to remove.
     */
    private boolean foreground;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while the main thread reads and cancels it in
     * onStartCommand and onDestroy.
     */
    private volatile CancelToken cacheTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, which matches the version check that
        // guards startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                notificationChannelId,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a load or save still running on the worker so it can end early when the service
        // is torn down.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The notification is built on O and later only, where the channel from onCreate
            // exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification audioCacheNotification = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();

                foreground = true;
                startForeground(notificationId, audioCacheNotification);
            }

            String action = intent.getAction();

            // A cancel must act here, on the main thread: queued behind the running intent in
            // onHandleIntent, it would only be seen after the work had finished.
            if (action != null && action.equals("com.mivorio.dev794332.app980307.AudioCacheUpdater.action.CANCEL")) {
                if (cacheTask != null) {
                    cacheTask.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }


        // The superclass queues every intent for onHandleIntent, cancel intents included, which do
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app980307.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras must be non-empty; any missing one ends in an error
                // broadcast with no file access.
                if (cacheFilename == null || cacheFilename.length() <= 0) {
                    sendErrorBroadcast(intent);
                } else {
                    String key = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.KEY");
                    if (key == null || key.length() <= 0) {
                        sendErrorBroadcast(intent);
                    } else {
                        String path = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.PATH");
                        if (path == null || path.length() <= 0) {
                            sendErrorBroadcast(intent);
                        } else {
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            // The worker keeps its own reference: onDestroy on the main thread
                            // may clear the field while the load or save runs.
                            CancelToken task = new SimpleCancelToken();
                            cacheTask = task;
                            // Set on a cancel and on every error alike, so the saved broadcast at
                            // the end fires only when both the load and the save succeed.
                            boolean cancelled = false;
                            try {
                                // The load is given the token so a cancel from the main thread can
                                // cut it short; isCancelled is checked afterwards to tell a
                                // cut-short load from a full one.
                                cacheMap.load(this, cacheFilename, task);
                                if (task.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    cancelled = true;
                                }
                                cacheTask = null;
                            } catch (FileNotFoundException e) {
                                // This means there is no cache file so we'll just re-create it
                            } catch (IOException e) {
                                // Any I/O failure other than a missing file stops the update, so a
                                // map that could not be read is never saved over the file.
                                e.printStackTrace();
                                sendErrorBroadcast(intent);
                                cacheTask = null;
                                cancelled = true;
                            }

                            if (!cancelled) {
                                // For key "a" and path "/x.mp3", the entry ends up pinned, in
                                // state DOWNLOADED and pointing at /x.mp3.
                                cacheMap.setFilePath(key, path);
                                cacheMap.setPinned(key, true);
                                cacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);

                                if (cacheFilename != null && cacheFilename.length() > 0) {
                                    // The save gets a fresh token, so cancelling the finished
                                    // load's token has no effect on it.
                                    task = new SimpleCancelToken();
                                    cacheTask = task;
                                    try {
                                        cacheMap.save(this, cacheFilename, task);
                                        if (task.isCancelled()) {
                                            sendCancelledBroadcast(intent);
                                            cancelled = true;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        sendErrorBroadcast(intent);
                                        cancelled = true;
                                    }
                                } else {
                                    sendErrorBroadcast(intent);
                                    cancelled = true;
                                }
                            }

                            if (!cancelled) {
                                cacheTask = null;
                                Intent saveBroadcast = new Intent();
                                saveBroadcast.setAction("com.mivorio.dev794332.app980307.AudioCacheUpdater.broadcast.SAVED");
                                saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                if (intent != null) {
                                    // All request extras are copied, so receivers can tell which
                                    // key and file the result belongs to.
                                    saveBroadcast.putExtras(intent.getExtras());
                                }
                                broadcastManager.sendBroadcast(saveBroadcast);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app980307.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
        // Runs after every intent, including invalid and cancel ones, so the notification is
        // removed once this intent's work is done.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * The extras of the original request are copied, just as in the saved broadcast, so listeners
     * can match the cancellation to its key.
     */
    private void sendCancelledBroadcast(Intent intent) {
        Intent cancelledBroadcast = new Intent();
        cancelledBroadcast.setAction("com.mivorio.dev794332.app980307.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            cancelledBroadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(cancelledBroadcast);
    }

    /**
     * Sent for missing extras and for load or save failures alike; receivers get the request
     * extras but no cause.
     */
    private void sendErrorBroadcast(Intent intent) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.mivorio.dev794332.app980307.AudioCacheUpdater.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            errorBroadcast.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }
}
