/*
 * Runnable that closes dialog 3 of the owning Audio360074 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.ralreria.Naff;

import android.widget.Toast;

final class Audio360074_TrackInfoErrorTask implements Runnable {

	Audio360074_TrackInfoErrorTask(Audio360074 audio360074) {
		owner = audio360074;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio360074 owner;
}
