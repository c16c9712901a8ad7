package com.ralreria.Naff;

import android.os.AsyncTask;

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
}
