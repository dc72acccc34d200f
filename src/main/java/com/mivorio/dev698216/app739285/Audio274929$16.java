package com.mivorio.dev698216.app739285;

/**
 * Forwards the loaded media together with the item it was requested for.
 */
final class Audio274929$16 implements TrackListener.LoadCallback {
    final Audio274929 outer;
    final AudioItem item;

    Audio274929$16(Audio274929 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
     }

    @Override
    public final void onMediaLoaded(MediaItem mediaItem) {
        outer.onTrackLoaded(this.item, mediaItem);
    }

    @Override
    public final void onLoadStatus(String msg, int flags) {
        // Only statuses -3 and -1 record the message. All other statuses are ignored.
        if (flags == -3 || flags == -1) {
            outer.loadErrorMessage = msg;
        }
    }
}
