package com.mivorio.dev698216.app739285;

/**
 * Fills the track fields from the item alone, leaving artist, album and genre blank.
 */
final class Audio270514$18 implements Runnable {
	final Audio270514 outer;
	final AudioItem item;

    Audio270514$18(Audio270514 paramAudio270514, AudioItem paramAudioItem)
	{
		outer = paramAudio270514;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio270514.access$5300(outer);
		// Here access$5500 runs before the fields are filled; in $17 it runs after.
		Audio270514.access$5500(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audio270514.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
