/*
 * Drives AudioCacheService with intents whose actions are ACTION plus a verb, and reads its
 * replies from the local broadcasts gathered in received. A JDK HttpServer on a free loopback port
 * serves 20000 zero bytes as audio/mpeg, or a short HTML page for paths ending in .html. Paths
 * containing "slow" stall after the first 8192 bytes until release is counted down. runUntil
 * stands in for the system: it starts each service the cache service asks for on one reused
 * controller per class, and idles the main looper until a condition holds or 10 s pass.
 */
package com.ralreria.Naff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The cache service's own intents, run with its helper services against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "com.ralreria.Naff.AudioCache.action.";
	private static final String CACHE = "com.ralreria.Naff.AudioCache.broadcast.";
	private static final String EXTRA = "com.ralreria.Naff.extra.";
	/**
	 * All zeros; its 20000-byte length is what the downloaded file size and the final progress
	 * must equal.
	 */
	private static final byte[] BODY = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> helpers = new HashMap<>();
	/**
	 * Counts requests, so that tests can prove a cached or offline download made none or only one.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * A single count: slow responses wait on it, and tearDown counts it down so that no handler
	 * thread stays blocked.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Each entry is the notification's progress and maximum at the moment of a PROGRESS broadcast.
	 */
	private final List<int[]> progress = new ArrayList<>();
	private HttpServer server;
	private ServiceController<AudioCacheService> acs;
	/**
	 * Shared by every controller, so each startCommand gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// LocalBroadcastManager is a process-wide singleton: a fresh one keeps earlier tests' services out
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Port 0 lets the system choose a free port; url() reads the chosen port back from the
		// server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			try (OutputStream out = exchange.getResponseBody()) {
				// Pages ending in .html answer as text/html with status 200, the response the
				// cache service must refuse.
				if (path.endsWith(".html")) {
					byte[] page = "<html>Sign in to the network</html>".getBytes("UTF-8");
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					exchange.sendResponseHeaders(200, page.length);
					out.write(page);
				} else {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					// The full 20000-byte Content-Length is announced before any bytes go out, and
					// the first 8192 bytes are flushed, so the client can report progress while a
					// slow response stalls.
					exchange.sendResponseHeaders(200, BODY.length);
					out.write(BODY, 0, 8192);
					out.flush();
					if (path.contains("slow")) {
						// The wait is capped at 10 s and its result ignored, so the rest of the
						// body is written whether or not the latch was released.
						release.await(10, TimeUnit.SECONDS);
					}
					out.write(BODY, 8192, BODY.length - 8192);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away (cancelled download)
			}
			// Runs after the catch too, so an exchange the client abandoned is still closed.
			exchange.close();
		});
		// A cached pool gives each request its own thread, so a stalled slow response does not
		// hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();

		// Only created here; each intent is delivered later through startCommand.
		acs = Robolectric.buildService(AudioCacheService.class).create();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
			filter.addAction(CACHE + action);
		}
		filter.addAction("com.ralreria.Naff.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.ralreria.Naff.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.ralreria.Naff.FileDownloader.broadcast.ERROR");
		filter.addAction("com.ralreria.Naff.AudioCacheLoader.broadcast.LOADED");
		// A filter must list every category an intent carries, so broadcasts sent with the default
		// category only match with it added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
				if (intent.getAction().endsWith("PROGRESS")) {
					// The notification is read inside the receiver, which pairs each PROGRESS
					// broadcast with what the notification showed at that moment.
					Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
							.getNotification(R.id.audio_download_notification);
					progress.add(new int[] {n.extras.getInt(Notification.EXTRA_PROGRESS), n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)});
				}
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// The latch is released before stopping, so a handler still waiting on it can finish;
		// stop(0) does not wait for open exchanges.
		release.countDown();
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void send(ServiceController<AudioCacheService> service, String action, String extra, String value) {
		// The explicit component makes the intent reach the controller's service, and every extra
		// name gets the EXTRA prefix.
		service.withIntent(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value))
				.startCommand(0, ++startId);
	}

	private Intent last(String action) {
		// Scans from the newest broadcast back, so it yields the latest one with that action, or
		// null when none arrived.
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).getAction().equals(action)) {
				return received.get(i);
			}
		}
		return null;
	}

	/** Runs the services the cache service starts (downloader, loader, saver, updater) and the main looper until done. */
	@SuppressWarnings("unchecked")
	private void runUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// A do-while loop makes at least one pass even when done is already true, which
		// runUntil(() -> true) uses to pump once. The deadline is checked at the start of each
		// pass.
		do {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent next;
			// Drains every started-service intent; a class's controller is created with its first
			// intent and reused, so a helper keeps its state across intents as it would in one
			// process.
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
				ServiceController<? extends Service> helper = helpers.get(type);
				if (helper == null) {
					helper = Robolectric.buildService(type, next).create();
					helpers.put(type, helper);
				}
				helper.withIntent(next).startCommand(0, ++startId);
			}
			// Idling delivers the local broadcasts and posted results; the short sleep gives the
			// HTTP and worker threads time to move on before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		} while (!done.getAsBoolean());
	}

	private String download(String name) throws Exception {
		// Returns the TO_PATH of the latest DOWNLOADED broadcast, so it relies on no earlier
		// download in the same test having replied.
		send(acs, "DOWNLOAD", "FROM_URI", url(name));
		runUntil(() -> last(CACHE + "DOWNLOADED") != null);
		return last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
	}

	@Test
	public void downloadWritesFileWithProgress() throws Exception {
		String path = download("track.mp3");

		assertEquals(url("track.mp3"), last(CACHE + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(BODY.length, new File(path).length());
		// The file takes its name from the last path segment of the URL.
		assertTrue(path.endsWith("/track.mp3"));
		Intent lastProgress = last("com.ralreria.Naff.FileDownloader.broadcast.PROGRESS");
		assertEquals(BODY.length, lastProgress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		int[] shown = progress.get(progress.size() - 1);
		// Both the notification's progress and its maximum end at the body length, 20000.
		assertEquals(BODY.length, shown[0]);
		assertEquals(BODY.length, shown[1]);
		AudioCacheService service = acs.get();
		assertTrue(service.isDownloaded(url("track.mp3")));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url("track.mp3")).state);
		assertEquals(path, service.getPath(url("track.mp3")));
	}

	@Test
	public void fileOnDiskIsAlreadyInCache() throws Exception {
		String path = download("again.mp3");
		// A second DOWNLOAD of a URL already on disk is answered within one looper idle with
		// ALREADY_IN_CACHE: no service starts, the server count stays at 1, the state is READY and
		// the foreground ends.
		send(acs, "DOWNLOAD", "FROM_URI", url("again.mp3"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(path, last(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, hits.get());
		assertEquals(CacheItem.CacheState.READY, acs.get().getItem(url("again.mp3")).state);
		assertTrue(shadowOf(acs.get()).isForegroundStopped());
	}

	@Test
	public void changeDuringSaveIsSavedLater() throws Exception {
		// A save evidently follows the download by itself, as SAVED arrives without a SAVE_CACHE.
		// The explicit save is then run by calling onHandleIntent on this thread, so the index
		// file is written while its SAVED reply still waits on the looper.
		acs.get().setCurrentFile("during_cache.dat");
		download("during.mp3");
		runUntil(() -> last(CACHE + "SAVED") != null);
		send(acs, "SAVE_CACHE", "FILENAME", "during_cache.dat");
		Intent save = shadowOf(app).getNextStartedService();
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		Thread.sleep(5);
		// the file is written, its SAVED reply not yet read: the status changes to READY now
		send(acs, "DOWNLOAD", "FROM_URI", url("during.mp3"));
		shadowOf(Looper.getMainLooper()).idle();
		received.clear();
		acs.withIntent(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, ++startId);

		// A saver must be queued for the ONLY_IF_CHANGED request, which shows the change was still
		// counted as unsaved; peek leaves the intent for runUntil to run.
		assertNotNull(shadowOf(app).peekNextStartedService());
		runUntil(() -> last(CACHE + "SAVED") != null);
		assertEquals(CacheItem.CacheState.READY, AudioCacheMap.read(app, "during_cache.dat").getStatus(url("during.mp3")));
	}

	@Test
	public void deleteRemovesFile() throws Exception {
		String path = download("gone.mp3");
		send(acs, "DELETE", "FROM_URI", url("gone.mp3"));
		runUntil(() -> last(CACHE + "DELETED") != null);

		assertFalse(new File(path).exists());
		// Deleting keeps the item, now marked not downloaded and READY.
		CacheItem item = acs.get().getItem(url("gone.mp3"));
		assertFalse(item.downloaded);
		assertEquals(CacheItem.CacheState.READY, item.state);
	}

	@Test
	public void cancelledDownloadLeavesNoFile() throws Exception {
		String uri = url("slow.mp3");
		send(acs, "DOWNLOAD", "FROM_URI", uri);
		// At least one progress entry means the first 8192 bytes arrived and the download is
		// stalled mid-body.
		runUntil(() -> last(CACHE + "DOWNLOADING") != null && !progress.isEmpty());
		String path = last(CACHE + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH");

		acs.get().cancelDownload(uri);
		// One pump runs whatever the cancel started; the release then lets the stalled read go on,
		// and the loop waits for the downloader to report CANCELLED.
		runUntil(() -> true);
		release.countDown();
		runUntil(() -> last("com.ralreria.Naff.FileDownloader.broadcast.CANCELLED") != null);

		assertFalse(new File(path).exists());
		// Neither the final file nor a partial file with the .part suffix may remain.
		assertFalse(new File(path + ".part").exists());
		assertEquals(CacheItem.CacheState.CANCELLED, acs.get().getItem(uri).state);
		assertNull(last(CACHE + "DOWNLOADED"));
	}

	@Test
	public void htmlBodyIsRefused() throws Exception {
		String uri = url("portal.html");
		send(acs, "DOWNLOAD", "FROM_URI", uri);
		runUntil(() -> last(CACHE + "ERROR") != null);

		Intent error = last(CACHE + "ERROR");
		// The refusal reports the MIME type in its message and the URL as FILE, and leaves no file
		// at the item's path.
		assertEquals("Unacceptable MIME type text/html", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
		assertEquals(CacheItem.CacheState.ERROR, acs.get().getItem(uri).state);
		assertFalse(new File(acs.get().getPath(uri)).exists());
		assertFalse(acs.get().isDownloaded(uri));
	}

	@Test
	public void offlineDownloadIsRefused() throws Exception {
		// With no active network, the DOWNLOAD must be refused before any helper starts or the
		// server is contacted, and it must leave the URL out of the cache.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send(acs, "DOWNLOAD", "FROM_URI", url("offline.mp3"));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(acs.get().isInCache(url("offline.mp3")));
		assertEquals(0, hits.get());
		assertTrue(shadowOf(acs.get()).isForegroundStopped());
	}

	@Test
	public void savedIndexIsLoadedByNewService() throws Exception {
		String path = download("kept.mp3");
		send(acs, "SAVE_CACHE", "FILENAME", "kept_cache.dat");
		runUntil(() -> last(CACHE + "SAVED") != null);
		// After the first service is destroyed, the static putCache is given null for this file
		// name; the second service then answers from the index that LOAD_CACHE reads back.
		acs.destroy();
		AudioCacheService.putCache("kept_cache.dat", null);

		ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
		send(second, "LOAD_CACHE", "FILENAME", "kept_cache.dat");
		runUntil(() -> last("com.ralreria.Naff.AudioCacheLoader.broadcast.LOADED") != null);
		AudioCacheService service = second.get();
		// Set after LOADED arrives, so the lookups below use the loaded index.
		service.setCurrentFile("kept_cache.dat");

		assertTrue(service.isDownloaded(url("kept.mp3")));
		assertEquals(path, service.getPath(url("kept.mp3")));
	}

	@Test
	public void downloadForPreviousFileIsRecordedByUpdater() throws Exception {
		AudioCacheService service = acs.get();
		service.setCurrentFile("first_cache.dat");
		String uri = url("slow-update.mp3");
		send(acs, "DOWNLOAD", "FROM_URI", uri);
		runUntil(() -> last(CACHE + "DOWNLOADING") != null);
		// Switching the current file while the slow download is still running writes out the first
		// file first, which then holds the download as unfinished.
		service.setCurrentFile("second_cache.dat");
		// the old file's save, which holds the download as unfinished, is written first
		runUntil(() -> last(CACHE + "SAVED") != null);
		release.countDown();
		runUntil(() -> last(CACHE + "DOWNLOADED") != null);

		// After the release, the first file records the download as finished, while the service,
		// now on the second file, does not list the URL at all.
		AudioCacheMap first = AudioCacheMap.read(app, "first_cache.dat");
		assertTrue(first.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(uri));
		assertFalse(service.isInCache(uri));
	}
}
