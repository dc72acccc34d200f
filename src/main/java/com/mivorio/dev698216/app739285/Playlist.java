package com.mivorio.dev698216.app739285;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index and the shuffle and repeat modes a player
 * follows through it. A screen builds its playlist from four string arrays (files, titles,
 * descriptions, track types): at once with {@link Builder}, or, when a track is a podcast feed,
 * through its PlaylistManager, whose {@link PlaylistBuilder} fetches the feed and puts its episodes
 * in the feed's place, and whose {@link PlaylistFile} keeps the result in a file for a day.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * How a screen wants its playlist refreshed. AUTOMATIC: the screen reloads or re-expands it
     * itself once it is a day old.
     */
    public enum RefreshMode
    {
        AUTOMATIC
    }

    /**
     * Why a player moves on: MANUAL when asked to (the next button), COMPLETED when a track played
     * to its end. Only COMPLETED keeps repeating a single track and stops after the last one.
     */
    public enum AdvanceReason
    {
        MANUAL,
        COMPLETED
    }

    /**
     * Source of the shuffled orders; made by {@link #prepare()}.
     */
    private static Random random;

    /**
     * Identifies the playlist across reloads: two lists with the same id are the same playlist.
     */
    String id;
    String name;
    /**
     * Asset folder of the ASSET tracks; null or empty when the file names are asset paths.
     */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * State of the player on this list, taken over from the audio service.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // Fields a PlaylistManager copies from the template playlist into its PlaylistBuilder; the
    // expanded playlist carries them over unchanged.
    String rootPath;
    String mediaType;
    String baseUrl;
    String sortOrder;
    String filesPath;
    String descriptionsPath;
    String titlesPath;
    String trackTypesPath;
    String description;
    String artwork;
    String author;
    String category;
    String imageUrl;
    String link;
    String album;
    String genre;
    String artworkPath;
    String artist;
    int currentTrack;
    int trackPosition;
    boolean shuffle;
    boolean repeat;

    private final List<AudioItem> items;
    /**
     * Play order in SHUFFLE mode: order[k] is the index of the k-th item to play.
     */
    private final int[] order;
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; ++i)
        {
            order[i] = i;
        }
        // A list with tracks starts on its first one, so Play has a track to start.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Makes the random source for {@link #shuffle()} ready; the first call creates it.
     */
    static void prepare()
    {
        if (random == null)
        {
            random = new Random();
        }
    }

    /**
     * True if any track of the arrays is a podcast feed, which only a PlaylistManager can expand.
     *
     * @param context     Context whose resources hold the arrays.
     * @param typesResId  String array of track types.
     * @param filesResId  String array of track files; a type counts only for a track that has one.
     */
    static boolean hasExpandableTracks(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; ++i)
        {
            if (trackType(types[i]) == AudioItem.TrackType.PODCAST)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a track type as the arrays name it: "asset" is ASSET, "podcast" is PODCAST.
     */
    private static AudioItem.TrackType trackType(String name)
    {
        return AudioItem.TrackType.valueOf(name.toUpperCase(Locale.US));
    }

    /**
     * One item per file, with the title, description and type at the same position.
     */
    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; ++i)
        {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackType(types[i])));
        }
        return tracks;
    }

    int size()
    {
        return items.size();
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * @return The item at the index, or null for an invalid index.
     */
    AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * @return The index of the first item that is the same track, or -1.
     */
    int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); ++i)
        {
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The index of the first item with this address, or -1.
     */
    int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); ++i)
        {
            if (uri != null && uri.equals(items.get(i).uri))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same id: the same playlist, perhaps loaded or expanded again.
     */
    boolean isSamePlaylist(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order and the same current index, so
     * nothing needs carrying over from one to the other.
     */
    boolean matches(Playlist other)
    {
        if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex)
        {
            return false;
        }
        for (int i = 0; i < items.size(); ++i)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True if both lists play the same tracks in the same shuffled order.
     */
    boolean hasSameOrder(Playlist other)
    {
        if (other == null || other.size() != size())
        {
            return false;
        }
        for (int k = 0; k < order.length; ++k)
        {
            if (!items.get(order[k]).isSameAs(other.items.get(other.order[k])))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order for SHUFFLE mode; the list itself keeps its order.
     */
    void shuffle()
    {
        prepare();
        for (int k = order.length - 1; k > 0; --k)
        {
            int other = random.nextInt(k + 1);
            int index = order[k];
            order[k] = order[other];
            order[other] = index;
        }
    }

    /**
     * Moves to the next track in play order. After the last track a MANUAL advance starts over;
     * a COMPLETED one starts over only with ALL_TRACKS, and with ONE_TRACK stays on the track.
     *
     * @param reason Why the player moves on.
     * @return The new current index, or -1 when the list has ended (the index then stays).
     */
    int next(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return -1;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return currentIndex;
        }
        // No current track: the first in play order comes next.
        int position = isValidIndex(currentIndex) ? playPosition(currentIndex) + 1 : 0;
        if (position >= items.size())
        {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS)
            {
                return -1;
            }
            position = 0;
        }
        currentIndex = playIndex(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order; before the first comes the last.
     *
     * @return The new current index, or -1 for an empty list.
     */
    int previous()
    {
        if (items.isEmpty())
        {
            return -1;
        }
        int position = isValidIndex(currentIndex) ? playPosition(currentIndex) - 1 : -1;
        if (position < 0)
        {
            position = items.size() - 1;
        }
        currentIndex = playIndex(position);
        return currentIndex;
    }

    /**
     * Place of an item in the play order of the current shuffle mode.
     */
    private int playPosition(int index)
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            for (int k = 0; k < order.length; ++k)
            {
                if (order[k] == index)
                {
                    return k;
                }
            }
        }
        return index;
    }

    /**
     * Item at a place in the play order of the current shuffle mode.
     */
    private int playIndex(int position)
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a screen's playlist at once from its string arrays; no track is expanded.
     */
    public static class Builder
    {
        String id;
        /**
         * Kept with the builder: the screen runs its refresh itself.
         */
        RefreshMode refreshMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Class of the screen the playlist belongs to; kept with the builder.
         */
        String activityClassName;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * @param context The screen; loadFromResources is given the context to read from.
         */
        Builder(Context context)
        {
        }

        /**
         * Adds one track per entry of the files array, with the title, description and type at
         * the same position of the other three arrays.
         *
         * @return This builder.
         */
        Builder loadFromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources resources = context.getResources();
            tracks.addAll(tracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId)));
            return this;
        }

        Playlist build()
        {
            Playlist playlist = new Playlist(id, null, new ArrayList<AudioItem>(tracks));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Expands a template playlist: builds it from the four string arrays, putting the episodes of
     * each PODCAST track's feed, fetched over HTTP, in the place of that track. Another thread may
     * cancel it while it fetches; build then returns null.
     */
    public static class PlaylistBuilder
    {
        // Template fields, carried over to the built playlist.
        String rootPath;
        String mediaType;
        String baseUrl;
        String sortOrder;
        String filesPath;
        String descriptionsPath;
        String titlesPath;
        String trackTypesPath;
        String description;
        String artwork;
        String author;
        String category;
        String imageUrl;
        String link;
        String album;
        String genre;
        String artworkPath;
        String artist;
        int currentTrack;
        int trackPosition;
        boolean shuffle;
        boolean repeat;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * The feed being fetched, so that cancel can break off the transfer.
         */
        private volatile HttpURLConnection connection;

        PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the files array; for a PODCAST track the file is the feed's
         * address.
         *
         * @return This builder.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            tracks.addAll(tracks(files, titles, descriptions, types));
            return this;
        }

        /**
         * @return The expanded playlist, or null if a feed could not be fetched or read, or the
         * builder was cancelled.
         */
        Playlist build()
        {
            started = true;
            List<AudioItem> items = new ArrayList<AudioItem>();
            try
            {
                for (AudioItem track : tracks)
                {
                    if (cancelled)
                    {
                        break;
                    }
                    if (track.type == AudioItem.TrackType.PODCAST)
                    {
                        items.addAll(readFeed(track.uri));
                    }
                    else
                    {
                        items.add(track);
                    }
                }
            }
            catch (IOException | XmlPullParserException exception)
            {
                exception.printStackTrace();
                items = null;
            }
            catch (RuntimeException exception)
            {
                // A connection that cancel breaks off may fail in any way: the JDK's throws a
                // NullPointerException when it is disconnected while reading the response headers.
                if (!cancelled)
                {
                    throw exception;
                }
                items = null;
            }
            finally
            {
                finished = true;
            }

            if (items == null || cancelled)
            {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.rootPath = rootPath;
            playlist.mediaType = mediaType;
            playlist.baseUrl = baseUrl;
            playlist.sortOrder = sortOrder;
            playlist.filesPath = filesPath;
            playlist.descriptionsPath = descriptionsPath;
            playlist.titlesPath = titlesPath;
            playlist.trackTypesPath = trackTypesPath;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artworkPath = artworkPath;
            playlist.artist = artist;
            playlist.currentTrack = currentTrack;
            playlist.trackPosition = trackPosition;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            return playlist;
        }

        /**
         * Fetches an RSS feed and returns one URL item per episode with an enclosure: the
         * episode's title and description, its author (or the feed's) as artist and the feed's
         * title as album.
         */
        private List<AudioItem> readFeed(String address) throws IOException, XmlPullParserException
        {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection feedConnection = (HttpURLConnection) new URL(address).openConnection();
            connection = feedConnection;
            try
            {
                InputStream in = feedConnection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // Names are matched as written, "itunes:author" included.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);

                String feedTitle = null;
                String feedAuthor = null;
                AudioItem episode = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !cancelled)
                {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG)
                    {
                        if ("item".equals(tag))
                        {
                            episode = new AudioItem(null, null, null, AudioItem.TrackType.URL);
                        }
                        else if ("enclosure".equals(tag) && episode != null)
                        {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                        else if ("title".equals(tag))
                        {
                            String text = parser.nextText();
                            if (episode != null)
                            {
                                episode.title = text;
                            }
                            else if (feedTitle == null)
                            {
                                feedTitle = text;
                            }
                        }
                        else if ("description".equals(tag) && episode != null)
                        {
                            episode.description = parser.nextText();
                        }
                        else if ("itunes:author".equals(tag))
                        {
                            String text = parser.nextText();
                            if (episode != null)
                            {
                                episode.artist = text;
                            }
                            else
                            {
                                feedAuthor = text;
                            }
                        }
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null)
                    {
                        // An episode without an enclosure has nothing to play.
                        if (episode.uri != null)
                        {
                            if (episode.artist == null)
                            {
                                episode.artist = feedAuthor;
                            }
                            episode.album = feedTitle;
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                    event = parser.next();
                }
            }
            finally
            {
                connection = null;
                feedConnection.disconnect();
            }
            return episodes;
        }

        /**
         * Stops the build: a feed being fetched is broken off, and build returns null. (The JDK's
         * connection, unlike Android's, disconnects only once a read in progress returns.)
         */
        void cancel()
        {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null)
            {
                current.disconnect();
            }
        }

        boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * Created, and build not called yet.
         */
        boolean isPending()
        {
            return !started && !cancelled;
        }

        boolean isRunning()
        {
            return started && !finished;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files dir: its items, id,
     * name, modes, current index and the time it was saved. Another thread may cancel a load by
     * setting {@link #state} to CANCELLED.
     */
    public static class PlaylistFile
    {
        public enum FileState
        {
            PENDING,
            RUNNING,
            DONE,
            /**
             * The file could not be read or written, or holds no playlist.
             */
            FAILED,
            CANCELLED
        }

        volatile FileState state = FileState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch; set by save and load.
         */
        long timestamp;

        private Playlist playlist;
        private JSONObject json;

        /**
         * For loading.
         */
        PlaylistFile()
        {
        }

        /**
         * For saving the playlist.
         */
        PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A cancel during the read ends it CANCELLED.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException if the file cannot be read or holds no playlist; the state is FAILED.
         */
        void load(Context context, String filename) throws IOException
        {
            state = FileState.RUNNING;
            StringBuilder text = new StringBuilder();
            Reader reader = null;
            try
            {
                reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                char[] buffer = new char[4096];
                int count;
                while (state != FileState.CANCELLED && (count = reader.read(buffer)) != -1)
                {
                    text.append(buffer, 0, count);
                }
            }
            catch (IOException exception)
            {
                state = FileState.FAILED;
                throw exception;
            }
            finally
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            if (state == FileState.CANCELLED)
            {
                return;
            }

            try
            {
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                state = FileState.DONE;
            }
            catch (JSONException exception)
            {
                state = FileState.FAILED;
                throw new IOException(exception);
            }
        }

        /**
         * @return The playlist the loaded file holds.
         * @throws IOException if its items cannot be read.
         */
        Playlist readPlaylist(Context context) throws IOException
        {
            try
            {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); ++i)
                {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem(object.getString("uri"), object.optString("title", null),
                            object.optString("description", null), AudioItem.TrackType.valueOf(object.getString("type")));
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            }
            catch (JSONException exception)
            {
                throw new IOException(exception);
            }
        }

        /**
         * Writes the playlist to the file, replacing it, stamped with the present time.
         */
        void save(Context context, String filename) throws IOException
        {
            state = FileState.RUNNING;
            timestamp = System.currentTimeMillis();
            byte[] bytes;
            try
            {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject object = new JSONObject();
                    object.put("uri", item.uri);
                    object.put("title", item.title);
                    object.put("description", item.description);
                    object.put("artist", item.artist);
                    object.put("album", item.album);
                    object.put("type", item.type.name());
                    array.put(object);
                }
                JSONObject object = new JSONObject();
                object.put("timestamp", timestamp);
                object.put("id", playlist.id);
                object.put("name", playlist.name);
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("currentIndex", playlist.currentIndex);
                object.put("items", array);
                bytes = object.toString().getBytes("UTF-8");
            }
            catch (JSONException exception)
            {
                state = FileState.FAILED;
                throw new IOException(exception);
            }

            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(bytes);
                state = FileState.DONE;
            }
            catch (IOException exception)
            {
                state = FileState.FAILED;
                throw exception;
            }
            finally
            {
                out.close();
            }
        }

        boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        boolean hasFailed()
        {
            return state == FileState.FAILED;
        }

        boolean isPending()
        {
            return state == FileState.PENDING;
        }

        boolean isRunning()
        {
            return state == FileState.RUNNING;
        }
    }
}
