/*
 * Runnable that clears the owner's dialog 3, refreshes the list, fills the owner's track-info
 * fields from the track's title and description with the other fields empty, and then shows dialog
 * 2.
 */
package com.ralreria.Naff;

/** Shows the track info dialog without fetched track info. */
final class Audio360069_ShowTrackInfoTask implements Runnable {
	final Audio360069 owner;
	final AudioItem track;
	Audio360069_ShowTrackInfoTask(Audio360069 _owner, AudioItem _track) {
		owner = _owner;
		track = _track;
	}
	@Override public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.refreshList();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		// showingTrackInfo is set only after the seek bar update and just before the dialog is
		// shown.
		owner.updateSeekBar();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
