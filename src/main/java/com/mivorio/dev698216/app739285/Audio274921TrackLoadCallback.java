/*
 * Load callback for one item: a successful result goes to the activity's showTrackInfo with that
 * item, while some errors record the uri.
 */
package com.mivorio.dev698216.app739285;

final class Audio274921TrackLoadCallback implements DataLoader.LoadCallback {
    final /* synthetic */ Audio258180 outer;
    final /* synthetic */ AudioItem item;

    Audio274921TrackLoadCallback(Audio258180 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int error) {
        // Only codes -3 and -1 store the uri in lastHtml; any other error code is ignored.
        if ((error == -3) || (error == -1)) {
            this.outer.lastHtml = uri;
        }
    }
}
