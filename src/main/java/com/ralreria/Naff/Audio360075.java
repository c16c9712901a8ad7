/*
 * Shows an audio playlist with transport controls, a seek bar and per-track context actions, and
 * drives playback through a bound AudioService. The playlist is either built directly from
 * resource arrays in onCreate, or loaded, expanded and saved by Audio360075_PlaylistManager. That
 * manager replies with local broadcasts and hands the playlist object over through its static
 * current-playlist slot. Between onStart and onStop the activity holds the service binding and
 * three broadcast receivers, and state and position broadcasts change the UI only while the
 * service holds the playlist shown here. Repeat and shuffle choices live in shared preferences and
 * are copied into both the local playlist and the service's playlist. Track info, ringtone setting
 * and sharing run from the context menu through dialogs, permission prompts and background
 * metadata tasks.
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
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.support.v4.app.ActivityCompat;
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the control buttons, and its own track-selection and
 * context-menu callback. refreshAdapter passes `this` into PlaylistAdapter for all three roles.
 */
public class Audio360075 extends AndromoActivity 
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean startFlag = true;

    /**
     * Static, so every instance of this activity shares one navigator; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();

    /**
     * Registered in onStart and unregistered in onStop. LOADED and EXPANDED both adopt the
     * manager's current playlist, reapply the stored repeat and shuffle modes, sync it into the
     * service and redraw the list. NOT_LOADED falls back to expansion. An ERROR broadcast only
     * matters when its status is ERROR_EXPANDING, which ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // notify is worked out before `playlist` is replaced, so it compares against the
                // list that was on screen. It becomes true when the service has no playlist or
                // holds this one, and it stays false while the service is unbound. That keeps the
                // audioService dereference inside the notify branch from running on null, and
                // leaves a service that is playing some other playlist alone.
                boolean notify = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSamePlaylist(playlist))
                        notify = true;
                }

                // Both modes are read before `playlist` is reassigned, because the fallbacks
                // inside getRepeatMode and getShuffleMode consult `playlist`. The loaded
                // playlist's own modes are then overwritten with the user's stored choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio360075_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // At this point `playlist` and the argument are the same object.
                    // syncServicePlaylist copies the service's current track index into it and
                    // hands it to the service, so the list rows reflect what is playing before
                    // refreshAdapter redraws them.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The playlist is written back through the manager right after loading, so the
                    // file holds the reapplied repeat and shuffle modes.
                    savePlaylist();

                    if (notify) {
                        // switch to new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateProgressUi();
                    // A service paused on this playlist gets the same blinking time display that a
                    // Paused state broadcast would start. updateProgressUi has just reset the seek
                    // bar and buttons from the service.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // attempt to expand
                expandPlaylist();
            } else if ("com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the LOADED branch, minus the explicit save, because
                // expandPlaylist sent SAVE_AFTER_EXPANDING with its request.
                boolean notify = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.isSamePlaylist(playlist))
                        notify = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio360075_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (notify) {
                        // switch to new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // This runs even when the manager returned no playlist, so an expansion broadcast
                // always ends the spinner that expandPlaylist started.
                stopRefreshAnimation();
            } else if (!"com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING has
                // an effect here. Saving and loading errors leave the screen unchanged.
                String actionStatus = intent.getStringExtra("com.ralreria.Naff.PlaylistManager.extra.STATUS");
                if (actionStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(actionStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    };


    /**
     * Handles state, position, now-playing text and error broadcasts from the audio service. The
     * early return skips every broadcast while the service holds a different playlist, or no
     * service is bound, so another screen's playback cannot change this one's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only update UI if our playlist is currently playing
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.ralreria.Naff.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ralreria.Naff.extra.STATE");
                // stateName must match a PlaybackState constant exactly; a missing extra or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the service's now-playing text and the pause button, and
                    // rewinds the seek bar and time to 0:00. It also stops the blinker and forces
                    // the time view visible, because a stopped blinker can leave the view in its
                    // invisible phase.
                    case Preparing:
                        if (audioService != null) {
                            String statusText = audioService.getNowPlayingText();
                            setTitleText(statusText);
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // Playing rereads duration and position from the service through
                    // updateProgressUi, which also restarts the once-per-second progress polling.
                    case Playing:
                        updateProgressUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused is the only state that starts the blinker; Preparing, Playing and
                    // Stopped each stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    case Stopped:
                        // seekBar is null until updateProgressUi has run, so it is looked up here;
                        // without it the reset to 0 would be skipped.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // statusText mirrors whatever setTitleText last wrote. The title is
                        // blanked only when it currently shows real text, not the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // update icons on list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows so the per-row play and pause icons follow
                // the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralreria.Naff.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateProgressUi sets from getDuration. It defaults to 0 when the extra is
                    // missing.
                    int pos = intent.getIntExtra("com.ralreria.Naff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.ralreria.Naff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ralreria.Naff.extra.NOW_PLAYING_TEXT");
                // Null or empty text becomes the no-track placeholder. Non-empty text is dropped
                // in favour of "" while the service is stopped and the title shows something other
                // than the placeholder. Example: stopped with title "Song A", new text "Song B"
                // arrives, and the title becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // check whether player is stopped, and player status
                    // is not default
                    if (audioService != null && 
                            audioService.getState() ==
                                    AudioService.PlaybackState.Stopped && 
                            statusText != null && 
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.ralreria.Naff.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ralreria.Naff.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; when the extra is missing the title stays
                // as it was.
                String msg = intent.getStringExtra("com.ralreria.Naff.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Registered for the RINGTONE_SET and ERROR broadcasts that follow setSoundFromItem; neither
     * action changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralreria.Naff.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralreria.Naff.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Reconciles each playlist track's cache entry, on a background thread, with the files on disk
     * and with what the service is playing. doInBackground returns a Boolean saying whether any
     * entry changed, and onPostExecute redraws the list only when it did. onStop cancels the task
     * through the cacheSyncTask field.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a null check.
         */
        Audio360075 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            // With no playlist or no bound cache service, nothing is checked and the result is
            // false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean currentListPlaying;
                boolean validateFiles = ConnectivityUtils.isCacheValidationEnabled();
                // Queued tracks are started downloading only while ConnectivityUtils reports the
                // device online.
                boolean cacheQueuedTracks = ConnectivityUtils.isOnline();

                if (owner.audioService != null) {
                    // currentListPlaying decides which track counts as current. When the service
                    // holds this playlist, its current item is used; otherwise AudioItem.empty()
                    // is compared against each row.
                    currentListPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentTrack = null;

                    if (currentListPlaying) {
                        currentTrack = owner.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per track, so cancel(true) from onStop ends the pass at the
                        // next row. onPostExecute then discards the partial result.
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            boolean currentTrackMatch = item.isSameAs(currentTrack);

                            // Tracks with no cache entry skip the checks below and are touched
                            // only by the current-track status step at the end of the loop body.
                            if (owner.audioCacheService.isInCache(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);
                                boolean cached = cacheItem.downloaded;

                                // An entry marked downloaded whose file does not pass the check is
                                // marked incomplete, and the list is flagged for redraw.
                                if (cached) {
                                    boolean validFile = validateFiles && owner.isCachedFilePresent(cacheItem.uri);

                                    if (!validFile) {
                                        owner.audioCacheService.setComplete(key, false);
                                        updated = true;
                                    }
                                } else {
                                    // An entry not yet marked complete but in state DOWNLOADED is
                                    // settled here. It is promoted to complete when its file is
                                    // present, or reset to NONE when it is not, and either way it
                                    // counts as an update.
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean validFile = validateFiles && owner.isCachedFilePresent(cacheItem.uri);

                                        if (!validFile) {
                                            owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        } else {
                                            owner.audioCacheService.setComplete(key, true);
                                        }
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only when online, and only for
                                // cacheable tracks that are not live streams. Otherwise, an entry
                                // still marked PLAYING or STREAMING whose track is no longer the
                                // service's current one is set to STOPPED.
                                if (cacheQueuedTracks &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!currentListPlaying || !currentTrackMatch) {
                                            // current track has changed 
                                            owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it is.
                            if (currentListPlaying && currentTrackMatch) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service no track is current, so only the file checks
                    // run and no playback status is written.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            if (owner.audioCacheService.isInCache(key)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(key);

                                boolean cached = cacheItem.downloaded;
                                if (cached) {
                                    boolean validFile = validateFiles && owner.isCachedFilePresent(cacheItem.uri);

                                    if (!validFile) {
                                        owner.audioCacheService.setComplete(key, false);
                                        updated = true;
                                        continue;
                                    }
                                } else {
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean validFile = validateFiles && owner.isCachedFilePresent(cacheItem.uri);

                                        if (!validFile) {
                                            owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        } else {
                                            owner.audioCacheService.setComplete(key, true);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the flag can travel through AsyncTask's Object-typed result into
            // onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task's result is ignored, and an unchanged cache causes no redraw.
            if (!isCancelled() && updated.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * -1 means not looked up yet. onCreate replaces it with the application's label id.
     */
    int appLabelId = -1;
    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackXxx fields hold the text of the track-info dialog. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog(2) hides
     * the row of any that is null or empty.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is set by context group 6 before showDialog(3) and
     * cleared when the result arrives or the fetch is cancelled. It is saved in instance state so
     * a recreated activity can resume the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    MetadataTask trackInfoLoader;
    /**
     * isNotLastBadStreamUri is false only for this uri. The value is restored from saved state in
     * onCreate.
     */
    volatile String lastBadStreamUri;
    /**
     * True when the track resources need expanding by the playlist manager. It gates the save in
     * onStop and the reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter or onServiceConnected starts track 0 once both the playlist and
     * the service exist; onCreate sets it false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by onCreateOptionsMenu only when the refresh action is kept. While it is null,
     * startRefreshAnimation cannot show a spinner and records progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the options menu existed; onCreateOptionsMenu starts it once
     * the item is found. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set when the
     * playlist is expandable.
     */
    private boolean refreshActionNeeded;
    private CacheSyncTask cacheSyncTask;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled.
     * onPrepareDialog(2) fills nothing while it is false.
     */
    boolean showingTrackInfo;

    /**
     * The playlist on screen. It is null until built or loaded, so most users check it first. The
     * receivers and onServiceConnected can replace it, the latter with the service's own copy.
     */
    private Playlist playlist;

    // cache
    private AudioCacheService audioCacheService;
    /**
     * Cleared by cacheConnection on disconnect, while audioCacheService keeps its last reference.
     */
    private boolean cacheBound;
    private AudioCacheListener cacheListener;

    // progress
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    /**
     * Last text passed to setTitleText. It is compared with the no-track placeholder when deciding
     * whether to blank the title, and saved across recreation.
     */
    private String statusText;

    /**
     * permissionRequestCode and pendingItemIndex remember the sound type (1 ringtone, 2
     * notification, 3 alarm) and the playlist row across a permission prompt or the settings
     * screen. -1 means nothing is pending, and every outcome path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Both start equal, and applyThemeColors overwrites them. The indicators use activeColor for
     * an enabled mode and inactiveColor for a disabled one.
     */
    private int
        activeColor = 0xdfffffff,
        inactiveColor = 0xdfffffff
    ;

    // playlist service
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context-menu entries are added and whether their selections are
     * acted on; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionVisible = true;

    private boolean blinkOn = false;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created with the activity on the main thread, so background metadata callbacks can post UI
     * work onto it.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
     * refreshAdapter or onServiceConnected consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds share text from an item. The title is followed by the album, artist and year that are
     * present, comma-separated in parentheses, and then the uri for link items. Without a title,
     * only the uri is used. The result is always passed through the listening_to format. Example:
     * title "Intro", no album, artist "Band", year "1999" gives "Intro (Band, 1999)".
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            description = item.title;

            String albumName = item.album;
            String artistName = item.artist;
            String year = item.year;

            boolean hasAlbumName = albumName != null && albumName.length() > 0;
            boolean hasArtistName = artistName != null && artistName.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // When at least one of album, artist or year exists, they go in one parenthesised
            // group in that order, with commas only between the parts that are present.
            if (hasAlbumName || hasArtistName || hasYear) {
                description = description + " (";

                if (hasAlbumName) {
                    description = description + albumName;

                    if (hasArtistName) {
                        description = description + ", " + artistName;
                    }

                    if (hasYear) {
                        description = description + ", " + year;
                    }
                } else {
                    if (hasArtistName) {
                        description = description + artistName;

                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                }

                description = description + ")";

                // For link items the uri follows the details after a single space.
                if (item.isLink()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else if (item.isLink()) {
                if (description.length() > 0) {
                    description = description + " ";
                }
                description = description + item.uri;
            }
        } else {
            // An item with no title falls back to its bare uri; a null item or missing uri leaves
            // the description as "".
            if (item != null && item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }


    /**
     * Swaps the refresh item's action view for the progress layout. When the options menu has not
     * been created yet, it only sets progressWhenReady so onCreateOptionsMenu can start the
     * spinner later.
     */
    private void startRefreshAnimation() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progress = false;
        }

        progressWhenReady = progress;
    }


    /**
     * Restores the plain refresh icon and clears any deferred request, so a later menu creation
     * does not restart the spinner.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressWhenReady = false;
    }


    /**
     * Before API 23 there is no runtime write-settings grant, so the result is always true; from
     * API 23 on it reflects Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                can = false;
            }
        }

        return can;
    }


    /**
     * Second step of setting a sound. With storage permission granted, the sound is set at once
     * and the pending request is cleared. Otherwise either a rationale dialog is shown first, or
     * permission is requested directly, with the sound type as request code so
     * onRequestPermissionsResult can finish the job. A type outside 1 to 3 sets nothing.
     */
    private void requestStoragePermissionThenSet(int type, final int index) {
        this.permissionRequestCode = type;

        this.pendingItemIndex = index;

        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Nothing is left waiting, so both markers go back to -1 and the next menu choice
            // starts fresh.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            // if user has previously denied this, show
            // an alert explaining why we need this permission
            // before re-prompting
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // At this point permissionRequestCode still equals the type passed
                                // in, so the result arrives with code 1, 2 or 3.
                                ActivityCompat.requestPermissions(
                                        Audio360075.this, 
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = 
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // set these so permission prompt will appear
                        // if user re-chooses menu item for this item
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // Request code is the sound type, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }


    /**
     * First step when system settings are not writable. After confirmation, the system
     * write-settings screen opens for this package. onActivityResult with code 50 then continues
     * into requestStoragePermissionThenSet with the saved type and index.
     */
    private void requestSettingsPermission(int type, int index) {
        this.permissionRequestCode = type;
        this.pendingItemIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings screen directly on this app's entry.
                        intent.setData(Uri.parse("package:com.ralreria.Naff"));
                        // 50 identifies this screen's result in onActivityResult.
                        Audio360075.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // set these so permission prompt will appear
                // if user re-chooses menu item for this item
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, listener, cancelListener);
    }


    /**
     * Both buttons share one listener, which tells them apart by the `which` argument. Back or an
     * outside tap runs the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Returns true when no TelephonyManager is available; only a device reporting PHONE_TYPE_NONE
     * counts as having no phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Validates the request in order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and a ringtone needs phone service. Each failure shows
     * a toast and stops. On success, SetRingtoneService is started with the item, the playlist
     * folder and the type.
     */
    private void setSoundFromItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getSoundTypeName throws for any type other than the three RingtoneManager constants,
            // so callers must pass one of them.
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only ringtones need phone service; notification and alarm sounds still go ahead
                // on devices without it.
                if (!hasPhoneService()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ralreria.Naff.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ralreria.Naff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ralreria.Naff.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps the three RingtoneManager sound types to display names for error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeString = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeString;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio360075_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as its
     * max-age extra. Callers pass one day (86,400,000 ms) or 0. The outcome arrives in
     * PlaylistManagerReceiver as LOADED, NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent =
                new Intent("com.ralreria.Naff.Audio360075.PlaylistManager.action.LOAD",
                           null, this, Audio360075_PlaylistManager.class);
        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", "Audio360075_playlist.json");
        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Receives a fetched metadata result, possibly off the main thread. The loader fields are
     * cleared at once, and the UI work is posted to mainHandler: it closes the progress dialog,
     * fills the track fields and opens the info dialog. A song title from the metadata is appended
     * below the item title after two line separators.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        trackInfoLoader = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null result and the shared empty result (compared by identity) both mean
                    // no metadata: only the item title is shown, with no stream statistics.
                    if (metadata == null || metadata == DownloadResult.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String lineFeed = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineFeed + lineFeed + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // A non-zero status reads as online. The lines below list current and
                        // unique listeners, peak, maximum and bitrate, each separated by the
                        // platform line separator.
                        String status =
                                getString(metadata.status != 0 ?
                                                  R.string.metadata_status_online : 
                                                  R.string.metadata_status_offline);

                        trackShoutcast = 
                                status + lineFeed + 
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineFeed + 
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineFeed + 
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineFeed + 
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are always emptied here, so in this dialog only the
                    // title, stream statistics and description rows can appear.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // A stream whose status page gave nothing is not asked again.
                    if (item.type.isLiveStream() && metadata == DownloadResult.empty()
                            && isNotLastBadStreamUri(item.uri)) {
                        lastBadStreamUri = item.uri;
                    }
                }
            });
        }
    }


    /**
     * Null or empty messages are ignored. The lazily created Toast is reused, with its text
     * replaced each time.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    /**
     * Creates the adapter on first use, or hands the current playlist to the existing one, then
     * scrolls to the row saved by savePosition. Auto-play then starts only when the service is
     * stopped, or paused on a different playlist, so it never interrupts a playing service or this
     * playlist's own pause. autoPlayTrack is consumed whether or not it played.
     */
    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // PlaylistAdapter gets this activity as the context, selection listener and context-menu
        // listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, 
                                        playlist, R.layout.audio_list_row_audio360075));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        {
            // getPreferences is the activity's own private file, separate from the named file used
            // by getPrefs; savePosition writes listIndex here.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
        }

        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 3 while the service is stopped, playTrack(3)
            // runs. If the service is playing, nothing plays and the 3 is still discarded.
            if (autoPlayTrack >= 0) {
                boolean autoPlay = false;

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    autoPlay = true;
                } else if (audioService.isPaused()) {
                    if (!isCurrentPlaylist) {
                        autoPlay = true;
                    }
                }

                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                // Same rule as above, but the request targets track 0 and comes from
                // autoPlayPending instead of a launch index.
                if (autoPlayPending) {
                    boolean autoPlay = false;

                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped()) {
                        autoPlay = true;
                    } else if (audioService.isPaused()) {
                        if (!isCurrentPlaylist) {
                            autoPlay = true;
                        }
                    }

                    if (autoPlay) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }


    /**
     * Named preference file holding the REPEAT_MODE and PLAYLIST_MODE choices used by the mode
     * getters and setters.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ralreria.Naff.AudioActivity", MODE_PRIVATE);
    }


    /**
     * The stored name defaults to OFF, and valueOf never returns null (it throws for an unknown
     * stored name). The fallbacks to the playlist, the service and OFF therefore run only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
     * and the preference file. commit writes synchronously. Menu selections pass a null toast
     * string and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }


    /**
     * Mirrors getRepeatMode under key PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * Sets the mode on both the local playlist and the service's playlist. Choosing SHUFFLE
     * reshuffles the local list each time, and the service's list is shuffled only when
     * hasSameOrder says its order differs from the local one. Choosing SEQUENTIAL changes only the
     * mode fields here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        // The service may hold another screen's playlist; that list still receives the new mode.
        if (p != null) {
            p.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }


    /**
     * Stores the first fully visible row, using 0 when none is fully visible (INVALID_POSITION is
     * -1). When a playlist exists, its player state name and current index are stored too. Called
     * from onPause and before a manual refresh.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == AdapterView.INVALID_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * Puts a fresh playlist, built from name and modes only, into the manager's static slot. It
     * then asks the manager to expand the track resource arrays into it and save the result to the
     * playlist file. The name matches the one used in onCreate. The reply comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.ralreria.Naff.Audio360075.PlaylistManager.action.EXPAND",
                                 null, getApplicationContext(), Audio360075_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio360075/playlist_827566_633959_360075";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The slot must be set before startService, since the manager works on whatever playlist
        // the slot holds.
        Audio360075_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360075_track_files);
        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360075_track_titles);
        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360075_track_descriptions);
        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360075_track_types);
        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", "Audio360075_playlist.json");
        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }


    /**
     * Hands `playlist` to the manager through its static slot, then requests a save to the
     * playlist file. The slot is set first so the service reads this list.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.ralreria.Naff.Audio360075.PlaylistManager.action.SAVE", null,
                                 this, Audio360075_PlaylistManager.class);
        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", "Audio360075_playlist.json");
        Audio360075_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
     * a playlist that is neither equivalent to the shown one nor the same as the new one, the
     * method returns without touching the service. Otherwise the new list takes the service's
     * current track and player state. A service with no playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.clearMatchCache();

                // Equivalent playlists need no index transfer; only the player state is copied
                // below.
                if (!servicePlaylist.isEquivalentTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // first try the service playlist's current index
                    int index = servicePlaylist.getCurrentIndex();

                    // otherwise look up the service's current track
                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index), 
                            audioService.getCurrentItem())) {

                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the live playback state so the rows draw play or pause state correctly.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * cache service maps that uri to.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }


    void updateProgressUi() {
        // Re-found on every call because onStop clears seekBar and the view may have been
        // recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean seekDisabled = true;
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    seekDisabled = false;
                }
            }
            // Seeking is disabled unless a bound service holds this playlist, so the bar cannot
            // move another screen's track.
            if (seekDisabled) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack clears titleView, so the first update after it also writes the
                    // now-playing title.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second progress polling only while playing;
                    // progressUpdater keeps rescheduling itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on each call and captures nothing but the activity,
                // so replacing it is harmless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Programmatic setProgress from broadcasts
                        // and the poller arrives with fromUser false and causes no seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // updatePlayPauseButtons also checks that this playlist is the service's, so it
                // can be passed isPlaying directly.
                boolean playing = false;
                if (audioService.isPlaying()) {
                    playing = true;
                }
                
                updatePlayPauseButtons(playing);
            }
        }
    }


    /**
     * statusText is recorded even when no title view exists yet, so later broadcasts and
     * onSaveInstanceState still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }


    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * Polls the service position every 1000 ms and stops rescheduling once playback stops. It also
     * does nothing once the service is null or onStop has cleared seekBar, which ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int curPos = audioService.getPosition();
            if (curPos != -1) {
                seekBar.setProgress(curPos);
                setCurrentTimeText(TimeFormatter.format(curPos));
            } else {
                seekBar.setProgress(curPos);
                setCurrentTimeText("0:00");
            }

            // Reposting only while playing means a pause or stop lets the chain die after one more
            // tick.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };


    /**
     * Each tick flips the current-time view between visible and invisible, so a paused track shows
     * a blinking time. The pace is set by BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn?View.VISIBLE:View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });


    /**
     * SEQUENTIAL and any other value restore the normal shuffle icon in inactiveColor. SHUFFLE
     * only recolours the current drawable with activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * OFF uses the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);

        if (img != null) {
            switch (mode) {
                case OFF:
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Selects a row and starts playback through a started, not just bound, service, so it keeps
     * playing after this activity unbinds. The service gets this playlist and the track index in
     * the play intent. If the service is not bound yet, binding begins and onServiceConnected
     * refreshes the UI. Nothing happens without a bound service, since the intent's action and
     * class come from it.
     */
    private void playTrack(int track) {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        // start playing - we need to start the service to make
        // sure it keeps playing
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            AudioItem item = (AudioItem) adapter.getItem(track);
            if (item != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.ralreria.Naff.extra.TRACK_INDEX", track);

                    startService(intent);

                    // Clearing titleView makes the next updateProgressUi write the new now-playing
                    // text into the title.
                    titleView = null;
                    if (!serviceBound) {
                        serviceBinding = true;
                        bindService(intent,
                                    playlistConnection,
                                    Context.BIND_AUTO_CREATE);
                    } else {
                        updateProgressUi();
                    }
                }
            }
        }
    }


    /**
     * Negative indexes mean no row and are ignored.
     */
    @Override
    public void onTrackSelected(int track) {
        if (track < 0) {
            return;
        }

        playTrack(track);
    }


    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(index))
            return;

        final AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }


    /**
     * Dispatches on group id, with the item id as the playlist row. An item id of INVALID_POSITION
     * (-1) is not a row and goes to the superclass, as do unknown groups. Every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == AdapterView.INVALID_POSITION)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(index);
                break;
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service holds; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean currentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (currentListPlaying && playlist.isCurrentIndex(index)) {
                        // pause the current playlist
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(audioService.getPauseAction(), null, this,
                                                 audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (currentListPlaying && playlist.isCurrentIndex(index)) {
                        // stop the current playlist
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(audioService.getStopAction(), null, this,
                                                 audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Group 11 downloads a cacheable, non-live track and then plays it. A PendingIntent
            // wraps a PLAY request carrying the row, the playlist id, the manager prefix and
            // another PendingIntent that reloads the playlist file. The cache service fires it
            // once the download completes.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // download to cache and play
                        int reqCode = IdGenerator.next();

                        // Request codes come from IdGenerator.next because PendingIntents that
                        // differ only in extras are treated as the same, so a shared code would
                        // replace an earlier download's play intent.
                        Playlist list = playlist;
                        String title = track.title;

                        Intent intent =
                                new Intent(
                                        "com.ralreria.Naff.audio.action.PLAY",
                                                null, this, AudioService.class);
                        intent.putExtra("com.ralreria.Naff.extra.TRACK_INDEX", index);
                        intent.putExtra("com.ralreria.Naff.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            intent.putExtra("com.ralreria.Naff.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("com.ralreria.Naff.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio360075_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ralreria.Naff.extra.TITLE", title);
                        }

                        Intent loadIntent =
                                Audio360075_PlaylistManager.createLoadIntent(this, "Audio360075_playlist.json");
                        intent.putExtra("com.ralreria.Naff.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pi =
                                PendingIntent.getService(
                                        this, reqCode, intent, 0);

                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        track.uri, false, true, pi);
                            } else {
                                // Without a bound cache service the same download is requested by
                                // intent, with AUTOPLAY set and the play PendingIntent attached.
                                intent =
                                        new Intent("com.ralreria.Naff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralreria.Naff.extra.FROM_URI", track.uri);
                                intent.putExtra("com.ralreria.Naff.extra.AUTOPLAY", true);
                                intent.putExtra("com.ralreria.Naff.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 only downloads a cacheable, non-live track, directly or by intent when the
            // cache service is not bound, with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // download to cache
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri);
                        } else {
                            Intent intent =
                                    new Intent(
                                     "com.ralreria.Naff.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralreria.Naff.extra.FROM_URI", track.uri);
                            intent.putExtra("com.ralreria.Naff.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the choice does
            // nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Group 18 rewinds a track. Its stored cache progress goes to 0, and if it is the one
            // playing on this playlist the service also seeks to 0. The list is redrawn only when
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean currentListPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (currentListPlaying && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the track's cached file, directly or by a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(track.uri);
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.ralreria.Naff.AudioCache.action.DELETE", 
                                                        null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralreria.Naff.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Groups 1 to 3 set the row as ringtone, notification or alarm sound. Writable system
            // settings lead straight to the storage-permission step; otherwise the settings screen
            // comes first, and onActivityResult continues from there.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            // Group 4 shares the row's describeItem text as plain text through the system chooser,
            // or shows a toast when the row or playlist is missing.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    AudioItem track;
                    if (playlist != null) {
                        track = playlist.getItem(index);

                        if (track != null) {
                            String shareText = describeItem(track);
                            // Falls back to naming the app when the item gives no share text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getLabel(this, appLabelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Group 6 stores the row's item and opens progress dialog 3; onPrepareDialog(3) then
            // starts the metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }


    /**
     * True whenever the service holds this playlist (per isSamePlaylist), whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playing = true;
                }
            }
        }
        return playing;
    }


    /**
     * accentColor -1 takes the active colour from the toolbar theme. Any other value is used
     * directly as the colour. The inactive colour is derived from the active one, and the shuffle
     * and repeat indicators start out inactive.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            activeColor = accentColor;
        }
        // Inactive starts equal to active so it has a value when the theme defines no
        // toolbar_theme; when one exists, its secondary text colour replaces it.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }


    /**
     * A swatch of -1 leaves the controls' background as it is. The accent is passed on, where -1
     * again means a colour taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }


    /**
     * Managed dialogs: id 2 is the track-info view and id 3 the indeterminate progress shown while
     * metadata loads. Each is created once and reused, and onPrepareDialog runs before every
     * showing. removeDialog(3) discards the progress dialog so the next showDialog(3) builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                                .create();

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running fetch and forgets the
                // item, so no info dialog follows.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }


    /**
     * For id 2, fills each row from the trackXxx fields, hiding the heading, divider and text of
     * empty ones. For id 3, starts the metadata fetch for trackInfoItem. The activity re-shows
     * managed dialogs after recreation, so a fetch interrupted by rotation is restarted from the
     * saved item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing to fill when the dialog is being dismissed or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                String text = "";
                View headingView;
                View lineView;
                TextView tv;

                // A missing title shows the track_has_no_title text instead of a blank row.
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackTitle == null || trackTitle.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    } else {
                        text = trackTitle;
                    }
                    tv.setText(text);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                text = trackArtist;

                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                text = trackAlbum;

                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                text = trackYear;

                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                text = trackShoutcast;

                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                text = trackDescription;

                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied after layout by posting, because
                        // scrollTo before layout would have no content to scroll.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
                final AudioItem item = trackInfoItem;

                // With no item, such as after a cancel, the progress dialog is removed on the next
                // main-loop pass rather than during preparation.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                if (item.type.isLiveStream()) {
                    // Live streams fetch stream metadata unless the uri equals lastBadStreamUri. In
                    // that case the info is shown without metadata and no request is made.
                    if (isNotLastBadStreamUri(item.uri)) {
                        trackInfoItem = item;
                        Downloader downloader = new Downloader(
                                new MetadataTask.Listener() {
                                    @Override
                                    public void onMetadataReady(final DownloadResult metadata) {
                                        showTrackInfo(item, metadata);
                                    }
                                }
                        );
                        trackInfoLoader = downloader;

                        downloader.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                } else {
                    trackInfoItem = item;
                    final MetadataTask.Listener callback =
                            new MetadataTask.Listener() {
                        @Override
                        public void onMetadataReady(final DownloadResult metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset()) {
                        AssetDescriptorTask assetTask =
                                new AssetDescriptorTask(callback);
                        trackInfoLoader = assetTask;

                        try {
                            String fileName = item.uri;

                            // A playlist still loading gives no folder.
                            String audioFolder = playlist != null ? playlist.folder : null;

                            // prepend audio folder to relative file paths
                            // before trying to open them
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                // Example: folder "audio" and uri "a.mp3" give the asset path
                                // "audio/a.mp3"; a null or empty folder leaves the uri as it is.
                                fileName = audioFolder + "/" + fileName;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch closes the progress dialog without showing
                            // info.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);

                            assetTask.execute(afd);
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets have their metadata
                        // fetched by uri.
                        FetchTask task = new FetchTask(callback);
                        trackInfoLoader = task;

                        task.execute(item.uri);
                    }
                }

                break;
        }
    }


    /**
     * A null uri yields false, so a live item without a uri shows its info without a fetch.
     */
    private boolean isNotLastBadStreamUri(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Code 50 is the return from the write-settings screen. If settings became writable, the
     * pending request continues into the storage-permission step; if not, the markers are cleared
     * so the menu choice can prompt again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1){
                    requestStoragePermissionThenSet(permissionRequestCode, pendingItemIndex);
                }
            } else {
                // set these so permission prompt will appear
                // if user re-chooses menu item for this item
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Play points the service at this playlist and starts the local current index, or 0 with no
     * playlist. Previous and next go through the service when it holds this playlist; otherwise
     * they only move the local selection and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        Intent intent;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Assigning the playlist first means pressing play while another playlist
                    // holds the service switches it to this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent =
                            new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ralreria.Naff.extra.TRACK_INDEX", track);
                    intent.putExtra("com.ralreria.Naff.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getPauseAction(), null, this,
                                             audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getStopAction(), null, this,
                                             audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    intent =
                            new Intent(audioService.getPreviousAction(),
                                             null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // select the track prior to the one in the list
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    intent =
                            new Intent(audioService.getNextAction(),
                                             null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // select the track after the one in the list
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode sMode = getShuffleMode();
                if (sMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode rMode = getRepeatMode();
                switch (rMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }


    /**
     * Sets up the controls and list, restores saved fields, then chooses how the playlist arrives.
     * If the manager is not already loading, an expandable playlist is loaded from its file, and
     * any other is built from resources and shown at once. If the manager is busy (as after
     * recreation), the activity waits for its broadcast and shows the spinner while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = null;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio360075_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // assigning one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list's size does not depend on its contents, which lets RecyclerView skip relayout
        // when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is looked up once; the share actions use it to name the app when they have
        // no other text.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restoring an open or loading track-info dialog sets restoringTrackInfo. It only
            // affects the maximum age passed to loadPlaylist.
            restoringTrackInfo = showingTrackInfo;
            // The bad-stream uri survives recreation, so a stream that gave no metadata is not
            // fetched again.
            lastBadStreamUri =
                    savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            progressWhenReady = 
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read fresh from the launch intent each time the activity is created.
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        if (!Audio360075_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this, R.array.Audio360075_track_types,
                            R.array.Audio360075_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;

                // 86,400 × 1,000 = 86,400,000 ms, one day, well within int range. Restoring track
                // info lowers it to 0.
                long maxAge = 86400 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists come straight from the four resource arrays and need no
                // manager round trip.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);

                builder.name = "Audio360075/playlist_827566_633959_360075";

                builder = builder.fromResources(
                        this, R.array.Audio360075_track_files,
                        R.array.Audio360075_track_titles,
                        R.array.Audio360075_track_descriptions,
                        R.array.Audio360075_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // Only a fresh start computes expandability here; after recreation the values restored
            // above stand.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Audio360075_track_types,
                                R.array.Audio360075_track_files);

                refreshActionNeeded = playlistExpandable;
            }

            if (Audio360075_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        {
            Display display = ((WindowManager) 
                    getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                displayRotation = display.getRotation();
            }
        }

        // Theme-derived colours are used until onToolbarSwatchReady supplies swatch and accent
        // colours.
        applyThemeColors(-1);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Pins the share item as an always-visible action with its icon, or removes it. The refresh
     * item is kept only when refreshActionNeeded, and a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }


    /**
     * Saves the scroll row and current track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }


    /**
     * Runs when the activity returns after being stopped. For an expandable playlist, an EXPANDED
     * status triggers a fresh expansion and SAVED triggers a reload accepting copies up to 24 × 60
     * × 60 × 1000 = 86,400,000 ms old. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status =
                    Audio360075_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle choices leave handled false, so they are also passed to the superclass.
            // The repeat choices count as handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text is the service's now-playing text unless it is the "no track"
                // placeholder, followed by the uri for link tracks. With no loaded track, the
                // current playlist item is described. Both fall back to the app's label.
                String statusStr = "";
                // The service text is used only when it has a loaded track; otherwise the shown
                // playlist's current item is described.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    boolean hasTitle = nowPlaying != null && nowPlaying.length() > 0;
                    boolean nowPlayingShown = hasTitle && !nowPlaying.equals(getString(R.string.no_track));

                    if (nowPlayingShown) {
                        statusStr = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isLink()) {
                        if (statusStr.length() > 0) {
                            statusStr = statusStr + " ";
                        }

                        statusStr = statusStr + currentTrack.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != AdapterView.INVALID_POSITION) {
                            statusStr = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                if (statusStr.length() == 0) {
                    statusStr = getString(R.string.listening_to,
                                          AppInfo.getLabel(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusStr);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this,
                                             audioService.getClass());
                    startService(intent);
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saving the scroll row first lets refreshAdapter return to it once the expanded list
            // arrives.
            case R.id.refresh:
                handled = true;
                savePosition();
                expandPlaylist();
                break;
            default:
                break;
        }
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (result)
                handled = true;
        }

        return handled;
    }


    /**
     * Rechecks the current shuffle and repeat choices each time the menu opens, from preferences,
     * so the checked sub-items match.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();

            if (sub != null) {
                int choiceId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    choiceId = R.id.shuffle_mode_off;
                } else {
                    choiceId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = sub.findItem(choiceId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode rMode = getRepeatMode();
                int choiceId;
                switch (rMode) {
                    case ONE_TRACK:
                        choiceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        choiceId = R.id.repeat_mode_all;
                        break;
                    default:
                        choiceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = sub.findItem(choiceId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Codes 1 to 3 are the sound types used as request codes in requestStoragePermissionThenSet,
     * and a grant sets the pending row's sound. A denial does nothing. The pending markers are
     * reset after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset these to pick up new state for next permission request
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }


    /**
     * Stops any metadata fetch and drops the service reference, so late callbacks find nothing
     * pending.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }


    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view at save time and restored in
        // onPrepareDialog.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds to AudioService with the START action, which creates it if needed, unless a binding
     * exists or is in progress. Each of the three local receivers is registered once.
     * updateProgressUi runs immediately, before the connection callback arrives, and
     * onServiceConnected repeats it once the service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.ralreria.Naff.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralreria.Naff.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Naff.broadcast.STATE_CHANGED");
            filter.addAction("com.ralreria.Naff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralreria.Naff.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralreria.Naff.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralreria.Naff.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Naff.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralreria.Naff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralreria.Naff.Audio360075.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Without a bound service this disables the seek bar; onServiceConnected enables it later
        // if this playlist is the service's.
        updateProgressUi();
    }


    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache task, unbinds, unregisters the receivers, and clears cached views so they are looked
     * up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio360075_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while binding is still pending is valid, because bindService registers the
        // connection at once.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Clearing seekBar also ends the progressUpdater chain on its next tick.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    /**
     * Links this screen to the service once bound. The service is taken from the binder's
     * serviceRef and its UI state applied. If the service holds a non-empty copy of the same
     * playlist, that copy replaces the local one so indexes follow playback. A service with no or
     * an empty playlist receives this one, and a service with a different playlist is left alone.
     * Pending auto-play then runs whatever the service's state.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updateProgressUi();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                // The service's copy wins, so the list shows the service's current track and order
                // rather than the freshly built one.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        // use the service's copy of the playlist
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // update service with our playlist, and its current state
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Unlike refreshAdapter, this path plays even if the service is busy with another
                // playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    /**
     * Shows exactly one of play and pause. Pause appears only when playing and the service holds
     * this playlist, so another screen's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause =
                isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * On connect, the cache service is given its current cache file and asked to load this
     * screen's cache file if missing.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Audio360075_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

}
