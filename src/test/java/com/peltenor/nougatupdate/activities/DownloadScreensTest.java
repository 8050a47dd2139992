/*
 * Drives the launcher and more-wallpapers screens through a whole download under Robolectric. A
 * click on the download button checks the storage permission, and the activity then starts
 * DownloadService. The test plays the host's DownloadManager part itself, then checks the install
 * intent and the button's label. start() runs the service's onHandleIntent on a thread of its own
 * and waits until that thread blocks on the service's semaphore, and only then sets the status of
 * row 1. complete() creates the downloaded file, sets the final status and broadcasts
 * ACTION_DOWNLOAD_COMPLETE for that row. Each test depends on reset() having cleared static state
 * first.
 */
package com.peltenor.nougatupdate.activities;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.DownloadManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.os.*;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.widget.*;

import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.application.ApplicationCache;
import com.peltenor.nougatupdate.services.DownloadService;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Semaphore;

/** Jobs 2 (launcher APK) and 5 (more wallpapers): download through DownloadService, then install. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreensTest {
    Application app = RuntimeEnvironment.getApplication();
    DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    /**
     * The MIME type that every install intent in these tests must carry.
     */
    static final String APK = "application/vnd.android.package-archive";

    /**
     * Static state outlives a single test in one JVM. Without this reset, the default EventBus
     * would still hold earlier activities' subscribers and sticky events, the download counter
     * would go on past 1, and FileProvider's cached roots would point at an earlier environment's
     * storage directory.
     */
    @Before
    public void reset() {
        // With the field null, EventBus.getDefault() builds a fresh bus on its next call.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // A device's DownloadManager numbers its rows from 1 (the shadow from 0) and keeps the
        // public directories inside the external storage directory.
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear(); // static roots
    }

    /** The host's part: run the service's worker until it waits for the completion; the row is in status. */
    void start(Intent request, int status) throws Exception {
        // create() runs only onCreate, and the work is driven by hand below. onHandleIntent blocks
        // until the completion arrives, so on the test thread it would never return.
        DownloadService s = Robolectric.buildService(DownloadService.class, request).create().get();
        new Thread(() -> ReflectionHelpers.callInstanceMethod(s, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, request))).start();
        // Polls every 5 ms, failing after 20 s, until a thread is queued on mSemaphore. The worker
        // queues there only once it waits for the completion, and the next line relies on row 1
        // existing by then.
        for (long end = System.currentTimeMillis() + 20000; !((Semaphore) ReflectionHelpers.getField(s, "mSemaphore")).hasQueuedThreads(); Thread.sleep(5))
            assertTrue(System.currentTimeMillis() < end);
        // idle() then runs the main looper's queued work, so the screen has caught up before the
        // caller reads its label.
        shadowOf(shadowOf(dm).getRequest(1)).setStatus(status);
        idle();
    }

    /** The host's part: the row ends with status, and DownloadManager broadcasts the completion. */
    void complete(int status, String file) throws Exception {
        // An empty file is enough, since the screens only check that it exists (see the reopened
        // screen below). Null leaves no file, as for a failed download.
        if (file != null) new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file).createNewFile();
        // The status is made final before the broadcast, since the broadcast's handling is what
        // reads it.
        shadowOf(shadowOf(dm).getRequest(1)).setStatus(status);
        // Id 1 is the row start() waited on, numbered from the counter that reset() rewound.
        app.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, 1L));
        idle();
    }

    /**
     * Runs the tasks queued on the main looper, where broadcasts and dialog button handlers run,
     * before any assertion reads the screen.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The label, plus " (disabled)" when the button can't be clicked, so one string checks both,
     * e.g. "Downloading (disabled)" while a download runs.
     */
    static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.btn_download)).getText() + (a.findViewById(R.id.btn_download).isEnabled() ? "" : " (disabled)");
    }

    static void click(Activity a) {
        a.findViewById(R.id.btn_download).performClick();
    }

    /**
     * From page 1, the first Back only turns the pager to page 0 and the activity stays open; the
     * second Back finishes it. The pager needs at least two pages.
     */
    static void back(Activity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        a.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void launcherDownloadInstallAndHomeSettings() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btn_launcher).performClick();
        // Builds the launcher screen from the intent MainActivity started, after pausing
        // MainActivity as leaving it would.
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class,
                shadowOf(main.pause().get()).getNextStartedActivity()).setup();
        LauncherActivity a = c.get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.view_pager);
        // Page 1 of the pager is the ImageView showing launcher_screen, and the page indicator is
        // bound to this same pager.
        assertEquals(R.drawable.launcher_screen, shadowOf(((ImageView) pager.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertSame(pager, ReflectionHelpers.getField(a.findViewById(R.id.pager_indicator), "mViewPager"));

        click(a);
        // Without the permission, the first click only asks for it.
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Cleared so that the next started activity read below is the installer intent.
        shadowOf(a).clearNextStartedActivities(); // the system's permission dialog
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Request code 1 with result 0 (PERMISSION_GRANTED) is the answer the screen waits for
        // before it starts DownloadService.
        a.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Intent request = shadowOf(a).getNextStartedService();
        assertEquals(app.getString(R.string.nexus_launcher_url), request.getStringExtra("request_input"));
        assertEquals("LauncherApk", request.getStringExtra("request_type"));
        start(request, STATUS_RUNNING);
        assertEquals("Downloading (disabled)", text(a));
        complete(STATUS_SUCCESSFUL, "launcher.apk");
        // The stored reference is the DownloadManager row id, 1.
        assertEquals(1L, (long) ApplicationCache.getLauncherDownloadReference());
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        assertEquals("content://" + app.getString(R.string.file_provider_authority) + "/downloads/launcher.apk", install.getDataString());
        assertEquals("Install", text(a));

        // Reopened: the stored download still reads successful; once its file is gone, Download again.
        LauncherActivity reopened = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A new screen finds the stored reference, a successful row and the file, and offers
        // Install at once.
        assertEquals("Install", text(reopened));
        click(reopened);
        // Intent has no value equality, so both are compared in their URI form.
        assertEquals(install.toUri(0), shadowOf(reopened).getNextStartedActivity().toUri(0));
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "launcher.apk").delete();
        // With the file gone, the screen falls back to Download and resets the stored reference to
        // -1.
        assertEquals("Download launcher", text(Robolectric.buildActivity(LauncherActivity.class).setup().get()));
        assertEquals(-1L, (long) ApplicationCache.getLauncherDownloadReference());

        // Makes the launcher's package resolvable as a home activity. The screen only rechecks
        // this on resume, hence the pause and resume below.
        ComponentName home = new ComponentName("com.google.android.apps.nexuslauncher", "Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        c.pause().resume(); // back from the installer that the completed download opened
        assertEquals("Home settings", text(a));
        click(a);
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        back(a);
    }

    @Test
    public void launcherFailedDownloadAndDeniedPermission() throws Exception {
        // Granted beforehand, so the click starts the service without asking.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        click(a);
        start(shadowOf(a).getNextStartedService(), STATUS_RUNNING);
        // A failed row with no file gives a toast, the Download label again and no installer.
        complete(STATUS_FAILED, null);
        assertEquals(app.getString(R.string.error_message_downloading_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Download launcher", text(a));
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With the permission denied and a rationale wanted, the click shows the rationale dialog
        // instead of asking. The dialog's positive button then asks with request code 1.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        click(a);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rationale_message_external_storage_permission),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        // Result -1 (PERMISSION_DENIED) starts no download and leaves the label as it was.
        a.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertNull(shadowOf(a).getNextStartedService());
        assertEquals("Download launcher", text(a));
    }

    @Test
    public void moreWallpapersStoreDialogThenDownloadInstall() throws Exception {
        // While the wallpaper app's package is missing, the screen opens with a dialog offering
        // it, and the dialog's negative button closes the screen.
        ActivityController<MoreWallpaperActivity> c = Robolectric.buildActivity(MoreWallpaperActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.title_install_default_wallpaper_app), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(c.get().isFinishing());

        c = Robolectric.buildActivity(MoreWallpaperActivity.class).setup();
        MoreWallpaperActivity a = c.get();
        // Cancelling answers neither way, so the screen stays open but its download button starts
        // nothing.
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // dismissed: the button does nothing
        idle();
        click(a);
        assertNull(shadowOf(a).getNextStartedService());
        c.pause().resume();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.google.android.apps.wallpaper", shadowOf(a).getNextStartedActivity().getDataString());
        PackageInfo wallpaperApp = new PackageInfo();
        wallpaperApp.packageName = "com.google.android.apps.wallpaper";
        shadowOf(app.getPackageManager()).installPackage(wallpaperApp);
        c.pause().resume();
        // Once the package is installed, resuming shows no new dialog and offers the download.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Download wallpaper app", text(a));

        click(a);
        Intent request = shadowOf(a).getNextStartedService();
        assertEquals(app.getString(R.string.wallpaper_launcher_url), request.getStringExtra("request_input"));
        assertEquals("WallpaperApk", request.getStringExtra("request_type"));
        // STATUS_PENDING also reads as downloading, and the reference is stored before the
        // download completes.
        start(request, STATUS_PENDING); // not yet running when the screen hears of it
        assertEquals("Downloading (disabled)", text(a));
        assertEquals(1L, (long) ApplicationCache.getWallpaperDownloadReference());
        complete(STATUS_SUCCESSFUL, "wallpaper.apk");
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(APK, install.getType());
        assertEquals("content://" + app.getString(R.string.file_provider_authority) + "/downloads/wallpaper.apk", install.getDataString());
        // After the installer returns, the button offers Install, and a click starts the same
        // intent again.
        c.pause().resume(); // back from the installer
        assertEquals("Install", text(a));
        click(a);
        assertEquals(install.toUri(0), shadowOf(a).getNextStartedActivity().toUri(0));
        back(a);
    }
}
