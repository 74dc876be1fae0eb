/*
 * Records a finished download straight into a list file. It uses the map AudioCacheService has
 * registered under that name if there is one, otherwise reads the file or starts an empty map. It
 * then marks KEY saved and DOWNLOADED at PATH and writes the map back. While it works it shows the
 * same save notification as AudioCacheSaver.
 */
package com.music.DhvaniBhanushaliSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.music.DhvaniBhanushaliSongs.CacheItem.Status;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, on its worker thread:
 * KEY is marked saved and DOWNLOADED at PATH, and that file is written again. Its broadcasts carry
 * the extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater ()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		AudioCacheSaver.showSaveNotification(this);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null) return;
		// The file name comes from AUDIO_CACHE_FILENAME, not FILENAME.
		String fileName = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.KEY");
		String action = "com.music.DhvaniBhanushaliSongs.AudioCacheUpdater.broadcast.ERROR";
		try {
			File file = getFileStreamPath(fileName);
			// The registered map, else the one saved in its file, else a new one.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// A failing read jumps to ERROR before write, so an unreadable list is left as it was.
			if (map == null) map = file.exists()? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
			map.setFilePath(key, intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.PATH"));
			map.setSaved(key, true);
			// A map read or created here has no statusListener, so this change is not reported.
			map.setStatus(key, Status.DOWNLOADED);
			map.write(file);
			action = "com.music.DhvaniBhanushaliSongs.AudioCacheUpdater.broadcast.SAVED";
		}
		catch (IOException error) {}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	@Override
	public void onDestroy ()
	{
		stopForeground(true);
		super.onDestroy();
	}
}
