package com.ralreria.Naff;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {

    private final Audio360075 audio;

    TrackInfoErrorTask(Audio360075 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes the progress dialog before the toast. No track fields are changed.
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
