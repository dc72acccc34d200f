package com.mivorio.dev698216.app739285;

/**
 * What a station or stream tells of itself: whether it is on the air, its listener figures, its
 * bitrate in kbps and the title now playing. A figure the source does not give is 0.
 */
public final class LoadResult
{
    /**
     * One shared instance, so callers test for it with == : it means there is nothing to show.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    /**
     * Non-zero when the station is on the air.
     */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String streamTitle;

    LoadResult(int online, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String streamTitle)
    {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static LoadResult empty()
    {
        return EMPTY;
    }

    /**
     * Never null; empty when no title is known.
     */
    public String getStreamTitle()
    {
        return streamTitle != null ? streamTitle : "";
    }
}
