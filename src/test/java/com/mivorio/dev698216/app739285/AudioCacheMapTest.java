/*
 * Unit tests of AudioCacheMap on its own, with no service: status changes and what counts as
 * cached, merging one map into another, the paths made for a key, and eviction above capacity.
 * Each test builds its own map from a capacity and an optional delete listener (null where none is
 * needed), and some also set a status listener.
 */
package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev698216.app739285.CacheItem.CacheItemKind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of AudioCacheMap: status, pin, merge, paths and eviction.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    /**
     * The key has both a path and a query; the path test expects the file name to end in
     * "_song.mp3" and to differ from the one for /b/song.mp3.
     */
    private static final String SONG = "http://127.0.0.1/a/song.mp3?x=1";

    @Test
    public void statusChangesAreReportedOnceAndCachedMeansPinnedOrDownloaded()
    {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (key, kind) -> changes.add(key + "=" + kind);
        assertEquals(CacheItemKind.NONE, map.getStatus(SONG));
        assertFalse(map.hasEntry(SONG));

        // Setting QUEUED again along with a size is not a change, so only QUEUED and DOWNLOADED
        // are reported: 2 changes.
        map.setStatus(SONG, CacheItemKind.QUEUED);
        map.setSizeAndStatus(SONG, 5, CacheItemKind.QUEUED);
        map.setStatus(SONG, CacheItemKind.DOWNLOADED);
        assertEquals(2, changes.size());
        assertEquals(SONG + "=DOWNLOADED", changes.get(1));
        assertEquals(5, map.getItem(SONG).size);
        assertTrue(map.isCached(SONG));

        // READY alone is not cached; pinning it makes it cached.
        map.setStatus(SONG, CacheItemKind.READY);
        assertFalse(map.isCached(SONG));
        map.setPinned(SONG, true);
        assertTrue(map.isCached(SONG));
    }

    @Test
    public void mergeTakesTheOtherMapsEntries()
    {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setStatus("http://h/1.mp3", CacheItemKind.DOWNLOADED);
        loaded.setStatus("http://h/2.mp3", CacheItemKind.QUEUED);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setStatus("http://h/2.mp3", CacheItemKind.ERROR);
        current.setPinned("http://h/3.mp3", true);

        // For a key in both maps, current's entry wins: 2.mp3 goes from QUEUED to ERROR. 1.mp3 is
        // kept and the pinned 3.mp3 is added.
        loaded.merge(current);
        assertEquals(CacheItemKind.DOWNLOADED, loaded.getStatus("http://h/1.mp3"));
        assertEquals(CacheItemKind.ERROR, loaded.getStatus("http://h/2.mp3"));
        assertTrue(loaded.getItem("http://h/3.mp3").pinned);
    }

    @Test
    public void pathsNameOneFileInTheCacheDirectoryForKeyAndFileName()
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(SONG, CacheItemKind.QUEUED);
        String path = map.getPath(SONG);
        assertEquals(new File(map.getDirectory(), map.getItem(SONG).fileName).getAbsolutePath(), path);
        assertTrue(path.endsWith("_song.mp3"));
        // The path can also be looked up by the entry's file name.
        assertEquals(path, map.getPath(map.getItem(SONG).fileName));
        assertFalse(path.equals(map.getPath("http://127.0.0.1/b/song.mp3")));
        assertEquals(path + ".tmp", map.getTempPath(SONG));
        assertEquals("file://" + path, map.getUri(SONG));
    }

    @Test
    public void overCapacityTheOldestUnpinnedEntryGoesWithItsFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each deleted key with its result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        map.setPinned("http://h/pinned.mp3", true);
        map.setStatus("http://h/old.mp3", CacheItemKind.READY);
        File file = new File(map.getPath("http://h/old.mp3"));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());

        // A third entry goes over 2, so old.mp3 is evicted as the oldest unpinned entry, and its
        // file goes with it. pinned.mp3 stays even though it is older.
        map.setStatus("http://h/new.mp3", CacheItemKind.QUEUED);
        assertFalse(map.hasEntry("http://h/old.mp3"));
        assertFalse(file.exists());
        assertEquals("[http://h/old.mp3 true]", deleted.toString());
        assertTrue(map.hasEntry("http://h/pinned.mp3") && map.hasEntry("http://h/new.mp3"));
    }
}
