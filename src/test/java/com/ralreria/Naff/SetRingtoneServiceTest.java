/*
 * Checks SetRingtoneService and the screens' context menus that start it. One path calls
 * onHandleIntent directly with a request intent. The service copies an asset track into the public
 * ringtone, notification or alarm folder and inserts it into the media provider registered here.
 * It then makes that row the system default and sends a local broadcast. The other path runs a
 * screen's menu through the write-settings and storage-permission steps, or through its refusal
 * toasts, then takes the request it started from the application's started-service queue. Every
 * broadcast action the service sends under PREFIX is collected in broadcasts.
 */
package com.ralreria.Naff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** Setting a track as ringtone, notification sound or alarm, from the screens' menu to the defaults. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Shared prefix of the request extras and of the RINGTONE_SET and ERROR broadcast actions.
	 */
	private static final String PREFIX = "com.ralreria.Naff.SetRingtoneService.";

	/** Stand-in for the system media store: keeps the inserted rows and answers their MIME type. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Rows are kept in insertion order, and uris holds the URI returned for the row at the
		 * same index.
		 */
		final List<ContentValues> rows = new ArrayList<>();
		final List<Uri> uris = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Ids are the 1-based row count, so the first insert returns id 1, and getType maps id
			// n back to rows.get(n - 1).
			uris.add(ContentUris.withAppendedId(uri, rows.size()));
			return uris.get(uris.size() - 1);
		}
		@Override public String getType(Uri uri) {
			// Only URIs this provider returned can be answered; any other id is out of range for
			// the list.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private final MediaStoreProvider media = new MediaStoreProvider();
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		// Registered under the media authority, the provider receives the service's inserts and
		// the type lookups.
		ShadowContentResolver.registerProviderInternal("media", media);
		// RingtoneManager adds the user id to the URI before asking for its type.
		ShadowContentResolver.registerProviderInternal("0@media", media);
		// With storage mounted, the service may write into the public directories.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// A local intent carrying categories matches only filters that list them all, so DEFAULT
		// is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	private static AudioItem track(String uri, AudioItem.TrackType type) {
		return new AudioItem(uri, "Tone", "", type);
	}

	/**
	 * The folder extra names the asset directory; the first test compares the copied file with the
	 * asset at Audio360069/tone_a4.wav.
	 */
	private Intent request(AudioItem item, int type) {
		return new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", "Audio360069").putExtra(PREFIX + "RINGTONE_TYPE", type);
	}

	private void run(Intent intent) {
		// onHandleIntent runs on the test thread, and idling the main looper then delivers the
		// local broadcasts it sent.
		Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next SetRingtoneService request among the services the screen started, or null. */
	private Intent startedRingtoneRequest() {
		Intent intent;
		// Taking an intent removes it from the queue, so other started services, such as
		// AudioService, are dropped on the way.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** Starts a screen and hands it a playlist of the given tracks as its manager would. */
	private <T extends Activity> T screen(Class<T> type, String nn, Consumer<Playlist> setCurrent, AudioItem... items) {
		// The host is made only for its setup: a new broadcast manager, a media duration and a
		// bound AudioService.
		new ScreenHost();
		T activity = Robolectric.buildActivity(type).setup().get();
		// For example, nn "69" gives the name Audio360069/list in folder Audio360069, and the
		// action of Audio360069's manager.
		setCurrent.accept(new Playlist("com.ralreria.Naff." + type.getSimpleName(), "Audio3600" + nn + "/list",
				"Audio3600" + nn, Arrays.asList(items)));
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.ralreria.Naff.Audio3600" + nn
				+ ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Write-settings is an app op; in its default mode Settings.System.canWrite asks for the permission. */
	private void setCanWrite(boolean canWrite) {
		// MODE_ERRORED makes canWrite false, which sends the screen through the write-settings
		// screen.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void setsAssetTrackAsRingtoneNotificationAndAlarm() throws Exception {
		byte[] tone;
		try (InputStream in = app.getAssets().open("Audio360069/tone_a4.wav")) {
			tone = in.readAllBytes();
		}
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		// Each pass inserts one row, so row i and URI i belong to types[i]. The next type's flag
		// must be false; for example, the alarm row (i = 2) has IS_RINGTONE false.
		for (int i = 0; i < 3; i++) {
			run(request(track("tone_a4.wav", AudioItem.TrackType.ASSET), types[i]));
			assertEquals(media.uris.get(i), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
			ContentValues row = media.rows.get(i);
			File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "tone_a4.wav"), file);
			assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
			assertTrue(row.getAsBoolean(flags[i]));
			assertFalse(row.getAsBoolean(flags[(i + 1) % 3]));
		}
		// Each of the three successes sent exactly one RINGTONE_SET and no ERROR.
		assertEquals(Collections.nCopies(3, PREFIX + "RINGTONE_SET"), broadcasts);
	}

	@Test
	public void missingAssetBroadcastsErrorAndKeepsDefault() {
		Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		run(request(track("missing.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(Collections.singletonList(PREFIX + "ERROR"), broadcasts);
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		// A failed copy inserts nothing and leaves the default notification URI as it was.
		assertTrue(media.rows.isEmpty());
	}

	@Test
	public void menuRunsWriteSettingsAndStorageStepsThenSetsNotification() {
		setCanWrite(false);
		Audio360069 activity = screen(Audio360069.class, "69", Audio360069_PlaylistManager::setCurrentPlaylist,
				track("tone_c5.wav", AudioItem.TrackType.ASSET));
		// RoboMenu's add takes group, item id, order and title; the screen chooses the sound type
		// by group, and group 2 ends as a notification.
		activity.onContextItemSelected(new RoboMenu(activity).add(2, 0, 0, "Notification"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:com.ralreria.Naff"), settings.intent.getData());

		setCanWrite(true);
		// Once the settings screen returns, the screen asks for storage with request code 2, and
		// no service starts before that answer.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, storage.requestCode);
		assertNull(startedRingtoneRequest());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage.requestedPermissions);
		// 0 is PackageManager.PERMISSION_GRANTED.
		activity.onRequestPermissionsResult(2, storage.requestedPermissions, new int[] { 0 });
		// The request the screen started is handed to the service directly.
		run(startedRingtoneRequest());
		assertEquals(media.uris.get(0), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA).endsWith("/tone_c5.wav"));
	}

	@Test
	public void liveStreamIsRefusedWithToast() {
		setCanWrite(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		Audio360071 activity = screen(Audio360071.class, "71", Audio360071_PlaylistManager::setCurrentPlaylist,
				track("http://127.0.0.1:9/live", AudioItem.TrackType.LIVE_STREAM));
		// Group 3 is the alarm; a live stream cannot be copied, so the screen refuses with a toast
		// naming the alarm sound.
		activity.onContextItemSelected(new RoboMenu(activity).add(3, 0, 0, "Alarm"));
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(startedRingtoneRequest());
	}

	@Test
	public void noExternalStorageIsRefusedWithToast() {
		setCanWrite(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// Storage is removed after setUp mounted it, so the ringtone request (group 1) is refused
		// before any service starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Audio360075 activity = screen(Audio360075.class, "75", Audio360075_PlaylistManager::setCurrentPlaylist,
				track("tone_c4.wav", AudioItem.TrackType.ASSET));
		activity.onContextItemSelected(new RoboMenu(activity).add(1, 0, 0, "Ringtone"));
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(startedRingtoneRequest());
	}
}
