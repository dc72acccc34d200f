/*
 * Drives the "Track info" scenarios against a real HTTP server on a free loopback port, with three
 * paths: a status page, an ICY stream and a plain file. setUp binds the services, starts
 * Audio258180 and loads a four-item playlist. Tests then pick rows by position in that order: 0
 * missing asset, 1 live stream, 2 self-describing URL, 3 shipped asset. Volatile fields let a test
 * change the page, the HTTP code or a gate before the request arrives, while the server thread
 * records hits and the User-Agent. Because loaders finish off the main thread, await polls while
 * idling the main looper. The last tests call DataLoader and UrlInfoTask directly, with listeners
 * that collect their callbacks into a list.
 */
package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The "Track info" entry of a row's context menu on Audio258180: an asset's tags, a live stream's
 * station status page and what a stream tells of itself, each served to the screen the way the
 * app meets them (tags through the MediaMetadataRetriever shadow, web pages from a loopback server).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Expected dialog texts are joined with the platform line separator, as in "Radio" + NL + NL +
     * "Ann - Song, live & loud".
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * new char[120] is 120 NUL characters; each is replaced by the phrase plus NL, giving 120
     * lines, enough text for the rotation test to scroll the dialog 120 pixels down.
     */
    private static final String LONG_TEXT = new String(new char[120]).replace("\0", "A 440 Hz tone" + NL);

    private HttpServer server;
    private String base;
    /**
     * Incremented on the server's handler thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger statusHits = new AtomicInteger();
    /**
     * The live-stream test expects station(1, 12, 9, 30, 100, 128) from this page, so the fields
     * read as current 12, online 1, peak 30, max 100, unique 9, bitrate 128, then the title with
     * &amp; shown as &.
     */
    private volatile String statusPage = "<html><body>12,1,30,100,9,128,Ann - Song, live &amp; loud</body></html>";
    /**
     * Volatile because the test thread writes it and the server thread reads it.
     */
    private volatile int statusCode = 200;
    private volatile String userAgent;
    /**
     * While set and not yet counted down, the status handler holds its reply for up to 5 seconds.
     */
    private volatile CountDownLatch statusGate;

    private List<ServiceController<? extends Service>> services;
    private ActivityController<Audio258180> controller;
    private Audio258180 activity;
    private Playlist playlist;

    /**
     * Serves the pages, then starts the screen and hands it a playlist the way its PlaylistManager
     * does: an asset that is not there, a live stream, a stream that tells of itself and the
     * shipped playlist's first asset.
     */
    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Serves the status page that the live row's URL base + "/live" leads to, counted in
        // statusHits.
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            try
            {
                if (statusGate != null)
                {
                    // The await result is ignored, so a gate that is never opened delays the reply
                    // by 5 seconds instead of blocking the server.
                    statusGate.await(5, TimeUnit.SECONDS);
                }
            }
            catch (InterruptedException ignored)
            {
            }
            // Counted after the gate, so a request still held there does not yet show in
            // statusHits.
            statusHits.incrementAndGet();
            reply(exchange, statusCode, statusPage.getBytes("UTF-8"));
        });
        // An Icecast-like stream: metadata every 16 bytes of audio, when the client asks for it.
        server.createContext("/radio", exchange -> {
            // Sent whether or not metadata is asked for, which is where the expected bitrate of
            // 128 comes from.
            exchange.getResponseHeaders().add("icy-br", "128,128");
            // 16 audio bytes, one length byte, a 32-byte metadata block and 64 more audio bytes:
            // 113 bytes in all.
            byte[] body = new byte[16 + 1 + 32 + 64];
            if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData")))
            {
                exchange.getResponseHeaders().add("icy-metaint", "16");
                // The ICY length byte counts 16-byte units, so 2 announces a 32-byte block at
                // offsets 17 to 48; the 25-byte StreamTitle string fills it and the rest stays
                // zero padding.
                body[16] = 2;
                byte[] meta = "StreamTitle='Ann - Song';".getBytes("UTF-8");
                System.arraycopy(meta, 0, body, 17, meta.length);
            }
            reply(exchange, 200, body);
        });
        // No ICY headers, so the streamThatTellsNothing test expects UrlInfoTask to give
        // LoadResult.empty().
        server.createContext("/song.mp3", exchange -> reply(exchange, 200, new byte[256]));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Bound before the activity is set up, so the screen's bindService calls find the binders.
        services = TestHost.bindServices();
        controller = Robolectric.buildActivity(Audio258180.class).setup();
        activity = controller.get();
        // The four arrays are parallel (uri, title, description, type); index 0's missing.wav is
        // not an asset, and index 3 is the first shipped track file with LONG_TEXT as its
        // description.
        playlist = new Playlist.PlaylistBuilder("Audio258180/playlist_0", "Test")
                .addTracks(new String[] {"missing.wav", base + "/live", base + "/radio", activity.getResources().getStringArray(R.array.Audio258180_track_files)[0]},
                        new String[] {"Lost", "Radio", "Icy", "Tone A"},
                        new String[] {"", "", "", LONG_TEXT},
                        new String[] {"asset", "stream", "url", "asset"})
                .build();
        TestHost.loadPlaylist(playlist);
    }

    @After
    public void tearDown()
    {
        TestHost.close(controller, services);
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException
    {
        // The body's length is sent as Content-Length; with HttpServer a length of 0 would instead
        // mean chunked encoding.
        exchange.sendResponseHeaders(code, body.length);
        // Closing the response body stream is what ends the exchange.
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /**
     * Long-presses the row and picks "Track info" in its context menu.
     */
    private void chooseTrackInfo(int position)
    {
        TestHost.choose(TestHost.contextMenu(activity, position), R.string.audio_context_menu_track_info);
    }

    /**
     * Picks "Track info" for the row and waits for the dialog that shows it.
     */
    private Dialog trackInfo(int position) throws InterruptedException
    {
        chooseTrackInfo(position);
        return awaitInfoDialog();
    }

    /**
     * Shows a stream row's track info and checks its title and station rows (null when hidden).
     */
    private Dialog assertStreamInfo(int position, String title, String station) throws InterruptedException
    {
        Dialog info = trackInfo(position);
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(station, text(info, R.id.shoutcast_text));
        return info;
    }

    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Up to 1000 rounds of 5 ms, about 5 seconds, idling the main looper each round so results
        // posted back from worker threads are delivered; the final assert fails the test on
        // timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Dialog awaitInfoDialog() throws InterruptedException
    {
        // title_text is checked too, because the latest dialog may still be the progress dialog,
        // which shows but has no such view.
        await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden row maps to null, so tests can assert hidden and shown rows in one
        // assertEquals.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String station(int online, int current, int unique, int peak, int max, int bitrate)
    {
        // Five lines joined with NL; any nonzero online value selects the online string, and 0
        // selects offline.
        return activity.getString(online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL
                + activity.getString(R.string.metadata_current_listeners, current, unique) + NL
                + activity.getString(R.string.metadata_peak_listeners, peak) + NL
                + activity.getString(R.string.metadata_max_listeners, max) + NL
                + activity.getString(R.string.metadata_bitrate, bitrate);
    }

    /**
     * Gives the asset the row names its tags.
     */
    private void registerTags() throws IOException
    {
        // Item 3's uri is the asset name; openFd gives a descriptor with the asset's start offset
        // and length.
        AssetFileDescriptor asset = activity.getAssets().openFd(playlist.getItem(3).uri);
        // Keys every descriptor as "asset@" plus its offset, so the DataSource built here matches
        // one built from another descriptor for the same asset, and the tags reach the app's
        // retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // No album tag is registered, which is why the asset test expects the album row hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptyRows() throws Exception
    {
        registerTags();
        Dialog info = trackInfo(3);
        // Searched among every dialog shown, since the latest one is now the info dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(LONG_TEXT, text(info, R.id.description_text));
        // No album tag and no station: both rows are hidden with their headings.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(null, text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void liveStreamShowsStationStatusAndSeenPageIsNotFetchedAgain() throws Exception
    {
        // The title line, a blank line, then the page's stream title; the station rows come from
        // the page's numbers.
        Dialog info = assertStreamInfo(1, "Radio" + NL + NL + "Ann - Song, live & loud", station(1, 12, 9, 30, 100, 128));
        assertEquals(null, text(info, R.id.artist_text));
        // The page sits at the root of the stream's server and is asked for as a browser.
        assertEquals(1, statusHits.get());
        assertTrue(userAgent.startsWith("Mozilla"));

        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first dialog is dismissed with its positive button before the same row is chosen
        // again.
        chooseTrackInfo(1);
        // Robolectric's showDialog prepares a dialog only when it creates it, so the second
        // showing is checked on the texts that fill it.
        assertTrue(activity.showingTrackInfo);
        assertEquals("Radio", activity.trackInfoTitle);
        // An empty station text together with statusHits staying at 1 shows that the page was not
        // requested a second time.
        assertEquals("", activity.trackInfoShoutcast);
        assertEquals(1, statusHits.get());
    }

    @Test
    public void failedStatusFetchStillShowsTheTitle() throws Exception
    {
        // A 500 from the status page still shows the title alone, with the station row hidden.
        statusCode = 500;
        assertStreamInfo(1, "Radio", null);
    }

    @Test
    public void urlItemShowsWhatTheStreamTellsOfItself() throws Exception
    {
        // The /radio stream gives only a title and icy-br, so the station shows online, zero
        // listeners and bitrate 128.
        assertStreamInfo(2, "Icy" + NL + NL + "Ann - Song", station(1, 0, 0, 0, 0, 128));
    }

    @Test
    public void assetThatCannotBeOpenedClosesProgressWithToast() throws Exception
    {
        // Row 0's asset missing.wav cannot be opened.
        chooseTrackInfo(0);
        // Robolectric's removeDialog only forgets the dialog, so that is what is checked.
        assertEquals(null, shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.error_unable_to_get_track_info, "Lost"), ShadowToast.getTextOfLatestToast());
        assertEquals(null, activity.pendingItem);
    }

    @Test
    public void cancellingProgressCancelsTheLoader() throws Exception
    {
        // Holds the status page reply so the loader is still running when the progress dialog is
        // cancelled.
        statusGate = new CountDownLatch(1);
        chooseTrackInfo(1);
        // Kept in a local so the same task can be checked after the cancel.
        AsyncTask<?, ?, ?> loader = (AsyncTask<?, ?, ?>) activity.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(loader.isCancelled());
        assertEquals(null, activity.pendingItem);

        // Releases the held reply so the cancelled task can finish; the checks below show its late
        // result opens no info dialog.
        statusGate.countDown();
        await(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
        // The latest dialog is still the cancelled progress dialog, not a new info dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void rotationKeepsTheDialogTextsAndScrollPosition() throws Exception
    {
        registerTags();
        ScrollView scroll = (ScrollView) trackInfo(3).findViewById(R.id.scrollview);
        // 120 pixels down into LONG_TEXT's 120 lines.
        scroll.scrollTo(0, 120);
        assertEquals(120, scroll.getScrollY());

        // Recreating the activity stands in for a rotation; the dialog, its texts and its scroll
        // offset must come back.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        assertEquals(120, info.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void rotationWhileAnAssetLoadsAndThePlaylistIsNotBackYetStillShowsItsInfo() throws Exception
    {
        registerTags();
        // The loaders wait while the screen is made anew. Its playlist manager is still loading,
        // so it has no playlist yet when the system puts the progress dialog back and has it
        // prepared.
        List<Runnable> loaders = new ArrayList<>();
        // Queues each loader instead of running it, so loading cannot finish before the screen is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(loaders::add);
        chooseTrackInfo(3);
        // commit writes synchronously, so the recreated screen reads LOADING.
        activity.getSharedPreferences("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        // After recreate, the controller holds the new activity instance.
        activity = controller.get();
        // Stands in for the system putting the progress dialog back.
        activity.showDialog(3);
        // Runs the held loaders only now, on the test thread, after the new screen exists.
        loaders.forEach(Runnable::run);
        Dialog info = awaitInfoDialog();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
    }

    @Test
    public void otherScreensHelpersWorkOnThisScreen() throws Exception
    {
        AudioItem radio = playlist.getItem(1);
        // Another screen's helper, given this activity and the live-stream item.
        new Audio274940ShowTrackInfo(activity, radio).run();
        Dialog info = awaitInfoDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        // With an empty description, this helper shows the item's uri in the description row.
        assertEquals(radio.uri, text(info, R.id.description_text));

        new Audio270514ShowError(activity).run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the page and code, then runs DataLoader on a stream URL; it returns "error" or, after a
     * load, the LoadResult.
     */
    private Object loadStatus(String page, int code) throws InterruptedException
    {
        statusPage = page;
        statusCode = code;
        final List<Object> got = new ArrayList<>();
        new DataLoader(new DataLoaderListener()
        {
            @Override
            public void onDataLoaded(String html, LoadResult result)
            {
                got.add(html);
                got.add(result);
            }

            @Override
            public void onDataLoadError()
            {
                got.add("error");
            }
        }).execute(base + "/live;stream.mp3");
        await(() -> !got.isEmpty());
        // onDataLoaded adds the html and then the result, so the last entry is the LoadResult
        // either way.
        return got.get(got.size() - 1);
    }

    @Test
    public void statusPageThatIsMissingOrMalformedIsAnError() throws Exception
    {
        // Only six fields and no title: an error.
        assertEquals("error", loadStatus("<html><body>12,1,30,100,9,128</body></html>", 200));
        // A non-numeric field ("n/a") is an error even when a title is present.
        assertEquals("error", loadStatus("<html><body>12,1,n/a,100,9,128,Song</body></html>", 200));
        assertEquals("error", loadStatus("Not found", 404));
        // A bare body without HTML tags is accepted; its seven fields end in an empty title.
        LoadResult offline = (LoadResult) loadStatus("0,0,3,50,0,64,", 200);
        assertEquals(0, offline.online);
        assertEquals("", offline.getStreamTitle());
    }

    private Object loadStreamInfo(String url) throws InterruptedException
    {
        final List<Object> got = new ArrayList<>();
        new UrlInfoTask(new MetadataLoaderListener()
        {
            @Override
            public void onMetadataLoaded(LoadResult result)
            {
                got.add(result);
            }

            @Override
            public void onMetadataLoadError()
            {
                got.add("error");
            }
        }).execute(url);
        await(() -> !got.isEmpty());
        // Each callback adds exactly one entry, so the first is the answer.
        return got.get(0);
    }

    @Test
    public void streamThatTellsNothingOrCannotBeReached() throws Exception
    {
        // A stream without ICY headers yields the shared empty instance itself, not just an equal
        // one.
        assertSame(LoadResult.empty(), loadStreamInfo(base + "/song.mp3"));
        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there when the task
        // connects.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            closedPort = socket.getLocalPort();
        }
        assertEquals("error", loadStreamInfo("http://127.0.0.1:" + closedPort + "/radio"));
    }
}
