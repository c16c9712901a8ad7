package com.ralreria.Naff;

final class Audio360069_UrlInfoCallback implements Downloader.Callback {
	final Audio360069 owner;
	final AudioItem track;
	Audio360069_UrlInfoCallback(Audio360069 _owner, AudioItem _track) {
		owner = _owner;
		track = _track;
	}
	@Override public final void onMetadata(DownloadResult metadata) {
		owner.showStreamInfo(track, metadata);
	}
	/**
	 * Only a bad status page and an HTTP error keep the stream's uri. Other codes are ignored.
	 */
	@Override public final void onError(String uri, int code) {
		switch (code) {
			case Downloader.ERROR_HTTP_STATUS:
			case Downloader.ERROR_BAD_PAGE:
				owner.lastBadStreamUri = uri;
		}
	}
}
