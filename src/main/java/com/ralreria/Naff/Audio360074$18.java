package com.ralreria.Naff;

final class Audio360074$18 implements Runnable {

	Audio360074$18(Audio360074 audio360074, AudioItem audioItem)
	{
		this$0=audio360074;
		val$audioItem=audioItem;
	}

	  /**
	   * Fills the same fields as Audio360074$17 but with no track info, so artist, album, year and
	   * Shoutcast are blank.
	   */
	  @Override
	  public final void run()
	  {
	    this$0.removeDialog(3);
	    this$0.stopRefreshAnimation();
	    this$0.refreshAdapter();
	    this$0.trackTitle = val$audioItem.title;
	    this$0.trackArtist = "";
	    this$0.trackAlbum = "";
	    this$0.trackYear = "";
	    this$0.trackShoutcast = "";
	    this$0.trackDescription = val$audioItem.description;
	    this$0.updateProgressUi();
	    this$0.showingTrackInfo = true;
	    this$0.showDialog(2);
	  }

	final Audio360074 this$0;

	final AudioItem val$audioItem;
}
