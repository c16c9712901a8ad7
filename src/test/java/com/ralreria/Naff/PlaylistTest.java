/*
 * Tests Playlist's next and previous rules under each repeat mode, shuffle order and the
 * difference between same and equivalent playlists, AudioItem's round trip through a parcelled
 * Bundle, and PlaylistExpander against a local HttpServer. screenPlaylist builds a fresh copy of
 * Audio360069's three-asset playlist for each use, so no test shares state with another.
 */
package com.ralreria.Naff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** Track order rules of Playlist, AudioItem as a Parcelable and the expansion of a remote M3U list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Robolectric's application, used to read the array resources.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Audio360069's shipped playlist (three asset tones), built as the screen builds it. */
	private Playlist screenPlaylist(Playlist.RepeatMode repeatMode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
				R.array.Audio360069_track_files, R.array.Audio360069_track_titles,
				R.array.Audio360069_track_descriptions, R.array.Audio360069_track_types);
		builder.name = "Audio360069/playlist_827566_633959_360069";
		builder.repeatMode = repeatMode;
		builder.ownerClassName = "com.ralreria.Naff.Audio360069";
		return builder.build();
	}

	@Test
	public void nextAndPreviousStopAtTheEndsWithoutRepeat() {
		Playlist playlist = screenPlaylist(Playlist.RepeatMode.OFF);
		assertEquals(3, playlist.size());
		// -1 means no current track; the first manual next moves to 0.
		assertEquals(-1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		// Without repeat, previous at index 0 fails and does not wrap.
		assertFalse(playlist.previous());
		playlist.setCurrentIndex(2);
		assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(1, playlist.getCurrentIndex());
		// Audio360069's types list no M3U entry, so there is nothing to expand.
		assertFalse(Playlist.isExpandable(context, R.array.Audio360069_track_types, R.array.Audio360069_track_files));
	}

	@Test
	public void previousWrapsInRepeatAllAndManualNextLeavesARepeatedTrack() {
		Playlist playlist = screenPlaylist(Playlist.RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(0);
		// In ALL_TRACKS, previous from 0 wraps to the last index, 2.
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		// A manual next moves on even in ONE_TRACK: 1 goes to 2.
		assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingWithTheCurrent() {
		Playlist playlist = screenPlaylist(Playlist.RepeatMode.OFF);
		Playlist other = screenPlaylist(Playlist.RepeatMode.OFF);
		// Two fresh builds share their order before any shuffle.
		assertTrue(playlist.hasSameOrder(other));
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		// The shuffle starts from index 1, the current track.
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		// With RepeatMode OFF, next returns false after the last shuffled track; add() failing
		// would mean a track came twice.
		while (playlist.next(Playlist.AdvanceType.MANUAL)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(3, played.size());
		// The list itself keeps its order.
		assertEquals("tone_a4.wav", playlist.getTrackUri(0));
		// isSamePlaylist still holds after shuffling, while isEquivalentTo below also needs the
		// same current track.
		assertTrue(playlist.isSamePlaylist(other));
		// equivalent only at the same current track
		assertFalse(playlist.isEquivalentTo(other));
		other.setCurrentIndex(playlist.getCurrentIndex());
		assertTrue(playlist.isEquivalentTo(other));
	}

	@Test
	public void audioItemSurvivesTheSavedInstanceState() {
		AudioItem item = screenPlaylist(Playlist.RepeatMode.OFF).getItem(1);
		item.artist = "Band";
		Bundle state = new Bundle();
		state.putParcelable("GettingTrackInfo", item);
		Parcel parcel = Parcel.obtain();
		// Writing, rewinding and reading back forces the real Parcelable path instead of the
		// Bundle's in-memory map.
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Without AudioItem's class loader the Bundle could not recreate the item.
		Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
		parcel.recycle();
		AudioItem copy = restored.getParcelable("GettingTrackInfo");
		assertTrue(copy != item && copy.isSameAs(item));
		assertEquals("Band", copy.artist);
		assertEquals(AudioItem.TrackType.ASSET, copy.type);
		assertTrue(copy.isAsset() && !copy.isLink() && !copy.isCacheable());
	}

	@Test
	public void expanderFetchesAnM3uIntoItsTracks() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// The first entry has an EXTINF title and a relative path that resolves to
			// base/songs/one.mp3; the second is an absolute URL without EXTINF.
			byte[] body = "#EXTM3U\n#EXTINF:12,First song\nsongs/one.mp3\n\nhttp://127.0.0.1:1/two.mp3\n"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			String[] types = {"ASSET", "M3U_PLAYLIST", "LIVE_STREAM"};
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio360069/list");
			expander.folder = "Audio360069";
			Playlist playlist = expander.expand(new String[] {"tone_a4.wav", base + "/list.m3u", base + "/live"},
					new String[] {"A4", "Mix", "Radio"}, new String[] {"a", "m", "r"}, types).getPlaylist();
			// Asset, the two M3U entries in place of the list entry, then the live stream: 4
			// items.
			assertEquals(4, playlist.size());
			AudioItem first = playlist.getItem(1);
			assertEquals(base + "/songs/one.mp3", first.uri);
			assertEquals("First song", first.title);
			// Each track from the list takes the description of the list entry, "m".
			assertEquals("m", first.description);
			assertTrue(first.isCacheable() && first.isLink());
			// The second M3U track has no EXTINF, and the title expected is the list entry's own,
			// "Mix".
			assertEquals("Mix", playlist.getItem(2).title);
			assertTrue(playlist.getItem(3).type.isLiveStream());
			assertEquals("Audio360069", playlist.folder);

			Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "name");
			// No context serves /none.m3u, so the server answers 404 and the expansion yields a
			// null playlist.
			assertNull(missing.expand(new String[] {base + "/none.m3u"}, new String[] {"x"}, new String[] {"x"},
					new String[] {"M3U_PLAYLIST"}).getPlaylist());
		}
		finally {
			// Stops the server even when an assertion fails.
			server.stop(0);
		}
	}
}
