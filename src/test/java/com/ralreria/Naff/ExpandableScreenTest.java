/*
 * Checks that a screen whose track arrays include a remote M3U entry expands that list from a
 * local HTTP server, saves it, refreshes it, and loads the saved copy in a later screen. The
 * M3uArrays shadow answers getStringArray from a static map and otherwise defers to the real
 * resources, so makeExpandable can swap in one asset tone plus the server's list URL for a given
 * screen. A check opens the screen and pumps the host through until() until the expanded titles
 * show and the JSON file exists. It then presses refresh and waits for the spinner to clear, and
 * finally opens the screen again, using listRequests to prove that only expansions reach the
 * server. setUp must run first, because makeExpandable needs the server's port and the host's app.
 */
package com.ralreria.Naff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Audio360071 and 75 made expandable for the test (a remote M3U entry): expand, refresh, load. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExpandableScreenTest.M3uArrays.class)
public class ExpandableScreenTest {
	/** The arrays put in ARRAYS, the real ones otherwise. */
	@Implements(Resources.class)
	public static class M3uArrays extends ShadowResources {
		/**
		 * Keyed by resource id and static, so it applies to every Resources instance; tearDown
		 * clears it so one test's arrays never leak into the next.
		 */
		static final Map<Integer, String[]> ARRAYS = new HashMap<>();
		@RealObject
		Resources real;

		@Implementation
		protected String[] getStringArray(int id) {
			String[] array = ARRAYS.get(id);
			// The @Direct reflector runs the real method; calling real.getStringArray instead
			// would come back into this shadow.
			return array != null ? array : reflector(ResourcesDirect.class, real).getStringArray(id);
		}
	}

	/**
	 * Exists only so getStringArray above can reach the unshadowed implementation.
	 */
	@ForType(Resources.class)
	interface ResourcesDirect {
		@Direct
		String[] getStringArray(int id);
	}

	/**
	 * Counts only /list.m3u hits; check expects 1 after the first expansion, 2 after refresh and
	 * still 2 after reopening.
	 */
	private final AtomicInteger listRequests = new AtomicInteger();
	private HttpServer server;
	private ScreenHost host;
	private ActivityController<?> last;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which makeExpandable and check read back
		// through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The first entry is relative (one.mp3), so it resolves against the list URL; the
			// second is absolute and points at port-less 127.0.0.1.
			byte[] body = "#EXTM3U\n#EXTINF:5,Remote one\none.mp3\n\n#EXTINF:5,Remote two\nhttp://127.0.0.1/two.mp3\n"
					.getBytes(StandardCharsets.UTF_8);
			boolean list = exchange.getRequestURI().getPath().equals("/list.m3u");
			if (list) {
				listRequests.incrementAndGet();
			}
			// Any other path gets a 404, and a length of -1 tells HttpServer there is no body.
			exchange.sendResponseHeaders(list ? 200 : 404, list ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (list) {
					out.write(body);
				}
			}
		});
		server.start();
		host = new ScreenHost();
	}

	@After
	public void tearDown() {
		if (last != null) {
			// Only the newest screen is destroyed; open() merely paused and stopped the earlier
			// ones.
			last.pause().stop().destroy();
		}
		M3uArrays.ARRAYS.clear();
		server.stop(0);
	}

	/** Gives the screen's four arrays an asset tone and the server's M3U list. */
	private void makeExpandable(String screen) {
		// Each suffix joined to the screen's simple name gives the resource name, such as
		// Audio360071_track_files, whose id the shadow will be asked for.
		String[] names = { "_track_files", "_track_titles", "_track_descriptions", "_track_types" };
		// Index 0 of each array is the asset tone and index 1 the remote list, typed ASSET and
		// M3U_PLAYLIST.
		String[][] arrays = { { "tone_g4.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u" },
				{ "G4 tone", "Remote list" }, { "A tone.", "A list." }, { "ASSET", "M3U_PLAYLIST" } };
		for (int i = 0; i < 4; i++) {
			M3uArrays.ARRAYS.put(host.app.getResources().getIdentifier(screen + names[i], "array",
					host.app.getPackageName()), arrays[i]);
		}
	}

	/** Opens a screen; the one before it is stopped, as when a screen covers another. */
	private AppCompatActivity open(Class<?> screen) {
		if (last != null) {
			last.pause().stop();
		}
		last = host.open(new Intent(host.app, screen));
		return (AppCompatActivity) last.get();
	}

	private static List<String> titles(AppCompatActivity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		// The adapter is null until the playlist arrives, so the loop yields an empty list instead
		// of failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
			View row = ScreenHost.row(screen, i);
			titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	/** Runs the screen and the services it starts (the manager works on its own thread) until done. */
	private void until(BooleanSupplier done) {
		// At most 100 settle rounds; the assertion after the loop fails the test if the condition
		// never came true.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			host.settle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static MenuItem refreshItem(AppCompatActivity screen) {
		// Relies on the content view's first child being a column whose first child is the
		// Toolbar.
		ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		return ((Toolbar) column.getChildAt(0)).getMenu().findItem(R.id.refresh);
	}

	@Test
	public void nothingSavedExpandsThenRefreshExpandsAgainAndReopeningLoads() {
		check(Audio360071.class, Audio360071_PlaylistManager::getCurrentPlaylist);
		// Both screens expand from the same server, so the counter must restart for the second
		// check's exact counts.
		listRequests.set(0);
		check(Audio360075.class, Audio360075_PlaylistManager::getCurrentPlaylist);
	}

	private void check(Class<?> type, Supplier<Playlist> managerPlaylist) {
		String file = type.getSimpleName() + "_playlist.json";
		makeExpandable(type.getSimpleName());
		// With no saved file the screen cannot load, so it has to expand.
		assertFalse(host.app.getFileStreamPath(file).exists());
		AppCompatActivity screen = open(type);
		List<String> expected = Arrays.asList("G4 tone", "Remote one", "Remote two");
		// The "Remote list" row is replaced by the two entries of the M3U, after the asset tone.
		until(() -> titles(screen).equals(expected) && host.app.getFileStreamPath(file).exists());
		assertEquals(1, listRequests.get());
		Playlist shown = managerPlaylist.get();
		assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/one.mp3", shown.getTrackUri(1));
		assertEquals(AudioItem.TrackType.REMOTE_FILE, shown.getItem(2).type);

		MenuItem refresh = refreshItem(screen);
		assertTrue(refresh.isVisible());
		// No action view means no spinner before refresh is pressed.
		assertNull(MenuItemCompat.getActionView(refresh));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The spinner runs until the manager reports PLAYLIST_EXPANDED.
		assertNotNull(MenuItemCompat.getActionView(refresh));
		until(() -> MenuItemCompat.getActionView(refresh) == null);
		// Refresh expanded again, so the server saw exactly one more request.
		assertEquals(2, listRequests.get());
		assertEquals(expected, titles(screen));

		// A second screen finds the fresh saved list and loads it without asking the server.
		AppCompatActivity again = open(type);
		until(() -> titles(again).equals(expected));
		// Still 2, so the second screen loaded the file instead of expanding.
		assertEquals(2, listRequests.get());
	}
}
