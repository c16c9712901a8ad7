/*
 * Receives the result of a track info lookup for one audio item, then closes dialog 3, fills the
 * activity's track fields and shows dialog 2. A null result leaves artist, album and year empty.
 * The title and description always come from the item, and shoutcast is always cleared.
 */
package com.ralreria.Naff;

/**
 * Fills in and shows the track info dialog once track info has been looked up.
 */
final class TrackInfoHandler implements TrackInfoListener {

    private final Audio360075 audio;

    private final AudioItem item;

    TrackInfoHandler(Audio360075 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopRefreshAnimation();

        audio.trackTitle = item.title;

        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }

        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateProgressUi();
        audio.showingTrackInfo = true;
        audio.refreshAdapter();
        audio.showDialog(2);
    }
}
