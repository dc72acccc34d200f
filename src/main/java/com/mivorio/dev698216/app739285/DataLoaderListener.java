package com.mivorio.dev698216.app739285;

/**
 * Receives the outcome of a DataLoader on the UI thread. Nothing is called once the loader is
 * cancelled.
 */
public interface DataLoaderListener
{
    /**
     * @param html the stream's address, whose status page was read, so the caller can tell it
     *             was already seen
     * @param result the station figures parsed from the page
     */
    void onDataLoaded(String html, LoadResult result);

    /**
     * The page could not be fetched or did not hold the station figures.
     */
    void onDataLoadError();
}
