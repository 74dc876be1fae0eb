/*
 * Streams an HTTP response into a file on the IntentService worker and reports through local
 * broadcasts. It sends DOWNLOADING before connecting, PROGRESS at most every 250 ms plus once at
 * the end, then DOWNLOADED, or ERROR with ERROR_MESSAGE. Status codes from 400 up and content
 * types in UNACCEPTABLE_MIME_TYPES fail before the file is opened. broadcast() copies the
 * request's extras onto every reply.
 */
package com.music.DhvaniBhanushaliSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH on its worker thread. Each broadcast carries all the extras it
 * was given.
 */
public class FileDownloader extends IntentService
{
	public FileDownloader ()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent == null) return;
		File file = new File(intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.TO_PATH"));
		// The request is refused before any connection: no DOWNLOADING is sent, and because the
		// catch is not reached, the existing file stays.
		if (file.exists() && !intent.getBooleanExtra("com.music.DhvaniBhanushaliSongs.extra.OVERWRITE", false)) {
			broadcast(new Intent("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.ERROR")
					.putExtra("com.music.DhvaniBhanushaliSongs.extra.ERROR_MESSAGE", "File already exists: " + file.getPath()), intent);
			return;
		}
		broadcast(new Intent("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.DOWNLOADING"), intent);
		HttpURLConnection connection = null;
		try {
			// A non-HTTP URL fails this cast with a RuntimeException, which the catch turns into
			// ERROR like an I/O failure.
			connection = (HttpURLConnection)new URL(intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.music.DhvaniBhanushaliSongs.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			// getResponseCode sends the request, so the Accept header has to be set before it.
			int code = connection.getResponseCode();
			if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.music.DhvaniBhanushaliSongs.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lower-cased: text/html; charset=utf-8 becomes
			// text/html, so list entries must be lower case and carry no parameters.
			if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable MIME type: " + type);
			}
			// getContentLength gives -1 when the length is unknown, and that -1 is passed on as
			// TOTAL_BYTES.
			long total = connection.getContentLength(), progress = 0, lastReport = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
					out.write(buffer, 0, count);
					progress += count;
					// At most four progress reports a second.
					if (System.currentTimeMillis() - lastReport >= 250) {
						lastReport = System.currentTimeMillis();
						broadcastProgress(intent, progress, total);
					}
				}
			}
			// The last chunk may fall inside the 250 ms window, so this report makes sure the
			// final count is sent.
			broadcastProgress(intent, progress, total);
			broadcast(new Intent("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.DOWNLOADED"), intent);
		}
		catch (IOException | RuntimeException error) {
			// Remove the partial file.
			file.delete();
			// Some exceptions carry no message; toString then still gives at least the class name.
			String message = error.getMessage() != null? error.getMessage() : error.toString();
			broadcast(new Intent("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.ERROR")
					.putExtra("com.music.DhvaniBhanushaliSongs.extra.ERROR_MESSAGE", message), intent);
		}
		finally {
			if (connection != null) connection.disconnect();
		}
	}

	private void broadcastProgress (Intent request, long progress, long total)
	{
		broadcast(new Intent("com.music.DhvaniBhanushaliSongs.FileDownloader.broadcast.PROGRESS")
				.putExtra("com.music.DhvaniBhanushaliSongs.extra.PROGRESS_BYTES", progress)
				.putExtra("com.music.DhvaniBhanushaliSongs.extra.TOTAL_BYTES", total), request);
	}

	private void broadcast (Intent broadcast, Intent request)
	{
		// The request's extras are put last, so on a shared key the request's value replaces the
		// one set here.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
