/*
 * Hands a load result for the captured item to audio.showTrackInfo; on error, only codes -3 and -1
 * store the html in audio.lastHtml, and other codes do nothing.
 */
package com.mivorio.dev698216.app739285;

final class LoadTrackInfoCallback implements DataLoader.LoadCallback {
	final Audio258180 audio;
	final AudioItem currentItem;
	
	LoadTrackInfoCallback(Audio258180 audio, AudioItem currentItem){
		this.audio = audio;
		this.currentItem = currentItem;
	}
	
	@Override
	public final void onLoaded(LoadResult loadResult) {
		this.audio.showTrackInfo(this.currentItem, loadResult);
	}

	@Override
	public final void onError(String html, int extra) {
		switch(extra) {
		case -3:
		case -1:
			this.audio.lastHtml = html;
			break;
		}
	}
}
