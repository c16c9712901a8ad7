package com.ralreria.Naff;

/**
 * One cache record. uri is the key the record is stored under (the track uri), path the
 * local file, downloaded whether that file is complete, and progress the stored position.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String uri = "";
	public String path = "";
	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
