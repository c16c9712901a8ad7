package com.ralreria.Naff;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ralreria.Naff.Playlist.PlaylistExpander;
import com.ralreria.Naff.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for managing a playlist in memory and on disk:
 * <ul>
 *  <li>Loading a playlist from a file.</li>
 *  <li>Expanding the current playlist with the tracks given by resource string arrays.</li>
 *  <li>Saving the current playlist to a file specified by <em>filename</em>.</li>
 * </ul>
 *
 * <p>The outcome of each action is sent as a local broadcast.</p>
 *
 * <p>This service runs its work in a background thread within the application process.</p>
 */
public class Audio360075_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance, which stops once its queue is empty,
	 * and stays readable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate, which runs before onStartCommand and onHandleIntent use it.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
	 * is an instance field, so each new service instance starts uncancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * @see IntentService
	 */
	public Audio360075_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio360075_PlaylistManager");
	}

	/**
	 * Creates an Intent for starting this Service to load a playlist given by its filename.
	 * @param context
	 * @param filename
	 * @return			The new Intent.
	 * @see Context#startService(Intent)
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.ralreria.Naff.Audio360075.PlaylistManager.action.LOAD", null /*uri*/, context, Audio360075_PlaylistManager.class);
		intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", filename);
		final long maxAgeMillis = 0; // 0 means any age
		intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}

	/**
	 * Loads a playlist from the given file.
	 * @param filename			The name of the playlist file.
	 * @param maxAgeMillis		If > 0, checks the age of the playlist and won't load it if it is older than the number of milliseconds in this parameter.
	 * @return					The loaded playlist, or <code>null</code> on error, cancellation or if it is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				boolean tooOld = false;
				if (maxAgeMillis > 0) {
					long age = now - loader.savedAtMillis;
					// A negative age means the file's timestamp lies after the start of loading,
					// and it is treated as stale too. With maxAgeMillis 86,400,000 and an age of
					// 90,000,000, the playlist is STALE.
					if (age < 0 || age > maxAgeMillis) {
						tooOld = true;
					}
				}

				if (tooOld) {
					setStatus(PlaylistStatus.STALE);

				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			} // try
		}
		return playlist;
	}

	//------------------------------------------------------------------------------------------------------------------
	/**
	 * Utility method to retrieve the playlist manager status stored in SharedPreferences file.<br>
	 * The status is persisted in the SharedPreferences file so that it can also be read outside of this service.
	 * 
	 * @param cw		An instance of {@link ContextWrapper}, most likely the main Activity.
	 * @return			One of the current playlist status values or {@link PlaylistStatus#UNKNOWN}.
	 * @see Context#getSharedPreferences(String, int)
	 * @see SharedPreferences
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match those written in setStatus.
		SharedPreferences sp = cw.getSharedPreferences("com.ralreria.Naff.Audio360075.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that is not a constant, so
			// renaming PlaylistStatus constants breaks reading previously persisted values.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** @return  This service's intent action prefix, 'com.ralreria.Naff.Audio360075.PlaylistManager.' */
	public static String getPrefix() {
		// All action and broadcast names of this service begin with this prefix. The extras use
		// "com.ralreria.Naff.PlaylistManager." instead.
		return "com.ralreria.Naff.Audio360075.PlaylistManager.";
	} // getPrefix()

	/**
	 * Sets the playlist that is currently in use by the app.
	 * @param playlist		The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a given playlist to a given file on the device.
	 *
	 * @param playlist			The playlist currently in use.
	 * @param filename			The filename, including optional path, where the playlist is to be saved.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Reports ERROR_SAVING with no playlist id when there is no playlist or no filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /*playlistId*/);
			return;
		}

		// SAVING must be set before the save starts so that onDestroy leaves the running save
		// alone.
		setStatus(PlaylistStatus.SAVING);
		// Saving reuses the loader field, so cancellation in onStartCommand reaches a save as well
		// as a load.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename); // this is where the actual saving happens
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction("com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /*playlistId*/);
		}

	}

	//===========================================================================
	// Service Overrides

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled, so the file is written completely.
		if (status != PlaylistStatus.SAVING) { // don't cancel a running save so the playlist gets saved completely
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// Cancels the loader by setting its state directly.
				loader.cancelState = PlaylistLoader.LoaderCancelState.CANCELLED;
			}

		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions.
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		//------------------------
		final String action = intent.getAction();
		if ("com.ralreria.Naff.Audio360075.PlaylistManager.action.LOAD".equals(action)) { // loading a playlist
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME");
			// The 24-hour default (24*60*60*1000 = 86,400,000 ms) applies only when the extra is
			// absent. Intents from createLoadIntent carry 0, which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra("com.ralreria.Naff.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); // def: 24 hours

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null /*playlistId*/);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked before the null result, because loadPlaylist also returns
			// null when cancelled. A cancelled load must report CANCELLED_LOADING rather than
			// PLAYLIST_NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // cancelled at any stage
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null /*playlistId*/);

			} else {
				if (playlist == null) {
					Intent ni = new Intent();
					ni.setAction("com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					ni.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers tell the reasons apart by this status, whatever loadPlaylist left
					// set, such as STALE, NOT_FOUND or ERROR_LOADING.
					ni.putExtra("com.ralreria.Naff.PlaylistManager.extra.STATUS", status.name());
					ni.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(ni);

				} else {
					AudioService.onPlaylistLoaded(playlist);
					// broadcast that a playlist was loaded successfully
					if (playlist != null) {
						Intent ni = new Intent();
						ni.setAction("com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.PLAYLIST_LOADED");
						ni.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						ni.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", filename);
						ni.putExtra("com.ralreria.Naff.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(ni);
					}

				}
			}

		//------------------------
		} else if ("com.ralreria.Naff.Audio360075.PlaylistManager.action.EXPAND".equals(action)) { // expanding a playlist to its audio tracks
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			Playlist origPlaylist = currentPlaylist;
			if (origPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String origPlaylistId = origPlaylist.id; // so that error broadcasts can name the playlist
			boolean saveAfterExpanding = false;
			String filename = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null /*filename*/, origPlaylist.id /*playlistId*/);
				return;

			} else if (origPlaylist != null) {
				Resources res = getResources();

				if (res != null) {
					expander = new PlaylistExpander(origPlaylist.id, origPlaylist.name);
					if (expander != null) {

						// All four array ids must be supplied. Resources.getStringArray throws
						// Resources.NotFoundException for the default id 0.
						final int filesArrayId = intent.getIntExtra("com.ralreria.Naff.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesArrayId = intent.getIntExtra("com.ralreria.Naff.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsArrayId = intent.getIntExtra("com.ralreria.Naff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesArrayId = intent.getIntExtra("com.ralreria.Naff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						filename = intent.getStringExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME"); // may be null or ""
						// An empty filename always disables saving. A null filename with the flag
						// set reaches savePlaylist, which reports ERROR_SAVING.
						saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.ralreria.Naff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

						String[] files = res.getStringArray(filesArrayId);

						String[] titles = res.getStringArray(titlesArrayId);
						String[] descriptions = res.getStringArray(descriptionsArrayId);
						String[] trackTypes = res.getStringArray(trackTypesArrayId);

						PlaylistExpander pe = expander;
						// The expanded playlist takes its options, flags, metadata and properties
						// from the original.
						pe.shuffleMode = origPlaylist.shuffleMode;
						pe.repeatMode = origPlaylist.repeatMode;
						pe.playerState = origPlaylist.playerState;
						pe.folder = origPlaylist.folder;

						playlist = pe.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					// broadcast that a playlist was expanded successfully
					Intent ni = new Intent();
					ni.setAction("com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					ni.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current before any save, so a later SAVE
					// action writes the expanded one.
					currentPlaylist = playlist;
					ni.putExtra("com.ralreria.Naff.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(ni);
				}
				
				if (saveAfterExpanding) {
					// saves the expanded playlist to the given file
					savePlaylist(playlist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylistId);
			}

		//------------------------
		} else if ("com.ralreria.Naff.Audio360075.PlaylistManager.action.SAVE".equals(action)) { // saving a playlist
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME"));

		//------------------------
		} else if ("com.ralreria.Naff.Audio360075.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand()
		}
	}
	
	/*
	 * @see IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		// CANCEL is handled here, on the main thread. onHandleIntent runs queued intents one at a
		// time, so a CANCEL sent there would only be seen after the running load or expand had
		// finished.
		if ("com.ralreria.Naff.Audio360075.PlaylistManager.action.CANCEL".equals(intent.getAction())) { // only supported for CANCEL action so far
			cancelled = true;
			if (loader != null) {
				loader.cancelState = PlaylistLoader.LoaderCancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// This stops the service without waiting for queued intents. onDestroy then cancels
			// the expander, and the loader unless a save is running.
			stopSelf();
		} // CANCEL

		return super.onStartCommand(intent, flags, startId);
	}

	// =========================================================================
	// Private Methods
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.ralreria.Naff.Audio360075.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus sees the new status as soon as
				// setStatus returns. This is acceptable because setStatus runs on the worker
				// thread.
				editor.commit();
			}
		}
	}

	/**
	 * Helper method to broadcast an error with the current status and, where given, the filename and playlist id.
	 * @param filename			The filename that was to be loaded or saved. Can be <code>null</code> if no filename is being used.
	 * @param playlistId		The id of the playlist that applies when expanding it.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent ni = new Intent();
		ni.setAction("com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.ERROR");
		ni.addCategory(Intent.CATEGORY_DEFAULT);
		ni.putExtra("com.ralreria.Naff.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			ni.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			ni.putExtra("com.ralreria.Naff.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(ni);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** @return Returns <code>true</code> if there is an expand task currently running. */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/** @return  Returns <code>true</code> if there is a load playlist task currently running. */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// Expanding counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; // loading & expanding is included
	}

	/**
	 * @param cw		An instance of the main Activity/Context in which this playlist manager is running.
	 * @return			Returns <code>true</code> if there is an expand- or save-playlist task running.
	 */
	static boolean isBusy(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// Only SAVING and EXPANDING count as busy, so a running LOAD does not.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
