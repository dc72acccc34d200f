package com.mivorio.dev698216.app739285;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream what it tells of itself on a background thread: the icy-* headers an Icecast or
 * SHOUTcast server sends, and the title from the first metadata block of the stream. The result
 * goes to the listener on the UI thread.
 */
public final class UrlInfoTask extends AsyncTask<String, Void, LoadResult> implements TrackInfoTask
{
    private MetadataLoaderListener listener;

    public UrlInfoTask(MetadataLoaderListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params)
    {
        try
        {
            return readStreamInfo(new URL(params[0]));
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
        // A null result is an address that could not be opened.
        if (!isCancelled() && listener != null)
        {
            if (result != null)
            {
                listener.onMetadataLoaded(result);
            }
            else
            {
                listener.onMetadataLoadError();
            }
        }
    }

    @Override
    protected void onCancelled()
    {
        listener = null;
    }

    /**
     * A server that sends no icy-* header tells nothing, which gives LoadResult.empty(). Otherwise
     * the stream counts as on the air with the bitrate of icy-br; listener figures are not sent and
     * stay 0. With icy-metaint, that many bytes of audio come first, then one byte giving the
     * metadata length in 16-byte units, then text such as "StreamTitle='Ann - Song';".
     */
    private static LoadResult readStreamInfo(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try
        {
            // Without this header the server sends no metadata blocks.
            connection.setRequestProperty("Icy-MetaData", "1");
            DataInputStream in = new DataInputStream(connection.getInputStream());

            boolean hasIcyHeader = false;
            for (String name : connection.getHeaderFields().keySet())
            {
                if (name != null && name.regionMatches(true, 0, "icy-", 0, 4))
                {
                    hasIcyHeader = true;
                }
            }
            if (!hasIcyHeader)
            {
                return LoadResult.empty();
            }

            String title = "";
            int metaInterval = parseNumber(connection.getHeaderField("icy-metaint"));
            if (metaInterval > 0)
            {
                in.readFully(new byte[metaInterval]);
                byte[] metadata = new byte[in.readUnsignedByte() * 16];
                in.readFully(metadata);
                String text = new String(metadata, "UTF-8");
                int start = text.indexOf("StreamTitle='");
                if (start != -1)
                {
                    start += "StreamTitle='".length();
                    int end = text.indexOf("';", start);
                    title = end != -1 ? text.substring(start, end) : text.substring(start).trim();
                }
            }
            return new LoadResult(1, 0, 0, 0, 0, parseNumber(connection.getHeaderField("icy-br")), title);
        }
        finally
        {
            // The stream never ends by itself, so the connection is closed once its start is read.
            connection.disconnect();
        }
    }

    /**
     * The leading digits of a header, 0 when there are none: "128,128" gives 128.
     */
    private static int parseNumber(String value)
    {
        int number = 0;
        if (value != null)
        {
            String text = value.trim();
            for (int i = 0; i < text.length() && Character.isDigit(text.charAt(i)); i++)
            {
                number = number * 10 + (text.charAt(i) - '0');
            }
        }
        return number;
    }
}
