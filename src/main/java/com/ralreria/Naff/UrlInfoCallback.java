package com.ralreria.Naff;

/**
 * Receives the result of fetching stream information for an audio item.
 */
final class UrlInfoCallback implements com.ralreria.Naff.Downloader.Callback {

    private final Audio360075 audio;

    private final AudioItem item;

    UrlInfoCallback(Audio360075 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(DownloadResult metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String behtml, int error) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are
        // ignored.
        if (error == -3 || error == -1) {
            audio.lastBadHtml = behtml;
        }
    }
}
