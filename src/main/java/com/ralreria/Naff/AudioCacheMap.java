/*
 * Keeps one CacheItem per track uri under the object's own lock, and converts it to and from a
 * JSON object in app storage whose keys are the uris. setPath and setStatus create missing
 * records, while setProgress and setComplete skip them. merge combines two maps and deletes the
 * files of records that lose, reporting each deletion to mapListener.
 */
package com.ralreria.Naff;

import android.content.Context;
import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: one CacheItem per track uri. It is written to and read from app storage as
 * JSON under a cache filename by the saver, loader and updater services.
 */
public class AudioCacheMap
{
	public interface MapListener
	{
		void onFileDeleted(String filename, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public Listener listener;
	public MapListener mapListener;
	/**
	 * Guarded by this; LinkedHashMap keeps first-insertion order, so write emits uris in that
	 * order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(MapListener mapListener)
	{
		this.mapListener = mapListener;
	}

	/**
	 * Takes in the other map's records. Where both hold a uri, the other map's record wins unless
	 * only this one is downloaded. A file left behind by the dropped record is deleted and
	 * reported to mapListener.
	 */
	public void merge(AudioCacheMap other)
	{
		// Files to delete are gathered under the lock and removed afterwards, so no deletion
		// starts while the lock is held.
		List<CacheItem> dropped = new ArrayList<>();

		synchronized (this) {
			for (CacheItem theirs : other.snapshot()) {
				CacheItem mine = items.get(theirs.uri);
				CacheItem keep = theirs;

				if (mine != null) {
					// Mine is kept only when it is downloaded and theirs is not: mine downloaded
					// and theirs not keeps mine, while both downloaded keeps theirs.
					keep = (mine.downloaded && !theirs.downloaded) ? mine : theirs;
					CacheItem drop = (keep == mine) ? theirs : mine;

					// A dropped record's file is deleted only if its path is set, differs from the
					// kept path and exists on disk, so a file both records point to survives.
					if (drop.path.length() > 0 && !drop.path.equals(keep.path) && new File(drop.path).exists()) {
						dropped.add(drop);
					}
				}

				items.put(keep.uri, keep);
			}
		}

		// Each file gets its own FileDeleteTask; mapListener is read when that callback fires, not
		// at merge time.
		for (final CacheItem item : dropped) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback()
			{
				@Override
				public void onDeleted(boolean deleted)
				{
					if (mapListener != null) {
						mapListener.onFileDeleted(item.uri, item.path, deleted);
					}
				}
			}).execute(item.path);
		}
	}

	private synchronized List<CacheItem> snapshot()
	{
		return new ArrayList<>(items.values());
	}

	/**
	 * Not synchronized itself: callers hold this lock, except read, which fills a map no other
	 * thread has yet.
	 */
	private CacheItem obtain(String uri)
	{
		CacheItem item = items.get(uri);

		if (item == null) {
			item = new CacheItem();
			item.uri = uri;
			items.put(uri, item);
		}

		return item;
	}

	public synchronized boolean isInCache(String uri)
	{
		return items.containsKey(uri);
	}

	public synchronized boolean isDownloaded(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	public synchronized String getPath(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.path : "";
	}

	public synchronized void setPath(String uri, String path)
	{
		obtain(uri).path = (path != null ? path : "");
	}

	/**
	 * The file is named after the uri's last path segment; a name another record already uses
	 * gets the uri's hash in front.
	 */
	public synchronized String generatePath(String uri)
	{
		String name = uri.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

		if (name.length() == 0) {
			name = "audio";
		}

		String path = new File(getDirectory(), name).getAbsolutePath();

		// If another uri already holds this path, the uri's hashCode in hex is put in front, e.g.
		// "1a2b3c_My_Song.mp3".
		for (CacheItem item : items.values()) {
			if (path.equals(item.path) && !uri.equals(item.uri)) {
				return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
			}
		}

		return path;
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	public synchronized CacheItem.CacheState getStatus(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * The record is changed under the lock, but listener is called after the lock is released.
	 */
	public void setStatus(String uri, CacheItem.CacheState status)
	{
		synchronized (this) {
			obtain(uri).state = status;
		}

		if (listener != null) {
			listener.setStatus(uri, status);
		}
	}

	/**
	 * Unknown uris are skipped here and in setProgress, unlike setPath and setStatus, which create
	 * the record.
	 */
	public synchronized void setComplete(String uri, boolean complete)
	{
		CacheItem item = items.get(uri);

		if (item != null) {
			item.downloaded = complete;
		}
	}

	public synchronized void setProgress(String uri, int progress)
	{
		CacheItem item = items.get(uri);

		if (item != null) {
			item.progress = progress;
		}
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Returns null when no file of that name exists in app storage.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
	{
		byte[] data;

		// Only a missing file yields null; other IO or JSON errors reach the caller.
		try {
			data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
		} catch (FileNotFoundException e) {
			return null;
		}

		JSONObject json = new JSONObject(new String(data, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		Iterator<String> keys = json.keys();

		while (keys.hasNext()) {
			String uri = keys.next();
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = map.obtain(uri);
			item.path = entry.optString("path", "");
			item.downloaded = entry.optBoolean("downloaded", false);
			item.progress = entry.optInt("progress", 0);

			try {
				// Missing fields take defaults, and an unknown state name falls back to NONE.
				item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
			} catch (IllegalArgumentException e) {
				item.state = CacheItem.CacheState.NONE;
			}
		}

		return map;
	}

	void write(Context context, String filename) throws IOException, JSONException
	{
		JSONObject json = new JSONObject();

		for (CacheItem item : snapshot()) {
			JSONObject entry = new JSONObject();
			entry.put("path", item.path);
			entry.put("state", item.state.name());
			entry.put("downloaded", item.downloaded);
			entry.put("progress", item.progress);
			json.put(item.uri, entry);
		}

		// finishWrite swaps the new contents in and failWrite discards them, so a failed write
		// leaves the earlier index in place.
		AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
		FileOutputStream out = file.startWrite();

		try {
			out.write(json.toString().getBytes("UTF-8"));
			file.finishWrite(out);
		} catch (IOException e) {
			file.failWrite(out);
			throw e;
		}
	}
}
