package com.elrizo.JonitaGandhiSongs;

/**
 * One entry of an AudioCacheMap: where the file of a source URI is stored, how far its download
 * got, its priority and whether the file is kept.
 */
public class CacheItem
{
	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * Empty until a path is set; isCached counts an empty path as not cached.
	 */
	public String path = "";
	public CacheStatus status = CacheStatus.READY;
	public int priority;
	public boolean retained;

	/**
	 * The item given for a URI the cache doesn't know.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
