/*
 * Fills the activity's track-info fields from a metadata lookup for the captured item, removing
 * dialog 3 and then showing dialog 2. Title and description always come from the item; artist,
 * album and year come from info, or are blank when info is null.
 */
package com.mivorio.dev698216.app739285;

final class MetadataTrackInfoCallback implements MetadataCallback {
	final Audio258180 audio;
	final AudioItem currentItem;
	
	MetadataTrackInfoCallback(Audio258180 audio, AudioItem currentItem) {
		this.audio = audio;
		this.currentItem = currentItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.currentItem.title;

		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.currentItem.description;
		this.audio.updateTrackInfoText();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfo();
		this.audio.showDialog(2);
	}
}
