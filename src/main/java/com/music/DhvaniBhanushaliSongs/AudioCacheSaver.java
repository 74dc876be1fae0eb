/*
 * Runs as a foreground service: onCreate shows the save notification before any request is
 * handled, and each request writes the registered map through AudioCacheMap.write. onDestroy,
 * which IntentService reaches once its queue is empty, takes the notification down.
 * AudioCacheUpdater reuses showSaveNotification.
 */
package com.music.DhvaniBhanushaliSongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, on its worker
 * thread, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	// Apart from the download notification, so ending this one leaves that one shown.
	static final int SAVE_NOTIFICATION = 2;

	public AudioCacheSaver ()
	{
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must call startForeground soon after.
	 */
	static void showSaveNotification (Service service)
	{
		// The notification is posted to the audio_cache channel, which must exist before this is
		// called.
		service.startForeground(SAVE_NOTIFICATION, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save).setOnlyAlertOnce(true).build());
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		showSaveNotification(this);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null) return;
		String fileName = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// ERROR stays set both when no map is registered and when the write fails.
		String action = "com.music.DhvaniBhanushaliSongs.AudioCacheSaver.broadcast.ERROR";
		try {
			if (map != null) {
				map.write(getFileStreamPath(fileName));
				action = "com.music.DhvaniBhanushaliSongs.AudioCacheSaver.broadcast.SAVED";
			}
		}
		catch (IOException error) {}
		// Only FILENAME goes back, unlike the loader and updater, which echo every extra.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.music.DhvaniBhanushaliSongs.extra.FILENAME", fileName));
	}

	@Override
	public void onDestroy ()
	{
		stopForeground(true);
		super.onDestroy();
	}
}
