/*
 * Checks SetRingtoneService by calling its onHandleIntent directly with the extras the list
 * screens send, and recording the actions of the local broadcasts it sends. A readable file must
 * be copied into the media store under the notifications folder and become the default sound, with
 * a single ringtone-set broadcast. A missing file, or a denied write-settings right, must give one
 * error broadcast each and leave the default unset.
 */
package com.solneria.lyrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order and returned by setAs, so it accumulates over every
     * setAs call in one test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        // Only the service's two outcomes are recorded.
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the list screens do and returns what it broadcast. */
    private List<String> setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.solneria.lyrics.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.solneria.lyrics.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.solneria.lyrics.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent on the test thread runs the work synchronously instead of on the
        // IntentService worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling it makes the
        // broadcasts arrive before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    private static AudioItem item(File file) {
        return new AudioItem(file.getPath(), "Chime", "", AudioItem.Type.PODCAST);
    }

    @Test
    public void copiesTheFileToTheNotificationsFolderAndSetsItAsTheDefaultSound() throws Exception {
        File source = File.createTempFile("chime", ".mp3");
        byte[] sound = {1, 2, 3, 4};
        Files.write(source.toPath(), sound);

        assertEquals(Collections.singletonList(SetRingtoneService.BROADCAST_RINGTONE_SET),
                setAs(item(source), RingtoneManager.TYPE_NOTIFICATION));
        Uri copy = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = app.getContentResolver().openInputStream(copy);
             Cursor entry = app.getContentResolver().query(copy, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                     MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            byte[] copied = new byte[8];
            // The buffer is larger than the file, so read reports the copy's length: 4 bytes, as
            // many as were written.
            assertEquals(4, in.read(copied));
            assertArrayEquals(sound, Arrays.copyOf(copied, 4));
            entry.moveToFirst();
            // Expected row: relative path in the notifications folder, display name equal to the
            // source's file name, and IS_NOTIFICATION set to 1.
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS + " " + source.getName() + " 1",
                    entry.getString(0) + " " + entry.getString(1) + " " + entry.getInt(2));
        }
        source.delete();
    }

    @Test
    public void withoutTheFileOrTheRightItBroadcastsError() throws Exception {
        File source = File.createTempFile("alarm", ".mp3");
        // missing.mp3 is never created, so the first call fails on the file.
        setAs(item(new File(source.getParent(), "missing.mp3")), RingtoneManager.TYPE_ALARM);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denies the write_settings app op, so the second call, with a real file, fails on the
        // right instead.
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        setAs(item(source), RingtoneManager.TYPE_ALARM);

        // Exactly two errors, with no ringtone-set between them.
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR, SetRingtoneService.BROADCAST_ERROR), broadcasts);
        // Neither call may have set a default alarm.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        source.delete();
    }
}
