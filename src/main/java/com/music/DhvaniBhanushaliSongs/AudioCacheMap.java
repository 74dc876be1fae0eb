/*
 * Keeps one download record per URL in an access-ordered LinkedHashMap, so every get moves an item
 * to the most recent end. Once the size passes maxSize, removeEldestEntry evicts the least
 * recently used item and deletes its file. All access goes through synchronized methods because
 * even a lookup changes the order. The setters create missing items through item(), so any of them
 * can trigger an eviction. Only setStatus reports, to statusListener, and write and read form a
 * binary round trip that keeps the order but not progress.
 */
package com.music.DhvaniBhanushaliSongs;

import android.net.Uri;
import android.os.Environment;

import com.music.DhvaniBhanushaliSongs.CacheItem.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by URL, least recently used first. Past maxSize items the least recently used
 * one is dropped, its file deleted and deleteListener told.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete (String url, String fileName, boolean success);
	}

	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	StatusListener statusListener;
	DeleteListener deleteListener;
	private final int maxSize;
	// Access order, so every lookup makes its item the most recently used.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry (Map.Entry<String, CacheItem> eldest)
		{
			// This runs after each insert and removes at most one entry: with maxSize 2 holding a
			// and b, putting c gives size 3 and drops a.
			if (size() <= maxSize) return false;
			File file = new File(eldest.getValue().filePath);
			// A file that is already gone counts as deleted; when the delete fails, the item is
			// still dropped and the listener gets false.
			boolean deleted = file.delete() || !file.exists();
			if (deleteListener != null) deleteListener.onDelete(eldest.getKey(), eldest.getValue().filePath, deleted);
			return true;
		}
	};

	public AudioCacheMap (int maxSize, DeleteListener deleteListener)
	{
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	// The item of the key, created when there is none.
	private synchronized CacheItem item (String key)
	{
		CacheItem item = items.get(key);
		if (item == null) items.put(key, item = new CacheItem());
		return item;
	}

	/**
	 * Puts in all the other map's items. Those of keys already here replace them.
	 */
	public synchronized void mergeFrom (AudioCacheMap map)
	{
		// Keys already here move to the most recent end, each insert may evict one entry, and both
		// maps then hold the same CacheItem objects.
		synchronized (map) {items.putAll(map.items);}
	}

	public synchronized void setProgress (String key, int progress) {item(key).progress = progress;}

	public synchronized void setProgressWithStatus (String key, int progress, Status status)
	{
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized void setStatus (String key, Status status)
	{
		CacheItem item = items.get(key);
		// A new key is always reported, even for READY, its starting status; an existing item that
		// already has the given status is not.
		if (item == null) item = item(key);
		else if (item.status == status) return;
		item.status = status;
		if (statusListener != null) statusListener.onStatusChanged(key, status);
	}

	public synchronized void setSaved (String key, boolean saved) {item(key).saved = saved;}

	public synchronized void setFilePath (String key, String path) {item(key).filePath = path;}

	public synchronized boolean isCached (String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.saved;
	}

	public synchronized boolean hasItem (String key) {return items.containsKey(key);}

	public synchronized CacheItem getItem (String key)
	{
		CacheItem item = items.get(key);
		// An unknown key gets a fresh item that is not added, so changes made to it are lost.
		return item == null? CacheItem.empty() : item;
	}

	public synchronized String getFilePath (String key)
	{
		CacheItem item = items.get(key);
		return item == null? "" : item.filePath;
	}

	public String getFileName (String key) {return new File(getFilePath(key)).getName();}

	public String getCacheDir ()
	{
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	/**
	 * A path in the cache folder, named after the URL's last segment, that no file and no item has
	 * yet. A number goes before the extension where the name is taken.
	 */
	public synchronized String newFilePath (String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.length() == 0) name = "audio";
		int dot = name.lastIndexOf('.');
		// With no dot, or only a leading one, the number goes at the end: a taken song.mp3 gives
		// song-1.mp3, then song-2.mp3, and a taken audio gives audio-1.
		if (dot <= 0) dot = name.length();
		File file = new File(getCacheDir(), name);
		// Item paths count as taken too, so a path already given to an item whose file is not yet
		// written is not handed out twice.
		for (int number = 1; file.exists() || hasPath(file.getAbsolutePath()); number++) {
			file = new File(getCacheDir(), name.substring(0, dot) + "-" + number + name.substring(dot));
		}
		return file.getAbsolutePath();
	}

	private boolean hasPath (String path)
	{
		for (CacheItem item : items.values()) if (path.equals(item.filePath)) return true;
		return false;
	}

	/**
	 * Writes the items, least recently used first: their count, then each one's URL, path, saved
	 * flag and status.
	 */
	public synchronized void write (File file) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().filePath);
				out.writeBoolean(entry.getValue().saved);
				out.writeUTF(entry.getValue().status.name());
			}
		}
	}

	/**
	 * Reads a map that write wrote. It has no listeners yet.
	 */
	public static AudioCacheMap read (File file) throws IOException
	{
		// The size limit is the current one, so a file with more items drops its oldest as they
		// are read, deleting their files like any eviction.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readUTF());
				item.filePath = in.readUTF();
				item.saved = in.readBoolean();
				item.status = Status.valueOf(in.readUTF());
			}
		}
		catch (IllegalArgumentException error) {
			// An unknown status name fails valueOf; wrapping it makes a bad file fail like a
			// truncated one, whose EOFException is already an IOException.
			throw new IOException(error);
		}
		return map;
	}
}
