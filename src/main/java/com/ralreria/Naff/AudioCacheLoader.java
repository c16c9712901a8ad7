/*
 * IntentService that loads one cache index file on its worker thread and reports the outcome by
 * local broadcast. A loaded map is registered with AudioCacheService.putCache before the reply is
 * sent, so receivers can fetch it.
 */
package com.ralreria.Naff;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the cache index named by FILENAME from app storage and registers it with
 * AudioCacheService.putCache. Replies LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}

		String filename = intent.getStringExtra("com.ralreria.Naff.extra.FILENAME");
		// FILE_NOT_FOUND is the default, so a null or empty filename and a read that returns null
		// for a missing file both reply with it.
		String action = "com.ralreria.Naff.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

		try {
			AudioCacheMap map = null;

			if (filename != null && filename.length() > 0) {
				map = AudioCacheMap.read(this, filename);
			}

			if (map != null) {
				AudioCacheService.putCache(filename, map);
				action = "com.ralreria.Naff.AudioCacheLoader.broadcast.LOADED";
			}
		} catch (Exception e) {
			// Any read or parse failure, such as malformed JSON, replies ERROR instead.
			action = "com.ralreria.Naff.AudioCacheLoader.broadcast.ERROR";
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.ralreria.Naff.extra.FILENAME", filename);
		reply.putExtra("com.ralreria.Naff.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.ralreria.Naff.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
