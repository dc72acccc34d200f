package com.mivorio.dev698216.app739285;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a live stream's station (the SHOUTcast "7.html" page at the root of
 * the stream's server) on a background thread and parses it into a LoadResult for the listener on
 * the UI thread.
 */
public final class DataLoader extends AsyncTask<String, Void, LoadResult> implements TrackInfoTask
{
    /**
     * Receives a loader's result for one item. onError gets the address concerned and a negative
     * code; the screens keep the address only for -3 and -1.
     */
    public interface LoadCallback
    {
        void onLoaded(LoadResult result);

        void onError(String html, int code);
    }

    private DataLoaderListener listener;
    private String address;

    public DataLoader(DataLoaderListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params)
    {
        address = params[0];
        try
        {
            return parse(fetch(new URL(new URL(address), "/7.html")));
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(LoadResult result)
    {
        // A null result is a page that could not be read or parsed.
        if (!isCancelled() && listener != null)
        {
            if (result != null)
            {
                listener.onDataLoaded(address, result);
            }
            else
            {
                listener.onDataLoadError();
            }
        }
    }

    @Override
    protected void onCancelled()
    {
        listener = null;
    }

    private static String fetch(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try
        {
            // A SHOUTcast server answers its status page only to a browser; any other client gets
            // the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * The page's text is seven comma-separated values: current listeners, stream status (1 is on
     * the air), peak listeners, max listeners, unique listeners, bitrate and the song title, which
     * may itself hold commas. Example: "12,1,30,100,9,128,Ann - Song, live" gives 12 listeners
     * (9 unique), online, peak 30, max 100, 128 kbps and "Ann - Song, live". Fewer values or a
     * figure that is not a number give null.
     */
    private static LoadResult parse(String page)
    {
        // Html.fromHtml drops the tags and decodes entities such as &amp; in the title.
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        if (values.length < 7)
        {
            return null;
        }
        try
        {
            return new LoadResult(
                    Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[5].trim()),
                    values[6].trim());
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }
}
