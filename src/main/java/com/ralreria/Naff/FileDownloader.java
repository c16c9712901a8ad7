/*
 * Runs on the main thread and queues each new FROM_URI as a Download on one worker thread.
 * Downloads are recorded by uri, so a request for a uri that is already queued or running is
 * dropped. The pending count covers queued and running downloads and is changed only on the main
 * thread. Each finished Download posts a decrement there, and at zero the service stops under the
 * newest start id. Data is written to path plus ".part" and moved onto path only once complete.
 */
package com.ralreria.Naff;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time in the order requested. Each download
 * broadcasts DOWNLOADING, then PROGRESS, and ends with DOWNLOADED, CANCELLED or ERROR; every
 * broadcast carries the request's extras. The action CANCEL stops the download of FROM_URI that
 * was requested before the cancel's TIMESTAMP.
 */
public class FileDownloader extends Service
{
	/**
	 * Each broadcast action is this prefix plus the result name, for example the prefix followed
	 * by PROGRESS.
	 */
	private static final String BROADCAST = "com.ralreria.Naff.FileDownloader.broadcast.";
	/**
	 * The least time between PROGRESS broadcasts, in ms.
	 */
	private static final long PROGRESS_INTERVAL = 250;

	/**
	 * The map is concurrent because workers remove their own entry while onStartCommand reads it.
	 */
	private final Map<String, Download> downloads = new ConcurrentHashMap<>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int pending;
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The newest id is kept because stopSelf with an older id has no effect once later starts
		// exist.
		lastStartId = startId;

		if (intent != null) {
			String uri = intent.getStringExtra("com.ralreria.Naff.extra.FROM_URI");

			if ("com.ralreria.Naff.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				Download download = (uri != null ? downloads.get(uri) : null);

				// A cancel without a TIMESTAMP defaults to Long.MAX_VALUE and so cancels any
				// download of the uri. Otherwise a download requested at 100 survives a cancel
				// stamped 90, because 100 <= 90 is false.
				if (download != null && download.timestamp <=
					intent.getLongExtra("com.ralreria.Naff.extra.TIMESTAMP", Long.MAX_VALUE)) {
					download.cancel();
				}
			} else if (uri != null && uri.length() > 0 && !downloads.containsKey(uri)) {
				Download download = new Download(intent);
				downloads.put(uri, download);
				++pending;
				executor.execute(download);
			}
		}

		// A cancel or dropped request that arrives with nothing pending lets the service stop at
		// once.
		if (pending == 0) {
			stopSelf(startId);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		executor.shutdownNow();
		super.onDestroy();
	}

	private class Download implements Runnable
	{
		final Intent request;
		final String uri;
		final String path;
		final long timestamp;
		volatile boolean cancelled;

		Download(Intent request)
		{
			this.request = request;
			uri = request.getStringExtra("com.ralreria.Naff.extra.FROM_URI");
			path = request.getStringExtra("com.ralreria.Naff.extra.TO_PATH");
			timestamp = request.getLongExtra("com.ralreria.Naff.extra.TIMESTAMP", 0);
		}

		/**
		 * The download stops at its next read, or when the read times out.
		 */
		void cancel()
		{
			cancelled = true;
		}

		@Override
		public void run()
		{
			// The result stays DOWNLOADED when the target already exists and OVERWRITE is unset;
			// nothing is fetched in that case.
			String result = "DOWNLOADED";
			String message = null;
			File part = new File(path + ".part");

			try {
				// A download cancelled while still queued ends as CANCELLED without ever
				// broadcasting DOWNLOADING.
				if (cancelled) {
					throw new InterruptedIOException();
				}

				broadcast("DOWNLOADING", null);
				File target = new File(path);

				if (!target.exists() || request.getBooleanExtra("com.ralreria.Naff.extra.OVERWRITE", false)) {
					fetch(part);

					// If the first rename fails, the old target is deleted and the rename is tried
					// once more.
					if (!part.renameTo(target) && !(target.delete() && part.renameTo(target))) {
						throw new IOException("Cannot write " + path);
					}
				}
			} catch (IOException e) {
				// After a cancel, any IOException is reported as CANCELLED, including a timeout.
				result = (cancelled ? "CANCELLED" : "ERROR");
				message = e.getMessage();
				part.delete();
			}

			// The entry is removed before the result broadcast, so a new request for the uri sent
			// after that broadcast is queued and not dropped.
			downloads.remove(uri);
			broadcast(result, message);
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The decrement is posted to the main thread because pending is only touched
					// there.
					if (--pending == 0) {
						stopSelf(lastStartId);
					}
				}
			});
		}

		private void fetch(File part) throws IOException
		{
			URLConnection c = new URL(uri).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			String accept = request.getStringExtra("com.ralreria.Naff.extra.ACCEPT_HEADER");

			if (accept != null) {
				c.setRequestProperty("Accept", accept);
			}

			if (c instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) c).getResponseCode();

				// Any status outside 2xx, such as 404, fails with its code and message.
				if (code < 200 || code > 299) {
					throw new IOException("HTTP " + code + " " + ((HttpURLConnection) c).getResponseMessage());
				}
			}

			String type = c.getContentType();
			ArrayList<String> refused =
				request.getStringArrayListExtra("com.ralreria.Naff.extra.UNACCEPTABLE_MIME_TYPES");

			if (type != null && refused != null) {
				// MIME parameters are stripped: "text/html; charset=utf-8" is compared as
				// "text/html", ignoring case.
				String mimeType = type.split(";")[0].trim();

				for (String bad : refused) {
					if (bad.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable MIME type " + mimeType);
					}
				}
			}

			// An unknown length of -1 is reported as a total of 0.
			long total = Math.max(c.getContentLength(), 0);
			long done = 0;
			long lastProgress = 0;
			byte[] buffer = new byte[8192];
			InputStream in = c.getInputStream();
			OutputStream out = new FileOutputStream(part);

			try {
				int count;

				while ((count = in.read(buffer)) != -1) {
					if (cancelled) {
						throw new InterruptedIOException();
					}

					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();

					// Because lastProgress starts at 0, the first chunk always sends progress.
					if (now - lastProgress >= PROGRESS_INTERVAL) {
						lastProgress = now;
						progress(done, total);
					}
				}

				if (cancelled) {
					throw new InterruptedIOException();
				}

				// The final progress is always sent, and the total is never below done. With an
				// unknown length and 5000 bytes read, it reports 5000 of 5000.
				progress(done, Math.max(total, done));
			} finally {
				// The part file is closed here, before run renames or deletes it.
				out.close();
				in.close();

				if (c instanceof HttpURLConnection) {
					((HttpURLConnection) c).disconnect();
				}
			}
		}

		private void progress(long done, long total)
		{
			Intent intent = reply("PROGRESS");
			intent.putExtra("com.ralreria.Naff.extra.PROGRESS_BYTES", done);
			intent.putExtra("com.ralreria.Naff.extra.TOTAL_BYTES", total);
			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
		}

		private void broadcast(String result, String message)
		{
			Intent intent = reply(result);

			if (message != null) {
				intent.putExtra("com.ralreria.Naff.extra.ERROR_MESSAGE", message);
			}

			LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
		}

		private Intent reply(String result)
		{
			Intent intent = new Intent(BROADCAST + result);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The request's extras are copied so receivers can match the reply by FROM_URI and
			// TO_PATH.
			intent.putExtras(request);
			return intent;
		}
	}
}
