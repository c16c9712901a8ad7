/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in memory and
 * in a private SharedPreferences file, so other components can poll it through readStatus and the
 * isLoading, isSaving and isExpanding helpers. The loaded or expanded playlist is kept in a static
 * field that survives between service instances and is read back by save and expand requests.
 * Cancel requests are caught in onStartCommand on the main thread, which sets volatile flags and
 * cancels the running task while the worker is still busy.
 */
package com.ralreria.Naff;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio360074_PlaylistManager extends IntentService {

	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by onStartCommand; the load and expand branches check it to turn a result into a
	 * CANCELLED_* status.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static final String ACTION_LOAD = "com.ralreria.Naff.Audio360074.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ralreria.Naff.Audio360074.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ralreria.Naff.Audio360074.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ralreria.Naff.Audio360074.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ralreria.Naff.Audio360074.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralreria.Naff.Audio360074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ralreria.Naff.Audio360074.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralreria.Naff.Audio360074.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.ralreria.Naff.Audio360074.PlaylistManager.broadcast.ERROR";
    /**
     * Used as the SharedPreferences file name that holds the status, so readStatus and setStatus
     * must keep using the same value.
     */
    private static final String prefix = "com.ralreria.Naff.Audio360074.PlaylistManager.";
	public static final String EXTRA_FILENAME = "com.ralreria.Naff.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ralreria.Naff.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE = "com.ralreria.Naff.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.ralreria.Naff.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ralreria.Naff.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralreria.Naff.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralreria.Naff.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER = "com.ralreria.Naff.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.ralreria.Naff.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Key under which setStatus stores the enum name; readStatus turns it back with valueOf.
	 */
	static final String PREF_STATUS = "STATUS";
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * later save and expand requests read it from here.
	 */
	private static Playlist currentPlaylist;


    public Audio360074_PlaylistManager() {
		super("Audio360074_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
     * positive limit, so this intent loads a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio360074_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
    }
	
	/**
	 * Returns null when the file is stale, missing, unreadable, or when open reports cancelled or
	 * failed. When cancelled, the status is left unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		
		Playlist playlist = null;
		
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark it
		// cancelled while load runs.
		loadTask = new Playlist.PlaylistLoader();
		
		if (loadTask != null) {
	
			try {
				
				// Taken before load so the file's age is measured from when the request started.
				final long now = System.currentTimeMillis();

				loadTask.load(this,fileName);
				
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {

					final long ageMilliseconds = now - loadTask.savedAtMillis;
					
					// Example: with the 24-hour default of 86,400,000 ms, a file saved two days
					// ago has age 172,800,000 and is STALE, so no playlist is returned. A negative
					// age, meaning a save time in the future, is also treated as stale.
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loadTask.isFailed()) {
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

	/**
	 * Returns UNKNOWN when the key has never been written. The stored text always comes from
	 * status.name() in setStatus, so valueOf gets a valid enum name back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        final SharedPreferences preferences = context.getSharedPreferences(prefix, MODE_PRIVATE);
        
        if (preferences != null && preferences.contains(PREF_STATUS)) {
        	status = PlaylistStatus.valueOf(preferences.getString(Audio360074_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
	}
    
    public static String getPrefix() {
        return prefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the save and reports ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	
    	if (playlist != null && fileName != null && !"".equals(fileName)) {

    		setStatus(PlaylistStatus.SAVING);
    		
    		// Replaces loadTask with a loader wrapping the playlist. onDestroy leaves loadTask
    		// alone while the status is SAVING, so a save in progress is not cancelled.
    		loadTask = new Playlist.PlaylistLoader(playlist);
    		
    		if (loadTask != null) {
    			try {
    				loadTask.save(this, fileName);
    				// Reached only if save returned without throwing.
    				setStatus(PlaylistStatus.SAVED);
    	            
    	            // Local broadcast, only delivered within this app.
    	            Intent broadCast = new Intent();
    	            broadCast.setAction(BROADCAST_PLAYLIST_SAVED);
    	            broadCast.addCategory(Intent.CATEGORY_DEFAULT);
    	            broadCast.putExtra(EXTRA_FILENAME, fileName);
    	            broadcastManager.sendBroadcast(broadCast);
    				
    			} catch (IOException e) {
    				e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(fileName, null);
    			}   			
    		}
    	}
    	else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
    	}
    }

	/**
	 * commit writes synchronously on the calling worker thread, so once this returns, readStatus
	 * in another component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;

        SharedPreferences preferences = getSharedPreferences(prefix, MODE_PRIVATE);
        
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
	}
	
	/**
	 * The error carries the current status name so receivers can tell which step failed. File name
	 * and playlist id are added only when given.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		// Local broadcast, only delivered within this app.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
	
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
	}
    
    /**
     * Each of these predicates reads the persisted status, so it works from any component without
     * a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus state = readStatus(context);
    	return (state == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus state = readStatus(context);
    	// An expansion also counts as loading here.
    	return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus state = readStatus(context);
    	// An expansion also counts as saving, since ACTION_EXPAND can end in a save.
    	return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
    }
    
    
    @Override
	public void onCreate() {
		super.onCreate();
		// Created before any request is handled; every broadcast in this class depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		
		// A load task is cancelled only when no save is running, because savePlaylist reuses the
		// same loadTask field for saving.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
			loadTask.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
		}
		
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               @see Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    	if (intent != null) {
	    		
    		final String action = intent.getAction();
    		
	        if (ACTION_LOAD.equals(action)) {

	    		// Set before validating the extras so that isLoading reports true for the whole
	    		// request.
	    		setStatus(PlaylistStatus.LOADING);

	    		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	    		
	    		// When the extra is absent, the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
	    		// day. createLoadIntent passes 0 instead.
	    		final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
	    		
	    		if (fileName == null || "".equals(fileName)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(fileName, null);	    			
	    		}
	    		else {
	    			
	    			Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
		           
		            // Checked after the load returns, because a cancel can arrive from the main
		            // thread at any time. A cancel outranks a playlist that did load.
		            if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(fileName, null);
		            }
		            else if (playlist != null) {
		            	// AudioService is told before currentPlaylist changes and before the
		            	// broadcast goes out.
		            	AudioService.onPlaylistLoaded(playlist);
		            	if (playlist != null) {

		    	            // We can broadcast that the playlist is loaded
		    	            // Local broadcast, only delivered within this app.
		    	            Intent broadCast = new Intent();
		    	            broadCast.setAction(BROADCAST_PLAYLIST_LOADED);
		    	            broadCast.addCategory(Intent.CATEGORY_DEFAULT);
		    	            // Set before the broadcast so receivers that call getCurrentPlaylist
		    	            // get the new playlist.
		    	            currentPlaylist = playlist;
			            	broadCast.putExtra(EXTRA_FILENAME, fileName);
			            	broadCast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    	            broadcastManager.sendBroadcast(broadCast);			            	
		            	}
		            }
		            else {
		            	
			            Intent broadCast = new Intent();
			            broadCast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            broadCast.addCategory(Intent.CATEGORY_DEFAULT);
			            // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
			            // ERROR_LOADING, so receivers know why nothing loaded.
			            broadCast.putExtra(EXTRA_STATUS, status.name());
			            broadCast.putExtra(EXTRA_FILENAME, fileName);
			            broadcastManager.sendBroadcast(broadCast);	
			            
		            }
	    		}  
	    	} else if (ACTION_EXPAND.equals(action)) {

	    		setStatus(PlaylistStatus.EXPANDING);
			    
    			// Check if there is a current playlist, because without one there is no point for 
    			// proceeding (there is nothing to expand anyway)
    			Playlist playlist = getCurrentPlaylist();

				// Kept apart from playlist, which is replaced by the expansion result and may
				// become null, so error broadcasts can still name the playlist.
				String playlistId = null;

				if (playlist != null) {
	    			playlistId = playlist.id;
	    			
	    			// Get intent extras required for the playlist to be correctly expanded....

	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			
	    			// Get the saveFileName to continue file saving automatically if required
	    			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	    			
	    			boolean saveAfter = false;
	    			// Only an empty name forces saveAfter off. A null name passes through, and
	    			// savePlaylist then reports ERROR_SAVING.
	    			if (!"".equals(fileName)) {
	    				saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
	    			}

	    			// Checked before reading resources, so a cancel that came in during an earlier
	    			// request skips the expansion entirely.
	    			if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.id);
		        		return;
	    			}
	    			else if (playlist != null) {

						Resources resources = getResources();
		    			
	    				if (resources != null) {
	    					
		    				// Stored in the field so a cancel from onStartCommand can reach it
		    				// during expand.
		    				expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    	
		    				if (expandTask != null) {
		    					
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander is given the current folder, player state, repeat
								// and shuffle modes so the expanded playlist keeps them.
								expandTask.folder = playlist.folder;
								expandTask.playerState = playlist.playerState;
								expandTask.repeatMode = playlist.repeatMode;
								expandTask.shuffleMode = playlist.shuffleMode;
								// The result replaces the local playlist. currentPlaylist changes
								// only after the checks below succeed.
								playlist = expandTask.expand(files, titles, descriptions, trackTypes).getPlaylist();
		    				}
		    				else {
		    					playlist = null;
		    				}
	    				}
	    				else {
	    					playlist = null;
	    				}
	    			}
	    			
		            // A cancel during expand outranks a result, even a non-null one.
		            if (expandTask != null && expandTask.isCancelled()) {
		            	
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		            	
		            } else if (playlist != null) {

			    		setStatus(PlaylistStatus.EXPANDED);	
			    		
			    		AudioService.onPlaylistExpanded(playlist);
			            
			    		if (playlist != null) {
			    			
				            Intent broadCast = new Intent();
				            broadCast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            broadCast.addCategory(Intent.CATEGORY_DEFAULT);
				            // Set before the broadcast so receivers read the expanded playlist.
				            currentPlaylist = playlist;
				            broadCast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            broadcastManager.sendBroadcast(broadCast);
			            	
			            }
			    		
			    		// Runs after the expanded broadcast. The status then moves from EXPANDED
			    		// to SAVING and then to SAVED or ERROR_SAVING.
			    		if (saveAfter) {
			        		savePlaylist(playlist, fileName);
			    		}
		            	
		            } else {

		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		        		
		            }
	    	    	
	    		} else {
	        		// With no current playlist there is nothing to expand, and no playlist id is
	        		// available for the broadcast.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
				}

	        } else if (ACTION_SAVE.equals(action)) {

	    		// savePlaylist sets SAVING again on valid input or ERROR_SAVING otherwise. Setting
	    		// it here first makes isSaving true straight away.
	    		setStatus(PlaylistStatus.SAVING);

	    		final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	    		// Saves whatever is in the static field. If nothing has been loaded or expanded,
	    		// the null leads to ERROR_SAVING.
	    		savePlaylist(Audio360074_PlaylistManager.getCurrentPlaylist(), fileName);

	        } else if (ACTION_CANCEL.equals(action)) {

	        	// Cancelling is handled in onStartCommand

	        } 
    	}
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel can act
     * while onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

    		cancelled = true;
    		
	    	// Flag cancellation and stop any running load or expand task
	    	if (loadTask != null) {
	    		loadTask.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
	    	}
	    	
	    	if (expandTask != null) {
	    		expandTask.cancel();
	    	}
    		
    		// Stops the service; onDestroy then repeats the cancellation checks for any task still
    		// running or pending.
    		stopSelf();
    	}
    	
    	// The cancel intent is still passed to super and queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

}
