package com.ralreria.Naff;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store as that kind of sound and makes it the default for the type. The screens check storage,
 * live streams and telephony before starting it; the outcome is broadcast locally as RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = "com.ralreria.Naff.SetRingtoneService.ERROR";
        try {
            AudioItem item = intent.getParcelableExtra("com.ralreria.Naff.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.ralreria.Naff.SetRingtoneService.AUDIO_FOLDER");
            int type = intent.getIntExtra("com.ralreria.Naff.SetRingtoneService.RINGTONE_TYPE", -1);
            if (item != null && setSound(item, folder, type)) {
                action = "com.ralreria.Naff.SetRingtoneService.RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to set sound", e);
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * type is RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4); any
     * other value sets nothing and returns false.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        String fileName = item.uri != null ? Uri.parse(item.uri).getLastPathSegment() : null;
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, fileName);
        copy(openTrack(item, folder), file);

        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A row left from setting the same file before is replaced, so the store holds one entry.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri newUri = getContentResolver().insert(contentUri, values);
        if (newUri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        return true;
    }

    /**
     * Asset tracks are read from folder + "/" + uri, as the screens open them; other tracks are
     * fetched from their URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(assetPath);
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
