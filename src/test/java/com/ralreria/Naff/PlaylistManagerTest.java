/*
 * Drives each of four playlist manager IntentServices through LOAD, EXPAND, SAVE and CANCEL, and
 * asserts on the local broadcasts they send back. Manager collects, for one screen, its service
 * class, two-digit suffix, static current-playlist accessors, load-intent factory and four array
 * ids, and every test loops over all of MANAGERS. send calls onStartCommand directly, which hands
 * the intent to the service's worker thread. It then sleeps and idles the main looper so the
 * broadcasts reach receiver, keeps those under this manager's prefix, and compares the first ones
 * with the expected names. setUp resets static singletons and registers one receiver for every
 * manager's five broadcast actions; tearDown unregisters it.
 */
package com.ralreria.Naff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** LOAD, EXPAND, SAVE and CANCEL of the four playlist managers, started as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys are this prefix plus a name, e.g. EXTRA + "FILENAME"; it is shared by all
	 * managers, unlike the action prefixes.
	 */
	private static final String EXTRA = "com.ralreria.Naff.PlaylistManager.extra.";
	/**
	 * 24 × 60 × 60 × 1000 ms, used as the max age and, doubled, to back-date a saved file.
	 */
	private static final long DAY = 86400000L;

	private static final class Manager {
		final Class<? extends IntentService> type;
		/**
		 * For "71", prefix() gives com.ralreria.Naff.Audio360071.PlaylistManager. and file() gives
		 * Audio360071_playlist.json.
		 */
		final String nn;
		final Consumer<Playlist> setCurrent;
		final Supplier<Playlist> getCurrent;
		final BiFunction<Context, String, Intent> loadIntent;
		/**
		 * Ordered files, titles, descriptions, types, matching both fromResources and the EXPAND
		 * extras.
		 */
		final int[] arrays;

		Manager(Class<? extends IntentService> type, String nn, Consumer<Playlist> setCurrent,
				Supplier<Playlist> getCurrent, BiFunction<Context, String, Intent> loadIntent, int... arrays) {
			this.type = type;
			this.nn = nn;
			this.setCurrent = setCurrent;
			this.getCurrent = getCurrent;
			this.loadIntent = loadIntent;
			this.arrays = arrays;
		}

		String prefix() {
			return "com.ralreria.Naff.Audio3600" + nn + ".PlaylistManager.";
		}

		String file() {
			return "Audio3600" + nn + "_playlist.json";
		}

		/** The screen's playlist: its builder settings, with the tracks or without (to expand). */
		Playlist build(Context context, boolean withTracks) {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
			// name and ownerClassName follow the screen's pattern; saveThenLoadFresh expects the
			// owner class name back as PLAYLIST_ID.
			builder.name = "Audio3600" + nn + "/playlist_827566_633959_3600" + nn;
			if (withTracks) {
				// Without tracks the playlist carries only its settings, which is what EXPAND is
				// given to fill.
				builder = builder.fromResources(context, arrays[0], arrays[1], arrays[2], arrays[3]);
			}
			builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
			builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			builder.ownerClassName = "com.ralreria.Naff.Audio3600" + nn;
			return builder.build();
		}
	}

	private static final Manager[] MANAGERS = {
			new Manager(Audio360069_PlaylistManager.class, "69", Audio360069_PlaylistManager::setCurrentPlaylist,
					Audio360069_PlaylistManager::getCurrentPlaylist,
					Audio360069_PlaylistManager::createLoadIntent, R.array.Audio360069_track_files,
					R.array.Audio360069_track_titles, R.array.Audio360069_track_descriptions, R.array.Audio360069_track_types),
			new Manager(Audio360071_PlaylistManager.class, "71", Audio360071_PlaylistManager::setCurrentPlaylist,
					Audio360071_PlaylistManager::getCurrentPlaylist,
					Audio360071_PlaylistManager::createLoadIntent, R.array.Audio360071_track_files,
					R.array.Audio360071_track_titles, R.array.Audio360071_track_descriptions, R.array.Audio360071_track_types),
			new Manager(Audio360074_PlaylistManager.class, "74", Audio360074_PlaylistManager::setCurrentPlaylist,
					Audio360074_PlaylistManager::getCurrentPlaylist,
					Audio360074_PlaylistManager::createLoadIntent, R.array.Audio360074_track_files,
					R.array.Audio360074_track_titles, R.array.Audio360074_track_descriptions, R.array.Audio360074_track_types),
			new Manager(Audio360075_PlaylistManager.class, "75", Audio360075_PlaylistManager::setCurrentPlaylist,
					Audio360075_PlaylistManager::getCurrentPlaylist,
					Audio360075_PlaylistManager::createLoadIntent, R.array.Audio360075_track_files,
					R.array.Audio360075_track_titles, R.array.Audio360075_track_descriptions, R.array.Audio360075_track_types),
	};

	private Context context;
	private ServiceController<AudioService> audio;
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Runs on the main looper, so received only grows while send idles that looper.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The broadcast manager and a running AudioService outlive a test; dropping them keeps
		// the screens and the service of earlier tests from taking the managers' playlists.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// The playlist that expandFromArraysThenSave expects the service to hold would otherwise
		// sit on a service left over from an earlier test.
		ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
		IntentFilter filter = new IntentFilter();
		for (Manager m : MANAGERS) {
			// Five suffixes times four managers gives 20 actions on one filter; send separates
			// them by prefix.
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(m.prefix() + "broadcast." + b);
			}
		}
		// A filter matches only intents whose categories it all lists, so broadcasts carrying the
		// default category still arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		if (audio != null) {
			// Set only by audioService, so tests that never start an AudioService skip this.
			audio.destroy();
		}
	}

	/** A running AudioService with the screen's playlist, which the managers tell of new playlists. */
	private AudioService audioService(Manager m) {
		audio = Robolectric.buildService(AudioService.class).create();
		// The service starts with the full track list; expandFromArraysThenSave then asserts it
		// holds the very object the manager expanded.
		audio.get().setPlaylist(m.build(context, true));
		return audio.get();
	}

	private IntentService start(Manager m) {
		// create() runs onCreate, which an IntentService needs before onStartCommand can queue
		// work.
		return Robolectric.buildService(m.type).create().get();
	}

	private Intent action(Manager m, String action, String file) {
		// The explicit component keeps the intent addressed to this manager's class.
		Intent intent = new Intent(m.prefix() + "action." + action, null, context, m.type);
		intent.putExtra(EXTRA + "FILENAME", file);
		return intent;
	}

	/** Sends the intent as startService does and waits for the broadcasts expected first. */
	private Intent send(IntentService service, Intent intent, Manager m, String... expected) throws InterruptedException {
		received.clear();
		service.onStartCommand(intent, 0, 1);
		List<Intent> mine = new ArrayList<>();
		// 500 rounds of 10 ms give about five seconds; the loop stops as soon as this manager has
		// sent as many broadcasts as expected.
		for (int i = 0; i < 500 && mine.size() < expected.length; i++) {
			Thread.sleep(10);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			// Rebuilt from all of received on each round, so earlier rounds' matches are not
			// counted twice.
			mine.clear();
			for (Intent r : received) {
				if (r.getAction().startsWith(m.prefix())) {
					mine.add(r);
				}
			}
		}
		List<String> actions = new ArrayList<>();
		// Only the first expected.length broadcasts are compared; if fewer arrived, the shorter
		// list fails assertEquals with nn as the message.
		for (Intent r : mine.subList(0, Math.min(expected.length, mine.size()))) {
			actions.add(r.getAction().substring(m.prefix().length() + "broadcast.".length()));
		}
		assertEquals(m.nn, java.util.Arrays.asList(expected), actions);
		// The last expected broadcast, e.g. PLAYLIST_SAVED after EXPANDED, is the one callers read
		// extras from.
		return mine.get(expected.length - 1);
	}

	private Intent load(Manager m, long maxAge, String... expected) throws InterruptedException {
		Intent intent = action(m, "LOAD", m.file());
		// A file older than this many milliseconds is reported as STALE.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return send(start(m), intent, m, expected);
	}

	@Test
	public void saveThenLoadFresh() throws Exception {
		for (Manager m : MANAGERS) {
			Playlist playlist = m.build(context, true);
			// A non-default index shows that the current track survives the save and load.
			playlist.setCurrentIndex(1);
			m.setCurrent.accept(playlist);
			Intent saved = send(start(m), action(m, "SAVE", m.file()), m, "PLAYLIST_SAVED");
			assertEquals(m.file(), saved.getStringExtra(EXTRA + "FILENAME"));

			// Clearing the in-memory playlist ensures the later getCurrent comes from the file.
			m.setCurrent.accept(null);
			Intent loaded = load(m, DAY, "PLAYLIST_LOADED");
			assertEquals("com.ralreria.Naff.Audio3600" + m.nn, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
			Playlist read = m.getCurrent.get();
			assertTrue(m.nn, read.isEquivalentTo(playlist));
			assertEquals(1, read.getCurrentIndex());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
			// The folder is expected to be the name's part before the slash.
			assertEquals("Audio3600" + m.nn, read.folder);
		}
	}

	@Test
	public void loadStaleMissingOrCorrupt() throws Exception {
		for (Manager m : MANAGERS) {
			// No file on disk gives NOT_FOUND.
			context.deleteFile(m.file());
			Intent missing = load(m, DAY, "PLAYLIST_NOT_LOADED");
			assertEquals(PlaylistStatus.NOT_FOUND.name(), missing.getStringExtra(EXTRA + "STATUS"));

			m.setCurrent.accept(m.build(context, true));
			send(start(m), action(m, "SAVE", m.file()), m, "PLAYLIST_SAVED");
			JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(
					context.getFileStreamPath(m.file()).toPath()), StandardCharsets.UTF_8));
			// Two days old against a one-day limit makes the load STALE.
			json.put("savedAt", System.currentTimeMillis() - 2 * DAY);
			write(m.file(), json.toString());
			Intent stale = load(m, DAY, "PLAYLIST_NOT_LOADED");
			assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(EXTRA + "STATUS"));
			// The PendingIntent's load (createLoadIntent) takes a file of any age.
			send(start(m), m.loadIntent.apply(context, m.file()), m, "PLAYLIST_LOADED");

			// Holds only savedAt; even with max age 0 the status expected is ERROR_LOADING, not
			// STALE.
			write(m.file(), "{\"savedAt\": 1}");
			Intent corrupt = load(m, 0, "PLAYLIST_NOT_LOADED");
			assertEquals(PlaylistStatus.ERROR_LOADING.name(), corrupt.getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void expandFromArraysThenSave() throws Exception {
		for (Manager m : MANAGERS) {
			context.deleteFile(m.file());
			// Settings without tracks, as a screen hands over a list still to expand.
			m.setCurrent.accept(m.build(context, false));
			Intent expand = action(m, "EXPAND", m.file());
			String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
			for (int i = 0; i < 4; i++) {
				expand.putExtra(EXTRA + extras[i], m.arrays[i]);
			}
			// With this flag one EXPAND yields two broadcasts, PLAYLIST_EXPANDED then
			// PLAYLIST_SAVED.
			expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			AudioService service = audioService(m);
			send(start(m), expand, m, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
			Playlist expanded = m.getCurrent.get();
			// The same object, not a copy: the manager passed its expanded playlist to the running
			// AudioService.
			assertSame(m.nn, expanded, service.getPlaylist());
			String[] files = context.getResources().getStringArray(m.arrays[0]);
			assertEquals(files.length, expanded.size());
			assertEquals(files[0], expanded.getTrackUri(0));
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
			assertEquals("Audio3600" + m.nn, expanded.folder);

			// Loads the file written by the save step just before.
			load(m, DAY, "PLAYLIST_LOADED");
			assertTrue(m.getCurrent.get().isEquivalentTo(expanded));
		}
	}

	@Test
	public void expandWithoutPlaylistOrSaveWithoutFileFails() throws Exception {
		for (Manager m : MANAGERS) {
			// With no current playlist, EXPAND reports ERROR_EXPANDING and SAVE reports
			// ERROR_SAVING.
			m.setCurrent.accept(null);
			Intent error = send(start(m), action(m, "EXPAND", m.file()), m, "ERROR");
			assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
			error = send(start(m), action(m, "SAVE", m.file()), m, "ERROR");
			assertEquals(PlaylistStatus.ERROR_SAVING.name(), error.getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void cancelStopsLaterLoadAndExpand() throws Exception {
		for (Manager m : MANAGERS) {
			m.setCurrent.accept(m.build(context, true));
			send(start(m), action(m, "SAVE", m.file()), m, "PLAYLIST_SAVED");
			// One instance receives CANCEL and then LOAD and EXPAND, without waiting in between,
			// so both later commands are reported as cancelled.
			IntentService service = start(m);
			service.onStartCommand(new Intent(m.prefix() + "action.CANCEL", null, context, m.type), 0, 1);
			Intent error = send(service, action(m, "LOAD", m.file()), m, "ERROR");
			assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), error.getStringExtra(EXTRA + "STATUS"));
			error = send(service, action(m, "EXPAND", m.file()), m, "ERROR");
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
			// Even a cancelled expansion names the playlist it concerned.
			assertNotNull(error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		}
	}

	private void write(String file, String text) throws Exception {
		// MODE_PRIVATE replaces the file's contents rather than appending.
		try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
