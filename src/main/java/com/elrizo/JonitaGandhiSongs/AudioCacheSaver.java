package com.elrizo.JonitaGandhiSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name, in the
 * foreground, and broadcasts SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * The loader and the updater read the file name under this same key.
	 */
	static final String EXTRA_FILENAME = "com.elrizo.JonitaGandhiSongs.extra.FILENAME";

	/**
	 * Set on the main thread when the service is stopped; checked before the file is written.
	 */
	volatile boolean stopped;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	static void writeCache(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces whatever the file held before.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			map.write(out);
		} finally {
			out.close();
		}
	}

	/**
	 * Sends the request's extras back as the broadcast named action.
	 */
	static void broadcast(Context context, String action, Intent request) {
		Intent localIntent = new Intent(action);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets a receiver tell which request a reply belongs to.
		localIntent.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
	}

	/**
	 * Runs for every start request; repeating the same notification id updates the one
	 * notification rather than adding another.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so the service enters the foreground at once; it
		// leaves it when it stops after its last request.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String result = "ERROR";
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A name with no registered map leaves the result ERROR.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// stopped is checked once, so a write already under way runs to its end.
		if(stopped) {
			result = "CANCELLED";
		}
		else if(map != null) {
			try {
				writeCache(this, filename, map);
				result = "SAVED";
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		broadcast(this, "com.elrizo.JonitaGandhiSongs.AudioCacheSaver.broadcast." + result, intent);
	}
}
