package com.ralreria.Naff;

import android.widget.Toast;

final class Audio360074$19 implements Runnable {

	Audio360074$19(Audio360074 audio360074) {
		this$0 = audio360074;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is closed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio360074 this$0;
}
