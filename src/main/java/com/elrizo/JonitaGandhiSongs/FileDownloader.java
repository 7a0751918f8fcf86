package com.elrizo.JonitaGandhiSongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and tells AudioCacheService how it goes
 * through local broadcasts that carry the request's extras back.
 */
public class FileDownloader extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.elrizo.JonitaGandhiSongs.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.elrizo.JonitaGandhiSongs.extra.";
	/**
	 * Least time between two PROGRESS broadcasts, so the notification isn't updated for every read.
	 */
	private static final long PROGRESS_INTERVAL_MILLISECS = 500;

	/**
	 * Set on the main thread when the service is stopped; the download loop checks it.
	 */
	private volatile boolean stopped;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without a request there is nothing to download or report.
		if(intent == null) {
			return;
		}
		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		// Without OVERWRITE a file already there is kept as the download.
		if(!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
			broadcast(intent, "DOWNLOADED");
			return;
		}
		broadcast(intent, "DOWNLOADING");

		HttpURLConnection connection = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any 2xx code counts as success. For example, 200 and 206 pass, while 304 and 404
			// fail.
			if(code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if(contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + contentType);
			}

			// This is -1 when the server sends no length, and receivers then get TOTAL_BYTES as
			// -1.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starting at 0 makes the first read send a PROGRESS at once.
			long progressTime = 0;
			InputStream in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for(int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
				// Checked after each read and before writing. A stop removes the partial file and
				// reports CANCELLED rather than ERROR.
				if(stopped) {
					out.close();
					file.delete();
					broadcast(intent, "CANCELLED");
					return;
				}
				out.write(buffer, 0, count);
				progressBytes += count;
				long now = System.currentTimeMillis();
				if(now - progressTime >= PROGRESS_INTERVAL_MILLISECS) {
					progressTime = now;
					// A copy, so the progress extras don't pile up on the request used for the
					// final broadcast.
					Intent progress = new Intent(intent);
					progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
					progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
					broadcast(progress, "PROGRESS");
				}
			}
			// Closed before DOWNLOADED so the file is complete when receivers open it.
			out.close();
			broadcast(intent, "DOWNLOADED");
		} catch(IOException e) {
			if(out != null) {
				// Only a file this download began writing is removed.
				try {
					out.close();
				} catch(IOException ignored) {
				}
				file.delete();
			}
			Intent error = new Intent(intent);
			// The message may be null.
			error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
			broadcast(error, "ERROR");
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Sends the given request's extras back under the broadcast named result.
	 */
	private void broadcast(Intent request, String result) {
		AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + result, request);
	}
}
