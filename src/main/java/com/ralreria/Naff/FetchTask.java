/*
 * Supplies the URL-specific steps for MetadataTask.TagLookup. The retriever opens the track by
 * URL, and only the first string passed to execute is read. Each constructor passes null in place
 * of the listener it does not take.
 */
package com.ralreria.Naff;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL. */
final class FetchTask extends MetadataTask.TagLookup<String> {

    FetchTask(Listener listener) {
        super(listener, null);
    }

    FetchTask(TrackInfoListener trackInfoListener) {
        super(null, trackInfoListener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The empty map sends no extra request headers.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return read(uris[0]);
    }
}
