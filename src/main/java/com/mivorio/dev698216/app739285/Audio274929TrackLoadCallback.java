/*
 * A DataLoader callback that holds on to the item it was made for, so the result reaches
 * outer.showTrackInfo with that item; on error, only codes -3 and -1 keep the message.
 */
package com.mivorio.dev698216.app739285;

/**
 * Forwards the loaded result together with the item it was requested for.
 */
final class Audio274929TrackLoadCallback implements DataLoader.LoadCallback {
    final Audio258180 outer;
    final AudioItem item;

    Audio274929TrackLoadCallback(Audio258180 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
     }

    @Override
    public final void onLoaded(LoadResult result) {
        outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String msg, int code) {
        // Other error codes leave outer unchanged.
        if (code == -3 || code == -1) {
            outer.lastHtml = msg;
        }
    }
}
