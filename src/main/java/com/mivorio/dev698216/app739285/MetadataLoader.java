/*
 * Reads the tags of one asset on a background thread and delivers a TrackInfo to a callback on the
 * main thread. Only the first descriptor is read, through MediaMetadataRetriever over that
 * descriptor's offset and length. When the artist tag is missing, the album artist is used
 * instead. A null descriptor or a retriever failure produces TrackInfo.empty() instead of an
 * exception. Cancelling clears the listener, so no result reaches it afterwards.
 */
package com.mivorio.dev698216.app739285;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, TrackInfo, TrackInfo> implements TrackInfoTask {

    private MetadataCallback listener;

    public MetadataLoader(MetadataCallback listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // Checks both cancellation and the listener, which onCancelled clears.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(result);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    private static TrackInfo extractMetadata(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used; a null one goes straight to the empty result.
        if (params[0] != null) {
            try {
                // The offset and length limit reading to this asset's bytes inside the shared file
                // descriptor.
                retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
                // Each value is the retriever's raw string and may be null; the duration string is
                // in milliseconds.
                return new TrackInfo.Builder()
                        .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                             ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                             : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException ex) {
                // Argument errors from setDataSource and any other runtime failure are only
                // printed, and both fall through to the empty result.
                ex.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                // Released on success and failure alike. Any caught exception ends in the empty
                // result below. From API 29 on, release() declares IOException.
                try {
                    retriever.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return TrackInfo.empty();
    }
}
