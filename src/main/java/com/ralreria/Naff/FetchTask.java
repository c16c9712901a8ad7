package com.ralreria.Naff;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL. A TrackInfoListener gets the tags; a Listener gets
 * DownloadResult.empty(), which holds no tags.
 */
final class FetchTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoListener trackInfoListener;

    FetchTask(Listener listener) {
        super(listener);
        trackInfoListener = null;
    }

    FetchTask(TrackInfoListener trackInfoListener) {
        super(null);
        this.trackInfoListener = trackInfoListener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo(null, null, null, null);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfoListener != null) {
            trackInfoListener.onTrackInfo(trackInfo);
        } else {
            listener.onMetadataReady(DownloadResult.empty());
        }
    }
}
