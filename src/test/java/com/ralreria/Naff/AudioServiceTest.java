/*
 * Each test binds AudioService with START for player type 0, takes the instance from the returned
 * ServiceBinder, and installs Audio360069's playlist at position 0 with autoplay off. Play-control
 * actions then arrive through startCommand. The player's clock moves only when the main looper is
 * idled, so positions and track endings follow exactly from the idleFor durations. Every broadcast
 * is recorded, and takeStates reduces them to the STATE sequence, checks the player type of each,
 * and clears them. The tests cover play, pause, stop, next and previous, track endings under each
 * repeat mode, a track that cannot open, and playlists a manager delivers.
 */
package com.ralreria.Naff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven as the screens drive it: bound with START, given Audio360069's playlist and
 * sent the play-control actions; what it does is read from its local broadcasts. Robolectric has
 * no decoder, so every data source is given a 3 s duration.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Used both as each source's duration and as the idle that runs a track to its end.
	 */
	private static final int DURATION = 3000;

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	private int startId;

	@Before
	public void bindWithScreenPlaylist() throws Exception {
		// LocalBroadcastManager is a process-wide singleton: a fresh one keeps earlier tests' screens from
		// redrawing on these broadcasts, as each redraw advances the clock the player's position is read from
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// The second argument is the preparation delay; at zero, Preparing turns to Playing within
		// one idle(0), as the state lists below show.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

		Intent start = new Intent("com.ralreria.Naff.audio.action.START", null, context, AudioService.class);
		start.putExtra("com.ralreria.Naff.extra.PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// The service is reached through the binder as a bound screen would reach it, and is then
		// given the same playlist object the tests inspect.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
		playlist = screenPlaylist();
		service.setPlaylist(playlist);
		service.startPosition = 0;
		// With autoplay off and position 0, nothing plays until a test sends PLAY, and playback
		// then starts from the beginning.
		service.setAutoPlay(false);
	}

	@After
	public void unregister() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/** Audio360069's shipped playlist of three asset tones, built as the screen builds it. */
	private Playlist screenPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
				R.array.Audio360069_track_files, R.array.Audio360069_track_titles,
				R.array.Audio360069_track_descriptions, R.array.Audio360069_track_types);
		builder.name = "Audio360069/playlist_827566_633959_360069";
		builder.ownerClassName = "com.ralreria.Naff.Audio360069";
		return builder.build();
	}

	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		// A negative index sends the bare action, as pause, stop, next and previous need; with an
		// index the player type is sent too.
		if (trackIndex >= 0) {
			intent.putExtra("com.ralreria.Naff.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.ralreria.Naff.extra.PLAYER_TYPE", 0);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
		idle(0);
	}

	private void idle(long millis) {
		// Runs every task due within the given span and advances the clock by it; idle(0) runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The STATE extras of the STATE_CHANGED broadcasts so far, then forgets all broadcasts. */
	private List<String> takeStates() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				states.add(intent.getStringExtra("com.ralreria.Naff.extra.STATE"));
				assertEquals(0, intent.getIntExtra("com.ralreria.Naff.extra.PLAYER_TYPE", -1));
			}
		}
		broadcasts.clear();
		return states;
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	private String title(int index) {
		return context.getResources().getStringArray(R.array.Audio360069_track_titles)[index];
	}

	@Test
	public void playsAnAssetTrackInTheForegroundAndReportsItsPosition() {
		send(service.getPlayAction(), 1);

		assertEquals(title(1), last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.getStringExtra("com.ralreria.Naff.extra.NOW_PLAYING_TEXT"));
		assertNotNull(last(AudioService.BROADCAST_TRACK_CHANGED));
		assertEquals(List.of("Preparing", "Playing"), takeStates());
		assertTrue(service.isPlaying() && service.isTrackLoaded());
		assertFalse(service.isStreaming());
		assertEquals(DURATION, service.getDuration());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		// The foreground notification's content intent reopens Audio360069 and flags that it came
		// from the notification.
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.ralreria.Naff.Audio360069", reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));

		idle(1000);
		// One second of idling gives exactly 1000 ms because the clock is simulated; the seek to
		// 2500 is reported after a single idle(0).
		assertEquals(1000, last(AudioService.BROADCAST_POSITION_CHANGED)
				.getIntExtra("com.ralreria.Naff.extra.SEEK_POSITION", -1));
		service.seekTo(2500);
		idle(0);
		assertEquals(2500, last(AudioService.BROADCAST_POSITION_CHANGED)
				.getIntExtra("com.ralreria.Naff.extra.SEEK_POSITION", -1));
	}

	@Test
	public void pauseKeepsThePositionAndPlayResumesTheSameTrack() {
		send(service.getPlayAction(), 0);
		idle(1000);
		takeStates();
		send(service.getPauseAction(), -1);
		// takeStates has cleared the older broadcasts, so a null position broadcast proves that
		// none were sent while paused, and the position stays at 1000.
		assertEquals(List.of("Paused"), takeStates());
		assertTrue(service.isPaused());
		idle(1000);
		assertEquals(1000, service.getPosition());
		assertNull(last(AudioService.BROADCAST_POSITION_CHANGED));

		send(service.getPlayAction(), 0);
		// Resuming the same index gives only Playing, without Preparing, and keeps the position at
		// 1000, so the track is not reloaded.
		assertEquals(List.of("Playing"), takeStates());
		assertEquals(1000, service.getPosition());
	}

	@Test
	public void stopReleasesTheTrackAndLeavesTheForeground() {
		send(service.getPlayAction(), 0);
		takeStates();
		send(service.getStopAction(), -1);
		assertEquals(List.of("Stopped"), takeStates());
		assertTrue(service.isStopped());
		assertFalse(service.isTrackLoaded());
		// With no track loaded, both position and duration are -1; the service also leaves the
		// foreground and stops itself.
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void nextAndPreviousPlayTheNeighbouringTracks() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(title(1), service.getNowPlayingText());
		// Next loads the neighbouring track, so the states list Preparing and Playing twice, once
		// for each track.
		assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), takeStates());
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(title(0), service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void anEndedLastTrackStopsWithoutRepeat() {
		send(service.getPlayAction(), 2);
		takeStates();
		// Index 2 is the last of the three tracks, so running it for its full duration ends
		// playback.
		idle(DURATION);
		assertEquals(List.of("Stopped"), takeStates());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void anEndedTrackPlaysAgainInRepeatOneTrack() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		takeStates();
		idle(DURATION);
		// In ONE_TRACK the ended track is prepared and played again at the same index.
		assertEquals(List.of("Preparing", "Playing"), takeStates());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void theEndedLastTrackWrapsToTheFirstInRepeatAll() {
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		idle(DURATION);
		// In ALL_TRACKS the end of index 2 wraps to index 0 and keeps playing.
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(title(0), service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsAndReportsAnError() {
		// An asset name that does not exist makes opening fail; the error names the track's title
		// and the only state sent is Stopped.
		playlist.getItem(1).uri = "missing.wav";
		send(service.getPlayAction(), 1);
		assertEquals(context.getString(R.string.error_playing_track, title(1)),
				last(AudioService.BROADCAST_ERROR).getStringExtra("com.ralreria.Naff.extra.ERROR_MESSAGE"));
		assertEquals(List.of("Stopped"), takeStates());
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItAndPlaysOnceTheManagerHasIt() {
		// The PLAY intent names Audio360069's playlist and carries a pending intent that loads it.
		// With no playlist installed, the service shows the TITLE extra, starts the load intent
		// and sends no state yet.
		Intent load = Audio360069_PlaylistManager.createLoadIntent(context, "Audio360069_playlist.json");
		Intent play = new Intent("com.ralreria.Naff.audio.action.PLAY", null, context, AudioService.class);
		play.putExtra("com.ralreria.Naff.extra.TRACK_INDEX", 2);
		play.putExtra("com.ralreria.Naff.extra.PLAYER_TYPE", 0);
		play.putExtra("com.ralreria.Naff.extra.PLAYLIST_ID", "com.ralreria.Naff.Audio360069");
		play.putExtra("com.ralreria.Naff.extra.TITLE", "Queued");
		play.putExtra("com.ralreria.Naff.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, 1, load, 0));
		service.setPlaylist(null);
		controller.withIntent(play).startCommand(0, ++startId);
		idle(0);
		assertEquals("Queued", service.getNowPlayingText());
		assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		assertTrue(takeStates().isEmpty());

		Playlist loaded = screenPlaylist();
		// Once the static onPlaylistLoaded delivers a playlist, the queued request plays index 2
		// of it.
		AudioService.onPlaylistLoaded(loaded);
		idle(0);
		assertEquals(List.of("Preparing", "Playing"), takeStates());
		assertEquals(loaded, service.getPlaylist());
		assertEquals(2, loaded.getCurrentIndex());
	}

	@Test
	public void aReloadedCopyOfThePlayingPlaylistReplacesItOnTheSameTrack() {
		send(service.getPlayAction(), 1);
		Playlist reloaded = screenPlaylist();
		// A fresh copy of the playlist that is playing replaces it, keeping index 1 and the
		// Playing state.
		AudioService.onPlaylistLoaded(reloaded);
		idle(0);
		assertEquals(reloaded, service.getPlaylist());
		assertEquals(1, reloaded.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, reloaded.playerState);
		assertTrue(service.isPlaying());
	}

	@Test
	public void theEmptyPlaceholderAManagerExpandsIsNotTakenForThePlayingPlaylist() {
		send(service.getPlayAction(), 1);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = "Audio360069/playlist_827566_633959_360069";
		builder.ownerClassName = "com.ralreria.Naff.Audio360069";
		// An empty playlist with the same name and owner, passed to onPlaylistExpanded, leaves the
		// playing playlist in place, so next still moves from index 1 to 2.
		AudioService.onPlaylistExpanded(builder.build());
		idle(0);
		assertEquals(playlist, service.getPlaylist());
		send(service.getNextAction(), -1);
		assertEquals(title(2), service.getNowPlayingText());
	}
}
