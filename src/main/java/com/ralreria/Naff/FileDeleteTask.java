/*
 * The callback may be null, in which case the result is dropped.
 */
package com.ralreria.Naff;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used. Passing no path, a null path or a delete that fails all
		// report false.
		return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (callback != null) {
			callback.onDeleted(deleted);
		}
	}
}
