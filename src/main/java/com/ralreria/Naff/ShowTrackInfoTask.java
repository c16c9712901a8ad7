package com.ralreria.Naff;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class ShowTrackInfoTask implements Runnable {

    private final Audio360075 audio;

    private final AudioItem item;

    ShowTrackInfoTask(Audio360075 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        // Same dialog order as TrackInfoHandler, except artist, album, year and shoutcast are
        // always cleared. Fields must be set before updateProgressUi.
        audio.removeDialog(3);
        audio.stopRefreshAnimation();
        audio.refreshAdapter();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateProgressUi();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
