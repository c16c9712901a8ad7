/*
 * Fills the owner's track fields from the track and the reported info, then closes dialog 3, stops
 * the refresh animation, updates the progress UI and adapter, and shows dialog 2.
 */
package com.ralreria.Naff;

final class Audio360074_TrackInfoHandler implements TrackInfoListener {

	Audio360074_TrackInfoHandler(Audio360074 audio360074, AudioItem audioItem)
	{
		owner=audio360074;
		track=audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackTitle = track.title;
		// A null info blanks artist, album and year rather than keeping their old values.
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = track.description;
		owner.updateProgressUi();
		owner.showingTrackInfo = true;
		owner.refreshAdapter();
		owner.showDialog(2);
	}

	final Audio360074 owner;

	final AudioItem track;
}
