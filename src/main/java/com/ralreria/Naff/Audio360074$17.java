package com.ralreria.Naff;

final class Audio360074$17 implements TrackInfoListener {

	Audio360074$17(Audio360074 audio360074, AudioItem audioItem)
	{
		this$0=audio360074;
		val$audioItem=audioItem;
	}

	/**
	 * Title and description always come from the audio item. A null trackInfo leaves artist, album
	 * and year blank, and the Shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.trackTitle = val$audioItem.title;
		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$audioItem.description;
		this$0.updateProgressUi();
		this$0.showingTrackInfo = true;
		this$0.refreshAdapter();
		this$0.showDialog(2);
	}

	final Audio360074 this$0;

	final AudioItem val$audioItem;
}
