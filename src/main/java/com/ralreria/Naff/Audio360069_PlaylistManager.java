/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks the work from the action
 * suffix added to getActionPrefix(): LOAD reads a saved playlist and checks its age, EXPAND
 * rebuilds the static current playlist from four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static is... helpers can read it from other components, and error
 * broadcasts carry the status last written. A CANCEL intent is handled in onStartCommand on the
 * main thread, so it can flag running tasks while the worker is still busy.
 */
package com.ralreria.Naff;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass that loads, expands and saves
 * the playlist on a worker thread and reports the outcome through local
 * broadcasts.
 */
public class Audio360069_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy on the main thread mark this loader cancelled
     * while the worker thread is using it; savePlaylist also stores its own loader here.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * Volatile for the same reason as loadTask: the main thread calls cancel() on it while
     * expand() runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by a CANCEL intent and never cleared; LOAD checks it after loading and EXPAND
     * checks it before expanding.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist produced by LOAD or EXPAND is still there for later EXPAND and SAVE
     * intents and for callers of getCurrentPlaylist().
     */
    private static Playlist currentPlaylist = null;

    /**
     * Last status given to updateStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, so callers must update it before they broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio360069_PlaylistManager() {
        super("Audio360069_PlaylistManager");
    }

    /**
     * The trailing dot lets action names be added directly; the SharedPreferences name is this
     * prefix with that dot removed.
     */
    public static String getActionPrefix() {
        return "com.ralreria.Naff.Audio360069.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio360069_PlaylistManager.class);
        // Extra keys use their own prefix, which differs from the action prefix, so receivers must
        // read the extras with these exact strings.
        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 means the saved playlist is never considered stale.
        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null with the status left at STALE, NOT_FOUND or
     * ERROR_LOADING; on cancellation it returns null and leaves the status unchanged, and the
     * caller reports that.
     */
    private Playlist loadPlaylist(String filename, long maxStalenessMillisec) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before load() runs, so the time spent loading does not count toward the
                // playlist's age.
                long nowMillisec = System.currentTimeMillis();
                loadTask.load(this, filename);
                // Both branches break, so the body runs at most once; it is skipped when the
                // loader was cancelled or failed, and playlist then stays null.
                while (!(loadTask.isCancelled()) && !(loadTask.isFailed())) {
                    long playlistAgeMillisec = nowMillisec - loadTask.savedAtMillis;
                    // Staleness is checked only for a positive limit. Example: limit 86,400,000 ms
                    // and a save 25 hours ago gives an age of 90,000,000 ms, so STALE; a negative
                    // age, from a save time later than now, is stale too.
                    if ((0 < maxStalenessMillisec) && ((playlistAgeMillisec < 0) || (playlistAgeMillisec > maxStalenessMillisec))) {
                        updateStatus(PlaylistStatus.STALE);
                        playlist = null;
                        break;
                    }
                    playlist = loadTask.createPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    break;
                }
                if (loadTask.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of it and would otherwise never be reached.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports success with a PLAYLIST_SAVED broadcast and returns early; a null playlist, a null
     * or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null != playlist) && (null != filename) && !("".equals(filename))) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loadTask field, so while SAVING this loader is the one that onDestroy
            // leaves uncancelled.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (null != loadTask) {
                try {
                    loadTask.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field is updated first so that broadcastError, if called next, reports this status.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so readStatus on another thread sees the new
                // status once this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistID) {
            intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if ((null != preferences) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before it delivers any intent, so broadcastManager is set
        // before onHandleIntent uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress loading task (unless saving) and any in-progress expanding task.
        if (status != PlaylistStatus.SAVING) {
            if (null != loadTask) {
                if (loadTask.isRunning() || loadTask.isPending()) {
                    loadTask.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
                }
            }
        }
        if (null != expandTask) {
            if (expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME");
                // When the extra is missing the limit defaults to one day; createLoadIntent always
                // passes 0, which turns the age check off.
                final long maxStalenessMillisec =  // Never older than 24 hours
                        intent.getLongExtra("com.ralreria.Naff.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                final String playlistID;
                if ((null == filename) || ("".equals(filename))) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist result = loadPlaylist(filename, maxStalenessMillisec);
                // Cancellation is checked before the result, so a playlist loaded just before a
                // CANCEL is dropped and reported as CANCELLED_LOADING.
                if (cancelled || ((null != loadTask) && loadTask.isCancelled())
                        || ((null != expandTask) && expandTask.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null != result) {
                    playlistID = result.id;
                    // AudioService is told about the playlist before currentPlaylist is replaced
                    // and before the broadcast goes out.
                    AudioService.onPlaylistLoaded(result);
                    if (null != result) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        broadcastIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.PLAYLIST_ID", playlistID);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whichever one loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist collapsedPlaylist = currentPlaylist;
                if (null != collapsedPlaylist) {
                    final String playlistID = collapsedPlaylist.id;
                    // All four resource IDs must be supplied; the default 0 is never a valid
                    // resource ID, and getStringArray throws Resources.NotFoundException for an
                    // unknown ID.
                    int filesResID = intent.getIntExtra("com.ralreria.Naff.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.ralreria.Naff.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.ralreria.Naff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.ralreria.Naff.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, and savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra("com.ralreria.Naff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylist.id);
                        return;
                    } else if (null != collapsedPlaylist) {
                        Resources resources = getResources();
                        if (null != resources) {
                            // Instantiate a new expansion task
                            expandTask = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);
                            if (null != expandTask) {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // The collapsed playlist's folder, repeat, shuffle and player
                                // state are copied onto the expander, so expand() builds the new
                                // playlist with these values.
                                expandTask.folder = collapsedPlaylist.folder;
                                expandTask.repeatMode = collapsedPlaylist.repeatMode;
                                expandTask.shuffleMode = collapsedPlaylist.shuffleMode;
                                expandTask.playerState = collapsedPlaylist.playerState;
                                expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // A cancel during expand() takes priority over any result, even a non-null
                    // one.
                    if ((null != expandTask) && expandTask.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collapsedPlaylist.id);
                    } else if (null != expandedPlaylist) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs only after the EXPANDED broadcast, so a failed save is reported
                        // separately as ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    return;
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Set here and again inside savePlaylist, which also saves the static
                // currentPlaylist, possibly null, giving ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // We already handled this action in onStartCommand()
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier request.
        if ((null != intent) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (null != loadTask) {
                loadTask.cancelState = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
            }
            if (null != expandTask) {
                expandTask.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels the tasks again, except for a
            // loader that is saving.
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
