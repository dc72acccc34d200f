/*
 * On success, hands the item and its load result to the owner's showTrackInfo; on error, only
 * codes -3 and -1 store the message in owner.lastHtml.
 */
package com.mivorio.dev698216.app739285;

/**
 * Passes DataLoader results for one item back to the owning screen.
 */
final class TrackLoadCallback implements DataLoader.LoadCallback {
    final Audio258180 owner;
    final AudioItem item;

    TrackLoadCallback(Audio258180 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onLoaded(LoadResult loadResult) {
    	owner.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String message, int code) {
		// Every other error code is ignored, so lastHtml keeps its previous value.
		switch (code){
			case -3:
			case -1:
				owner.lastHtml = message;
				break;
		}
	}
}
