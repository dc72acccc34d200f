/*
 * Replaces dialog 3 with dialog 2, filling the outer activity's track-info fields from the item's
 * title and description, with artist, album, genre and stream cleared.
 */
package com.mivorio.dev698216.app739285;

final class Audio270514ShowTrackInfo implements Runnable {
	final Audio258180 outer;
	final AudioItem item;

    Audio270514ShowTrackInfo(Audio258180 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Here prepareTrackInfo runs before the fields are filled; in Audio270514TrackInfoListener it
		// runs after.
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
