package com.ralreria.Naff;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, opened by the screen. A TrackInfoListener gets the tags; a
 * Listener gets DownloadResult.empty(), which holds no tags.
 */
final class AssetDescriptorTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener trackInfoListener;

    AssetDescriptorTask(Listener listener) {
        super(listener);
        trackInfoListener = null;
    }

    AssetDescriptorTask(TrackInfoListener trackInfoListener) {
        super(null);
        this.trackInfoListener = trackInfoListener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                    descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return new TrackInfo(null, null, null, null);
        } finally {
            try {
                retriever.release();
                descriptor.close();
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
