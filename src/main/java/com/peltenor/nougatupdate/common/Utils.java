/*
 * Static helpers: two query the package manager of the application singleton for an exact package
 * name, and one reads a whole stream as UTF-8 text.
 */
package com.peltenor.nougatupdate.common;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.peltenor.nougatupdate.application.NougatApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class Utils {
    public static boolean isAppInstalled(String packageName) {
        // Scans every installed package in order and stops at the first exact name match.
        List<PackageInfo> packageInfos = NougatApplication.getApplication().getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (PackageInfo packageInfo : packageInfos) {
            if (packageInfo.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    public static boolean isLauncherInstalled(String packageName) {
        final PackageManager packageManager = NougatApplication.getApplication().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // Only activities that answer a MAIN intent with the HOME category come back, so an
        // installed package with no home activity yields false.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (resolveInfo.activityInfo.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    public static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is, "UTF-8"));
        StringBuilder streamString = new StringBuilder();
        String data = "";
        // readLine drops line terminators and a newline is appended per line, so "a\r\nb" becomes
        // "a\nb\n" and an empty stream gives an empty string.
        while ((data = reader.readLine()) != null) {
            streamString.append(data).append("\n");
        }
        return streamString.toString();
    }
}
