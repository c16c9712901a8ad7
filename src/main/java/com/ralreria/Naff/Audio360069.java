/*
 * Drives an audio playlist screen: it gets a playlist from resource arrays, either directly or
 * through Audio360069_PlaylistManager, shows it in a RecyclerView, and controls playback through a
 * bound AudioService. Playback state comes back as local broadcasts, and the inner receivers use
 * them to update the seek bar, title, play and pause buttons and the list; a one-second runnable
 * polls the position while a track plays. The playlist field is shared with the service:
 * syncServicePlaylist, playTrack and the play button hand it over, and the shuffle and repeat
 * modes are stored in shared preferences and copied onto both. Binding and receiver registration
 * happen in onStart and are undone in onStop, so the service reference can be null. Context menu
 * items carry the track index as their item id and the action as their group id, and these drive
 * the ringtone, share, track info and cache operations.
 */
package com.ralreria.Naff;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, track-selection and track context-menu listener, so the adapter
 * and the control buttons registered in onCreate all report back to this one object.
 */
public class Audio360069
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnTrackSelectedListener,
                   PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Registered in onStart for the ringtone service's result broadcasts. Its handler is empty, so
	 * those results do not change this screen.
	 */
	public class SetRingtoneReceiver
	        extends BroadcastReceiver {
		@Override
		public void
				onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded playlist replaces the field but keeps
	 * the user's stored shuffle and repeat modes. When no saved playlist could be loaded, a fresh
	 * expansion starts. An expansion error ends the refresh spinner.
	 */
	public class PlaylistManagerReceiver
	        extends BroadcastReceiver {
		@Override
		public void
				onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralreria.Naff.Audio360069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced. It ends false when no
				// service is bound or when the service holds a different playlist. A service with
				// no playlist counts as the same, so the new one is handed to it below.
				boolean isSamePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isSamePlaylist = false;
				}
				// Read before the swap so that the user's stored choices override whatever modes
				// the loaded object carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio360069_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist may already hand the new playlist to the service. The
					// isSamePlaylist branch below sets it again and resets the start position.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// Saving right after the load writes the merged modes back through the
					// manager.
					savePlaylist();
					// isSamePlaylist can only be true with a bound service, so audioService is
					// non-null inside this branch.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// Restores the paused-state blink of the time text for the reloaded playlist.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			// No saved playlist was available, so the playlist is rebuilt from the resource
			// arrays, and that result comes back as PLAYLIST_EXPANDED.
			if ("com.ralreria.Naff.Audio360069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Does the same swap as PLAYLIST_LOADED but does not save, because expandPlaylist
			// already asks the manager to save after expanding. It ends the refresh spinner even
			// when the manager returned no playlist.
			if ("com.ralreria.Naff.Audio360069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isSamePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio360069_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Only the ERROR action reaches the status switch; PLAYLIST_SAVED and other actions
			// have no effect. The status extra names a PlaylistStatus constant. Only
			// ERROR_EXPANDING has a visible effect: it stops the spinner that expandPlaylist
			// started.
			if (!"com.ralreria.Naff.Audio360069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ralreria.Naff.Audio360069.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusName = intent.getStringExtra("com.ralreria.Naff.PlaylistManager.extra.STATUS");
				if (playlistStatusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Its handler is empty, so any broadcast it receives has no effect.
	 */
	public class AudioCacheServiceReceiver
	        extends BroadcastReceiver {
		@Override
		public void
				onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts onto the controls. Every broadcast is dropped while no
	 * service is bound or the service holds a different playlist, so playback from elsewhere does
	 * not change this screen's title, seek bar or buttons.
	 */
	public class AudioServiceReceiver
	        extends BroadcastReceiver {
		@Override
		public void
				onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.ralreria.Naff.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ralreria.Naff.extra.STATE");
				// The state extra holds a PlaybackState constant name. Preparing shows the new
				// title and resets the time to 0:00 before the first position arrives.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The title is blanked unless it currently shows the no-track text, so that
					// message stays visible after a stop.
					case Stopped:
						resetProgress();
						updatePlayControls(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayControls(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayControls(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// Each state change rebinds the list rows so they can reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.ralreria.Naff.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is applied directly as seek-bar progress. updateSeekBar set the
					// bar's maximum from getDuration.
					int seekPosition = intent.getIntExtra("com.ralreria.Naff.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.ralreria.Naff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ralreria.Naff.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked when the service is stopped and the title is not the
				// no-track text, which matches the Stopped case above. An empty or missing text
				// shows the no-track string instead.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED is in the filter but takes no branch here. Only ERROR writes its
			// message, when present, into the title.
			if (!"com.ralreria.Naff.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ralreria.Naff.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ralreria.Naff.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache record of each playlist track into line with the files
	 * on disk and with the player. It reads the playlist and both services through the activity
	 * field, checks for cancellation between items, and returns whether any record changed so
	 * onPostExecute can redraw the list.
	 */
	final class CacheSyncTask
	        extends AsyncTask {
		/**
		 * Host whose playlist and services are read. It must be set before execute, because
		 * doInBackground dereferences it.
		 */
		Audio360069 activity;

		@Override
		protected final Object
				doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// `cacheEnabled` holds the cache-enabled preference as it stands. With caching off,
				// every complete record is treated as though its file were missing.
				boolean cacheEnabled = ConnectivityUtils.isCacheValidationEnabled();
				boolean syncQueued = ConnectivityUtils.isOnline();
				if (activity.audioService != null) {
					// The playing item is known only when the service is playing this same
					// playlist. Otherwise AudioItem.empty() is what each track is compared
					// against.
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							boolean isPlayingThis = audioItem.isSameAs(playingItem);
							// Only tracks with a cache record are reconciled. A record marked
							// complete whose file cannot be found is marked incomplete.
							if (activity.audioCacheService.isDownloaded(key)) {
								CacheItem item = activity.audioCacheService.getItem(key);
								if (item.downloaded) {
									if (!(cacheEnabled && activity.isCachedFileExists(item.uri))) {
										activity.audioCacheService.setComplete(key, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileExists(item.uri)) {
										activity.audioCacheService.setComplete(key, true);
									}
									else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = item.state;
								// Queued downloads are resumed only when the device is online, and
								// only for cacheable items that are not live streams.
								if (syncQueued && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isPlayingThis)) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The track the service is playing gets its live state: STREAMING or
							// PLAYING while it plays, PAUSED while it is paused. When the service
							// is neither playing nor paused, continue leaves the record untouched.
							if (isSamePlaylist && isPlayingThis) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									}
									else {
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(key, playState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound service only the file reconciliation runs. Play states and
					// queued downloads are not touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							if (activity.audioCacheService.isDownloaded(key)) {
								CacheItem item = activity.audioCacheService.getItem(key);
								if (item.downloaded) {
									if (cacheEnabled && activity.isCachedFileExists(item.uri)) {
										continue;
									}
									activity.audioCacheService.setComplete(key, false);
								}
								else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileExists(item.uri)) {
										activity.audioCacheService.setComplete(key, true);
									}
									else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed so that onPostExecute can cast the raw AsyncTask result back to Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void
				onCancelled() {
		}

		@Override
		protected final void
				onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The result is dropped when the task was cancelled or there is no list to redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean enabled;
	/**
	 * One checker shared by all instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentNavigator parentChecker;
	static {
		enabled = true;
		parentChecker = new AndromoActivity.ParentNavigator();
	}
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved and restored across recreation, and the
	 * receivers compare it with the no-track string.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Audio360069.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, read from its scroll view in onSaveInstanceState and
	 * reapplied when the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by track info dialog 2. They are filled by setStreamTrackInfo or by the tag
	 * listener in onPrepareDialog and kept in the instance state. A null or empty value hides that
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog 3 is looking up. A non-null value after recreation marks a lookup as
	 * pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup. It is cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	MetadataTask currentTask;
	/**
	 * Last stream URI whose status lookup gave empty metadata. onPrepareDialog skips the network
	 * lookup for that URI, and the value is kept in the instance state.
	 */
	volatile String lastBadStreamUri;
	/**
	 * True when the track arrays must be expanded through the playlist manager. It decides whether
	 * onStop saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, whichever of onServiceConnected or refreshList can act first plays track 0 and
	 * clears the flag.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu starts
	 * the spinner when this is set.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private ServiceRequest playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until resolved in onCreate. It supplies the app label for the fallback share text.
	 */
	int appLabelId = -1;
	/**
	 * Ringtone type awaiting a grant (1 ringtone, 2 notification, 3 alarm), or -1. The same number
	 * is used as the permission request code.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track index belonging to pendingPermissionRequest, or -1.
	 */
	private int pendingPermissionTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the play, skip and time controls. applyThemeColors replaces it once a toolbar or
	 * swatch color is known.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
	 * it from primaryColor.
	 */
	private int secondaryColor = 0xdfffffff;
	/**
	 * Set true in onServiceConnected and false on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Covers the gap between bindService and the connection callback, so onStart and playTrack do
	 * not bind twice, and it lets onStop unbind before the connection arrives.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled decide which items
	 * onCreateTrackContextMenu adds, and onContextItemSelected checks them again. shareMenuEnabled
	 * keeps or removes the share item in the options menu.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Visibility that the blinker gives the time view on its next tick.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created with the activity on the main thread. Lookup callbacks post their dialog changes
	 * through it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. It is played once both the playlist
	 * and the service are ready, and then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Used for the bindService calls in onStart and playTrack and for the unbind in onStop.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder boundService) {
			// The binder exposes the service through serviceRef, which is read once here.
			audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			// Reconciles the playlists. If the service already holds a non-empty playlist that
			// isSamePlaylist to this one, the screen adopts the service's object so its current
			// index and state are shown. An empty or absent service playlist is replaced with this
			// one. A different non-empty playlist is left playing.
			if (playlist != null && audioService != null) {
				Playlist playingPlaylist = audioService.getPlaylist();
				if (playingPlaylist != null && playingPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(playingPlaylist)) {
						playlist = playingPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playingPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A pending auto-play runs only now, because playTrack needs the service.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder boundService) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
			cacheServiceBound = true;
			// Points the cache service at its shared record file, then asks it to load this
			// screen's cache file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfMissing("Audio360069_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};

	// Toggles the current time view on each tick while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and reposts itself only while the service is
	 * playing, so it stops by itself after a pause or stop. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line for a track: the title, then album, artist and year in parentheses,
	 * joined by commas, with empty parts skipped. A link item also gets its URI appended. Example:
	 * title Song, album Live, no artist and year 1999 give Song (Live, 1999). With no title the
	 * URI alone is used. The result is always formatted into the listening_to string, even when it
	 * is empty.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackAndExtra = "";
		if (audioItem != null) {
			String trackName = audioItem.title;
			if (trackName != null && trackName.length() > 0) {
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;
				trackAndExtra = trackName;
				if (haveAlbum || haveArtist || haveYear) {
					trackAndExtra = trackAndExtra + " (";
					if (haveAlbum) {
						trackAndExtra = trackAndExtra + trackAlbum;
						if (haveArtist) {
							trackAndExtra = trackAndExtra + ", " + trackArtist;
						}
						if (haveYear) {
							trackAndExtra = trackAndExtra + ", " + trackYear;
						}
					}
					else if (haveArtist) {
						trackAndExtra = trackAndExtra + trackArtist;
						if (haveYear) {
							trackAndExtra = trackAndExtra + ", " + trackYear;
						}
					}
					else if (haveYear) {
						trackAndExtra = trackAndExtra + trackYear;
					}
					trackAndExtra = trackAndExtra + ")";
				}
				if (audioItem.isLink()) {
					if (trackAndExtra.length() > 0) {
						trackAndExtra = trackAndExtra + " ";
					}
					trackAndExtra = trackAndExtra + audioItem.uri;
				}
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackAndExtra = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackAndExtra);
	}

	/**
	 * Last step before setAsRingtone, which needs the external storage write permission. When the
	 * permission is missing, a rationale dialog may come first, and the ringtone type is passed as
	 * the request code, so onRequestPermissionsResult maps codes 1, 2 and 3 back to ringtone,
	 * notification and alarm. When it is already granted, the sound is set at once and the pending
	 * pair is cleared. Example: type 2 for track 5 calls setAsRingtone(5, TYPE_NOTIFICATION).
	 */
	private void requestRingtonePermission(int ringtoneType, int pos) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = pos;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Any answer other than positive drops the pending request.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio360069.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			return;
		}
		switch (ringtoneType) {
			case 1:
				setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * its age limit. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ralreria.Naff.Audio360069.PlaylistManager.action.LOAD", null, this,
				Audio360069_PlaylistManager.class);
		intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", "Audio360069_playlist.json");
		intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a stream. With metadata, the song title follows the item title
	 * after a blank line, and a status block lists online state (a non-zero status means online),
	 * current and unique listeners, peak, maximum and bitrate, one per line. Without metadata only
	 * the item title shows. Artist, album and year are always cleared, so those sections are
	 * hidden for streams.
	 */
	private void setStreamTrackInfo(AudioItem audioItem, DownloadResult metadata) {
		String trackInfoMetadata;
		if (metadata != null && metadata != DownloadResult.empty()) {
			String newLine = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? audioItem.title + newLine + newLine + metadata.getSongTitle() : audioItem.title;
			trackInfoMetadata = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newLine)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
					metadata.uniqueListeners)).append(newLine)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(newLine)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(newLine)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfoMetadata = "";
		}
		trackInfoShoutcast = trackInfoMetadata;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Posts to the main handler so the dialog work runs on the main thread whichever thread calls
	 * it. The posted work closes progress dialog 3 and opens info dialog 2.
	 */
	void showStreamInfo(final AudioItem audioItem, final DownloadResult metadata) {
		currentTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setStreamTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A stream whose status page gave nothing is not asked again.
					if (metadata == DownloadResult.empty() && isNotLastBadStreamUri(audioItem.uri)) {
						lastBadStreamUri = audioItem.uri;
					}
				}
			});
		}
	}

	/**
	 * Shuffle on keeps the indicator's current image and tints it with primaryColor. Sequential
	 * resets the shuffle image and uses secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator, and stores the mode name under PLAYLIST_MODE, where getShuffleMode reads it.
	 * Turning shuffle on reorders the playlist at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		else {
			audioServicePlaylist = null;
		}
		// The service's playlist is shuffled only when its order differs from the local one, or
		// when there is no local playlist. When both already share one order, only one shuffle
		// takes effect.
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat image in secondaryColor. ONE_TRACK shows the repeat-one image and
	 * ALL_TRACKS the plain image, both in primaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service, then the local playlist, then the icon, then stores REPEAT_MODE in
	 * preferences. A non-empty message is shown as a toast; menu choices pass null and change the
	 * mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument.
	 * Dismissing the dialog any other way goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause replaces play only when playing is true and the service holds this playlist; otherwise
	 * play is visible. The buttons are looked up lazily because they come from the inflated
	 * controls stub.
	 */
	private void updatePlayControls(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the URI is null or empty. Otherwise the cache
	 * service gives the local path and the file is checked on disk.
	 */
	private boolean isCachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * True for a non-null URI other than the last one whose lookup gave nothing, so a null URI is
	 * never looked up.
	 */
	private boolean isNotLastBadStreamUri(String uri) {
		return uri != null && !uri.equals(lastBadStreamUri);
	}

	/**
	 * The system write-settings grant is given on a settings screen, not in a permission dialog.
	 * OK opens that screen for this package with request code 50, and onActivityResult then
	 * continues with requestRingtonePermission if the grant was given. Any other answer clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int pos) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralreria.Naff"));
						startActivityForResult(intent, 50);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	// Keeps the playing position when the service's playlist is replaced by the reloaded one
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.clearMatchCache();
				// When the service's playlist differs from the screen's current one but matches
				// the loaded one, the playing index is carried over. The service's own index is
				// kept if it still points at the playing item; otherwise the item is found in the
				// loaded list by equality, then by URI. Example: if the playing item now sits at 5
				// in the reload, loaded gets index 5. A service playing an unrelated playlist is
				// left alone.
				if (!current.isEquivalentTo(playlist)) {
					if (!current.isSamePlaylist(loaded)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loaded.indexOf(item);
							if (index == -1) {
								index = loaded.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The loaded playlist takes over the service's playback state before it replaces
				// the service's playlist.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses one Toast and updates its text on each call.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means no explicit color. primaryColor is then taken from the toolbar theme's
	 * primary text color, or kept as it is when no toolbar theme is set. secondaryColor is derived
	 * from it through that theme and equals primaryColor when there is none. Play, pause, prev,
	 * next and the time texts get primaryColor; the shuffle and repeat indicators get
	 * secondaryColor.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
				this.primaryColor = color;
			}
		}
		else {
			this.primaryColor = color;
		}
		secondaryColor = this.primaryColor;
		int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeAttr), this.primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, an item at pos, not a live
	 * stream, and telephony for the ringtone type. Each failure shows its own toast. The work
	 * itself runs in SetRingtoneService, which is given the item, the playlist folder and the
	 * type.
	 */
	private void setAsRingtone(int pos, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(pos)) {
					audioItem = playlist.getItem(pos);
				}
				else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.ralreria.Naff.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.ralreria.Naff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.ralreria.Naff.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String totaltime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totaltime);
		}
	}

	/**
	 * Marks pos as current. When the adapter has an item there and the service is known, it hands
	 * the playlist to the service and starts its play action with the index. trackTitleView is
	 * cleared so that the next updateSeekBar reads the title from the service. If the connection
	 * was lost, the service is bound again, and updateSeekBar runs from onServiceConnected.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(pos) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ralreria.Naff.extra.TRACK_INDEX", pos);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void setCurrentTimeText(String curtime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(curtime);
		}
	}

	/**
	 * Maps RingtoneManager types to display names. Any other type throws IllegalArgumentException,
	 * so callers pass only ringtone, notification or alarm.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringResource;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					stringResource = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					stringResource = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else {
			stringResource = R.string.alarm_sound;
		}
		return getString(stringResource);
	}

	/**
	 * statusText is updated even when the view is not found, so the saved state and the receivers'
	 * no-track checks follow the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager. A playlist built with
	 * only the name, modes and owner class is registered as the manager's current playlist first.
	 * The EXPAND request then names the file, title, description and type arrays and the JSON
	 * file, and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent playlistActionIntent = new Intent("com.ralreria.Naff.Audio360069.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio360069_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio360069/playlist_827566_633959_360069";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio360069_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		playlistActionIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio360069_track_files);
		playlistActionIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio360069_track_titles);
		playlistActionIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio360069_track_descriptions);
		playlistActionIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio360069_track_types);
		playlistActionIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", "Audio360069_playlist.json");
		playlistActionIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistActionIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * listIndex that savePlaybackPosition stored (0 when none). Auto-play starts only if the
	 * service is stopped, or paused on a different playlist, so it does not start while the
	 * service is playing or paused on this playlist. autoPlayTrack takes precedence over
	 * autoPlayPending, and both are cleared.
	 */
	void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360069));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
		if (listPrefs != null) {
			int listIndex = listPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Named preferences that hold REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ralreria.Naff.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored REPEAT_MODE, or OFF when none is stored. The playlist, service and OFF
	 * fallbacks apply only when no preferences object is returned. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none) so refreshList can scroll back to it, along
	 * with the playlist's player state and current index, in this activity's private preferences.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == -1) {
				firstVisibleItemPosition = 0;
			}
			SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
			if (listPrefs != null) {
				SharedPreferences.Editor prefsEditor = listPrefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only with a bound service whose playlist isSamePlaylist to this one. It gates the
	 * receiver updates, the play and pause buttons and user seeking.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Leaves the time view visible, because a blink tick may have hidden it.
	 */
	private void stopTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before Android M there is no runtime grant for system settings, so this reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE reports
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The spinner replaces the refresh item's action view. Until that item exists,
	 * progressWhenReady defers the spinner to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also looks up the seek bar again, since onStop clears the reference.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again each time, because onStop drops the reference. The bar stays
	 * disabled unless the service holds this playlist. With a loaded track, the maximum is the
	 * duration, the progress and both time texts are set (-1 shows as 0:00), and progressUpdater
	 * is scheduled while the track plays. The listener seeks only for user drags on this playlist,
	 * and it updates the time text for any user drag while the service is bound.
	 */
	void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is read from the service only when the view is not cached, as
					// after playTrack or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String curtime;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						curtime = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						curtime = "0:00";
					}
					setCurrentTimeText(curtime);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayControls(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
		}
	}

	/**
	 * The manager saves whatever playlist it holds as current, so this one is registered before
	 * the SAVE request.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralreria.Naff.Audio360069.PlaylistManager.action.SAVE", null, this,
				Audio360069_PlaylistManager.class);
		intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", "Audio360069_playlist.json");
		Audio360069_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTitleBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The icons follow the stored preferences rather than the playlist fields.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Negative indices are ignored.
	 */
	@Override
	public final void
			onTrackSelected(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
	}

	/**
	 * Each item's id is the track index and its group is the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share); onContextItemSelected reads both back. The ringtone item
	 * also requires telephony. An invalid index adds nothing.
	 */
	@Override
	public final void
			onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String
			getActivityTitleForAnalytics() {
		return getString(R.string.Audio360069_activity_title);
	}

	@Override
	protected String
			getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean
			getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[]
			getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean
			isDetailActivity() {
		return false;
	}

	@Override
	protected boolean
			isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean
			isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 belongs to the write-settings screen opened by
	 * requestWriteSettingsPermission. If the grant was given and a request is pending, the flow
	 * continues with the storage permission; if not, the pending pair is cleared.
	 */
	@Override
	protected void
			onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void
			onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or at 0 without a
	 * playlist. Prev and next go to the service while it plays this playlist; otherwise they only
	 * move the local current index and redraw the list. Shuffle toggles between its two modes, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
	 */
	@Override
	public void
			onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ralreria.Naff.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralreria.Naff.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track index set by onCreateTrackContextMenu and the group id is the
	 * action; id -1 goes to super. Example: group 2 with id 5 and writable settings calls
	 * requestRingtonePermission(2, 5). Each handled group returns true even when nothing could be
	 * done.
	 */
	@Override
	public boolean
			onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// For groups 1 to 3, the write-settings grant is asked for first when it is missing,
			// and the storage permission follows.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;
			// The share text comes from describeTrack, with the app-label fallback used when that
			// text is empty.
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			// Stores the item and opens progress dialog 3. onPrepareDialog then starts the lookup
			// for pendingTrackItem.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			// Download and play. A PendingIntent for the service's PLAY action is given to the
			// download with autoplay on. It carries the index, the playlist id, the manager
			// prefix, the title and a PendingIntent that reloads the playlist. Separate
			// IdGenerator request codes keep the two PendingIntents from matching each other.
			// Without a bound cache service, the download is requested by intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int intentRequestCode = IdGenerator.next();
						Playlist audioPlaylist = playlist;
						String audioTrackTitle = audioItem.title;
						Intent autoPlayIntent = new Intent("com.ralreria.Naff.audio.action.PLAY", null, this,
								AudioService.class);
						autoPlayIntent.putExtra("com.ralreria.Naff.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("com.ralreria.Naff.extra.PLAYER_TYPE", 0);
						if (audioPlaylist != null) {
							autoPlayIntent.putExtra("com.ralreria.Naff.extra.PLAYLIST_ID", audioPlaylist.id);
						}
						autoPlayIntent.putExtra("com.ralreria.Naff.extra.PLAYLIST_MANAGER_PREFIX",
								Audio360069_PlaylistManager.getActionPrefix());
						if (audioTrackTitle != null && !audioTrackTitle.isEmpty()) {
							autoPlayIntent.putExtra("com.ralreria.Naff.extra.TITLE", audioTrackTitle);
						}
						Intent loadIntent = Audio360069_PlaylistManager.createLoadIntent(this, "Audio360069_playlist.json");
						autoPlayIntent.putExtra("com.ralreria.Naff.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingResult = PendingIntent.getService(this, intentRequestCode, autoPlayIntent, 0);
						if (pendingResult == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, pendingResult);
						}
						else {
							Intent downloadIntent = new Intent("com.ralreria.Naff.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ralreria.Naff.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ralreria.Naff.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ralreria.Naff.extra.AUTOPLAY_INTENT", pendingResult);
							startService(downloadIntent);
						}
						return true;
					}
				}
				return true;
			// Download only, through the bound cache service or a DOWNLOAD intent with autoplay
			// off. Live or uncacheable items are ignored.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.ralreria.Naff.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ralreria.Naff.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.ralreria.Naff.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			// Both groups play the chosen track.
			case 14:
			case 15:
				playTrack(position);
				return true;
			// Pause, and stop below, act only when the service is on this playlist and the chosen
			// row is its current track.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			// Rewinds the track. For the current track the service seeks to 0. For any track the
			// cache's saved progress is reset when the cache service is bound. The list redraws
			// after either change.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// the service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
							return true;
						}
						Intent deleteCacheIntent = new Intent("com.ralreria.Naff.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteCacheIntent.putExtra("com.ralreria.Naff.extra.FROM_URI", audioItem.uri);
						startService(deleteCacheIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the controls and the list and restores dialog and spinner state. It then gets a
	 * playlist one of three ways: load the saved JSON when the arrays need expanding, build it
	 * directly from the arrays otherwise, or, while the manager is busy, wait for the manager's
	 * broadcast.
	 */
	@Override
	public void
			onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio360069_activity_title);
		// The controls live in a ViewStub inflated here. If inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}
		boolean trackInfoPending;
		// Restores what onSaveInstanceState wrote. A pending track lookup counts as showing track
		// info when the load age is chosen below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The intent may ask for a track to start automatically. It is played once the
			// playlist and the service are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;
		if (!Audio360069_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio360069_track_types,
					R.array.Audio360069_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to a day old is accepted. While the track info dialog is
				// open or its lookup is pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio360069/playlist_827566_633959_360069";
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Audio360069_track_files,
						R.array.Audio360069_track_titles,
						R.array.Audio360069_track_descriptions,
						R.array.Audio360069_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		}
		else {
			// The manager is mid-operation, and its broadcast will deliver the playlist. On a
			// fresh start the expandable flag is recomputed, and a running expansion restarts the
			// spinner.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio360069_track_types,
						R.array.Audio360069_track_files);
			}
			if (Audio360069_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info in trackInfoView; closing it by OK or by cancel clears
	 * showingTrackInfo. Dialog 3 is the indeterminate progress shown while a lookup runs.
	 * Cancelling it cancels the task and removes the dialog so it is rebuilt the next time it is
	 * shown.
	 */
	@Override
	protected Dialog
			onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return pd;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set. A spinner requested earlier
	 * starts now that the item exists.
	 */
	@Override
	public boolean
			onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void
			onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the service reference. Unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void
			onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position first, so the rebuilt list returns to it through
	 * refreshList. The shuffle choices leave handled false, so super also receives them.
	 */
	@Override
	public boolean
			onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// The share text prefers the service's now-playing text, skipping the no-track string,
			// plus a link's URI. Without a loaded track it describes the playlist's current item,
			// and with neither it falls back to the app label.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isLink()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				String text = shareText.length() == 0
						? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)) : shareText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * The scroll position and player state are saved on every pause.
	 */
	@Override
	protected void
			onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, each section is shown only when its text is non-empty. The description's
	 * scroll offset is restored in a post that runs after layout.
	 */
	@Override
	protected void
			onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Chooses a lookup for dialog 3. A live stream gets Downloader, or empty metadata
			// when isNotLastBadStreamUri rejects its URI. An asset gets AssetDescriptorTask.
			// Anything else gets FetchTask.
			final AudioItem trackItem = this.pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isNotLastBadStreamUri(trackItem.uri)) {
						// Stream status lookup; its result goes to showStreamInfo.
						Downloader streamTask = new Downloader(new MetadataTask.Listener() {
							@Override
							public void onMetadataReady(DownloadResult metadata) {
								showStreamInfo(trackItem, metadata);
							}
						});
						currentTask = streamTask;
						streamTask.execute(new String[] { trackItem.uri });
						return;
					}
					// No lookup for a null or known-bad URI. Empty metadata opens the dialog with
					// what the item already has.
					showStreamInfo(trackItem, DownloadResult.empty());
					return;
				}
				// Tag results replace the progress dialog with dialog 2. A missing tag title falls
				// back to the item's title, and the description always comes from the item.
				TrackInfoListener infoListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						currentTask = null;
						pendingTrackItem = null;
						removeDialog(3);
						trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : trackItem.title;
						trackInfoAlbum = trackInfo.album;
						trackInfoArtist = trackInfo.artist;
						trackInfoYear = trackInfo.year;
						trackInfoShoutcast = "";
						trackInfoDescription = trackItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (trackItem.isAsset()) {
					AssetDescriptorTask assetTask = new AssetDescriptorTask(infoListener);
					currentTask = assetTask;
					try {
						String fileName = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is the playlist folder plus the file name, or the bare
						// name when there is no folder. openFd throws IOException when the asset
						// cannot be opened.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						this.pendingTrackItem = null;
						if (mainHandler != null) {
							// Without readable tags, show the information the playlist already has
							mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									setStreamTrackInfo(trackItem, DownloadResult.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				FetchTask urlTask = new FetchTask(infoListener);
				currentTask = urlTask;
				urlTask.execute(new String[] { trackItem.uri });
				return;
			}
			// With no pending item, the progress dialog is simply removed.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Each time the menu is shown, checks the submenu entries that match the stored modes.
	 */
	@Override
	public boolean
			onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
		if (shuffleOption != null) {
			SubMenu shuffleSubMenu = shuffleOption.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem checkedItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
		if (repeatOption != null) {
			SubMenu repeatSubMenu = repeatOption.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the ringtone types passed by requestRingtonePermission. The pending
	 * pair is cleared whatever the outcome.
	 */
	@Override
	public void
			onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * On return to an expandable playlist, the manager's last status is checked again: EXPANDED
	 * starts another expansion, and SAVED reloads the file, accepting one up to a day old.
	 */
	@Override
	protected void
			onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio360069_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void
			onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void
			onResume() {
		super.onResume();
	}

	@Override
	public Object
			onRetainCustomNonConfigurationInstance() {
		// Set here and cleared in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the open dialog; the other keys mirror what onCreate reads
	 * back.
	 */
	@Override
	public void
			onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action and registers the three receivers. onStop nulls each receiver
	 * field, so they are registered once per start. updateSeekBar refreshes the controls in case
	 * the service is already connected.
	 */
	@Override
	protected void
			onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent audioIntent = new Intent("com.ralreria.Naff.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.ralreria.Naff.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralreria.Naff.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralreria.Naff.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralreria.Naff.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralreria.Naff.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralreria.Naff.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralreria.Naff.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralreria.Naff.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralreria.Naff.Audio360069.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralreria.Naff.Audio360069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralreria.Naff.Audio360069.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralreria.Naff.Audio360069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralreria.Naff.Audio360069.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, and unbinds even when the bind was only requested. It then unregisters the
	 * receivers and drops the cached title and seek bar references, so they are looked up again.
	 */
	@Override
	protected void
			onStop() {
		super.onStop();
		if (playlistExpandable && !Audio360069_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A primaryColor of -1 keeps the controls' background. The accent color becomes the control
	 * tint, and -1 makes applyThemeColors use the toolbar theme instead.
	 */
	@Override
	protected void
			onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void
			onUserLeaveHint() {
	}

	@Override
	protected void
			setContentView() {
		setContentView(R.layout.audio_main);
	}
}
