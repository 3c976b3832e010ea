/*
 * Checks setting a track as the default ringtone, notification or alarm sound, first through each
 * screen's row menu and its permission steps, then by starting SetRingtoneService directly. setUp
 * installs MediaStoreProvider under the media authority, marks external storage as mounted and
 * registers a receiver that records the service's RINGTONE_SET and ERROR broadcasts in answers.
 * The write-settings permission is switched through its app-ops mode and the storage permission
 * through the shadow application, so each test can walk a screen through refusals and grants in
 * the order the screen asks for them.
 */
package com.dralerio.lagudangdutreggae;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's extras and broadcast actions.
     */
    private static final String SERVICE = "com.dralerio.lagudangdutreggae.SetRingtoneService.";
    @Rule
    public final AppHost host = new AppHost();
    private MediaStoreProvider mediaStore;
    /**
     * Actions of the service's broadcasts, in the order they arrive.
     */
    private final List<String> answers = new ArrayList<>();

    /** The media store as far as the ringtone setting needs it: it registers audio files. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Maps each inserted row's URI to its DATA path, so a test can turn the default sound's
         * URI back into a file path.
         */
        final Map<Uri, String> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids are files.size() + 1, so the first insert gets id 1 and, since nothing is ever
            // removed, each later insert gets a new id.
            Uri file = ContentUris.withAppendedId(uri, files.size() + 1);
            files.put(file, values.getAsString(MediaStore.MediaColumns.DATA));
            return file;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only insert matters to these tests: query returns no cursor, and update and delete
            // change nothing.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Registered under the media authority, so media-store inserts made by the app reach this
        // provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Storage is reported as mounted so that the public folders can take the copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * From the row's menu, after the write-settings screen and the storage permission, the
     * track is copied to the public folder of its kind and becomes the default sound; one kind per
     * screen.
     */
    @Test
    public void eachScreenSetsATrackAsDefaultSoundAfterThePermissionSteps() throws Exception {
        set(host.launch(Audio599893.class), 1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "sunrise.ogg");
        set(host.launch(Audio599894.class), 2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "palm_shade.ogg");
        set(host.launch(Audio599895.class), 3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "sunrise.ogg");
    }

    /**
     * group is both the context item's group and, as asserted below, the permission request code;
     * type and folder are the RingtoneManager kind and public folder that group leads to, and file
     * is the asset expected to be copied.
     */
    private void set(Activity screen, int group, int type, String folder, String file) throws Exception {
        // Both permissions start out refused, so the screen must go through the whole sequence.
        writeSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(host.contextItem(screen, 0, group));
        // The screen asks to be allowed to modify system settings and opens that system screen.
        clickOk();
        ShadowActivity shadow = shadowOf(screen);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(true);
        // The app op is granted before RESULT_OK is delivered, so the screen finds the permission
        // in place when it handles the result.
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission.
        assertEquals(group, shadow.getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared just before the grant so only the answer to this request is counted; exactly one
        // RINGTONE_SET means no ERROR came with it.
        answers.clear();
        screen.onRequestPermissionsResult(group, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(host.until(() -> !answers.isEmpty()));
        assertEquals(Arrays.asList(SERVICE + "RINGTONE_SET"), answers);

        // The copy must match the asset under audio/ byte for byte and sit in the public folder of
        // its kind.
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), file);
        try (InputStream asset = host.app.getAssets().open("audio/" + file)) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // The default sound's URI must be one the fake provider handed out, and it must map to the
        // copy's path.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertEquals(copy.getAbsolutePath(), mediaStore.files.get(sound));
    }

    /**
     * The screen's answers when a step fails: a refused write-settings screen asks for nothing more,
     * a refused storage permission starts nothing, and a live stream is refused with a message.
     */
    @Test
    public void screenStartsNothingWhenRefusedAndTellsThatAStreamCannotBeASound() {
        // Group 2 on this screen leads to the notification sound.
        Audio599893 screen = host.launch(Audio599893.class);
        writeSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(host.contextItem(screen, 0, 2));
        clickOk();
        ShadowActivity shadow = shadowOf(screen);
        // Cancelling the settings screen must end the flow before any storage permission is asked
        // for.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getLastRequestedPermission());

        // Settings are now allowed, so the refusal delivered next concerns the storage permission
        // alone; after it nothing may be inserted or copied.
        writeSettings(true);
        screen.onContextItemSelected(host.contextItem(screen, 0, 2));
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertEquals(0, mediaStore.files.size());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "sunrise.ogg").exists());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Item 2 is expected to be a live stream: the screen refuses it with a toast and starts no
        // service, so no answer arrives.
        screen.onContextItemSelected(host.contextItem(screen, 2, 2));
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        host.run();
        assertTrue(answers.isEmpty());
    }

    /** The service answers ERROR, and sets nothing, for a type it does not know or a track it cannot read. */
    @Test
    public void serviceAnswersErrorForABadTypeOrAnUnreadableTrack() {
        // 3 is none of RingtoneManager's single types (1, 2 and 4), and missing.ogg is not among
        // the assets; each request must get its own ERROR.
        start(new AudioItem("sunrise.ogg", "Sunrise", "", AudioItem.TrackType.ASSET), 3);
        start(new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertTrue(host.until(() -> answers.size() == 2));
        assertEquals(Arrays.asList(SERVICE + "ERROR", SERVICE + "ERROR"), answers);
        // Neither request may change the alarm sound or add a media row.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals(0, mediaStore.files.size());
    }

    private void start(AudioItem item, int type) {
        // The service reads the item, the asset folder and the sound type from these extras.
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "AUDIO_FOLDER", "audio").putExtra(SERVICE + "RINGTONE_TYPE", type));
    }

    private void writeSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package; MODE_ERRORED refuses it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void clickOk() {
        // Presses OK on the most recent dialog, the question the screen asks before it opens the
        // settings screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }
}
