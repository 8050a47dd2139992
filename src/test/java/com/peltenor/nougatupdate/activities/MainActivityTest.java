/*
 * Robolectric test of the app's home screen. The activity named by the launch intent, a
 * MainActivity, opens the launcher, wallpaper grid and doze screens from its buttons. A doze
 * notification's content intent leads to DozeActivity on both a running and a new MainActivity. A
 * sticky DownloadModel on EventBus brings a snackbar whose action opens the installer, and the
 * intent exitApp() starts finishes the activity. EventBus's default instance is replaced before
 * each test, and its sticky events are dropped after it.
 */
package com.peltenor.nougatupdate.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.application.ApplicationCache;
import com.peltenor.nougatupdate.common.IntentExtras;
import com.peltenor.nougatupdate.common.enums.*;
import com.peltenor.nougatupdate.models.DownloadModel;
import com.peltenor.nougatupdate.services.DozeService;
import java.io.File;
import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void reset() {
        // Activities that earlier tests left resumed would also show the snackbar; the manager
        // keeps a waiting one only weakly, so a garbage collection could drop this test's.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    @After
    public void clear() {
        // Sticky events stay on the bus until removed and would otherwise reach any later
        // subscriber to it.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Each call takes the oldest started intent not yet read, so the checks follow the order of
     * the clicks.
     */
    static Intent next(MainActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static void opens(Class<?> c, MainActivity a) {
        assertEquals(c.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void home() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The component the manifest makes the launch entry. asSubclass fails the test unless it
        // is a MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends MainActivity> c = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup();
        MainActivity a = c.get();
        a.findViewById(R.id.btn_launcher).performClick();
        opens(LauncherActivity.class, a);
        a.findViewById(R.id.btn_wallpaper).performClick();
        opens(WallPaperGridActivity.class, a);
        a.findViewById(R.id.btn_doze).performClick();
        opens(DozeActivity.class, a);

        // The doze notification's content intent, on a running and on a new MainActivity.
        ApplicationCache.setDozeEnabled(true);
        // With doze enabled and SCHEDULED_DOZE_ACTIVATED set, startCommand makes the service show
        // the foreground notification whose content intent is read next.
        DozeService s = Robolectric.buildService(DozeService.class,
                new Intent().putExtra(IntentExtras.SCHEDULED_DOZE_ACTIVATED, true)).create().startCommand(0, 1).get();
        Intent doze = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
        // newIntent hands the intent to the running activity, as a tap while it is open would. The
        // next check covers a new activity that has only been through create().
        c.newIntent(doze);
        opens(DozeActivity.class, a);
        opens(DozeActivity.class, Robolectric.buildActivity(MainActivity.class, doze).create().get());

        // A finished launcher download (the host's DownloadManager part done here).
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        File f = new File(Environment.getExternalStorageDirectory(), "Download/l.apk");
        // The row is marked successful so the app's query finds the download finished; its id goes
        // into the model.
        long ref = dm.enqueue(new DownloadManager.Request(Uri.parse("http://h/l.apk")).setDestinationUri(Uri.fromFile(f)));
        shadowOf(shadowOf(dm).getRequest(ref)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        DownloadModel m = new DownloadModel();
        m.setTag(RequestTypeEnum.LauncherApk);
        m.setStatus(StatusEnum.Downloaded);
        m.setDownloadReference(ref);
        EventBus.getDefault().postSticky(m);
        // Idling lets the bus delivery and the snackbar's display run on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.message_title_launcher_downloaded),
                ((TextView) a.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        a.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent install = next(a);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Download/ in external storage maps to the provider's downloads path.
        assertEquals("content://com.peltenor.nougatupdate.fileprovider/downloads/l.apk", install.getData().toString());

        // exitApp's kill_self intent, delivered to the running (singleTop) MainActivity.
        a.exitApp();
        Intent exit = next(a);
        assertEquals(launch.getComponent(), exit.getComponent());
        // Delivered like the doze intent, the exit intent makes the running activity finish.
        c.newIntent(exit);
        assertTrue(a.isFinishing());
    }
}
