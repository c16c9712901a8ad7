package com.ralreria.Naff;

/** Shows the track info dialog without fetched track info. */
final class Audio360071_ShowTrackInfoTask implements Runnable {
	final Audio360071 owner;
	final AudioItem track;
	Audio360071_ShowTrackInfoTask(Audio360071 _owner, AudioItem _track) {
		owner = _owner;
		track = _track;
	}
	@Override public final void run() {
		// These are the same steps as the track-info listener, but artist, album and year are
		// always empty. The progress dialog goes before the info dialog is shown.
		owner.removeDialog(Audio360071.DIALOG_GETTING_TRACK_INFO);
		owner.stopRefreshing();
		owner.setupRecyclerView();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.updatePlaybackUi();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio360071.DIALOG_TRACK_INFO);
	}
}
