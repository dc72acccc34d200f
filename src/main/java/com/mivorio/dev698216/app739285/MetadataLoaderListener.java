package com.mivorio.dev698216.app739285;

/**
 * Receives what UrlInfoTask learnt from a stream, on the UI thread. Nothing is called once the
 * task is cancelled.
 */
public interface MetadataLoaderListener
{
    /**
     * @param result what the stream tells of itself; LoadResult.empty() when it tells nothing
     */
    void onMetadataLoaded(LoadResult result);

    /**
     * The address could not be opened.
     */
    void onMetadataLoadError();
}
