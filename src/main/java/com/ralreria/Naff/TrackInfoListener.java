package com.ralreria.Naff;

/** Told on the main thread when a track's tags have been read. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
