/*
 * Holds one URL's download record, starting READY, unsaved and at zero progress; AudioCacheMap
 * writes its package-private fields directly.
 */
package com.music.DhvaniBhanushaliSongs;

/**
 * One entry of an AudioCacheMap: where the file is, how far it got and whether it is saved.
 */
public class CacheItem
{
	public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

	String filePath = "";
	Status status = Status.READY;
	// True once the whole file is on disk.
	boolean saved;
	int progress;

	public static CacheItem empty ()
	{
		return new CacheItem();
	}
}
