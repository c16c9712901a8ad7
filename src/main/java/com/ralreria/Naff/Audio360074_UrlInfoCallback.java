package com.ralreria.Naff;

/**
 * Receives the stream metadata result for one audio item.
 */
final class Audio360074_UrlInfoCallback implements Downloader.Callback {

	Audio360074_UrlInfoCallback(Audio360074 owner, AudioItem audioItem) {
		this.owner = owner;
		this.track = audioItem;
	}

	@Override
	public final void onMetadata(DownloadResult response) {
		owner.showTrackInfo(track, response);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only a bad status page and an HTTP error record the uri in lastBadStreamUri. Other codes
		// are ignored.
		if (code == Downloader.ERROR_HTTP_STATUS || code == Downloader.ERROR_BAD_PAGE) {
			owner.lastBadStreamUri = uri;
		}
	}

	final Audio360074 owner;
	final AudioItem track;
}
