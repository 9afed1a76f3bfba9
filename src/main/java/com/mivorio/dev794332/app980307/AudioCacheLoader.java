/*
 * Handles one request at a time on the IntentService worker thread. It reads the file named by the
 * FILENAME extra into a fresh map, registers that map with AudioCacheService only if reading
 * succeeds, and reports the outcome through a local broadcast.
 */
package com.mivorio.dev794332.app980307;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the named cache file into a new map, registers it with AudioCacheService under that name
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR with all request extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FILENAME");
        // Sized to the service's maximum; since load keeps at most that many entries, filling this
        // map never evicts an entry or deletes a file.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        String action = "com.mivorio.dev794332.app980307.AudioCacheLoader.broadcast.LOADED";
        try {
            cacheMap.load(this, fileName, new SimpleCancelToken());
            AudioCacheService.registerCacheMap(fileName, cacheMap);
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev794332.app980307.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev794332.app980307.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets a receiver match the reply to its own request.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
