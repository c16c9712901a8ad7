package com.ralreria.Naff;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track, opened by the screen; the descriptor is closed after. */
final class AssetDescriptorTask extends MetadataTask.TagLookup<AssetFileDescriptor> {

    AssetDescriptorTask(Listener listener) {
        super(listener, null);
    }

    AssetDescriptorTask(TrackInfoListener trackInfoListener) {
        super(null, trackInfoListener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                descriptor.getLength());
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            return read(descriptors[0]);
        } finally {
            try {
                descriptors[0].close();
            } catch (IOException ignored) {
            }
        }
    }
}
