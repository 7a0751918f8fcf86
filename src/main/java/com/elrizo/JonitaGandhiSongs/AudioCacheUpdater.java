package com.elrizo.JonitaGandhiSongs;

import android.content.Intent;

import com.elrizo.JonitaGandhiSongs.CacheItem.CacheStatus;

import java.io.IOException;

/**
 * Records a finished download in a cache file that isn't the current one: marks KEY as retained and
 * DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME, writes the file, and broadcasts SAVED,
 * ERROR or CANCELLED with the request's extras. Runs in the foreground like AudioCacheSaver.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
	@Override
	protected void onHandleIntent(Intent intent) {
		String result = "CANCELLED";
		if(!stopped) {
			String filename = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.KEY");
			try {
				// With no map registered, the file is read into a map of its own that is written
				// back but never registered. A missing file ends as ERROR.
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if(map == null) {
					map = AudioCacheLoader.readCache(this, filename);
				}
				// Retained and path are set before the status, so a listener told DOWNLOADED
				// already finds the entry cached.
				map.setRetained(key, true);
				map.setPath(key, intent.getStringExtra("com.elrizo.JonitaGandhiSongs.extra.PATH"));
				map.setStatus(key, CacheStatus.DOWNLOADED);
				writeCache(this, filename, map);
				result = "SAVED";
			} catch(IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		broadcast(this, "com.elrizo.JonitaGandhiSongs.AudioCacheUpdater.broadcast." + result, intent);
	}
}
