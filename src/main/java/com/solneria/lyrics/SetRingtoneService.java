/*
 * IntentService that handles one request at a time on its worker thread. It reads the item, folder
 * and type extras and opens the source stream. It then inserts a MediaStore entry in the matching
 * public folder, copies the bytes into it and makes that entry the default sound of the type. Each
 * handled intent ends by sending one local broadcast, ERROR unless the default was set.
 */
package com.solneria.lyrics;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio file to the public folder of its ringtone type and sets it as that
 * default sound; broadcasts RINGTONE_SET, or ERROR when the file can't be had or the app may not
 * write the system settings.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.solneria.lyrics.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.solneria.lyrics.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.solneria.lyrics.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.solneria.lyrics.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.solneria.lyrics.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the type is TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR and becomes RINGTONE_SET only after setActualDefaultRingtoneUri returns,
        // so a null item, a failed step or a null insert all report ERROR.
        String action = BROADCAST_ERROR;
        // From Android M on, setting the default sound needs the user-granted permission to write
        // system settings; without it nothing is opened or copied.
        if (item != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this))) {
            try {
                InputStream in = openFile(item, folder);
                try {
                    // The entry is inserted only after the source has opened, so a source that
                    // can't be opened creates no entry.
                    Uri uri = addToPublicFolder(item, type);
                    if (uri != null) {
                        OutputStream out = getContentResolver().openOutputStream(uri);
                        try {
                            byte[] buffer = new byte[8192];
                            // Copies in 8 KB chunks until read returns -1.
                            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                        } finally {
                            // The output is closed before the entry becomes the default, so the
                            // copy is fully written by then.
                            out.close();
                        }
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                        action = BROADCAST_RINGTONE_SET;
                    }
                } finally {
                    // The input is closed on every path, including a null insert or a failed copy.
                    in.close();
                }
            } catch (IOException | SecurityException e) {
                // An IOException from opening or copying, or a SecurityException from the provider
                // or the settings write, is logged and ends with the ERROR broadcast.
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * An asset is read from the playlist's folder, a remote file from its URL, any other from the
     * device.
     */
    private InputStream openFile(AudioItem item, String folder) throws IOException {
        // An empty or null folder opens the item's uri as the asset path; folder "music" with uri
        // "a.mp3" opens "music/a.mp3".
        if (item.isAsset())
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        if (item.isRemote())
            return new URL(item.uri).openStream();
        // Other items are treated as file URIs, and only their path part is opened.
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    /**
     * A new media entry, under the file's name, in the public Ringtones, Notifications or Alarms
     * folder, marked as a sound of that type.
     */
    private Uri addToPublicFolder(AudioItem item, int type) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The flag column is chosen the same way as the folder, so the entry is marked only for
        // its own type.
        values.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        // From Android Q on, the relative path places the entry and the provider chooses the file;
        // on earlier versions the full file path is set in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        String path = new File(dir, name).getPath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // getContentUriForPath picks the internal or the external audio table from the path.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }
}
