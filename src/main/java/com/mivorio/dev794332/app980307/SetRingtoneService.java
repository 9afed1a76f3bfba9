/*
 * Runs on the IntentService worker thread. It reads an AudioItem, an optional asset folder and a
 * RingtoneManager type from the intent, then picks the public folder and media store flag for that
 * type. It copies the track into shared storage, registers it in the media store and makes it the
 * default sound. Where the copy happens depends on the Android version: before the insert on older
 * releases, and into the inserted entry on Android 10 and later. The outcome goes out as a local
 * broadcast whose action ends in RINGTONE_SET or ERROR.
 */
package com.mivorio.dev794332.app980307;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev794332.app980307.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any value other than notification or alarm also keeps
        // the ringtone folder and IS_RINGTONE.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        String typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        }
        else if (ringtoneType == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
            typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
        }

        // Stays ERROR unless the insert returns a uri and the default is set; a caught exception
        // leaves it unchanged.
        String result = "ERROR";
        try
        {
            InputStream in = openTrack(item, folder);
            // The last segment of the track uri names the file and is also used to guess the MIME
            // type.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(typeColumn, true);
            // From Android 10 the media store creates the file, in the folder given as its relative path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else
            {
                // Before Android 10 the file is written directly and its path is given in DATA;
                // copy closes both streams.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri mediaUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri from insert means no default is set.
            if (mediaUri != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    // The bytes go into the store's new entry only after the insert has created
                    // it.
                    copy(in, getContentResolver().openOutputStream(mediaUri));
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, mediaUri);
                result = "RINGTONE_SET";
            }
        }
        catch (IOException | SecurityException e)
        {
            // Only IO and permission errors are caught, and the broadcast below is still sent.
            e.printStackTrace();
        }

        // Listeners match on the action, PREFIX followed by RINGTONE_SET or ERROR.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * An asset, else the downloaded file when the cache holds it, else the track's url.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // Assets are looked up as folder/uri when a folder is given, otherwise by uri alone.
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        }
        // A downloaded copy is used in preference to fetching the url again.
        String cachedPath = AudioService.getDownloadedFilePath(item.uri);
        if (cachedPath != null)
        {
            return new FileInputStream(cachedPath);
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Closes both streams even when a read or write fails, so a stream passed in can't be used
     * afterwards.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
            in.close();
        }
    }
}
