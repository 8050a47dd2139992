/*
 * Tests check() on the Permission builder, hosted by a MainActivity. Permissions already held call
 * onPermissionGranted with the request code at once. Otherwise the activity asks for them, and the
 * listener hears a denial if any one is denied. A rationale dialog comes first when the platform
 * wants one and the message is not empty. WRITE_SETTINGS goes through the system's
 * manage-write-settings screen and is judged by the app-op mode. log records "+code" or "-code" in
 * call order.
 */
package com.peltenor.permissions;

import android.app.*;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import com.peltenor.nougatupdate.activities.MainActivity;
import com.peltenor.permissions.activity.PermissionActivity.Permission;
import com.peltenor.permissions.listener.PermissionListener;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    List<String> log = new ArrayList<>();
    PermissionListener l = new PermissionListener() {
        public void onPermissionGranted(int c) { log.add("+" + c); }
        public void onPermissionDenied(int c) { log.add("-" + c); }
    };

    Permission p(int code, String msg, String... perms) {
        return new Permission(a).setPermissionListener(l).setRequestCode(code).setRationaleMessage(msg).setPermission(perms);
    }

    /**
     * Robolectric answers requestPermissions through the result of the activity it started. The
     * names array only needs the length of results, and -1 is RESULT_OK.
     */
    void answer(int... results) {
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(i, -1, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[results.length])
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /**
     * Sets this app's write-settings app-op mode, the value the builder reads to decide whether
     * the grant holds.
     */
    void canWrite(int mode) {
        shadowOf((AppOpsManager) a.getSystemService("appops")).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), mode);
    }

    @Test public void runtimePermissions() {
        shadowOf(a.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        // Already granted, so +1 is logged without any request.
        p(1, null, READ_EXTERNAL_STORAGE).check();
        assertEquals(Arrays.asList("+1"), log);
        // One of the two is missing, so both are asked for under code 2; answer(0, 0) grants both
        // and logs +2.
        p(2, null, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE).check();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(2, r.requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, r.requestedPermissions);
        answer(0, 0);
        p(2, null, WRITE_EXTERNAL_STORAGE).check();
        answer(-1, 0);
        p(2, null, READ_CONTACTS, WRITE_EXTERNAL_STORAGE).check();
        // A single denial among the results is enough to log -2.
        answer(0, -1); // one of two denied
        // A result under an unrelated code adds nothing to the log.
        a.onRequestPermissionsResult(99, r.requestedPermissions, new int[]{0});
        assertEquals(Arrays.asList("+1", "+2", "-2", "-2"), log);

        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // An empty message shows no dialog and counts as an immediate denial (-3).
        p(3, "", WRITE_EXTERNAL_STORAGE).check();
        assertEquals(5, log.size());
        assertNull(ShadowDialog.getLatestDialog());
        p(4, "Why", WRITE_EXTERNAL_STORAGE).check();
        // A non-empty message shows the dialog first and asks nothing yet, so the last request is
        // still code 2.
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, shadowOf(a).getLastRequestedPermission().requestCode);
        answer(0);
        assertEquals(Arrays.asList("+1", "+2", "-2", "-2", "-3", "+4"), log);
    }

    @Test public void writeSettings() {
        canWrite(AppOpsManager.MODE_IGNORED);
        p(5, null, WRITE_SETTINGS).check();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, i.getAction());
        assertEquals("package:" + a.getPackageName(), i.getDataString());
        // A cancelled result while the mode is still ignored logs -5. The same cancelled result
        // after the mode becomes allowed logs +5, since only the mode decides.
        shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
        canWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(i, Activity.RESULT_CANCELED, null);
        p(6, null, WRITE_SETTINGS).check();
        assertEquals(Arrays.asList("-5", "+5", "+6"), log);
        // Write-settings granted does not stand for a runtime permission listed after it.
        p(7, null, WRITE_SETTINGS, WRITE_EXTERNAL_STORAGE).check();
        assertEquals(7, shadowOf(a).getLastRequestedPermission().requestCode);
        // With write-settings allowed but storage not held, code 7 only asks for storage and logs
        // nothing yet.
        assertEquals(3, log.size());
    }
}
