package com.mivorio.dev698216.app739285;

/**
 * The tags read from one track. A field is null when the file lacks that tag, and empty in
 * TrackInfo.empty(), which stands for a file that could not be read.
 */
public final class TrackInfo
{
    private static final TrackInfo EMPTY = new Builder()
            .setTitle("")
            .setArtist("")
            .setAlbum("")
            .setYear("")
            .setDuration("")
            .setGenre("")
            .build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /**
     * In milliseconds, as text, the way MediaMetadataRetriever gives it.
     */
    public final String duration;
    public final String genre;

    private TrackInfo(Builder builder)
    {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /**
     * One shared instance with every field empty.
     */
    public static TrackInfo empty()
    {
        return EMPTY;
    }

    /**
     * Collects the tags one at a time; a setter that is not called leaves its field null.
     */
    public static final class Builder
    {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String duration;
        private String genre;

        public Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist)
        {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album)
        {
            this.album = album;
            return this;
        }

        public Builder setYear(String year)
        {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration)
        {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre)
        {
            this.genre = genre;
            return this;
        }

        public TrackInfo build()
        {
            return new TrackInfo(this);
        }
    }
}
