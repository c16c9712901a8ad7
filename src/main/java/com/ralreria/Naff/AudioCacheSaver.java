/*
 * IntentService that saves a registered cache map to the file of the same name while it runs in
 * the foreground, then reports the result by local broadcast.
 */
package com.ralreria.Naff;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to app storage. It is
 * started as a foreground service, and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Posts an audio_cache channel notification for the service's lifetime; onDestroy removes
		// it.
		startForeground(R.id.audio_cache_saver_notification,
			new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}

		String filename = intent.getStringExtra("com.ralreria.Naff.extra.FILENAME");
		// A filename with no registered map replies ERROR without touching storage.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// Only a write that completes turns this into SAVED; a thrown exception keeps ERROR.
		String action = "com.ralreria.Naff.AudioCacheSaver.broadcast.ERROR";

		if (map != null) {
			try {
				map.write(this, filename);
				action = "com.ralreria.Naff.AudioCacheSaver.broadcast.SAVED";
			} catch (Exception e) {
			}
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.ralreria.Naff.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}
}
