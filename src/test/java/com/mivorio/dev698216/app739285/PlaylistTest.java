/*
 * Checks the playlist model against Robolectric's application context. A saved PlaylistFile is
 * loaded back and compared field by field. A PlaylistBuilder expands a podcast track into the
 * episodes of an RSS feed served on the loopback address by the JDK's HttpServer, and a failed or
 * cancelled fetch makes build return null. Next and previous are traced across repeat modes,
 * advance reasons and shuffle. Every server that serve starts is kept in servers and stopped after
 * each test, once the shared release latch is opened.
 */
package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist model: its file, the expansion of podcast tracks (fetched from a loopback server)
 * and the way a player moves through it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Three items: the first and third carry an enclosure and the middle one has none. The
     * expansion test therefore expects two episodes, and it expects the third item's own
     * itunes:author to replace the channel's.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Show</title><itunes:author>Ann</itunes:author>"
            + "<item><title>One</title><description>First</description><enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><itunes:author>Bob</itunes:author><enclosure url=\"http://h/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by serve and emptied only by stopServers, so each test's servers last until that test
     * ends.
     */
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    /**
     * One count that is shared by every handler serve creates with a latch; each such handler
     * waits on it for at most 10 seconds before sending its body.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void stopServers()
    {
        // Opened before the servers stop, so a handler still holding its body back returns at once
        // instead of waiting out its 10-second limit.
        release.countDown();
        for (HttpServer server : servers)
        {
            // A delay of 0 closes the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void savedFileReadsBackTheSamePlaylist() throws Exception
    {
        AudioItem episode = new AudioItem("http://h/1.mp3", "One", "First", AudioItem.TrackType.URL);
        episode.artist = "Ann";
        episode.album = "Show";
        // One track of each type, with a null description on the asset and a null title on the
        // stream, so nulls must survive the round trip as well.
        Playlist playlist = new Playlist("list-1", "Tones", new ArrayList<AudioItem>(Arrays.asList(
                new AudioItem("a.wav", "A", null, AudioItem.TrackType.ASSET), episode,
                new AudioItem("http://h/live", null, "Live", AudioItem.TrackType.STREAM))));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A non-zero index, so the saved current position is not just the default of 0.
        playlist.setCurrentIndex(2);
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile(playlist);
        saved.save(context, "list.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "list.json");
        Playlist loaded = file.readPlaylist(context);

        // The timestamp written on save must be read back unchanged.
        assertEquals(saved.timestamp, file.timestamp);
        assertTrue(loaded.matches(playlist));
        assertEquals("Tones", loaded.name);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        for (int i = 0; i < playlist.size(); i++)
        {
            AudioItem expected = playlist.getItem(i);
            AudioItem actual = loaded.getItem(i);
            // Arrays.asList equality compares element by element and treats two nulls as equal, so
            // the null fields above pass.
            assertEquals(Arrays.asList(expected.uri, expected.title, expected.description, expected.type, expected.artist, expected.album),
                    Arrays.asList(actual.uri, actual.title, actual.description, actual.type, actual.artist, actual.album));
        }
    }

    @Test
    public void expandingPutsTheFeedEpisodesInPlaceOfThePodcastTrack() throws Exception
    {
        // No latch, so the body is sent straight away and build does not block.
        String feed = serve(200, FEED, null);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list-1", "Tones");
        builder.author = "Template author";
        // The four arrays run in parallel: URIs, titles, descriptions and type names, one entry
        // per track.
        Playlist playlist = builder.addTracks(new String[] {"a.wav", feed}, new String[] {"A", "Feed"},
                new String[] {"", ""}, new String[] {"asset", "podcast"}).build();

        assertEquals("list-1", playlist.id);
        assertEquals("Template author", playlist.author);
        // The podcast track at index 1 is replaced by the feed's two episodes in feed order, and
        // the item without an enclosure is dropped.
        assertEquals(Arrays.asList("a.wav", "http://h/1.mp3", "http://h/2.mp3"), uris(playlist));
        AudioItem one = playlist.getItem(1);
        // Title and description come from the item, while artist and album come from the channel's
        // author and title.
        assertEquals(Arrays.asList("One", "First", "Ann", "Show"), Arrays.asList(one.title, one.description, one.artist, one.album));
        assertEquals("Bob", playlist.getItem(2).artist);
        assertTrue(one.isDownloadable());
        assertFalse(builder.isRunning());
    }

    @Test
    public void failedOrCancelledFetchBuildsNothing() throws Exception
    {
        // One array of empty strings serves as both titles and descriptions.
        String[] texts = {""};
        String[] types = {"podcast"};
        // A 404 is sent with no body, and build returns null for it.
        assertNull(new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {serve(404, "", null)}, texts, texts, types).build());

        CountDownLatch requested = new CountDownLatch(1);
        // This server flushes its headers, counts requested down and then holds the body until
        // release opens.
        String feed = serve(200, FEED, requested);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {feed}, texts, texts, types);
        assertTrue(builder.isPending());
        // Seeded with a non-null playlist, so the null assertion below shows that build really
        // returned null.
        final Playlist[] built = {new Playlist("other", null, new ArrayList<AudioItem>())};
        // Run on its own thread because build blocks while the feed body is held back.
        Thread thread = new Thread(() -> built[0] = builder.build());
        thread.start();
        // Once this latch opens, the builder has its response headers and is waiting on the body.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        assertTrue(builder.isRunning());
        // The JDK's disconnect waits for the read in progress, so the cancel runs on its own
        // thread, and the server sends the feed once the builder is marked cancelled.
        new Thread(builder::cancel).start();
        // Spinning until the flag is set keeps the body back until the cancel is recorded.
        while (!builder.isCancelled())
        {
            Thread.yield();
        }
        release.countDown();
        // The five-second limit stops a hung build from stalling the test run.
        thread.join(5000);
        assertTrue(builder.isCancelled());
        assertNull(built[0]);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndTheReason()
    {
        Playlist playlist = new Playlist("id", null, new ArrayList<AudioItem>(Arrays.asList(
                new AudioItem("a", null, null, AudioItem.TrackType.ASSET), new AudioItem("b", null, null, AudioItem.TrackType.ASSET),
                new AudioItem("c", null, null, AudioItem.TrackType.ASSET))));
        assertEquals(0, playlist.getCurrentIndex());
        // From index 0, previous wraps round to 2. From there, a completed track under the default
        // repeat mode yields -1, while a manual skip wraps to 0.
        assertEquals(2, playlist.previous());
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a completed track replays the same index, but a manual skip still moves
        // on to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, completing the last track (index 2) starts over at 0.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));

        // Shuffled, every track comes once before the list starts over.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> played = new ArrayList<Integer>();
        for (int i = 0; i < 3; i++)
        {
            played.add(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        // Only the set of indices is checked, because the shuffled order varies.
        assertTrue(played.containsAll(Arrays.asList(0, 1, 2)));
    }

    /**
     * Serves one body at a loopback address; when a latch is given, counts it down and holds the
     * body back until the test releases it.
     */
    private String serve(final int code, final String body, final CountDownLatch requested) throws Exception
    {
        // Port 0 takes any free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servers.add(server);
        server.createContext("/", exchange ->
        {
            byte[] bytes = body.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body; 0 means a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(code, code == 404 ? -1 : 0);
            if (requested != null)
            {
                // Flushing sends the headers before the wait, so the client is already reading the
                // body when requested opens.
                exchange.getResponseBody().flush();
                requested.countDown();
                try
                {
                    release.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException ignored)
                {
                }
            }
            if (code != 404)
            {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        // The context "/" matches any path, so the /feed.xml path only gives the URL a file-like
        // ending.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/feed.xml";
    }

    private static List<String> uris(Playlist playlist)
    {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++)
        {
            uris.add(playlist.getItem(i).uri);
        }
        return uris;
    }
}
