/*
 * Deletes paths on the AsyncTask executor and hands one combined result to the callback on the
 * main thread.
 */
package com.music.DhvaniBhanushaliSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether they are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted (boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask (DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground (String... paths)
	{
		boolean deleted = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that is already missing counts as deleted; one failure makes the result
			// false, later paths are still tried, and no paths at all give true.
			if (!file.delete() && file.exists()) deleted = false;
		}
		return deleted;
	}

	@Override
	protected void onPostExecute (Boolean deleted)
	{
		if (callback != null) callback.onDeleted(deleted);
	}
}
