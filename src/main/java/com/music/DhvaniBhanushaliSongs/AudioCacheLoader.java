/*
 * Loads a saved cache list from the app's private files on the IntentService worker thread and
 * answers with one local broadcast. It sends LOADED after the read map is registered with
 * AudioCacheService, ERROR when reading throws, and FILE_NOT_FOUND when there is no file. A failed
 * read leaves the registry untouched.
 */
package com.music.DhvaniBhanushaliSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name, on its
 * worker thread. Its broadcasts carry the extras it was given, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader ()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null) return;
		String fileName = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME");
		File file = getFileStreamPath(fileName);
		String action = "com.music.DhvaniBhanushaliSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		if (file.exists()) {
			try {
				AudioCacheService.registerCache(fileName, AudioCacheMap.read(file));
				action = "com.music.DhvaniBhanushaliSongs.AudioCacheLoader.broadcast.LOADED";
			}
			catch (IOException error) {
				action = "com.music.DhvaniBhanushaliSongs.AudioCacheLoader.broadcast.ERROR";
			}
		}
		// Receivers' filters must list CATEGORY_DEFAULT, since an intent matches only filters that
		// hold all of its categories.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
