package com.mivorio.dev698216.app739285;

/**
 * Receives the tags MetadataLoader read, on the UI thread. A file that could not be read gives
 * TrackInfo.empty(); a cancelled load calls nothing.
 */
public interface MetadataCallback
{
    void onTrackInfo(TrackInfo info);
}
