package com.mivorio.dev698216.app739285;

final class Audio274940$17 implements MetadataCallback
{
    final AudioItem item;
    final Audio274940 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before the info fields are filled and dialog 2 is shown. A null
        // trackinfo still shows dialog 2, with artist, album and year blank.
        this$0.removeDialog(3);
        Audio274940.access$5300(this$0);
        this$0.infoTitle = item.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Audio274940.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio274940.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio274940$17(Audio274940 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }
}
