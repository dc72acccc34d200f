package com.mivorio.dev698216.app739285;

/**
 * A running track info loader (DataLoader, MetadataLoader or UrlInfoTask), kept so it can be
 * cancelled when the progress dialog is cancelled or the screen goes away. AsyncTask.cancel
 * meets it.
 */
public interface TrackInfoTask
{
    /**
     * A cancelled loader reports nothing to its listener.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
