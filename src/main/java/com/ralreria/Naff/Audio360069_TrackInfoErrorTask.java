/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast saying track info is
 * unavailable.
 */
package com.ralreria.Naff;

import android.widget.Toast;

final class Audio360069_TrackInfoErrorTask implements Runnable {
	final Audio360069 owner;
	Audio360069_TrackInfoErrorTask(Audio360069 _owner) {
		owner = _owner;
	}
	@Override public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
