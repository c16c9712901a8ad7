package com.ralreria.Naff;

final class Audio360069$16 implements Downloader.Callback {
	final Audio360069 owner;
	final AudioItem track;
	Audio360069$16(Audio360069 _owner, AudioItem _track) {
		owner = _owner;
		track = _track;
	}
	@Override public final void onMetadata(DownloadResult sm) {
		owner.showStreamInfo(track, sm);
	}
	/**
	 * Only error codes -1 and -3 keep the returned html. Other codes are ignored.
	 */
	@Override public final void onError(String html, int ndx) {
		switch (ndx) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
		}
	}
}
