package com.ralreria.Naff;

/**
 * Receives the status changes of a cache map.
 */
public interface Listener
{
	void setStatus(String uri, CacheItem.CacheState status);
}
