/*
 * Fills the outer activity's track-info fields from the item and any TrackInfo that arrives, then
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev698216.app739285;

final class Audio270514TrackInfoListener implements MetadataCallback {
	final Audio258180 outer;
	final AudioItem item;

    Audio270514TrackInfoListener(Audio258180 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with empty artist, album and genre fields.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoGenre = info.genre;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		// The stream field is always cleared.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		// Runs after updateTrackInfoText and showingTrackInfo, so it sees the filled fields.
		outer.prepareTrackInfo();
		outer.showDialog(2);
	}
}
