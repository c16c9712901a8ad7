/*
 * Fills the owner's track-info fields from the track and the given TrackInfo, then shows dialog 2
 * after dialog 3 has been removed and the list refreshed.
 */
package com.ralreria.Naff;

/** Shows the track info dialog, filled with the fetched track info if there is any. */
final class Audio360069_TrackInfoHandler implements TrackInfoListener {
	final Audio360069 owner;
	final AudioItem track;
	Audio360069_TrackInfoHandler(Audio360069 _owner, AudioItem _track) {
		owner = _owner;
		track = _track;
	}
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = track.title;
		// A null TrackInfo leaves artist, album and year empty, so the dialog still opens with the
		// track's title and description.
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
		owner.updateSeekBar();
		owner.showingTrackInfo = true;
		owner.refreshList();
		owner.showDialog(2);
	}
}
