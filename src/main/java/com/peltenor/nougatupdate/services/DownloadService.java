/*
 * Downloads an APK for a launcher or wallpaper request through Downloader and reports progress as
 * sticky DownloadModel events. Each intent starts a download, registers a one-shot completion
 * receiver, and then blocks its worker thread on a semaphore until that receiver releases it.
 * Because IntentService runs one intent at a time, a later request waits until the earlier
 * download's completion broadcast arrives. On success, the download reference is stored in
 * ApplicationCache under the request type.
 */
package com.peltenor.nougatupdate.services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.peltenor.nougatupdate.application.ApplicationCache;
import com.peltenor.nougatupdate.common.enums.RequestTypeEnum;
import com.peltenor.nougatupdate.common.enums.StatusEnum;
import com.peltenor.nougatupdate.models.DownloadModel;
import com.peltenor.nougatupdate.utils.Downloader;

import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.EventBus;

/**
 * Intent service for downloading launcher and wallpaper
 */
public class DownloadService extends IntentService {
    public static final String REQUEST_TYPE = "request_type";
    public static final String REQUEST_INPUT = "request_input";
    private static final String LOGGER_TAG = DownloadService.class.getSimpleName();
    /**
     * Starts with zero permits, so each acquire in onHandleIntent waits for exactly one release
     * from a completion receiver.
     */
    private Semaphore mSemaphore = null;

    public DownloadService() {
        super(DownloadService.class.getSimpleName());
        mSemaphore = new Semaphore(0);

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(REQUEST_INPUT);
        // valueOf needs the extra to be an exact RequestTypeEnum constant name. An unknown name
        // throws IllegalArgumentException, and a missing extra throws NullPointerException.
        RequestTypeEnum requestType = RequestTypeEnum.valueOf(intent.getStringExtra(REQUEST_TYPE));
        onDownloadRequestReceived(requestType, url);
        try {
            // Keeps the worker thread, and so the service, alive until the download finishes. If
            // the wait is interrupted, the stack trace is printed and the intent simply ends.
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void onDownloadRequestReceived(RequestTypeEnum requestType, String url) {
        Uri uri = Uri.parse(url);
        Long downloadReference = Downloader.download(this, uri);
        final DownloadModel responseModel = new DownloadModel();
        responseModel.setTag(requestType);
        responseModel.setStatus(StatusEnum.Downloading);
        responseModel.setDownloadReference(downloadReference);
        Log.i(LOGGER_TAG, "Starting download: " + requestType.name());

        BroadcastReceiver receiver = getOnDownloadCompleteReceiver(responseModel);
        // Registered before the first event is posted. The receiver listens for every
        // download-complete broadcast rather than one matched to this download's reference.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // A sticky post, so a subscriber that registers later still receives the Downloading
        // state.
        EventBus.getDefault().postSticky(responseModel);
    }

    private BroadcastReceiver getOnDownloadCompleteReceiver(final DownloadModel responseModel) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering first makes the receiver handle a single broadcast, which pairs
                // with the single acquire.
                unregisterReceiver(this);
                int status = Downloader.checkStatus(getApplicationContext(), responseModel.getDownloadReference());
                Log.i(LOGGER_TAG, "Download completed for: " + responseModel.getTag().name());
                // Paused, pending and running results leave the status as Downloading, and the
                // model is still reposted and the semaphore released below.
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        break;
                    case DownloadManager.STATUS_PENDING:
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.i(LOGGER_TAG, "Download completed with status: DownloadManager.STATUS_SUCCESSFUL");
                        if (responseModel.getTag() == RequestTypeEnum.LauncherApk) {
                            ApplicationCache.setLauncherDownloadReference(responseModel.getDownloadReference());
                        } else if (responseModel.getTag() == RequestTypeEnum.WallpaperApk) {
                            ApplicationCache.setWallpaperDownloadReference(responseModel.getDownloadReference());
                        }
                        responseModel.setStatus(StatusEnum.Downloaded);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        Log.i(LOGGER_TAG, "Download completed with status: DownloadManager.STATUS_FAILED");
                        responseModel.setStatus(StatusEnum.Failed);
                        break;
                }
                EventBus.getDefault().postSticky(responseModel);
                // Releasing after the final post lets onHandleIntent return only once subscribers
                // have the finished state.
                mSemaphore.release();
            }
        };
    }
}
