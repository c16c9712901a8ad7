package com.ralreria.Naff;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the track info lookups. A screen keeps the one running, so that cancelling
 * the progress dialog can cancel(true) it; a cancelled lookup reports nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Told on the main thread when a lookup is done. */
    interface Listener {
        void onMetadataReady(DownloadResult metadata);
    }

    final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads a track's tags for a TrackInfoListener. A Listener gets DownloadResult.empty(), which
     * holds no tags, so none are read for it.
     */
    abstract static class TagLookup<Params> extends MetadataTask<Params, TrackInfo> {

        private final TrackInfoListener trackInfoListener;

        TagLookup(Listener listener, TrackInfoListener trackInfoListener) {
            super(listener);
            this.trackInfoListener = trackInfoListener;
        }

        /** Points the retriever at the track. */
        abstract void setDataSource(MediaMetadataRetriever retriever, Params track);

        TrackInfo read(Params track) {
            if (trackInfoListener == null) {
                // A Listener gets DownloadResult.empty() whatever the tags hold.
                return null;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, track);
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
}
