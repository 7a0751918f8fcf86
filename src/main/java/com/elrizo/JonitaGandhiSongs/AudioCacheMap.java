package com.elrizo.JonitaGandhiSongs;

import android.os.Environment;

import com.elrizo.JonitaGandhiSongs.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by source URI. Past its capacity the map drops the lowest-priority entry that
 * isn't retained, deleting its file. The saver, loader and updater services touch a map on their
 * own threads, hence the synchronized methods.
 */
public class AudioCacheMap
{
	public interface DeleteListener {
		void onDelete(String fromUri, String toPath, boolean success);
	}

	/**
	 * Stands for no cache at all; AudioCacheService replaces it with a map of its own.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	AudioCacheController.StatusListener statusListener;
	DeleteListener deleteListener;

	private final int capacity;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * The entry of fromUri, made when the URI is new.
	 */
	private CacheItem obtain(String fromUri) {
		CacheItem item = items.get(fromUri);
		if(item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
			// The new entry is kept out of the trim. With priority 0 and not retained it would
			// otherwise be the first victim, and obtain would return an item no longer in the map.
			trim(fromUri);
		}
		return item;
	}

	/**
	 * Drops entries past the capacity, lowest priority first and the oldest among equals; retained
	 * entries and keepUri stay.
	 */
	private void trim(String keepUri) {
		// When only retained entries and keepUri are left, trim gives up and the map stays over
		// capacity.
		while(items.size() > capacity) {
			String victim = null;
			for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				if(!item.retained && !entry.getKey().equals(keepUri)
						&& (victim == null || item.priority < items.get(victim).priority)) {
					victim = entry.getKey();
				}
			}
			if(victim == null) {
				return;
			}
			File file = new File(items.remove(victim).path);
			// Files are deleted only when a delete listener is set; without one the entry goes but
			// its file stays.
			if(file.isFile() && deleteListener != null) {
				deleteListener.onDelete(victim, file.getPath(), file.delete());
			}
		}
	}

	public synchronized void setStatus(String fromUri, CacheStatus status) {
		CacheItem item = obtain(fromUri);
		// A new entry starts as READY, so setting READY on it tells the listener nothing.
		if(item.status != status) {
			item.status = status;
			if(statusListener != null) {
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	}

	public synchronized void setPath(String fromUri, String path) {
		obtain(fromUri).path = path;
	}

	public synchronized void setRetained(String fromUri, boolean retained) {
		obtain(fromUri).retained = retained;
	}

	public synchronized void setPriority(String fromUri, int priority) {
		obtain(fromUri).priority = priority;
	}

	public synchronized void setPriorityAndStatus(String fromUri, int priority, CacheStatus status) {
		// One lock is held across both calls, so no other thread sees the new priority with the
		// old status.
		setPriority(fromUri, priority);
		setStatus(fromUri, status);
	}

	public synchronized boolean isKnown(String fromUri) {
		return items.containsKey(fromUri);
	}

	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		// A downloaded entry that isn't retained doesn't count as cached.
		return item != null && item.retained && item.path.length() > 0;
	}

	public synchronized String getFilePath(String fromUri) {
		return getItem(fromUri).path;
	}

	public synchronized String getFileName(String fromUri) {
		return new File(getFilePath(fromUri)).getName();
	}

	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// A known URI gives the map's own item, and writes to it bypass the lock and the listener.
		// An unknown URI gives a fresh item whose changes reach nothing.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The folder downloads go to, in the external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "com.elrizo.JonitaGandhiSongs").getPath();
	}

	/**
	 * The file a download of fromUri is written to: a digest of the whole URI keeps the names of
	 * different URIs apart, and the last part of its path follows it.
	 */
	public String getTempPath(String fromUri) {
		String name = fromUri.replaceFirst("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(fromUri.getBytes(StandardCharsets.UTF_8));
			// The digest covers the whole URI, query included. BigInteger drops leading zeros, so
			// the hex prefix can be shorter than 40 characters.
			return new File(getDirectory(), new BigInteger(1, digest).toString(16) + "_" + name).getPath();
		} catch(NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies the entries of other in, over same-named ones.
	 */
	public void merge(AudioCacheMap other) {
		// The copies are made under other's lock and stored under this one. The two locks are
		// never held together, so merging two maps into each other at once can't deadlock.
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized(other) {
			for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), copy(entry.getValue()));
			}
		}
		synchronized(this) {
			items.putAll(copies);
			// URIs already present keep their old place in the order, which decides ties in trim.
			trim(null);
		}
	}

	private static CacheItem copy(CacheItem from) {
		CacheItem item = new CacheItem();
		item.path = from.path;
		item.status = from.status;
		item.priority = from.priority;
		item.retained = from.retained;
		return item;
	}

	/**
	 * Writes the entries to out: their count, then each URI with its item.
	 */
	public synchronized void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
			data.writeUTF(entry.getKey());
			data.writeUTF(item.path);
			data.writeUTF(item.status.name());
			data.writeInt(item.priority);
			data.writeBoolean(item.retained);
		}
		data.flush();
	}

	/**
	 * Reads entries written by write into this map.
	 */
	public synchronized void read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		for(int count = data.readInt(); count > 0; count--) {
			// Read entries merge into the current ones and replace same URIs. Each new URI trims
			// against those read so far. A count of 0 or less reads nothing.
			CacheItem item = obtain(data.readUTF());
			item.path = data.readUTF();
			// Status is stored by name, so renaming a CacheStatus constant makes older files fail
			// here.
			item.status = CacheStatus.valueOf(data.readUTF());
			item.priority = data.readInt();
			item.retained = data.readBoolean();
		}
	}
}
