package com.mivorio.dev698216.app739285;

/**
 * One entry of an AudioCacheMap: the cache state of one track, keyed by the track's URI.
 */
public class CacheItem
{
    /**
     * The state of a track as the list shows it: its download state and, while it is the player's
     * track, its playback state.
     */
    public enum CacheItemKind
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * The name of the cached file inside the cache directory; AudioCacheMap.getPath takes it as
     * well as the key.
     */
    public String fileName = "";
    /**
     * Set while the downloaded file is kept in the cache; the map never evicts a pinned entry.
     */
    public boolean pinned;
    public CacheItemKind status = CacheItemKind.NONE;
    public int size;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.pinned = pinned;
        item.status = status;
        item.size = size;
        return item;
    }
}
