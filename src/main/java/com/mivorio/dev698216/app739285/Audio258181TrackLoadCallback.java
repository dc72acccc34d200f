/*
 * Load callback bound to one audio item: a successful load passes the item and result to
 * showTrackInfo, while an error stores its message in lastHtml only for code -1 or -3; other codes
 * are dropped.
 */
package com.mivorio.dev698216.app739285;

final class Audio258181TrackLoadCallback implements DataLoader.LoadCallback {
    final Audio258180 activity;
    final AudioItem item;

    Audio258181TrackLoadCallback(Audio258180 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        if(code == -3 || code == -1) {
            this.activity.lastHtml = message;
        }

    }
}
