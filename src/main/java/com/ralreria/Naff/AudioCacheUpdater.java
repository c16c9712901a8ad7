package com.ralreria.Naff;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a download finished for a cache file that is not the current one: the file's map
 * (registered, or read from app storage, or new) gets PATH for KEY, marked downloaded, and is
 * written back. Replies SAVED or ERROR carrying all the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification,
			new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null ||
			!"com.ralreria.Naff.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}

		String filename = intent.getStringExtra("com.ralreria.Naff.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ralreria.Naff.extra.KEY");
		String path = intent.getStringExtra("com.ralreria.Naff.extra.PATH");
		String action = "com.ralreria.Naff.AudioCacheUpdater.broadcast.ERROR";

		if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);

				if (map == null) {
					map = AudioCacheMap.read(this, filename);
				}

				if (map == null) {
					map = new AudioCacheMap(null);
				}

				map.setPath(key, path);
				map.setComplete(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				map.write(this, filename);
				action = "com.ralreria.Naff.AudioCacheUpdater.broadcast.SAVED";
			} catch (Exception e) {
			}
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy()
	{
		stopForeground(true);
		super.onDestroy();
	}
}
