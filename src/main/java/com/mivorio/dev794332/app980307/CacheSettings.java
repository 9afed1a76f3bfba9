/*
 * Static holder of the cache settings. init reads the two flags from private preferences and sets
 * the cache directory to audio under the app's files dir; the getters then return these values
 * from any thread.
 */
package com.mivorio.dev794332.app980307;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The download cache settings, read from the "CacheSettings" preferences by init, which
 * AudioCacheService calls first when it is created.
 */
public final class CacheSettings
{
    /**
     * Volatile so values written by init are seen on other threads; before init the defaults are
     * cache on, auto-download off and an empty directory.
     */
    private static volatile boolean cacheEnabled = true;
    private static volatile boolean autoDownloadEnabled;
    private static volatile String cacheDirectory = "";

    private CacheSettings()
    {
    }

    static void init(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("CacheSettings", Context.MODE_PRIVATE);
        cacheEnabled = settings.getBoolean("cache_enabled", true);
        autoDownloadEnabled = settings.getBoolean("auto_download", false);
        cacheDirectory = new File(context.getFilesDir(), "audio").getAbsolutePath();
    }

    public static boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled()
    {
        return autoDownloadEnabled;
    }

    static String getCacheDirectory()
    {
        return cacheDirectory;
    }
}
