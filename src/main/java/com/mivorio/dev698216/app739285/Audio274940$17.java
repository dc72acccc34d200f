package com.mivorio.dev698216.app739285;

final class Audio274940$17 implements MetadataCallback
{
    final AudioItem item;
    final Audio258180 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before the info fields are filled and dialog 2 is shown. A null
        // trackinfo still shows dialog 2, with artist, album and year blank.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.uri;
        this$0.updateTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfo();
        this$0.showDialog(2);
    }

    Audio274940$17(Audio258180 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }
}
