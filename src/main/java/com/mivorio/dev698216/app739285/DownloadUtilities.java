package com.mivorio.dev698216.app739285;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP downloads with progress reports and cancelling.
 */
public final class DownloadUtilities
{
    /**
     * Told the total size before the body is read, then the bytes read so far each time another
     * getBufferSize() bytes have arrived and once at the end. onProgress returns true to cancel.
     */
    public interface IProgressListener
    {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private DownloadUtilities()
    {
    }

    /**
     * Downloads fromUri into file. An HTTP error status or a content type listed in
     * unacceptableMimeTypes (compared without its parameters, ignoring case) throws an IOException
     * before anything is written. A failed or cancelled download leaves no file behind; a
     * cancelled one returns without an exception.
     */
    public static void downloadFile(String fromUri, File file, String acceptHeader,
                                    Collection<String> unacceptableMimeTypes, IProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE)
            {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes)
                {
                    if (mimeType.equalsIgnoreCase(unacceptable))
                    {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLength());

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total - reported >= listener.getBufferSize())
                    {
                        reported = total;
                        if (listener.onProgress(total))
                        {
                            return;
                        }
                    }
                }
                out.flush();
                complete = total == reported || !listener.onProgress(total);
            }
            finally
            {
                out.close();
                in.close();
                if (!complete)
                {
                    file.delete();
                }
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
