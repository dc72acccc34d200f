package com.mivorio.dev698216.app739285;

final class Audio270514$17 implements MetadataCallback {
	final Audio270514 outer;
	final AudioItem item;

    Audio270514$17(Audio270514 paramAudio270514, AudioItem paramAudioItem)
	{
		outer = paramAudio270514;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Audio270514.access$5300(outer);
		// Title and description always come from the item. Artist, album and genre come from info
		// and are blank when info is null.
		outer.trackTitle = item.title;
		if (info != null)
		{
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		// The comment is always cleared.
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audio270514.access$5100(outer);
		// Set before showDialog(2) is called.
		outer.showingTrackInfo = true;
		Audio270514.access$5500(outer);
		outer.showDialog(2);
	}
}
