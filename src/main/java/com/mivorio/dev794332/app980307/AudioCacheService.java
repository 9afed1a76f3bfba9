/*
 * Runs an Android service that keeps an in-memory map of cached audio files keyed by URL, and
 * starts downloads, deletions, saves and loads of that map. Requests arrive as intents in
 * onStartCommand or as direct calls from clients bound through a ServiceBinder. The work is handed
 * to the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Their
 * local broadcasts come back to four inner receivers that onCreate registers. Those receivers
 * update the current AudioCacheMap, the pendingUrls set and the activeDownloads counter that keeps
 * the foreground notification alive, then send AudioCache.broadcast.* intents to the rest of the
 * app. A static registry maps each cache file name to its map, and comparing lastChangeTime with
 * lastSaveTime decides whether a save is still owed.
 */
package com.mivorio.dev794332.app980307;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl by delegating almost every call to the current map in cache. Each
 * delegating getter and setter checks cache for null, because onDestroy clears it. The broadcast
 * receivers are registered with LocalBroadcastManager, which delivers on the main thread. So the
 * receivers, the intent handlers and the bound-client calls all change fields such as cache,
 * pendingUrls and activeDownloads without locking.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Passed to every AudioCacheMap the service creates, and reattached to maps taken back from
     * the registry. This turns file deletions reported by a map into local broadcasts.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onFileDeleted(final String url, final String filePath, final boolean success)
        {
            // A successful deletion sends DELETED with the URL and path. A failed one sends ERROR,
            // with a localized message that names the path.
            if (success)
            {
                AudioCacheService.this.broadcastDeleted(url, filePath);
            }
            else
            {
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built during field initialization, before onCreate runs. The static getMaxCacheSize makes
     * this possible. onCreate replaces the map only when it is null or the shared EMPTY_CACHE.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), cacheDeleteListener);

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Incremented once for each download notification shown. The receivers decrement it when a
     * pending download ends, clamp it at zero, and at zero save the map and leave the foreground
     * state.
     */
    private int activeDownloads;
    /**
     * Stamped by the status listener and by completed loads. A save is owed only while this is
     * later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when AudioCacheSaver reports SAVED for the file this service asked to save.
     */
    private long lastSaveTime;
    /**
     * Names the saved cache file that the current map belongs to. An empty value means no file has
     * been chosen yet, so saveIfChanged writes nothing.
     */
    private String currentFileName = ""; // may be empty string but never null

    /*
     * The system calls this method when the service is first created, do not call this
     * method directly.
     */
    @Override
    public void onCreate() {

        // Call the superclass method
        super.onCreate();

        // Settings are initialized first, because startDownload and deleteCachedFile read
        // isCacheEnabled.
        CacheSettings.init(this);
        // Must be set before any receiver is registered and before any broadcast helper runs,
        // because every one of them sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" has to match the
        // channel that getNotificationBuilder passes to its builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The download notification is kept off the lock screen, uses low importance, and
            // shows no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map built during field initialization unless it is missing or is the shared
        // empty placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getMaxCacheSize(), cacheDeleteListener);
        }

        // Every state change in the map then stamps lastChangeTime and sends a STATUS_CHANGE
        // broadcast.
        cache.statusListener = cacheStatusListener;

        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters each one and sets the field back to null, so a receiver is never registered
        // twice.
        if (downloaderReceiver == null) {
            // Covers the five downloader results that FileDownloaderReceiver handles: downloaded,
            // downloading, progress, cancelled and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev794332.app980307.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev794332.app980307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev794332.app980307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app980307.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980307.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app980307.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app980307.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight yet, so the first request for any name passes the duplicate
                // check in startSave.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980307.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev794332.app980307.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev794332.app980307.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app980307.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for loads. loadCache compares against this name to drop repeated
                // requests.
                loadingFileName = "";
            }
        }

        // Receives results from AudioCacheUpdater, which records finished downloads in cache files
        // that are not current.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980307.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app980307.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app980307.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string. Unknown actions fall through and only return the start
        // mode.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev794332.app980307.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        } else if (action.equals("com.mivorio.dev794332.app980307.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. For example, no extra
            // with currentFileName "a" saves "a". If both are empty, startSave ignores the
            // request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            // When ONLY_IF_CHANGED is true and nothing changed since the last recorded save, the
            // save is skipped. Without the flag it always saves.
            if (!intent.getBooleanExtra("com.mivorio.dev794332.app980307.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev794332.app980307.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            // Uses the same fallback to the current file. loadCache ignores an empty name and a
            // name already being loaded.
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev794332.app980307.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        } else if (action.equals("com.mivorio.dev794332.app980307.AudioCache.action.DOWNLOAD")) {
            // The PendingIntent extra is sent later, after the download finishes, when AUTOPLAY is
            // true.
            String fromUri = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app980307.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev794332.app980307.AudioCache.action.DELETE")) {
            // Deletion is asynchronous. Its result arrives as a DELETED or ERROR broadcast.
            String fromUri = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // The system won't recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Name of the save currently in flight, or empty. The saver receiver clears it on SAVED,
     * CANCELLED or ERROR, and ignores results for any other name.
     */
    private String savingFileName;

    /**
     * Each call counts one more active download. The fixed notification id lets later progress
     * updates through notificationManager replace this same notification.
     */
    private void showDownloadNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves to the current file only when a change is newer than the last save. startSave ignores
     * an empty name, so nothing is written before a file is chosen.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cache);
        }
    }

    /**
     * A load meant to run after the save in flight finishes. The saver receiver starts it when the
     * save ends, and loadCache clears it when it starts the same name itself.
     */
    private String pendingLoadFileName = "";

    private void saveCache(String fileName)
    {
        startSave(fileName, cache);
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. For example,
     * while "a" is saving, a second request for "a" is dropped, but a request for "b" starts and
     * replaces savingFileName.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMap != null)
            {
                if (!fileName.equals(savingFileName))
                {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The map is registered under the file name before the saver starts, so the
                    // saver can look it up with getCacheMap.
                    registerCacheMap(fileName, cacheMap);
                    intent.putExtra("com.mivorio.dev794332.app980307.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    // ContextCompat starts it as a foreground service on API 26 and later, and
                    // with a plain start below that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    private String loadingFileName;

    /**
     * Ignores empty names and the name already loading. The loader receiver clears loadingFileName
     * when it gets LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    final void loadCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev794332.app980307.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // A deferred load for this same file is now running, so it is dropped instead of
                // being started again after the next save.
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Static, so it is shared by every instance of the service in the process and outlives any
     * single instance. It is created lazily as a ConcurrentHashMap on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the name's entry. An empty or null name is ignored. A later call for the
     * same name replaces the earlier map.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put(fileName, cacheMap);
                }
                else
                {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or for a name with no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        AudioCacheMap result = null;

        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
        {
            result = cacheMaps.get(fileName);
        }

        return result;
    }

    /**
     * Asks the loader to read another cache file and merge it into the current map. Files flagged
     * by markNotFound and the current file itself are skipped. The merge itself happens in the
     * loader receiver when LOADED arrives with MERGE_AND_DELETE.
     */
    public final void loadAndMerge(String fileName)
    {
        if (fileName.length() > 0) {
            boolean tryToLoad = true;

            String FILENAME_SETTINGS = "AudioCacheService";
            SharedPreferences settings;

            if (fileName.length() > 0) {
                settings = getSharedPreferences(FILENAME_SETTINGS, Context.MODE_PRIVATE);
                if (settings != null) {
                    // The flag lives in the "AudioCacheService" preferences under "notfound_" plus
                    // the name, for example "notfound_old.cache". markNotFound writes the same
                    // key.
                    String key = "notfound_" + fileName;
                    tryToLoad = !settings.getBoolean(key, false);
                }
            }

            // Unlike loadCache, this does not check or set loadingFileName. Merge results are
            // matched only by the MERGE_AND_DELETE flag.
            if (tryToLoad && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev794332.app980307.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev794332.app980307.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * If no map is registered for the name, a new map is registered and a load is started.
     * Otherwise the registered map is reused and gets this service's listeners. When loadNow is
     * true, the outgoing cache's entries are merged into the new or found map. currentFileName
     * changes last.
     */
    private void switchCache(String newCurrentFileName, boolean loadNow) {
        AudioCacheMap foundCache = getCacheMap(newCurrentFileName);
        if (foundCache == null) {
            foundCache = new AudioCacheMap(getMaxCacheSize(), cacheDeleteListener);
            // Merging here carries the outgoing map's entries into the new one. For example,
            // downloads made before any file was chosen survive the first switch.
            if (loadNow && cache != null) {
                foundCache.mergeFrom(cache);
            }
            cache = foundCache;
            cache.statusListener = cacheStatusListener;
            // The map is registered before the load starts. When LOADED for this file calls
            // switchCache again, it finds this map and reuses it instead of creating another.
            registerCacheMap(newCurrentFileName, cache);
            loadCache(newCurrentFileName);
        } else {
            foundCache.deleteListener = cacheDeleteListener;
            foundCache.statusListener = cacheStatusListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already current.
            if (loadNow && cache != null && foundCache != cache) {
                foundCache.mergeFrom(cache);
            }
            cache = foundCache;
        }
        currentFileName = newCurrentFileName;
    }

    /**
     * Choosing the same file does nothing. Choosing the first file keeps the current entries by
     * merging them. Otherwise the outgoing map is saved under its own name, and the new file's map
     * is reused or created and loaded without merging. For example, going from "a" to "b" saves
     * "a" and then shows "b"'s own entries.
     */
    public final void changeCurrentFile(String newCurrentFileName) {
        if (newCurrentFileName.length() > 0) {
            if (cache != null) {
                if (newCurrentFileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(newCurrentFileName, true);
                    return;
                }
                // The outgoing map is registered explicitly, because startSave skips registration
                // when a save of the same name is already in flight. Switching back can then reuse
                // it.
                registerCacheMap(currentFileName, cache);
                saveCache(currentFileName);
            }
            // Also reached when cache is null. The switch then happens without saving anything
            // first.
            switchCache(newCurrentFileName, false);
        }
    }

    private boolean hasUnsavedChanges() {
        // Timestamps are in milliseconds. For example, a change at 1000 and a save at 900 gives
        // true. Equal times give false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * URLs queued or downloading from this service. It is created lazily as an ArraySet, and the
     * receivers set it back to null once they remove its last URL.
     */
    private Set<String> pendingUrls;

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    final boolean isPendingUrl(String uri) {
        // Returns false for a null URI or before any URL was queued.
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    public final boolean requestDownload(String uri)
    {
        // A plain download: no overwrite, no autoplay and no autoplay intent.
        return startDownload(uri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused. Callers change the content text and progress before each build,
        // so the title, icon, category and ongoing flag stay the same.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or newly
     * queued. Returns false when there is no cache or URI, or caching is disabled. The
     * notification is shown only for a queued download.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        // A URL already queued returns true at once, without a second notification. That keeps
        // activeDownloads at one count per URL.
        if (isPendingUrl(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            // A cache entry marked downloaded counts only if its file still exists. If the file is
            // gone, it falls through and downloads again.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String filePath = cache.getFilePath(fromUri);
                if ((new File(filePath)).exists()) {
                    // The file is already cached, so no download is needed.
                    cache.setState(fromUri, CacheItem.CacheItemState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            // With caching disabled and no usable cached file, nothing is queued and false is
            // returned.
            if (CacheSettings.isCacheEnabled()) {
                cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                // A new destination path is created and stored in the map. TO_PATH then reads it
                // back from the map.
                String filePath = cache.createFilePath(fromUri);
                cache.setFilePath(fromUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev794332.app980307.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev794332.app980307.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current at queue time. The receiver uses
                // this to tell whether the result belongs to the current map, because the user may
                // switch files before it finishes.
                intent.putExtra("com.mivorio.dev794332.app980307.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev794332.app980307.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told not to overwrite. The caller's overwrite flag only
                // decides whether the existing-file check above is skipped.
                intent.putExtra("com.mivorio.dev794332.app980307.extra.OVERWRITE", false);
                // text/html is the only MIME type listed as unacceptable for the downloaded
                // content.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev794332.app980307.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is incremented and the foreground notification shown before the
                // downloader starts, so its first broadcast finds the service already in the
                // foreground.
                showDownloadNotification(notification);
                startService(intent);
                // Added last. A repeated request for the same URL then returns early without
                // queueing again.
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String fromUri)
    {
        // Only entries still QUEUED or DOWNLOADING are cancelled. Finished, failed or unknown URLs
        // are left alone.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemState state = cache.getState(fromUri);
            if (state == CacheItem.CacheItemState.QUEUED
                    || state == CacheItem.CacheItemState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev794332.app980307.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev794332.app980307.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev794332.app980307.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // The FileDownloaderReceiver updates activeDownloads when the cancel broadcast arrives.
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the current map marks the URL as downloaded,
     * even if the path is empty or the file is already gone. It returns false otherwise. Only an
     * existing file goes through the asynchronous delete and its broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            if (CacheSettings.isCacheEnabled())
            {
                if (cache.isDownloaded(fromUri))
                {
                    final String path = cache.getFilePath(fromUri);
                    if (path != null && path.length() > 0)
                    {
                        if ((new File(path)).exists())
                        {
                            // The callback goes through the service's setters when it completes,
                            // so it updates whichever map is current at that time, and none once
                            // the service is destroyed.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onComplete(final boolean success)
                                {
                                    if (success) {
                                        // After a successful delete, the entry is unpinned and set
                                        // back to READY, then DELETED is sent with the URL and the
                                        // old path.
                                        setPinned(fromUri, false);
                                        setState(fromUri, CacheItem.CacheItemState.READY);
                                        AudioCacheService.this.broadcastDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else
                        {
                            // The file is already missing, so the entry is reset at once and no
                            // DELETED broadcast is sent.
                            cache.setPinned(fromUri, false);
                            cache.setState(fromUri, CacheItem.CacheItemState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public final String getCacheDirectory()
    {
        // Returns an empty string once onDestroy has cleared the map.
        String result = "";

        if (cache != null) {
            result = cache.getDirectory();
        }

        return result;
    }

    public final CacheItem getCacheItem(String uri)
    {
        // Returns the empty placeholder item instead of null when there is no map.
        CacheItem result = CacheItem.empty();

        if (cache != null) {
            result = cache.getItem(uri);
        }

        return result;
    }

    public final boolean hasEntry(String uri)
    {
        boolean result = false;

        if (cache != null) {
            result = cache.hasEntry(uri);
        }

        return result;
    }

    public final boolean isDownloaded(String uri)
    {
        boolean result = false;

        if (cache != null) {
            result = cache.isDownloaded(uri);
        }

        return result;
    }

    public final void setPinned(String uri, boolean pinned)
    {
        if (cache != null) {
            cache.setPinned(uri, pinned);
        }
    }

    public final void setPlaybackPosition(String uri, int position)
    {
        if (cache != null) {
            // The playback position is stored through the map's progress field.
            cache.setProgress(uri, position);
        }
    }

    public final void setState(String uri, CacheItem.CacheItemState state)
    {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    public final void setProgressAndState(String uri, int progress, CacheItem.CacheItemState state)
    {
        if (cache != null) {
            cache.setProgressAndState(uri, progress, state);
        }
    }

    public final String getFilePath(String uri)
    {
        String result = "";

        if (cache != null) {
            result = cache.getFilePath(uri);
        }

        return result;
    }

    /**
     * The path of a file name taken from a CacheItem.
     */
    public final String getCachedFilePath(String fileName)
    {
        // Joins the current cache directory and the given name. For example, directory /d and name
        // x.mp3 give /d/x.mp3.
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    public final String getFileName(String uri)
    {
        String result = "";

        if (cache != null) {
            result = cache.getFileName(uri);
        }

        return result;
    }

    /*
     * The system calls this method when the service is no longer used and is being destroyed.
     * The service should clean up any resources it holds (threads, registered receivers, etc.)
     * Don't call this method directly.
     */
    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveIfChanged starts a save, so the saver's result
        // never reaches this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight names lets a new instance start fresh, even though the
            // registry is static.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a final save of the current file, but only when a change is newer than the last
        // save.
        saveIfChanged();
        if (cache != null) {
            // The map may stay in the static registry after this instance is gone. Detaching both
            // listeners stops it from calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Once cache is null, the public getters return defaults and the setters do nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Do nothing
    }

    /**
     * Turns downloader broadcasts into map updates and app broadcasts. A result is applied when it
     * was tagged with the current file name, or when the current map already has the URL. This
     * covers downloads whose file was switched away and back.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String broadcastFileName = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.AUDIO_CACHE_FILENAME");

            // For example, a download queued while "a" was current and finishing after a switch to
            // "b" gives false.
            final boolean isCurrentCache = broadcastFileName != null && broadcastFileName.equals(currentFileName);

            if ("com.mivorio.dev794332.app980307.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);

                    // Added again in case the URL was queued from elsewhere, so that finishing it
                    // later decrements activeDownloads.
                    addPendingUrl(fromUri);
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev794332.app980307.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", fromUri);
                    newIntent.putExtra("com.mivorio.dev794332.app980307.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }

            if ("com.mivorio.dev794332.app980307.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if ((isCurrentCache || cache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.TO_PATH");
                    // A finished download is pinned and marked DOWNLOADED before any autoplay or
                    // broadcast, so listeners see the final state.
                    cache.setPinned(fromUri, true);
                    cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                    if (intent.getBooleanExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored. The download still counts
                                // as finished.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Computed before the URL is removed below, because isPendingUrl would return
                    // false afterwards.
                    boolean doCleanup = isCurrentCache || isPendingUrl(fromUri);

                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                    if (doCleanup) {
                        // Each finished download that this service counted releases one count. At
                        // zero, the map is saved if needed and the foreground notification is
                        // removed.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The download was tagged with another cache file, so AudioCacheUpdater records it
                // in that file. This can run as well as the branch above when the current map also
                // has the URL.
                if (!isCurrentCache)
                {
                    // The download belongs to another cache file, so let the updater record it there.
                    String toPath = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.TO_PATH");
                    if (broadcastFileName != null && !broadcastFileName.isEmpty()) {
                        if (fromUri != null && !fromUri.isEmpty()) {
                            if (toPath != null && !toPath.isEmpty()) {
                                Intent updaterIntent = new Intent("com.mivorio.dev794332.app980307.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null)
                                {
                                    // All downloader extras are copied first, so fields such as
                                    // AUTOPLAY go along. The three puts after it override any
                                    // values with the same name.
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.mivorio.dev794332.app980307.extra.AUDIO_CACHE_FILENAME", broadcastFileName);
                                updaterIntent.putExtra("com.mivorio.dev794332.app980307.extra.KEY", fromUri);
                                updaterIntent.putExtra("com.mivorio.dev794332.app980307.extra.PATH", toPath);

                                // The updater reports back through AudioCacheUpdaterReceiver. That
                                // receiver decrements activeDownloads when the URL is still
                                // pending here.
                                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev794332.app980307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasEntry(fromUri))) {
                    long prog = intent.getLongExtra("com.mivorio.dev794332.app980307.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.mivorio.dev794332.app980307.extra.TOTAL_BYTES", 0);

                    String fileName = "";

                    // Show only the file name part of the destination path.
                    String path = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.TO_PATH");
                    if (path != null) {
                        // Takes the text after the last '/', or after the last '\' if there is no
                        // '/'. For example, "/c/a.mp3" gives "a.mp3", and a path with no separator
                        // is used whole.
                        int sep = path.lastIndexOf('/');
                        if (sep < 0) {
                            sep = path.lastIndexOf('\\');
                        }
                        fileName = sep >= 0 ? path.substring(sep + 1) : path;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) max, (int) prog, false)
                            .build();
                    // Uses the same id as startForeground, so it updates the existing download
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev794332.app980307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if ((isCurrentCache || cache.hasEntry(fromUri))) {
                    // The CANCELLED state is set before the counter cleanup, so a save triggered
                    // at zero includes it.
                    cache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);

                    // Only downloads this service counted release a count. Cancellations reported
                    // for other cache files change only the entry's state.
                    if (isCurrentCache || isPendingUrl(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev794332.app980307.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if ((isCurrentCache || cache.hasEntry(fromUri))) {
                    String errorMessage = null;
                    // The map is marked ERROR before the broadcast. When the downloader supplies a
                    // message, ERROR_MESSAGE and the URL are sent with it.
                    cache.setState(fromUri, CacheItem.CacheItemState.ERROR);

                    // Without a message, broadcastError sends an empty FILE.
                    errorMessage = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }

                    // Same cleanup as for cancellation: the pending URL is removed, and the last
                    // count saves the map and leaves the foreground state.
                    if (isCurrentCache || isPendingUrl(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records a download in a cache file that is not
     * current. These messages carry the URL under KEY and the path under PATH, not FROM_URI and
     * TO_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app980307.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.PATH");

                // Autoplay is fired from here, from extras carried on the updater's result.
                if (intent.getBooleanExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev794332.app980307.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A still-pending URL gets the full cleanup. The early return below keeps
                // DOWNLOADED from being broadcast twice.
                if (isPendingUrl(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }

                // A URL this service no longer tracks still produces the DOWNLOADED broadcast, but
                // activeDownloads is left as it is.
                broadcastDownloaded(key, path);
            }

            if ("com.mivorio.dev794332.app980307.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Cancellation and errors from the updater send nothing to the app. They only
                // release the pending URL and its count.
                if (isPendingUrl(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.mivorio.dev794332.app980307.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPendingUrl(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Results are applied only when their FILENAME equals savingFileName. A result for any other
     * name, or for a save this instance never started, is ignored. Each handled outcome clears
     * savingFileName and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app980307.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // Stamped when the result arrives, so changes timed before this moment no longer
                // count as unsaved.
                lastSaveTime = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.mivorio.dev794332.app980307.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.mivorio.dev794332.app980307.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(savedIntent);
                savingFileName = "";
                // A load deferred behind this save starts only now, so it never runs while the
                // same file is being written.
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }

            if ("com.mivorio.dev794332.app980307.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // No lastSaveTime is recorded on cancellation or error, so hasUnsavedChanges stays
                // true and a later saveIfChanged tries again.
                broadcastCancelled(fileName);
                savingFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }

            if ("com.mivorio.dev794332.app980307.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                broadcastError();
                savingFileName = "";
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Flags a cache file so loadAndMerge stops asking the loader for it. apply() writes the
     * preference in the background without waiting.
     */
    private static void markNotFound(final Context context, final String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            String FILENAME_SETTINGS = "AudioCacheService";
            SharedPreferences settings = context.getSharedPreferences(FILENAME_SETTINGS, Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles loader results. Merge loads fold another file's entries into the current map. Plain
     * loads take effect only when the file is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app980307.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FILENAME");

                if (fileName == null || fileName.length() <= 0)
                {
                    return;
                }

                // In merge mode, the map registered under the loaded name becomes the current map,
                // after the old current entries are merged into it. It is registered under the
                // current name, the source file is deleted and flagged, and its registry entry is
                // dropped.
                if (intent.getBooleanExtra("com.mivorio.dev794332.app980307.extra.MERGE_AND_DELETE", false)) {
                    // Merge current cache with cache load from merge and delete cache file.
                    boolean broadcast = false;

                    // A merge result naming the current file, or with no map registered under its
                    // name, changes nothing and sends no broadcast.
                    if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        AudioCacheMap mergeCache = getCacheMap(fileName);
                        if (mergeCache != null)
                        {
                            if (mergeCache != null) {
                                mergeCache.deleteListener = cacheDeleteListener;
                                mergeCache.statusListener = cacheStatusListener;
                                if (mergeCache != cache) {
                                    if (cache != null) {
                                        mergeCache.mergeFrom(cache);
                                    }
                                }
                                cache = mergeCache;
                                // The merged map now stands for the current file, so a later save
                                // or switch writes it under that name.
                                registerCacheMap(currentFileName, cache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the merged cache file is expected.
                            File mergeFile = getFileStreamPath(fileName);
                            final String mergeFilePath = mergeFile.getAbsolutePath();
                            if (mergeFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onComplete(final boolean success) {
                                        // don't complain if unable to delete unused cache file.
                                    }
                                }).execute(mergeFilePath);
                            }
                            // The file is flagged and unregistered even if the asynchronous delete
                            // later fails, so loadAndMerge won't merge it again.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }
                            broadcast = true;
                        }
                    }

                    if (broadcast)
                    {
                        // The merge changed the current map, so it is stamped as changed and the
                        // next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }

                    return;
                }

                // A load that finishes after the user switched to another file is ignored here.
                // switchCache then reuses the registered map, reattaching this service's
                // listeners, and merges in the current map if it is a different object.
                if (fileName.equals(currentFileName)) {
                    switchCache(fileName, true);
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.mivorio.dev794332.app980307.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FILENAME");
                // Stale cancellations whose name differs from loadingFileName are ignored.
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                loadingFileName = "";
            }

            if ("com.mivorio.dev794332.app980307.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FILENAME");
                // A merge source that doesn't exist is flagged at once, without checking
                // loadingFileName, because merge loads never set it.
                if (intent.getBooleanExtra("com.mivorio.dev794332.app980307.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                if (fileName == null || !fileName.equals(loadingFileName))
                {
                    return;
                }

                // A missing file on a normal load reaches the app as the bare ERROR broadcast with
                // an empty FILE.
                broadcastError();
                loadingFileName = "";
            }

            if ("com.mivorio.dev794332.app980307.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev794332.app980307.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev794332.app980307.extra.MERGE_AND_DELETE", false)) {
                    // Errors from merge loads are dropped without flagging the file, so a later
                    // loadAndMerge may try it again.
                    return;
                }

                if (fileName == null || !fileName.equals(loadingFileName))
                {
                    return;
                }

                broadcastError();
                loadingFileName = "";
            }
        }
    }

    private AudioCacheControl.OnCacheStatusListener statusListener;

    /**
     * Attached to every map that becomes current. Each state change stamps lastChangeTime, which
     * is what makes saveIfChanged and ONLY_IF_CHANGED saves write the map. The change is then
     * broadcast, and passed on to statusListener when that field is set.
     */
    private AudioCacheControl.OnCacheStatusListener cacheStatusListener = new AudioCacheControl.OnCacheStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheItemState state) {

            lastChangeTime = System.currentTimeMillis();
            // Notify activity(s) that the status of the cache has changed
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev794332.app980307.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, for example "READY", with the URL in FILE.
            intent.putExtra("com.mivorio.dev794332.app980307.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev794332.app980307.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(uri, state);
            }
        }
    };

    /*
     * Used to show the download progress notification.
     */
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clients that bind again after every client has unbound are delivered through onRebind
        // instead of onBind.
        return true; // true means onRebind will be called when clients bind again.
    }

    static int getMaxCacheSize()
    {
        // Static so that the field initializer can call it before onCreate. The value is passed to
        // each AudioCacheMap the service creates.
        return 1024;
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // Notify activity(s) that the file has finished downloading.
        Intent intent = new Intent();
        // Used both for the downloader's direct results and for downloads the updater recorded in
        // another cache file.
        intent.setAction("com.mivorio.dev794332.app980307.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app980307.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        // Notify activity(s) that the file is already in the cache
        Intent intent = new Intent();
        // Sent instead of starting a download when the existing file is found on disk.
        intent.setAction("com.mivorio.dev794332.app980307.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app980307.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        // Sent after a plain load of the current file and after a merge load changes the map.
        intent.setAction("com.mivorio.dev794332.app980307.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app980307.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app980307.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app980307.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        // Notify activity(s) that the cached file has been deleted.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app980307.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app980307.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app980307.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app980307.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The bare error form sends an empty FILE and no ERROR_MESSAGE. Receivers tell it apart
        // from broadcastErrorMessage only by these extras, since both use the same action.
        intent.putExtra("com.mivorio.dev794332.app980307.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app980307.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app980307.extra.ERROR_MESSAGE", message);
        // Carries the URL in FILE, the same extra STATUS_CHANGE uses for its URL.
        intent.putExtra("com.mivorio.dev794332.app980307.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate and never cleared. All broadcasts stay inside the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null before onCreate registers it and after onDestroy unregisters it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
}
