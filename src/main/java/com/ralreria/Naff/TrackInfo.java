package com.ralreria.Naff;

import android.media.MediaMetadataRetriever;

/** A track's tags. A tag the track lacks, or every tag of a track that cannot be read, is null. */
final class TrackInfo {

    final String title;
    final String album;
    final String artist;
    final String year;

    TrackInfo(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /** The tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                             retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                             retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                             retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
