/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView, drives playback by sending
 * intents to a bound AudioService, and offers per-track actions: set as ringtone, notification or
 * alarm sound, share, cache, and show track information. onCreate either builds the playlist
 * straight from resource arrays or asks the playlist manager service to load or expand it, and the
 * result returns through PlaylistManagerReceiver. onStart binds the service and registers three
 * local receivers, and onStop undoes both. Shuffle and repeat modes are persisted in shared
 * preferences and pushed into the local and service playlists together.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the transport buttons, and the PlaylistAdapter's
 * listener for row taps and row context menus. Row callbacks arrive with a track index that is
 * used directly against the playlist and adapter.
 */
public class Audio360071 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Dialog ids for the managed-dialog API. showDialog, onCreateDialog and onPrepareDialog all
     * switch on them. The "getting" dialog is a spinner whose preparation starts the metadata
     * fetch. The info dialog shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. Each menu item carries its action as the group id and the track
     * index as the item id. onCreateTrackContextMenu adds only groups 1, 2, 3, 4 and 6, while
     * onContextItemSelected handles every group listed here.
     */
    private static final int AUDIO_CONTEXT_GROUP_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_GROUP_ALARM = 3;
    private static final int AUDIO_CONTEXT_GROUP_SHARE = 4;
    private static final int AUDIO_CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_GROUP_DOWNLOAD_AND_PLAY_WHEN_READY = 11;
    private static final int AUDIO_CONTEXT_GROUP_START_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_GROUP_STOP_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_GROUP_PLAY_AUDIO = 14;
    private static final int AUDIO_CONTEXT_GROUP_TRACK_LIST = 15;
    private static final int AUDIO_CONTEXT_GROUP_PAUSE_AUDIO = 16;
    private static final int AUDIO_CONTEXT_GROUP_STOP_AUDIO = 17;
    private static final int AUDIO_CONTEXT_GROUP_RESET_AUDIO = 18;
    private static final int AUDIO_CONTEXT_GROUP_DELETE_FILE = 19;

    private static boolean enabledByDefault = true;
    /**
     * Shared helper that isParentReachable asks whether an up-navigation parent exists for this
     * screen.
     */
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();
    private int toolbarColor;
    /**
     * Label resource used as the fallback share text. It is resolved once in onCreate while still
     * at the -1 sentinel.
     */
    int appLabelId = -1;
    /**
     * Feature switches. The first four decide which sound and share entries appear in a row's
     * context menu and whether their actions run. showShareAction decides whether the toolbar
     * share item is pinned or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Holds a sound request across an asynchronous permission step. The type is 1, 2 or 3
     * (ringtone, notification, alarm) and doubles as the permission request code. -1 in both
     * fields means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart. The intents sent to the service here pass
     * player type 0 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused Toast, so quick successive messages replace each other instead of queuing.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Default tints until applyThemeColor replaces them. activeColor marks enabled modes and the
     * transport controls. inactiveColor marks shuffle and repeat when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * This screen's playlist. The service may hold the same instance (adopted on connect) or a
     * different playlist, and isPlaylistActive tells the two apart.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is set only by onServiceConnected. bindPending is set whenever bindService is
     * called, so onStart does not bind twice while a connection is still in progress. onStop
     * unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Each receiver is non-null exactly while it is registered with the LocalBroadcastManager,
     * between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Handler on the thread that created the activity. Metadata results and dialog changes are
     * posted through it so they run outside the dialog-preparation call that triggered them.
     */
    private final Handler uiHandler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    /**
     * Last text given to the title view. It is kept even when the view is missing so it can be
     * saved in instance state and compared against the no-track text.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;

    /**
     * Contents and scroll offset of the track-info dialog, kept in fields so onSaveInstanceState
     * can carry them across recreation and onPrepareDialog can redraw them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * pendingTrackItem is the track whose info the spinner dialog is fetching. infoTask is the
     * running fetch task. Both are cleared once a result is shown, when the spinner is cancelled,
     * or in onDestroy.
     */
    AudioItem pendingTrackItem;
    MetadataTask infoTask;
    /**
     * cacheService is non-null after cacheConnection connects. cacheBound mirrors the connection
     * state. pendingCacheRequest is dropped on disconnect.
     */
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    private AudioCacheListener pendingCacheRequest;

    /**
     * Each tick toggles the current-time text between visible and invisible, giving a blinking
     * clock while paused. blinkVisible starts false, so the first tick hides the text and the
     * second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Polls the service position once a second and moves the seek bar and clock. It reposts itself
     * only while the service reports playing, so the chain ends by itself after a pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * playlistExpandable means the resource track list must be expanded by the playlist manager
     * rather than used directly. autoPlayTrack comes from the launching intent's "AutoPlayTrack"
     * extra, with -1 meaning none. autoPlayPending asks to start track 0 once the service and
     * playlist are ready.
     */
    private boolean playlistExpandable;
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * showingTrackInfo survives recreation so the info dialog state is restored. lastBadStreamUri
     * remembers the live stream whose metadata lookup came back empty. refreshMenuItem,
     * progressWhenReady and needRefresh coordinate the toolbar refresh spinner with menu creation.
     */
    boolean showingTrackInfo;
    volatile String lastBadStreamUri;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefresh;

    /**
     * Runs when AudioService binds. It takes the service from the binder's serviceRef, refreshes
     * the controls, reconciles playlists, then handles any pending auto-play. An explicit
     * autoPlayTrack wins over autoPlayPending, and both are consumed here.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconcile below, so the controls reflect the service even
            // when this screen's playlist is not yet loaded.
            updatePlaybackUi();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of the same playlist, this screen
                // adopts the service's instance so both share one current index and state. If the
                // service holds nothing, it receives this screen's playlist instead. A different
                // playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // isCachingEnabled is always false, so the service's auto-play is turned
                        // off on either branch.
                        audioService.setAutoPlay(isCachingEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isCachingEnabled());
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears only the bound flag. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // On connect, points the cache service at its working file and has it load this
            // screen's own cache file if that is not already present.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfMissing("Audio360071_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Constant false. Callers use it to switch service auto-play off.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Formats a position value exactly as received from the service or seek bar, through
     * TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * True only when a cache service is connected, the URI is non-empty, and the file at the cache
     * service's path for that URI exists on disk.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Maps a RingtoneManager type to its user-visible label for error toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException, so callers pass only those
     * three.
     */
    private String getSoundTypeLabel(int type) {
        int soundLabelResourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundLabelResourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundLabelResourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundLabelResourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(soundLabelResourceId);
    }

    /**
     * First step of setting a sound. It stores the request, then checks storage write permission.
     * When permission is missing, it either shows a rationale dialog or requests at once, and
     * returns; onRequestPermissionsResult finishes the job using the type as request code. When
     * permission is held, it sets the sound now.
     */
    private void requestStorageAndSetSound(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog requests permission only on OK. Cancel, any other button or
                // a dismissal clear the pending request, so a later result finds nothing to do.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field because the anonymous listener runs later. The
                                // field still holds the type stored on entry.
                                ActivityCompat.requestPermissions(Audio360071.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }

            return;
        }

        // Type codes: 1 is ringtone, 2 is notification sound, 3 is alarm sound. Any other value
        // sets nothing, but the pending request is still cleared below.
        switch (permissionType) {
            case 1: {
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Validates before handing the work to SetRingtoneService. External storage must be mounted,
     * the index must resolve to an item, the item must not be a live stream, and a ringtone
     * additionally needs a phone device. The service receives the item, the playlist folder and
     * the RingtoneManager type as extras.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        Context context = this;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(context, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(context, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(context, SetRingtoneService.class);
                intent.putExtra("com.ralreria.Naff.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ralreria.Naff.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ralreria.Naff.SetRingtoneService.RINGTONE_TYPE", soundType);

                // Fire-and-forget. The service reports back through the RINGTONE_SET or ERROR
                // broadcasts, which SetRingtoneReceiver listens for.
                context.startService(intent);
            } else {
                Toast.makeText(context, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings.System.canWrite exists from API 23. Older releases are treated as already allowed
     * to write system settings.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only a device reporting PHONE_TYPE_NONE is
     * treated as unable to take a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second permission path, used when system settings are not writable. It stores the request
     * and asks for confirmation. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult resumes from there.
     */
    private void requestWriteSettingsAndSet(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this app's package so the settings screen opens on
                        // its own toggle.
                        intent.setData(Uri.parse("package:com.ralreria.Naff"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up the title view lazily and caches it. playTrack and onStop reset the cache to null,
     * which also tells updatePlaybackUi to rewrite the title on its next call.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Named preference file holding the persisted shuffle and repeat modes. It is separate from
     * the activity's own getPreferences file used for list position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.ralreria.Naff.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the REPEAT_MODE key, defaulting to OFF's name. The stored string must be an exact enum
     * constant name for valueOf. Without a preferences object, it falls back to the playlist's
     * mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as loadRepeatMode for shuffle. The key is "PLAYLIST_MODE" and the default is
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL resets the drawable and
     * keeps the inactive tint. Any other mode resets the drawable, tints inactive and returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;

            switch (shuffleMode) {
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when turned on, then to the service's
     * playlist. The service copy is shuffled only when its order differs from the local one, so a
     * playlist already shuffled above is not shuffled twice. The icon and preference are updated
     * after.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode called right after, for example
                // from onPrepareOptionsMenu, sees the new value.
                editor.commit();
            }
        }

        // Menu-driven changes pass null and stay silent. Button toggles pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF keeps the repeat drawable with the inactive tint. ONE_TRACK switches to the repeat-one
     * drawable. ALL_TRACKS uses the repeat drawable. Both enabled modes end tinted with
     * activeColor by the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first, then the local playlist, then redraws the icon and
     * persists the name under REPEAT_MODE. The order of the two playlist updates does not matter,
     * since each is set independently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Icons follow the persisted preferences, not the playlist fields, so they are correct even
     * before a playlist exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Restores visibility after stopping the timer. Otherwise a stop on an odd tick would leave
     * the clock hidden. Nothing happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Marks the track current locally and looks the item up through the adapter. With both item
     * and service present, it hands the service this playlist, starts the play action for that
     * index, and either binds (first time) or refreshes the controls. Without a service only the
     * current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // startService keeps the service running on its own, independent of this activity's
            // binding. The same intent then doubles as the bind intent below when no binding
            // exists yet.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralreria.Naff.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Reset so the next updatePlaybackUi, the one just below or the one after binding,
            // writes the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Refreshes the seek bar, clock, title and play/pause buttons from the service. Everything is
     * disabled unless the service is present and playing this screen's playlist. A loaded track
     * sets the seek bar range to its duration; a duration of -1 shows "0:00" as total. The
     * one-second poller starts only while playing.
     */
    void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is rewritten only when the cached view was reset, which happens
                    // after playTrack or onStop.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime = "";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    duration = audioService.getDuration();
                    String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaces any earlier listener on each call. Only user drags are acted on, and
                // seeking happens only while the playlist is still the service's; the clock text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds share text for one track. Example: title "Song", album "A", artist "B", year "Y"
     * gives "Song (A, B, Y)". Artist and year only give "Song (B, Y)". A link item appends its URI
     * after a space. With no title the URI alone is used. The result is always wrapped in the
     * listening_to format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                description = title;

                if (item.isLink()) {
                    String uri = item.uri;
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Order matters: the playlist is handed to the manager through its static setter before the
     * SAVE intent starts. The manager reports back with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.ralreria.Naff.Audio360071.PlaylistManager.action.SAVE", null, this, Audio360071_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", "Audio360071_playlist.json");
        Audio360071_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * the playlist is this screen's, so another screen's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistActive();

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

    /**
     * True when a service is bound and its playlist counts as the same playlist as this screen's.
     * Most broadcasts and control refreshes are ignored otherwise.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only for a non-null string that differs from lastBadStreamUri. For a live stream whose URI
     * equals it, the metadata download is skipped and empty metadata is shown.
     */
    private boolean isNotLastBadStreamUri(String uri) {
        boolean result = false;

        if (uri != null) {
            if (!uri.equals(lastBadStreamUri)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio360071_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Looks up whether a parent screen is reachable, passing the "material" key to the shared
        // navigator.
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no toolbar color was found, so the control strip background stays as laid out. The
     * accent, including -1, is always passed on to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    /**
     * Picks the tints. An accent of -1 takes the toolbar theme's primary text color, or keeps the
     * previous active color if the theme attribute is missing. The inactive tint is the theme's
     * secondary text color derived from the active one, or equals it without a theme. Transport
     * controls and texts get the active tint, and the shuffle and repeat indicators start inactive
     * until updateModeIcons.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, theme));
            }
        } else {
            this.activeColor = accentColor;
        }

        this.inactiveColor = this.activeColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme), this.activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the accepted maximum age
     * in milliseconds. Success arrives as PLAYLIST_LOADED. PLAYLIST_NOT_LOADED makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ralreria.Naff.Audio360071.PlaylistManager.action.LOAD", null, this, Audio360071_PlaylistManager.class);
        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", "Audio360071_playlist.json");
        intent.putExtra("com.ralreria.Naff.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private Toast getToast() {
        if (toast == null) {
            // Created once with empty text; showToast swaps the text before each show.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        return toast;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            Toast toast = getToast();
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
    }

    /**
     * Builds a row's menu only for a valid index. The item's title becomes the header, and Track
     * info is offered only when the item exists. The ringtone entry also needs a phone device.
     * Every entry uses its action as group id and the track index as item id.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_CONTEXT_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(AUDIO_CONTEXT_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(AUDIO_CONTEXT_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(AUDIO_CONTEXT_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(AUDIO_CONTEXT_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the track index as their item id and the action as their group
        // id, as added in onCreateTrackContextMenu. An item id of -1 belongs to some other menu and
        // goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // The three sound actions share one path: if system settings are writable, go straight
            // to the storage permission step; if not, ask for write-settings access first. Types
            // 1, 2 and 3 travel with the request.
            case AUDIO_CONTEXT_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStorageAndSetSound(1, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(1, trackIndex);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStorageAndSetSound(2, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(2, trackIndex);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStorageAndSetSound(3, trackIndex);
                    } else {
                        requestWriteSettingsAndSet(3, trackIndex);
                    }
                }
                break;
            }
            // Sends plain text for the chosen track through the system chooser. An empty label
            // falls back to "listening to" plus the app label. A missing item or playlist shows an
            // error toast and sends nothing.
            case AUDIO_CONTEXT_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = buildTrackLabel(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
            }
            // Stores the item and opens the spinner dialog. onPrepareDialog then starts the fetch
            // for pendingTrackItem.
            case AUDIO_CONTEXT_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Only cacheable, non-live tracks qualify. It builds a PendingIntent that will start
            // AudioService's PLAY action for this track and playlist. The PendingIntent also
            // carries a nested PendingIntent that reloads the saved playlist JSON, and it is given
            // to the cache service to fire once the download is ready. Fresh IdGenerator request
            // codes keep each PendingIntent distinct.
            case AUDIO_CONTEXT_GROUP_DOWNLOAD_AND_PLAY_WHEN_READY: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;

                        Intent playIntent = new Intent("com.ralreria.Naff.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ralreria.Naff.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ralreria.Naff.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ralreria.Naff.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ralreria.Naff.extra.PLAYLIST_MANAGER_PREFIX", Audio360071_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.ralreria.Naff.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Audio360071_PlaylistManager.createLoadIntent(this, "Audio360071_playlist.json");
                        playIntent.putExtra("com.ralreria.Naff.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        // A null PendingIntent shows an error and still reports the item as
                        // handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Download the track and start playing it once it is ready.
                        if (cacheService != null) {
                            cacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.ralreria.Naff.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralreria.Naff.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.ralreria.Naff.extra.AUTOPLAY", true);
                            intent.putExtra("com.ralreria.Naff.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Plain download without auto-play, either directly through the bound cache service or
            // as a DOWNLOAD intent with AUTOPLAY false. Live streams and non-cacheable items are
            // skipped.
            case AUDIO_CONTEXT_GROUP_START_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.ralreria.Naff.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralreria.Naff.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.ralreria.Naff.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancellation needs a bound cache service; otherwise the item is silently handled
            // with no effect.
            case AUDIO_CONTEXT_GROUP_STOP_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_GROUP_PLAY_AUDIO:
            case AUDIO_CONTEXT_GROUP_TRACK_LIST: {
                playTrack(trackIndex);
                break;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing. Rows of an inactive playlist do nothing. startPosition and
            // auto-play are reset before the intent is sent.
            case AUDIO_CONTEXT_GROUP_PAUSE_AUDIO: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case AUDIO_CONTEXT_GROUP_STOP_AUDIO: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Rewinding the current playing track seeks the service to 0 and also zeroes its saved
            // cache progress. For any other track only the cache progress is zeroed, which needs
            // the cache service. The list is redrawn only if something changed.
            case AUDIO_CONTEXT_GROUP_RESET_AUDIO: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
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
            }
            // Deletes the cached file for the track, directly or through a DELETE intent when no
            // cache service is bound.
            case AUDIO_CONTEXT_GROUP_DELETE_FILE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.ralreria.Naff.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralreria.Naff.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * The same listener serves OK and Cancel, told apart by the `which` argument. The cancel
     * listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pins the share item as an icon or removes it. The refresh item is kept only when the
     * playlist needs refreshing, and its reference is stored for the spinner. If startRefreshing
     * ran before the menu existed, progressWhenReady is set and the spinner starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the persisted modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks "on", and an unlisted repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToCheck = null;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL: {
                        itemToCheck = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    }
                    default: {
                        itemToCheck = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                    }
                }

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem itemToCheck = null;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default: {
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        itemToCheck = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                }

                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A false result lets the superclass handle the item as well. The shuffle items always return
     * false after acting; the repeat items return false only when there is no playlist to change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The current-track item only shows the no-current-track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position and player state first, then re-expands the playlist
                // from resources, with the refresh spinner shown until PLAYLIST_EXPANDED or an
                // expanding error.
                savePlaybackState();
                expandPlaylist();
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Prefers the service's now-playing text, unless it equals the no_track text, plus the
            // URI of a link item. Without a loaded track it uses the playlist's current item
            // through buildTrackLabel. An empty result falls back to the app label.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackDescription = audioService.getNowPlayingText();
                    if (trackDescription != null && trackDescription.length() > 0 && !trackDescription.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackDescription);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }
            default: {
                result = false;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending info item, the remembered bad stream, the dialog flag, and the info
     * dialog's live scroll offset when it is showing. It also saves the info texts, refresh flags,
     * expandability and title. onCreate reads the same keys back, so any key change must be made
     * in both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished metadata fetch and drops the service reference. The binding itself
        // was released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio360071_activity_title);

        // Inflates the control strip from its ViewStub. NO_ID leaves the inflated root with the id
        // from its own layout, and the strip is hidden if inflation yields nothing.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check here. A fixed
        // size lets adapter updates skip re-measuring the list.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as not yet set.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean trackInfoPending = false;

        // Restores the track-info, title and refresh state saved by onSaveInstanceState. A saved
        // pending item means a metadata fetch was interrupted, which also forces a fresh playlist
        // load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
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
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Index to play once the service and playlist are ready, or -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded asynchronously. A
        // plain one is built straight from the resource arrays with the persisted modes and shown
        // now. When the manager is busy, the saved flags are kept, or recomputed on a fresh start,
        // and the spinner is shown if it is expanding.
        if (!Audio360071_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio360071_track_types,
                    R.array.Audio360071_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // A max age of 0 is passed while track info is showing or pending; otherwise the
                // age is one day, DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                long maxAge = showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio360071/playlist_827566_633959_360071";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio360071_track_files,
                        R.array.Audio360071_track_titles,
                        R.array.Audio360071_track_descriptions,
                        R.array.Audio360071_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                setupRecyclerView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio360071_track_types,
                        R.array.Audio360071_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio360071_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Initial tints from the theme. onToolbarSwatchReady may replace them once the toolbar
        // color is known.
        applyThemeColor(-1);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION treated as 0, plus the playlist's
     * player state name and current index, in the activity's private preferences.
     * setupRecyclerView scrolls back to listIndex. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        int index = 0;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    @Override
    protected void onPause()
    {
        // Saving on every pause means the list position is stored even if the activity is later
        // killed without onStop.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Play sends the service this playlist and its current index, or 0 without a playlist. Pause
     * and stop go to the service if present. Prev and next go through the service only while it
     * plays this playlist; otherwise they just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralreria.Naff.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralreria.Naff.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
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
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to
                // ONE_TRACK to ALL_TRACKS to OFF. Both start from the persisted value and show a
                // toast.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. It hands over a
     * playlist built with only the name, persisted modes and owner, then the array ids, file name,
     * and a flag to save afterwards. The spinner runs until PLAYLIST_EXPANDED or an expanding
     * error stops it.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.ralreria.Naff.Audio360071.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360071_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio360071/playlist_827566_633959_360071";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio360071_PlaylistManager.setCurrentPlaylist(builder.build());
        expandPlaylistIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360071_track_files);
        expandPlaylistIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360071_track_titles);
        expandPlaylistIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360071_track_descriptions);
        expandPlaylistIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360071_track_types);
        expandPlaylistIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.FILENAME", "Audio360071_playlist.json");
        expandPlaylistIntent.putExtra("com.ralreria.Naff.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshing();
    }

    private void startRefreshing() {
        // Without a refresh item yet, remember to start once the menu is created.
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * Removes the spinner and clears the deferred-start flag, so a menu created afterwards shows
     * the plain refresh icon.
     */
    void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, or gives the existing one the new playlist, then scrolls
     * to the saved row. A pending auto-play starts only when the service is stopped, or paused on
     * a different playlist, so a paused track of this playlist is not restarted. The request is
     * consumed either way.
     */
    void setupRecyclerView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360071));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isCurrent = playlist.isSamePlaylist(currentPlaylist);

                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isCurrent = playlist.isSamePlaylist(currentPlaylist);

                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, carrying over the playing track and player
     * state. If the service holds a different playlist, it returns early and the service keeps its
     * own. Example: service on URI X at index 3, while X sits at index 5 in the new list, so the
     * new list's current index becomes 5.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Cleared before the comparisons below so earlier match results are not reused.
                Playlist.clearMatchCache();
                if (!currentPlaylist.isEquivalentTo(playlist)) {
                    // Only carry over the current track when the service holds the same playlist.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when the item there is the
                    // one the service is playing. Otherwise it searches the new list by item, then
                    // by URI.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's playback state so the list rows show the right state for
                // the carried-over track.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Request codes 1 to 3 match the sound types used in requestStorageAndSetSound. On a grant it
     * sets the sound directly. Pending fields are cleared after every result, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return to this screen, based on the manager's
     * last status. EXPANDED re-expands from resources, SAVED reloads the saved copy if under a day
     * old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio360071_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fills the info fields from fetched metadata. A non-empty result puts the song title under
     * the track title after a blank line and builds a status block: online or offline, listeners,
     * peak, maximum and bitrate. Null or empty metadata leaves just the track title. Artist, album
     * and year are always cleared, so those rows stay hidden.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult metadata) {
        String shoutcast;
        if (metadata != null && metadata != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;

            int onlineResourceId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast = new StringBuilder()
                    .append(getString(onlineResourceId)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch. The spinner is removed, the
     * fields filled, the scroll reset and the info dialog shown. Posting keeps this out of
     * onPrepareDialog, which may call it synchronously.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        infoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A stream whose status page gave nothing is not asked again.
                    if (item.type.isLiveStream() && metadata == DownloadResult.empty()
                            && isNotLastBadStreamUri(item.uri)) {
                        lastBadStreamUri = item.uri;
                    }
                }
            });
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action so the service exists before any play request; bindPending
        // stops a second bind while connecting.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ralreria.Naff.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralreria.Naff.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already, and all three listen on the local
        // broadcast manager, so only this app's broadcasts arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Naff.broadcast.STATE_CHANGED");
            filter.addAction("com.ralreria.Naff.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralreria.Naff.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralreria.Naff.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralreria.Naff.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Naff.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.ralreria.Naff.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralreria.Naff.Audio360071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralreria.Naff.Audio360071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralreria.Naff.Audio360071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralreria.Naff.Audio360071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralreria.Naff.Audio360071.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist on leaving unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio360071_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if the connection was still pending, and resets both flags so onStart binds
        // again.
        if (serviceBound || bindPending) {
            this.unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces fresh view lookups after restart. The reset title view also makes
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(Audio360071.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds each dialog once per managed lifecycle. Cancelling the spinner cancels the fetch and
     * removes the dialog so it is rebuilt next time. The info dialog keeps its inflated view in
     * trackInfoView, and OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(Audio360071.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(Audio360071.this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    /**
     * For the info dialog, shows each section only when its text is non-empty, with a fallback
     * title, and restores the scroll offset after layout. For the spinner, starts the metadata
     * fetch for pendingTrackItem, or just removes the spinner when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view = null;
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textBox = (TextView) (trackInfoView.findViewById(R.id.title_text));
                if (textBox != null) {
                    textBox.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textBox = (TextView) (trackInfoView.findViewById(R.id.artist_text));
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        textBox.setText(trackInfoArtist);
                        textBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textBox = (TextView) (trackInfoView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        textBox.setText(trackInfoAlbum);
                        textBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textBox = (TextView) (trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        textBox.setText(trackInfoYear);
                        textBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textBox = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        textBox.setText(trackInfoShoutcast);
                        textBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textBox = (TextView) (trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        textBox.setText(trackInfoDescription);
                        textBox.setVisibility(View.VISIBLE);
                        // Posted so scrolling happens after the restored text has been laid out.
                        final ScrollView scrollView = (ScrollView) (trackInfoView.findViewById(R.id.scrollview));
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are queried through Downloader unless the same URI already came
                // back empty, in which case empty metadata is shown straight away.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadStreamUri(item.uri)) {
                        Downloader downloader = new Downloader(new MetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(DownloadResult metadata) {
                                showTrackInfo(item, metadata);
                            }
                        });

                        infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataReady(DownloadResult metadata) {
                        showTrackInfo(item, metadata);
                    }
                };

                // Assets are opened inside the playlist's folder when one is set, e.g. folder "f"
                // and URI "a.mp3" give "f/a.mp3". If the file cannot be opened, info is shown with
                // null metadata.
                if (item.isAsset()) {
                    AssetDescriptorTask assetDescriptorTask = new AssetDescriptorTask(listener);
                    infoTask = assetDescriptorTask;

                    try {
                        String address = item.uri;
                        if (playlist != null) {
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                address = folder + "/" + address;
                            }
                        }
                        assetDescriptorTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(address)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track is fetched by URI with FetchTask, and the listener shows the
                // result.
                FetchTask fetchTask = new FetchTask(listener);
                infoTask = fetchTask;
                fetchTask.execute(new String[]{item.uri});
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with what the service
     * is playing. It returns whether any record changed, and the list is redrawn only for an
     * uncancelled run that changed something.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio360071 activity;

        @Override
        protected final void onPostExecute(Object parameter) {
            Boolean updated = (Boolean) parameter;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] parameters) {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.cacheService != null) {
                // File checks run only when this flag is on; otherwise every downloaded mark is
                // treated as missing its file.
                boolean storageMounted = ConnectivityUtils.isCacheValidationEnabled();
                boolean online = ConnectivityUtils.isOnline();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For an inactive playlist an empty item stands in; it is only ever compared
                    // together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String cacheId = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(cacheId)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheId);
                                // A record marked downloaded keeps that mark only while storage is
                                // mounted and while its file exists; otherwise the mark is cleared.
                                // A record in DOWNLOADED state without the mark gets the mark when
                                // the file exists, or falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageMounted && activity.cacheFileExists(cacheItem.uri))) {
                                        // The downloaded file is gone, so reset its state.
                                        activity.cacheService.setComplete(cacheId, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && activity.cacheFileExists(cacheItem.uri)) {
                                        activity.cacheService.setComplete(cacheId, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheId, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // Queued downloads resume when online, but only for cacheable,
                                // non-live tracks. A track still marked playing or streaming that
                                // is no longer current is set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(cacheId, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(cacheId, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheId, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file checks run. A downloaded mark
                    // with its file present is skipped, and so is any non-DOWNLOADED record,
                    // without counting as a change.
                    int trackCount = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String cacheId = trackItem.uri;
                            if (activity.cacheService.isInCache(cacheId)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheId);
                                if (cacheItem.downloaded) {
                                    if (storageMounted && activity.cacheFileExists(cacheItem.uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(cacheId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && activity.cacheFileExists(cacheItem.uri)) {
                                        activity.cacheService.setComplete(cacheId, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheId, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }
    }

    /**
     * Defined but empty: every broadcast it receives is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Takes the manager's playlist once loaded or expanded. It reapplies the persisted modes,
     * syncs the service, rebinds the list and refreshes the icons. LOADED also saves the playlist
     * back and refreshes playback controls, blinking if paused; EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding. ERROR stops the spinner only for expanding errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ralreria.Naff.Audio360071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Counts as playing when the service has no playlist or holds this screen's
                    // old one. In that case the service is given the new playlist again after the
                    // sync.
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio360071_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupRecyclerView();
                    updateModeIcons();

                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ralreria.Naff.Audio360071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ralreria.Naff.Audio360071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio360071_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupRecyclerView();
                    updateModeIcons();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshing();
            } else if ("com.ralreria.Naff.Audio360071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.ralreria.Naff.Audio360071.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.ralreria.Naff.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be an exact PlaylistStatus constant name for valueOf.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Relays service broadcasts to the controls, and ignores them all while the service is playing
     * another playlist. A state change adjusts buttons, clock and blinking and then redraws the
     * list. Position updates move the seek bar and clock, now-playing text updates the title, and
     * errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.ralreria.Naff.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.ralreria.Naff.extra.STATE");
                // The state extra must name a PlaybackState constant exactly.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                }
                case Playing: {
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                }
                case Paused: {
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                }
                // A stop resets the seek bar and clears the title unless it already shows the
                // no-track text.
                case Stopped: {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    break;
                }
                default: {
                    break;
                }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralreria.Naff.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ralreria.Naff.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.ralreria.Naff.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String itemText = intent.getStringExtra("com.ralreria.Naff.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track label. Non-empty text arriving while stopped is
                // blanked, unless the title currently shows the no-track label.
                if (itemText != null && itemText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        itemText = "";
                    }
                } else {
                    itemText = getString(R.string.no_track);
                }
                setTrackTitleText(itemText);
            } else if ("com.ralreria.Naff.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reported through the state and text broadcasts.
            } else if ("com.ralreria.Naff.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ralreria.Naff.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither the set nor the error broadcast changes this screen.
        }
    }
}
