/*
 * Handles each save request on the IntentService worker thread. It finds the map AudioCacheService
 * holds under the FILENAME extra, writes it to the file of that name and reports the outcome by
 * local broadcast. On O and later it shows a saving notification before handling starts and
 * removes it when done.
 */
package com.mivorio.dev794332.app980307;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under the given name to that file and
 * broadcasts SAVED or ERROR with the name. Runs in the foreground while it works, as
 * AudioCacheUpdater does.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so from O on it must go foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_notification_saving))
                .setContentText("")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        // The superclass queues the intent for onHandleIntent, so it must still be called after
        // going foreground.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FILENAME");
        // With no registered map the action stays at ERROR, the same reply as a failed write.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String action = "com.mivorio.dev794332.app980307.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, fileName, new SimpleCancelToken());
                action = "com.mivorio.dev794332.app980307.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike AudioCacheLoader, only the file name is passed back, not the request's other
        // extras.
        broadcast.putExtra("com.mivorio.dev794332.app980307.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Removes the notification; below O the service never went foreground, so this has nothing
        // to undo.
        stopForeground(true);
    }
}
