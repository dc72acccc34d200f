package com.mivorio.dev698216.app739285;

/**
 * How the audio screen plays its tracks.
 */
public enum PlayerMode
{
    /**
     * Tracks are played from where they are: assets from the app, URLs over the network.
     */
    STREAM
}
