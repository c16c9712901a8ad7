/*
 * Declares the calls screens make on the cache: loading an index file, choosing the current one,
 * starting, cancelling and deleting downloads, setting an item's state, progress and completion,
 * and looking items and paths up by uri.
 */
package com.ralreria.Naff;

import android.app.PendingIntent;

/**
 * The audio cache as the screens use it through the bound AudioCacheService.
 */
public interface AudioCacheListener
{
	void loadIfMissing(String filename);

	void setCurrentFile(String filename);

	boolean download(String uri);

	boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String uri);

	boolean delete(String uri);

	void setStatus(String uri, CacheItem.CacheState status);

	void setProgress(String uri, int progress);

	void setComplete(String uri, boolean complete);

	CacheItem getItem(String uri);

	boolean isDownloaded(String uri);

	boolean isInCache(String uri);

	String getPath(String uri);
}
