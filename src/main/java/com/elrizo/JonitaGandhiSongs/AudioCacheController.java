/*
 * Entries are keyed by their source URI, the same keys AudioCacheMap uses, and a client reaches an
 * implementation through the ServiceBinder it gets when binding.
 */
package com.elrizo.JonitaGandhiSongs;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can ask of the cache.
 */
public interface AudioCacheController
{
	interface StatusListener {
		/**
		 * AudioCacheMap.setStatus passes the entry's source URI as filename, and calls this only
		 * when the status really changes.
		 */
		void onStatusChanged(String filename, CacheItem.CacheStatus newStatus);
	}

	boolean requestDownload(String fromUri);

	boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteFile(String fromUri);

	CacheItem getItem(String fromUri);

	boolean isKnown(String fromUri);

	boolean isCached(String fromUri);

	String getFilePath(String fromUri);

	String getFileName(String fromUri);

	String getCacheDirectory();

	void setPriority(String fromUri, int priority);

	void setStatus(String fromUri, CacheItem.CacheStatus status);

	void setPriorityAndStatus(String fromUri, int priority, CacheItem.CacheStatus status);

	void setRetained(String fromUri, boolean retain);
}
