package com.music.DhvaniBhanushaliSongs;

/**
 * Marks a component that holds an AudioCacheMap.
 */
public interface CacheHost
{
}
