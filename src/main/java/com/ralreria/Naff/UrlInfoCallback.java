package com.ralreria.Naff;

/**
 * Receives the result of fetching stream information for an audio item.
 */
final class UrlInfoCallback implements Downloader.Callback {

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
    public final void onError(String uri, int error) {
        // Only a bad status page and an HTTP error keep the stream's uri in lastBadStreamUri.
        // Other codes are ignored.
        if (error == Downloader.ERROR_HTTP_STATUS || error == Downloader.ERROR_BAD_PAGE) {
            audio.lastBadStreamUri = uri;
        }
    }
}
