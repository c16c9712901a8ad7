package com.ralreria.Naff;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's Playlist with MediaPlayer. Screens bind it with action START, hand it their
 * playlist, send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions with startService and follow
 * its local broadcasts. While a track plays it runs in the foreground; its notification reopens
 * the screen that owns the playlist.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	static final String ACTION_PLAY = "com.ralreria.Naff.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.ralreria.Naff.audio.action.PAUSE";
	static final String ACTION_STOP = "com.ralreria.Naff.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.ralreria.Naff.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.ralreria.Naff.audio.action.NEXT";

	static final String EXTRA_TRACK_INDEX = "com.ralreria.Naff.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.ralreria.Naff.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.ralreria.Naff.extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = "com.ralreria.Naff.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ralreria.Naff.extra.PLAYLIST_LOAD_INTENT";

	static final String BROADCAST_STATE_CHANGED = "com.ralreria.Naff.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.ralreria.Naff.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ralreria.Naff.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.ralreria.Naff.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.ralreria.Naff.broadcast.ERROR";

	static final String EXTRA_STATE = "com.ralreria.Naff.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.ralreria.Naff.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.ralreria.Naff.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.ralreria.Naff.extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "audio_player";
	private static final long POSITION_INTERVAL_MS = 1000L;

	/** The running service, for the playlist managers' hooks. Only touched on the main thread. */
	private static AudioService instance;

	/** Where the next prepared track starts, in ms; used once, then back to 0. */
	public int startPosition;

	private LocalBroadcastManager broadcastManager;
	private Handler handler;
	private MediaPlayer mediaPlayer;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean trackLoaded;
	private boolean streaming;
	private String nowPlayingText = "";
	private int playerType;
	/**
	 * Set by a PLAY for a playlist the service does not hold: that track plays once the playlist
	 * manager reports the playlist loaded, unless a screen clears the flag first.
	 */
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (state == PlaybackState.Playing) {
				broadcastPosition();
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	/** Called by the playlist managers, on their worker threads, when a playlist is read from its file. */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				if (instance != null) {
					instance.updatePlaylist(loaded);
				}
			}
		});
	}

	/** Called by the playlist managers, on their worker threads, when a playlist has been expanded. */
	public static void onPlaylistExpanded(final Playlist expanded)
	{
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		handler = new Handler();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				requestPlaylist(intent, playlistId, index);
			}
			else {
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				loadTrack(playlist.getCurrentItem());
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
				loadTrack(playlist.getCurrentItem());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (instance == this) {
			instance = null;
		}
		handler.removeCallbacks(positionUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** Whether the loaded track comes over the network rather than from the app or a file. */
	public boolean isStreaming()
	{
		return trackLoaded && streaming;
	}

	public boolean isTrackLoaded()
	{
		return trackLoaded;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	/** The track last loaded, or null before any. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** Position in the loaded track in ms, or -1 when none is loaded. */
	public int getPosition()
	{
		return trackLoaded ? mediaPlayer.getCurrentPosition() : -1;
	}

	/** Length of the loaded track in ms, or -1 when none is loaded. */
	public int getDuration()
	{
		return trackLoaded ? mediaPlayer.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		if (trackLoaded) {
			mediaPlayer.seekTo(position);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		trackLoaded = true;
		if (startPosition > 0) {
			player.seekTo(startPosition);
			startPosition = 0;
		}
		start();
	}

	@Override
	public void onCompletion(MediaPlayer player)
	{
		handler.removeCallbacks(positionUpdater);
		// next follows the repeat and shuffle modes; false means the playlist has ended.
		if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
			loadTrack(playlist.getCurrentItem());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer player)
	{
		broadcastPosition();
	}

	/**
	 * The playlist manager has a playlist: a pending PLAY for it starts now, and a copy of the
	 * playlist being played replaces it, keeping the playing track current. An empty playlist does
	 * neither.
	 */
	private void updatePlaylist(Playlist updated)
	{
		if (updated == null || updated.size() == 0) {
			return;
		}
		if (autoPlay && updated.id != null && updated.id.equals(pendingPlaylistId)) {
			autoPlay = false;
			playlist = updated;
			play(pendingTrackIndex);
			return;
		}
		if (playlist != null && playlist != updated && playlist.isSamePlaylist(updated)) {
			int index = currentItem != null ? updated.indexOf(currentItem) : -1;
			if (index == -1 && currentItem != null) {
				index = updated.indexOfUri(currentItem.uri);
			}
			if (updated.isValidIndex(index)) {
				updated.setCurrentIndex(index);
			}
			updated.playerState = state;
			playlist = updated;
		}
	}

	/** Asks the playlist's manager to load it; the track plays when updatePlaylist gets it. */
	private void requestPlaylist(Intent intent, String playlistId, int index)
	{
		autoPlay = true;
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			setNowPlayingText(title);
		}
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			if (loadIntent == null) {
				throw new PendingIntent.CanceledException();
			}
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e) {
			autoPlay = false;
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	/** Plays the track at index, or the first of the play order for no valid index; resumes it when paused on it. */
	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(-1);
			playlist.next(Playlist.AdvanceType.MANUAL);
			index = playlist.getCurrentIndex();
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (item.isSameAs(currentItem) && (trackLoaded || state == PlaybackState.Preparing)) {
			if (state == PlaybackState.Paused) {
				start();
			}
			return;
		}
		loadTrack(item);
	}

	/** Opens the track (assets from the playlist's folder, the rest by URI) and prepares it to play. */
	private void loadTrack(AudioItem item)
	{
		handler.removeCallbacks(positionUpdater);
		currentItem = item;
		trackLoaded = false;
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnSeekCompleteListener(this);
			}
			else {
				mediaPlayer.reset();
			}
			if (item.isAsset()) {
				String folder = playlist.folder;
				String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
				try {
					mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
				}
				finally {
					descriptor.close();
				}
				streaming = false;
			}
			else {
				Uri uri = Uri.parse(item.uri);
				mediaPlayer.setDataSource(this, uri);
				streaming = "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
			}
			setState(PlaybackState.Preparing);
			mediaPlayer.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	private void start()
	{
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		startForeground(R.id.audio_player_notification, buildNotification());
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	private void pause()
	{
		if (state == PlaybackState.Playing) {
			mediaPlayer.pause();
			handler.removeCallbacks(positionUpdater);
			setState(PlaybackState.Paused);
			stopForeground(false);
		}
	}

	private void stop()
	{
		autoPlay = false;
		handler.removeCallbacks(positionUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		trackLoaded = false;
		setState(PlaybackState.Stopped);
		stopForeground(true);
		stopSelf();
	}

	/** Stops, then reports the track that could not be played; the screens show the message as the title. */
	private void fail()
	{
		String title = nowPlayingText;
		stop();
		broadcastError(getString(R.string.error_playing_track, title));
	}

	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setContentTitle(nowPlayingText)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setCategory(Notification.CATEGORY_SERVICE)
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		// A playlist's id is the class name of the screen that built it.
		if (playlist != null && playlist.id != null) {
			Intent intent = new Intent().setClassName(this, playlist.id);
			intent.putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void broadcastPosition()
	{
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
		broadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
