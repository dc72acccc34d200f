/*
 * Drives the row context menu of Audio258180 through TestHost to set a track as ringtone,
 * notification sound or alarm sound. It checks the refusals shown as toasts and the detours
 * through write-settings access and the storage permission, each made before a SetRingtoneService
 * intent is started. The service is then run directly, and the test checks its local broadcasts,
 * the row it adds to the content resolver and the RingtoneManager default it sets. setUp gives
 * every condition needed to succeed, so each test changes only the one it is about.
 */
package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification or alarm sound from a row's context menu of
 * Audio258180, the checks made before SetRingtoneService starts, and the service's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Serves as the prefix for both the service's extra keys and its broadcast actions.
     */
    private static final String EXTRA = "com.mivorio.dev698216.app739285.SetRingtoneService.";

    private Application application;
    private List<ServiceController<? extends Service>> services;
    private ActivityController<Audio258180> screen;
    private Audio258180 activity;
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Every broadcast matching the filter built in setUp is appended to received, in arrival
     * order.
     */
    private final BroadcastReceiver receiver = TestHost.receiverInto(received);

    @Before
    public void setUp()
    {
        application = RuntimeEnvironment.getApplication();
        // Mounted by default; missingExternalStorageIsRefused unmounts it to trigger its refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(application).grantPermissions(STORAGE);
        services = TestHost.bindServices();
        screen = Robolectric.buildActivity(Audio258180.class).setup();
        activity = screen.get();
        // Lets the screen's startup work posted to the main looper run before any test touches its
        // rows.
        idle();
        IntentFilter filter = new IntentFilter(EXTRA + "RINGTONE_SET");
        filter.addAction(EXTRA + "ERROR");
        // Every category an intent carries must appear in the filter, so this lets broadcasts that
        // carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        TestHost.close(screen, services);
        // setCurrentPlaylist is static, so clearing it stops a playlist loaded by one test, as in
        // liveStreamIsRefused, from reaching the next.
        Audio258180_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Each entry copies the first row's asset into its public folder, flagged for its type only,
     * and makes it the default of that type. The alarm entry is request type 3 in the activity and
     * RingtoneManager type 4 in the service.
     */
    @Test
    public void eachEntryCopiesTheAssetAndSetsItsDefaultSound() throws Exception
    {
        // All three calls use row 0 in one screen; assertSoundSet clears received before each
        // call, so each one sees only its own broadcast.
        assertSoundSet(R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE,
                Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertSoundSet(R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertSoundSet(R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM,
                Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void unreadableTrackBroadcastsError()
    {
        Intent intent = new Intent(application, SetRingtoneService.class);
        // No asset by this name ships with the app, so opening it fails; the error broadcast must
        // name the file, and the notification default must stay unset.
        intent.putExtra(EXTRA + "AUDIO_ITEM", new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET));
        intent.putExtra(EXTRA + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        runService(intent);

        assertEquals(1, received.size());
        assertEquals(EXTRA + "ERROR", received.get(0).getAction());
        assertTrue(received.get(0).getStringExtra("com.mivorio.dev698216.app739285.extra.ERROR_MESSAGE").contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamIsRefused()
    {
        // Port 1 on the loopback address is never contacted, because the stream type is refused
        // before the service starts.
        List<AudioItem> items = Arrays.asList(new AudioItem("http://127.0.0.1:1/live", "Live", null, AudioItem.TrackType.STREAM));
        TestHost.loadPlaylist(new Playlist("Audio258180/playlist_0", null, items));

        chooseFromContextMenu(0, R.string.audio_context_menu_notification_sound);

        // The refusal message is formatted with the name of the sound type chosen.
        assertRefused(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)));
    }

    /**
     * Without telephony the menu offers no ringtone entry, and a ringtone choice still pending
     * (here one made while the phone was present) is refused.
     */
    @Test
    public void ringtoneWithoutTelephonyIsRefused()
    {
        // The menu is built while the default phone type is present, so it still holds the
        // ringtone entry when the phone type changes under it.
        android.app.AlertDialog menu = TestHost.contextMenu(activity, 0);
        setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        TestHost.choose(menu, R.string.audio_context_menu_ringtone);

        assertRefused(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        // A menu built after the change no longer has the entry, and TestHost.entry gives -1 for
        // it.
        assertEquals(-1, TestHost.entry(TestHost.contextMenu(activity, 0), R.string.audio_context_menu_ringtone));
    }

    @Test
    public void missingExternalStorageIsRefused()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        chooseFromContextMenu(1, R.string.audio_context_menu_alarm_sound);

        assertRefused(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)));
    }

    /**
     * Without write-settings access the system's screen is opened with request code 50; the choice
     * resumes on return once access is given, and is dropped when it is still missing.
     */
    @Test
    public void writeSettingsAccessIsAskedForAndResumed()
    {
        // An errored write-settings op counts as no access, which makes the screen explain why
        // before it asks.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        chooseFromContextMenu(1, R.string.audio_context_menu_notification_sound);
        clickDialogButton(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);

        ShadowActivity shadowActivity = shadowOf(activity);
        // A peek leaves the request in place, so the same intent can be answered twice below.
        ShadowActivity.IntentForResult request = shadowActivity.peekNextStartedActivityForResult();
        assertEquals(50, request.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", request.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), request.intent.getDataString());

        // The result code is CANCELED in both answers; only the access state at return decides
        // whether the choice resumes.
        shadowActivity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(startedRingtoneIntent());

        chooseFromContextMenu(1, R.string.audio_context_menu_notification_sound);
        clickDialogButton(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowActivity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // The choice resumes with row 1 and the notification type once access is present on
        // return.
        assertStarted(1, RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Without storage permission it is requested with the entry's request type as the code (3 for
     * the alarm), and the choice resumes in onRequestPermissionsResult only when granted.
     */
    @Test
    public void storagePermissionIsRequestedAndResumed()
    {
        shadowOf(application).denyPermissions(STORAGE);
        chooseFromContextMenu(2, R.string.audio_context_menu_alarm_sound);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // The alarm entry's request type is used as the permission request code.
        assertEquals(3, request.requestCode);
        // A denied answer drops the choice, so nothing is started.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertNull(startedRingtoneIntent());

        chooseFromContextMenu(2, R.string.audio_context_menu_alarm_sound);
        shadowOf(application).grantPermissions(STORAGE);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        assertStarted(2, RingtoneManager.TYPE_ALARM);
    }

    /**
     * After an earlier refusal the reason is shown first; OK asks for the permission again.
     */
    @Test
    public void storagePermissionRationaleAsksAgainOnOk()
    {
        shadowOf(application).denyPermissions(STORAGE);
        // With the rationale flag set, the screen shows its explanation dialog instead of
        // requesting at once.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        chooseFromContextMenu(0, R.string.audio_context_menu_notification_sound);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        clickDialogButton(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Code 2 is the notification entry's request type, which the OK button passes on to the
        // permission request.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /**
     * Chooses the entry on row 0 and asserts the intent that is started, then runs the service on
     * that same intent. It reads the new default back through the resolver and compares its title,
     * type flags, folder and bytes with the first shipped track.
     */
    private void assertSoundSet(int entryResId, int ringtoneType, String directoryType, String flag)
            throws Exception
    {
        // Cleared here because the three calls in one test share the receiver list.
        received.clear();
        chooseFromContextMenu(0, entryResId);
        runService(assertStarted(0, ringtoneType));

        assertEquals(1, received.size());
        assertEquals(EXTRA + "RINGTONE_SET", received.get(0).getAction());
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(application, ringtoneType);
        ContentResolver resolver = application.getContentResolver();
        Cursor row = resolver.query(ringtoneUri, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(activity.getResources().getStringArray(R.array.Audio258180_track_titles)[0],
                row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        // The row must carry only the chosen type's flag, and IS_MUSIC must be 0.
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
        assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_MUSIC)));
        // The file must sit in the public folder for its type, e.g. a path containing "/Alarms/"
        // for the alarm.
        assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)).contains("/" + directoryType + "/"));
        row.close();
        String file = activity.getResources().getStringArray(R.array.Audio258180_track_files)[0];
        // A byte-for-byte comparison shows the asset was copied unchanged into the stored file.
        assertArrayEquals(readAll(application.getAssets().open(file)), readAll(resolver.openInputStream(ringtoneUri)));
    }

    /**
     * Reads 8 KB at a time until read returns -1, then closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    private void runService(Intent intent)
    {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        // Calling onHandleIntent directly runs the work on the test thread, so the service has
        // finished before idle delivers its local broadcasts.
        service.onHandleIntent(intent);
        idle();
    }

    private Intent assertStarted(int position, int ringtoneType)
    {
        Intent intent = startedRingtoneIntent();
        assertNotNull(intent);
        AudioItem item = intent.getParcelableExtra(EXTRA + "AUDIO_ITEM");
        assertEquals(activity.getResources().getStringArray(R.array.Audio258180_track_files)[position], item.uri);
        // A default of 0 is returned when the extra is missing, which no type asserted here uses.
        assertEquals(ringtoneType, intent.getIntExtra(EXTRA + "RINGTONE_TYPE", 0));
        return intent;
    }

    private void assertRefused(String toast)
    {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refusal must also leave no service intent started.
        assertNull(startedRingtoneIntent());
    }

    private static Intent startedRingtoneIntent()
    {
        return TestHost.startedService(intent -> SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()));
    }

    private void chooseFromContextMenu(int position, int entryResId)
    {
        TestHost.choose(TestHost.contextMenu(activity, position), entryResId);
    }

    private void clickDialogButton(int messageResId, int button)
    {
        // The message text is checked before the click, so the test fails if a different dialog is
        // the latest one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(messageResId),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Answers the system's permission screen the way the system does, through the activity result
     * that Activity turns into onRequestPermissionsResult.
     */
    private void answerPermissionRequest(int result)
    {
        Intent answer = new Intent();
        // These are the extra keys Activity reads the names and results from before it calls
        // onRequestPermissionsResult.
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE});
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        // Taking the next started activity consumes the permission request, so a later request is
        // the next one found.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        idle();
    }

    private void setWriteSettings(int mode)
    {
        AppOpsManager appOps = (AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set for this process's uid and package, the pair the app's own check looks
        // up.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), application.getPackageName(), mode);
    }

    private void setPhoneType(int phoneType)
    {
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(phoneType);
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
