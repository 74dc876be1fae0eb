/*
 * AudioCacheMap.setStatus calls this after storing a new or changed status.
 */
package com.music.DhvaniBhanushaliSongs;

public interface StatusListener
{
	void onStatusChanged (String url, CacheItem.Status status);
}
