package com.ralreria.Naff;

final class Audio360074_ShowTrackInfoTask implements Runnable {

	Audio360074_ShowTrackInfoTask(Audio360074 audio360074, AudioItem audioItem)
	{
		owner=audio360074;
		track=audioItem;
	}

	  /**
	   * Fills the same fields as Audio360074_TrackInfoHandler but with no track info, so artist, album, year and
	   * Shoutcast are blank.
	   */
	  @Override
	  public final void run()
	  {
	    owner.removeDialog(3);
	    owner.stopRefreshAnimation();
	    owner.refreshAdapter();
	    owner.trackTitle = track.title;
	    owner.trackArtist = "";
	    owner.trackAlbum = "";
	    owner.trackYear = "";
	    owner.trackShoutcast = "";
	    owner.trackDescription = track.description;
	    owner.updateProgressUi();
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	  }

	final Audio360074 owner;

	final AudioItem track;
}
