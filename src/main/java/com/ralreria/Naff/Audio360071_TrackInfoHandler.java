package com.ralreria.Naff;

/** Shows the track info dialog, filled with the fetched track info if there is any. */
final class Audio360071_TrackInfoHandler implements TrackInfoListener {
	final Audio360071 owner;
	final AudioItem track;
	Audio360071_TrackInfoHandler(Audio360071 _owner, AudioItem _track) {
		owner = _owner;
		track = _track;
	}
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the info dialog is shown.
		owner.removeDialog(Audio360071.DIALOG_GETTING_TRACK_INFO);
		owner.stopRefreshing();
		owner.trackInfoTitle = track.title;
		// A null trackInfo sets artist, album and year to empty strings, so no earlier track's
		// values remain.
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updatePlaybackUi();
		owner.showingTrackInfo = true;
		owner.setupRecyclerView();
		owner.showDialog(Audio360071.DIALOG_TRACK_INFO);
	}
}
