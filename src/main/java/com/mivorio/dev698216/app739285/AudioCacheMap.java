package com.mivorio.dev698216.app739285;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.mivorio.dev698216.app739285.CacheItem.CacheItemKind;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache state of the tracks, keyed by track URI. Entries are kept in order of last use; when
 * a new entry would exceed the capacity, the least recently used unpinned entry is dropped and
 * its cached file, if there is one, is deleted and reported to the deleteListener.
 * The methods are synchronized because the loader, saver and updater services use maps on their
 * worker threads.
 */
public class AudioCacheMap
{
    /**
     * A map with no room for entries, standing for "no map".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called for each cached file the map deletes when it drops an entry.
     */
    public interface DeleteListener
    {
        void onDelete(String key, String path, boolean deleted);
    }

    DeleteListener deleteListener;
    /**
     * Told of every change of an entry's status, outside the map's lock.
     */
    CacheCallbacks.CacheLoadListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache files live in this app's folder on external storage, which needs no storage
     * permission.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    /**
     * A key with no '/' is taken as a cache file name already, so getPath accepts a CacheItem's
     * fileName as well as its key. A URI gives its hash and its last path segment, for example
     * "http://host/a/song.mp3?x=1" gives "1a2b3c4d_song.mp3".
     */
    static String fileNameFor(String key)
    {
        if (key.indexOf('/') < 0)
        {
            return key;
        }
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null)
        {
            name = "";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x_%s", key.hashCode(), name);
    }

    public String getPath(String key)
    {
        return new File(getDirectory(), fileNameFor(key)).getAbsolutePath();
    }

    public String getTempPath(String key)
    {
        return getPath(key) + ".tmp";
    }

    public String getUri(String key)
    {
        return Uri.fromFile(new File(getPath(key))).toString();
    }

    public synchronized boolean hasEntry(String key)
    {
        return entries.containsKey(key);
    }

    /**
     * A copy of the key's entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = entries.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItemKind getStatus(String key)
    {
        CacheItem item = entries.get(key);
        return item != null ? item.status : CacheItemKind.NONE;
    }

    /**
     * An entry is cached when its file is kept (pinned) or has been downloaded.
     */
    public synchronized boolean isCached(String key)
    {
        CacheItem item = entries.get(key);
        return item != null && (item.pinned || item.status == CacheItemKind.DOWNLOADED);
    }

    public void setStatus(String key, CacheItemKind status)
    {
        CacheItemKind old;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            old = item.status;
            item.status = status;
        }
        notifyStatus(key, old, status);
    }

    public void setSizeAndStatus(String key, int size, CacheItemKind status)
    {
        CacheItemKind old;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            old = item.status;
            item.size = size;
            item.status = status;
        }
        notifyStatus(key, old, status);
    }

    public synchronized void setSize(String key, int size)
    {
        obtain(key).size = size;
    }

    public synchronized void setPinned(String key, boolean pinned)
    {
        obtain(key).pinned = pinned;
    }

    /**
     * The temporary path follows from the key (getTempPath), so the map keeps nothing for it.
     */
    public void setTempPath(String key, String path)
    {
    }

    /**
     * Copies every entry of the other map into this one; an entry of the other map replaces this
     * map's entry for the same key, as the other map holds the newer state.
     */
    public void merge(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> copies = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet())
            {
                copies.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : copies)
            {
                entries.put(entry.getKey(), entry.getValue());
                trim();
            }
        }
    }

    /**
     * Writes the entries to the app's private file of that name, least recently used first, so
     * that readFile restores their order.
     */
    synchronized void writeFile(Context context, String filename) throws IOException
    {
        DataOutputStream data = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try
        {
            data.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet())
            {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.fileName);
                data.writeBoolean(item.pinned);
                data.writeUTF(item.status.name());
                data.writeInt(item.size);
            }
        }
        finally
        {
            data.close();
        }
    }

    /**
     * Reads the entries of the app's private file of that name into this map; a missing file
     * throws FileNotFoundException.
     */
    synchronized void readFile(Context context, String filename) throws IOException
    {
        DataInputStream data = new DataInputStream(context.openFileInput(filename));
        try
        {
            int count = data.readInt();
            for (int i = 0; i < count; ++i)
            {
                String key = data.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = data.readUTF();
                item.pinned = data.readBoolean();
                item.status = CacheItemKind.valueOf(data.readUTF());
                item.size = data.readInt();
                entries.put(key, item);
                trim();
            }
        }
        finally
        {
            data.close();
        }
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = entries.get(key);
        if (item == null)
        {
            item = new CacheItem();
            item.fileName = fileNameFor(key);
            entries.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops least recently used unpinned entries while there are more than capacity. The newest
     * entry, the one being set, is never dropped.
     */
    private void trim()
    {
        Iterator<Map.Entry<String, CacheItem>> iterator = entries.entrySet().iterator();
        int excess = entries.size() - capacity;
        while (excess > 0 && iterator.hasNext())
        {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned && iterator.hasNext())
            {
                iterator.remove();
                --excess;
                File file = new File(getPath(entry.getValue().fileName));
                if (file.exists())
                {
                    boolean deleted = file.delete();
                    if (deleteListener != null)
                    {
                        deleteListener.onDelete(entry.getKey(), file.getAbsolutePath(), deleted);
                    }
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItemKind old, CacheItemKind status)
    {
        CacheCallbacks.CacheLoadListener listener = statusListener;
        if (old != status && listener != null)
        {
            listener.onLoaded(key, status);
        }
    }
}
