/*
 * Runs the same download flow as the launcher screen for a wallpaper APK, keyed by the
 * WallpaperApk tag and by a reference kept in ApplicationCache. Unlike the launcher screen,
 * updateView runs on every resume and first requires the wallpaper package: if it is missing, a
 * dialog sends the user to its store page or closes the screen. The download button is set up only
 * once that package is present. Download and install go through DownloadService and Downloader,
 * and the result of opening the file is not tracked.
 */
package com.peltenor.nougatupdate.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.adapters.ImagePagerAdapter;
import com.peltenor.nougatupdate.application.ApplicationCache;
import com.peltenor.nougatupdate.common.Utils;
import com.peltenor.nougatupdate.common.enums.RequestTypeEnum;
import com.peltenor.nougatupdate.models.DownloadModel;
import com.peltenor.nougatupdate.services.DownloadService;
import com.peltenor.nougatupdate.utils.Downloader;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.FileNotFoundException;

public class MoreWallpaperActivity extends BaseDownloadActivity {

    private static final String LOGGER_TAG = MoreWallpaperActivity.class.getSimpleName();
    private static final String NEXUS_WALLPAPER_PACKAGE = "com.google.android.apps.wallpaper";
    private static final String NEXUS_WALLPAPER_MARKET_URI = "market://details?id=com.google.android.apps.wallpaper";
    private static final RequestTypeEnum REQUEST_TYPE = RequestTypeEnum.WallpaperApk;

    private Integer[] mResIds = new Integer[]{R.drawable.wallpaper_home, R.drawable.wallpaper_preview};
    private ViewPager mPager;
    /**
     * Stays DoNothing until updateView picks an action, so a click before that, or while the
     * package is missing, does nothing.
     */
    private ActionEnum mAction = ActionEnum.DoNothing;

    private Long mDownloadReference = null;
    /**
     * Set by any button press; it decides whether leaving from the first page shows the
     * interstitial.
     */
    private boolean mClicked;

    private enum ActionEnum {
        DownloadApk,
        InstallApk,
        DoNothing,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the launcher screen's layout, which supplies the pager, the indicator and the
        // download button.
        setContentView(R.layout.activity_launcher);
        mPager = (ViewPager) findViewById(R.id.view_pager);
        PagerAdapter pagerAdapter = new ImagePagerAdapter(this, mResIds);
        mPager.setAdapter(pagerAdapter);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
        indicator.setFillColor(Color.BLACK);
        indicator.setStrokeColor(Color.BLACK);
        indicator.setViewPager(mPager);
        // The view is not built here; onResume, which follows onCreate, calls updateView.
        mDownloadReference = ApplicationCache.getWallpaperDownloadReference();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, the install is checked again each time, and coming
        // back from the store shows the dialog again until the package is installed.
        updateView();
    }

    private void updateView() {
        Button btnDownload = (Button) findViewById(R.id.btn_download);
        btnDownload.setEnabled(true);
        boolean installed = Utils.isAppInstalled(NEXUS_WALLPAPER_PACKAGE);
        // Example: with no wallpaper app, the dialog shows and mAction is left unchanged; with the
        // app installed and a stored reference of 42 reading STATUS_SUCCESSFUL, the button becomes
        // Install; with the app installed and no positive reference, the download is offered and
        // the cached value is reset to -1.
        if (!installed) {
            showAlertToDownloadWallpaper();
        } else if (mDownloadReference != null && mDownloadReference > 0) {
            int status = Downloader.checkStatus(this, mDownloadReference);
            // As on the launcher screen, pending counts as in progress. Unlisted statuses leave
            // the button as it is.
            switch (status) {
                case DownloadManager.STATUS_FAILED:
                case DownloadManager.STATUS_PAUSED:
                    mAction = ActionEnum.DownloadApk;
                    mDownloadReference = -1L;
                    btnDownload.setText(R.string.btn_title_download_wallpaper);
                    ApplicationCache.setWallpaperDownloadReference(mDownloadReference);
                    break;
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    btnDownload.setText(R.string.progress_message_downloading);
                    btnDownload.setEnabled(false);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    mAction = ActionEnum.InstallApk;
                    btnDownload.setText(R.string.btn_title_install);
                    break;
            }
            Log.i(LOGGER_TAG, "Download status: " + status);
        } else {
            mAction = ActionEnum.DownloadApk;
            btnDownload.setText(R.string.btn_title_download_wallpaper);
            ApplicationCache.setWallpaperDownloadReference(-1L);
        }
    }

    private void showAlertToDownloadWallpaper() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.title_install_default_wallpaper_app);
        builder.setPositiveButton(R.string.btn_title_install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_VIEW with a market URI opens the package's store page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(NEXUS_WALLPAPER_MARKET_URI));
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.btn_title_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel finishes the activity rather than returning to the screen.
                MoreWallpaperActivity.this.finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // First page exits and may show the interstitial; later pages step back one image.
        if (mPager.getCurrentItem() == 0) {
            super.onBackPressed();
            if (mClicked) {
                showInterstitial();
            }
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    public void onDownloadClicked(View view) throws FileNotFoundException {
        mClicked = true;
        switch (mAction) {
            case DownloadApk:
                // The clicked view is the download button, so it is cast and disabled directly;
                // the fullscreen flag cleared here is restored when the download completes.
                Intent intent = new Intent(MoreWallpaperActivity.this, DownloadService.class);
                intent.putExtra(DownloadService.REQUEST_INPUT, getString(R.string.wallpaper_launcher_url));
                intent.putExtra(DownloadService.REQUEST_TYPE, REQUEST_TYPE.name());
                startService(intent);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                Button btn = (Button) view;
                btn.setText(R.string.progress_message_downloading);
                btn.setEnabled(false);
                break;
            case InstallApk:
                Downloader.openFile(this, mDownloadReference);
                break;
        }
    }

    @Override
    public void onDownloadStarted(DownloadModel downloadModel) {
        // Only WallpaperApk events are handled, and the reference is cached so a later visit finds
        // the running download.
        if (downloadModel.getTag() == REQUEST_TYPE) {
            mDownloadReference = downloadModel.getDownloadReference();
            ApplicationCache.setWallpaperDownloadReference(mDownloadReference);
            updateView();
        }
    }

    @Override
    public void onDownloadComplete(DownloadModel downloadModel) throws FileNotFoundException {
        if (downloadModel.getTag() == REQUEST_TYPE) {
            // The installer is opened without calling updateView, so the button keeps its
            // downloading state until the next resume re-reads the status.
            Downloader.openFile(this, mDownloadReference);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onDownloadFailed(DownloadModel downloadModel) {
        if (downloadModel.getTag() == REQUEST_TYPE) {
            // Clearing the reference makes updateView offer the download again and reset the
            // cached value to -1, as long as the wallpaper app is installed.
            mDownloadReference = null;
            Toast.makeText(this, R.string.error_message_downloading_failed, Toast.LENGTH_SHORT).show();
            updateView();
        }
    }

}
