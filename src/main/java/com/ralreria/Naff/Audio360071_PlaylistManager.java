/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a saved file with
 * Playlist.PlaylistLoader, rejects data older than the requested age, passes the result to
 * AudioService and keeps it in the static currentPlaylist. An expand builds a fuller playlist from
 * four string-array resources with PlaylistExpander, replaces currentPlaylist and may then save
 * it; a save writes currentPlaylist to a file. Each status change is persisted by setStatus, so
 * the static query helpers can read it without a service instance. Cancel intents are handled on
 * the main thread in onStartCommand, so they can flag work that is already running.
 */
package com.ralreria.Naff;

import static java.util.concurrent.TimeUnit.DAYS;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio360071_PlaylistManager extends IntentService {

	/**
	 * Actions accepted by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	public static final String BROADCAST_LOAD = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_LOAD_ERROR = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPAND = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVE = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.ralreria.Naff.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.ralreria.Naff.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralreria.Naff.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralreria.Naff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralreria.Naff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.ralreria.Naff.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralreria.Naff.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.ralreria.Naff.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralreria.Naff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key that hold the name of the last status set, read back by loadStatus.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.ralreria.Naff.Audio360071.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and not cleared anywhere in this class, so later
	 * loads and expands handled by the same instance take their cancelled branches.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives each service instance, which stops once its queue is empty;
	 * an expand reads it and a save writes it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile so the main thread sees the worker's latest loader and expander when it cancels
	 * them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio360071_PlaylistManager() {
		super("Audio360071_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.ralreria.Naff.Audio360071.PlaylistManager.";
	}

	/**
	 * Builds an explicit intent for this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio360071_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the staleness check
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
	 * or reports an error. When cancelled, status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so time spent loading doesn't add to the data's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: saved at 1,000 and now 90,000 gives an age of 89,000, which is
					// fresh against one day (86,400,000); a negative age, from a saved time later
					// than now, counts as stale.
					long dataAge = now - loader.savedAtMillis;
					// A limit of 0 or below skips the age check entirely.
					if (maxAgeMillis > 0) {
						if (dataAge < 0 || dataAge > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcastManager is set for every
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, since savePlaylist reuses this field to write; a
		// running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, before it waits in the queue; the
		// intent can be null on a restart.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist;
				// Persisted before reading so isLoadingOrExpanding reports true during the load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra fall back to a one-day limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAYS.toMillis(1));
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation can come from the service flag, this loader, or the expander
					// left by an earlier expand intent.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							AudioService.onPlaylistLoaded(playlist);
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_LOAD);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent failedIntent = new Intent();
							failedIntent.setAction(BROADCAST_LOAD_ERROR);
							failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist set, such as STALE or NOT_FOUND.
							failedIntent.putExtra(EXTRA_STATUS, status.name());
							failedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(failedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the filename is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				// Expansion starts from currentPlaylist, so a load or setCurrentPlaylist must
				// happen first; otherwise ERROR_EXPANDING is broadcast with no playlist ID.
				Playlist collapsedPlaylist = currentPlaylist;
				String playlistId;
				Playlist expandedPlaylist = null;
				if (collapsedPlaylist != null) {
					playlistId = collapsedPlaylist.id;
					// All four resource IDs default to 0 when absent, and all four arrays are
					// read, so each extra must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// this should be the saved file name for saving the playlist afterwards
					boolean saveAfterExpanding = false;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving can be requested; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (!cancelled) {
						if (collapsedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Carries the playback settings over so the expanded playlist
									// keeps the collapsed one's modes, folder and player state.
									expander.shuffleMode = collapsedPlaylist.shuffleMode;
									expander.repeatMode = collapsedPlaylist.repeatMode;
									expander.folder = collapsedPlaylist.folder;
									expander.playerState = collapsedPlaylist.playerState;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
											.getPlaylist();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylist.id);
						return;
					}
					// A cancel that arrives while expand runs is only noticed here, after expand
					// returns.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_EXPAND);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later ACTION_SAVE writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// The save overwrites the EXPANDED status with SAVING and then SAVED
							// or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a loader that wraps the playlist; a null playlist, a null or empty filename
	 * or an IOException all fall through to ERROR_SAVING and BROADCAST_ERROR, while success
	 * returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onDestroy sees the current loader and checks SAVING
			// before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVE);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously on the worker thread, so the stored status is on disk before
	 * the following broadcast is sent.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, statusValue.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the failure status first; the filename and ID are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Static so other components can read or replace the playlist without a service instance.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Like the two helpers below, this reflects the last persisted status, not whether work is
	 * running now.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
