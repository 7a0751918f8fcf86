package com.elrizo.JonitaGandhiSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Set on the main thread when the service is stopped; checked before the file is read.
	 */
	private volatile boolean stopped;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * The map has no delete listener, so entries dropped for capacity while reading leave their
	 * files on disk. A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap readCache(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		InputStream in = context.openFileInput(filename);
		try {
			map.read(in);
		} finally {
			in.close();
		}
		return map;
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result = "CANCELLED";
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		// A stopped service reads nothing but still broadcasts, so every request gets exactly one
		// reply.
		if(!stopped) {
			try {
				AudioCacheService.registerCache(filename, readCache(this, filename));
				result = "LOADED";
			} catch(FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch(IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		AudioCacheSaver.broadcast(this, "com.elrizo.JonitaGandhiSongs.AudioCacheLoader.broadcast." + result, intent);
	}
}
