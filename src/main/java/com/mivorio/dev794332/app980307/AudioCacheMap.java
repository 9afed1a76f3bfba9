/*
 * Holds one CacheItem per track URI in an access-ordered LinkedHashMap. The setters create a
 * missing entry, change it and tell the status listener. Evictions hand the evicted file to
 * FileDeleteTask and report to the delete listener. All access to the entries synchronizes on the
 * map. load and save share one record layout: a count, then for each entry the URI, file name,
 * state name, pinned flag and progress.
 */
package com.mivorio.dev794332.app980307;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries, keyed by track URI, least recently used first. Past the capacity the least
 * recently used entry is dropped and its file deleted. Saved to and loaded from a file in the
 * app's files directory.
 */
public class AudioCacheMap
{
    public interface CacheDeleteListener
    {
        void onFileDeleted(String url, String filePath, boolean success);
    }

    /**
     * Capacity 0 makes every put evict the new entry at once, so this map never keeps one and
     * getItem always returns CacheItem.empty().
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Both listeners may be null; each use copies the field to a local first so the null check and
     * the call see the same value.
     */
    AudioCacheControl.OnCacheStatusListener statusListener;
    CacheDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap()
    {
        this(AudioCacheService.getMaxCacheSize(), null);
    }

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument true gives access order: every get or put moves the key to the end,
        // so iteration runs from least to most recently used. containsKey does not count as an
        // access.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Checked after each insertion. Example: with capacity 2 and entries A and B,
                // adding C makes the size 3, which is more than 2, so A, the least recently used,
                // is removed and its file deleted.
                if (size() <= AudioCacheMap.this.capacity)
                {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().fileName);
                return true;
            }
        };
    }

    private void deleteFile(final String uri, String fileName)
    {
        if (fileName.length() > 0)
        {
            final String path = new File(getDirectory(), fileName).getAbsolutePath();
            // The deletion runs in FileDeleteTask, and the listener is looked up when it
            // completes, not when the entry is evicted.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onComplete(boolean success)
                {
                    CacheDeleteListener listener = deleteListener;
                    if (listener != null)
                    {
                        listener.onFileDeleted(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Creating the missing entry here lets every setter work on an unknown URI; the put may evict
     * the least recently used entry.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item)
    {
        // This runs inside the synchronized setters, so the listener is called while this map's
        // lock is held.
        AudioCacheControl.OnCacheStatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(uri, item.state);
        }
    }

    public synchronized boolean hasEntry(String uri)
    {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // A missing URI gets CacheItem.empty() rather than null, so getState, isDownloaded and
        // getFileName need no null checks; nothing is added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemState getState(String uri)
    {
        return getItem(uri).state;
    }

    public synchronized void setState(String uri, CacheItem.CacheItemState state)
    {
        CacheItem item = item(uri);
        item.state = state;
        changed(uri, item);
    }

    public synchronized void setProgressAndState(String uri, int progress, CacheItem.CacheItemState state)
    {
        CacheItem item = item(uri);
        item.progress = progress;
        item.state = state;
        changed(uri, item);
    }

    public synchronized void setProgress(String uri, int progress)
    {
        CacheItem item = item(uri);
        item.progress = progress;
        changed(uri, item);
    }

    public boolean isDownloaded(String uri)
    {
        return getItem(uri).pinned;
    }

    public synchronized void setPinned(String uri, boolean pinned)
    {
        CacheItem item = item(uri);
        item.pinned = pinned;
        changed(uri, item);
    }

    public String getFilePath(String uri)
    {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public synchronized void setFilePath(String uri, String path)
    {
        CacheItem item = item(uri);
        // Only the last path component is kept, so the full path is rebuilt from getDirectory()
        // each time it is read.
        item.fileName = new File(path).getName();
        changed(uri, item);
    }

    public String getFileName(String uri)
    {
        return getItem(uri).fileName;
    }

    public String getDirectory()
    {
        return CacheSettings.getCacheDirectory();
    }

    public String createFilePath(String uri)
    {
        // Prefixing the hex hash of the whole URI separates two URLs that end in the same file
        // name, unless their hashes match.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies every entry of other into this map, as the most recently used; other's entries win.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken, so the two locks are never held together.
        synchronized (other)
        {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                // A put on an existing key replaces the value and makes it most recent, and enough
                // new keys can evict this map's own older entries.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Adds the entries of the named file to this map, keeping the newest up to the capacity.
     * Throws FileNotFoundException when there is no such file.
     */
    public void load(Context context, String fileName, CancelToken cancelToken) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try
        {
            int count = in.readInt();
            for (int i = 0; i < count && !cancelToken.isCancelled(); i++)
            {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                // Every record is read to keep the stream aligned, but only the last capacity
                // records are kept. Example: count 10 and capacity 4 keep records 6 to 9, inserted
                // oldest first so their order survives.
                if (i >= count - capacity)
                {
                    synchronized (this)
                    {
                        items.put(uri, item);
                    }
                }
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Writes the entries, least recently used first.
     */
    public void save(Context context, String fileName, CancelToken cancelToken) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try
        {
            synchronized (this)
            {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                {
                    if (cancelToken.isCancelled())
                    {
                        break;
                    }
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.pinned);
                    out.writeInt(item.progress);
                }
            }
        }
        finally
        {
            out.close();
        }
    }
}
