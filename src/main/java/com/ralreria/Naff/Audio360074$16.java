package com.ralreria.Naff;

/**
 * Receives the stream metadata result for one audio item.
 */
final class Audio360074$16 implements Downloader.Callback {

	Audio360074$16(Audio360074 this$0, AudioItem audioItem) {
		this.this$0             = this$0;
		this.val$audioItem      = audioItem;
	}

	@Override
	public final void onMetadata(DownloadResult response) {
		this$0.showTrackInfo(val$audioItem, response);
	}

	@Override
	public final void onError(String errorMessage, int responseCode) {
		// Only codes -3 and -1 record the message in lastError. Other codes are ignored.
		if (responseCode == -3 || responseCode == -1) {
			this$0.lastError = errorMessage;
		}
	}

	final Audio360074 this$0;
	final AudioItem val$audioItem;
}
