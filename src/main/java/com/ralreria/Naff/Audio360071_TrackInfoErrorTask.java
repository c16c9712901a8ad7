package com.ralreria.Naff;

import android.widget.Toast;

final class Audio360071_TrackInfoErrorTask implements Runnable {
	final Audio360071 owner;
	Audio360071_TrackInfoErrorTask(Audio360071 _owner) {
		owner = _owner;
	}
	@Override public final void run() {
		// Dismisses the progress dialog, then reports that track info could not be fetched.
		owner.removeDialog(Audio360071.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
