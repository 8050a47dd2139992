/*
 * Wraps DownloadManager to queue a download into the public Downloads folder, poll its status by
 * id and open the finished file as an APK install. The id returned by download is the key that
 * checkStatus and openFile take. Both resolve the local file through getDownloadedFile, which
 * reads the row's status and local URI. getFilePathFromUri then turns that URI into a filesystem
 * path. A successful status counts as success only if that file can still be found.
 */
package com.peltenor.nougatupdate.utils;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.peltenor.nougatupdate.R;

import java.io.File;
import java.io.FileNotFoundException;

public class Downloader {

    /**
     * Queues uri for download into the public Downloads folder, named after its last path
     * segment. Returns the DownloadManager id, or 0 when the service is unavailable.
     */
    public static Long download(Context context, Uri uri) {
        Long downloadReference;

        // Create request for android download manager
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        //Setting destination of request
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());

        //Enqueue download and save into downloadReference
        if (downloadManager != null) {
            downloadReference = downloadManager.enqueue(request);
        } else {
            downloadReference = 0L;
        }
        return downloadReference;
    }

    /**
     * Returns a DownloadManager STATUS_* value, or -1 when the service is unavailable or no row
     * matches the id. SUCCESSFUL is reported as FAILED when the downloaded file cannot be resolved
     * or no longer exists on disk.
     */
    public static int checkStatus(Context context, Long downloadReference) {
        int downloadStatus = -1;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
        myDownloadQuery.setFilterById(downloadReference);
        if (downloadManager != null) {
            Cursor cursor = downloadManager.query(myDownloadQuery);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                downloadStatus = cursor.getInt(columnIndex);
                if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    File file = getDownloadedFile(context, downloadReference);
                    if (file == null || !file.exists()) {
                        downloadStatus = DownloadManager.STATUS_FAILED;
                    }
                }
            }
            cursor.close();
        }
        return downloadStatus;
    }

    /**
     * Returns false when no file resolves, which happens for an unknown id, an unfinished download
     * or no service. Otherwise it starts a view intent with the APK MIME type and returns true.
     */
    public static boolean openFile(Context context, Long downloadReference) throws FileNotFoundException {
        File file = getDownloadedFile(context, downloadReference);
        if (file == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK lets a non-Activity context start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } else {
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // setFlags replaces all flags, leaving only NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return true;
    }

    /**
     * Returns a File only when the row's status is SUCCESSFUL, and null in every other case. The
     * URI from getUriForDownloadedFile is only logged, while the path comes from COLUMN_LOCAL_URI.
     */
    private static File getDownloadedFile(Context context, Long downloadReference) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            Log.i("Downloader", "downloadReference: " + downloadReference);
            Uri fileUri = downloadManager.getUriForDownloadedFile(downloadReference);
            Log.i("Downloader", "Downloaded file uri: " + fileUri);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadReference);
            Cursor cursor = downloadManager.query(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                        int localUriColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String downloadFileUrl = cursor.getString(localUriColumnIndex);
                        Log.i("Downloader", "downloadFileUrl: " + downloadFileUrl);
                        File file = new File(getFilePathFromUri(context, Uri.parse(downloadFileUrl)));
                        // The cursor is closed here because this branch returns early and never
                        // reaches the close below.
                        cursor.close();
                        return file;
                    }
                }
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A content URI is resolved by reading its DATA column through the ContentResolver, and a file
     * URI by taking its path directly. Any other scheme, or a content query that yields no cursor,
     * gives null.
     */
    private static String getFilePathFromUri(Context c, Uri uri) {
        String filePath = null;

        if ("content".equals(uri.getScheme())) {
            String[] filePathColumn = {MediaStore.Files.FileColumns.DATA};
            ContentResolver contentResolver = c.getContentResolver();

            Cursor cursor = contentResolver.query(uri, filePathColumn, null,
                    null, null);

            if (cursor != null) {
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                filePath = cursor.getString(columnIndex);
                cursor.close();
            }
        } else if ("file".equals(uri.getScheme())) {
            filePath = new File(uri.getPath()).getAbsolutePath();
        }
        return filePath;
    }
}
