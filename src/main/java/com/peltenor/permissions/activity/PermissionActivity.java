/*
 * Activity that asks for Android permissions and reports the outcome to a listener by request
 * code. A Permission builder collects the permissions, an optional rationale text and a request
 * code. Its check() then does one of four things: reports a grant at once, shows a rationale,
 * opens the write-settings screen, or starts the system request. Answers come back in
 * onActivityResult or onRequestPermissionsResult, which act only on codes registered through
 * setRequestCode. The listener and the code list are static, so every instance and builder shares
 * them, and the listener set last receives all results.
 */
package com.peltenor.permissions.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.peltenor.permissions.listener.PermissionListener;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends AppCompatActivity
{
    /**
     * Grows by one entry per setRequestCode call; duplicates are kept and no entry is removed.
     */
    private static final List<Integer> sRequestCodeList = new ArrayList<>();
    private static PermissionListener sPermissionListener = null;

    public static class Permission
    {
        private String[] mPermissions = null;
        private int mRequestCode = 0;
        private String mRationaleMessage = null;

        private PermissionActivity mActivity = null;

        public Permission(PermissionActivity activity)
        {
            mActivity = activity;
        }

        public Permission setPermission(String ...permissions)
        {
            mPermissions = permissions;
            return this;
        }

        public Permission setRationaleMessage(String message)
        {
            mRationaleMessage = message;
            return this;
        }

        public Permission setPermissionListener(PermissionListener permissionListener)
        {
            // Writes the static listener, replacing any listener set through another builder.
            sPermissionListener = permissionListener;
            return this;
        }

        public Permission setRequestCode(final int requestCode)
        {
            mRequestCode = requestCode;
            sRequestCodeList.add(requestCode);
            return this;
        }

        public static boolean isPermissionGranted(Context context, String permission)
        {
            // From API 23 on, WRITE_SETTINGS is not a runtime grant, so it is read from
            // Settings.System.canWrite instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
               && permission.equals(Manifest.permission.WRITE_SETTINGS))
                return Settings.System.canWrite(context);
            else
                return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }

        public void check()
        {
            // Nothing happens, not even a callback, when no listener has been set.
            if(sPermissionListener != null)
            {
                boolean granted = true;

                for(String permission : mPermissions)
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && permission.equals(Manifest.permission.WRITE_SETTINGS))
                    {
                        granted = false;

                        // The user grants this on the system screen, and the outcome arrives in
                        // onActivityResult under mRequestCode. The loop goes on to check the
                        // remaining permissions.
                        if (!Settings.System.canWrite(mActivity))
                        {
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                            mActivity.startActivityForResult(intent, mRequestCode);
                        }
                        else
                        {
                            granted = true;
                            continue;
                        }
                    }
                    else if(ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;

                        // True when the user has denied the permission before without choosing not
                        // to be asked again.
                        if(ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission))
                        {
                            if(mRationaleMessage != null && !mRationaleMessage.equals(""))
                            {
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
                                alertBuilder.setMessage(mRationaleMessage);
                                alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                                        // Requests the whole array again, not only the missing
                                        // permission.
                                        ActivityCompat.requestPermissions(mActivity, mPermissions, mRequestCode);
                                    }
                                });

                                alertBuilder.show();
                            }
                            else
                                sPermissionListener.onPermissionDenied(mRequestCode);
                        }
                        else
                            ActivityCompat.requestPermissions(mActivity, mPermissions, mRequestCode);

                        // Only the first missing runtime permission is acted on; the single
                        // request covers the rest.
                        break;
                    }
                }

                // Reports success at once when nothing had to be asked.
                if(granted)
                    sPermissionListener.onPermissionGranted(mRequestCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(sRequestCodeList.contains(requestCode))
        {
            // Below API 23, check() never opens the settings screen, so nothing is reported here.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (Settings.System.canWrite(this))
                    sPermissionListener.onPermissionGranted(requestCode);
                else
                    sPermissionListener.onPermissionDenied(requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if(sRequestCodeList.contains(requestCode))
        {
            // Granted only when every requested permission was granted.
            boolean granted = grantResults.length > 0;
            for(int grantResult : grantResults)
                granted &= grantResult == PackageManager.PERMISSION_GRANTED;

            if(granted)
                sPermissionListener.onPermissionGranted(requestCode);
            else
                sPermissionListener.onPermissionDenied(requestCode);
        }
    }
}
