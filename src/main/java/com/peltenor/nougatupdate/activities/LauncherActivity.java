/*
 * Guides the user to a launcher app with two preview images in a pager and one button whose
 * meaning changes between downloading the APK, installing it and opening the home-app settings.
 * updateView chooses the action from whether the package is installed and from the state of the
 * download whose reference is kept in ApplicationCache, so a download survives the screen being
 * closed. A click either starts DownloadService, after asking for storage permission, or acts on
 * the file. The service's progress comes back through the BaseDownloadActivity callbacks, which
 * react only to LauncherApk events and refresh the view.
 */
package com.peltenor.nougatupdate.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.adapters.ImagePagerAdapter;
import com.peltenor.nougatupdate.application.ApplicationCache;
import com.peltenor.nougatupdate.common.Utils;
import com.peltenor.nougatupdate.common.enums.RequestTypeEnum;
import com.peltenor.nougatupdate.models.DownloadModel;
import com.peltenor.nougatupdate.services.DownloadService;
import com.peltenor.nougatupdate.utils.Downloader;
import com.peltenor.permissions.listener.PermissionListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.FileNotFoundException;

public class LauncherActivity extends BaseDownloadActivity implements PermissionListener {
    private static final String LOGGER_TAG = LauncherActivity.class.getSimpleName();
    private static final String NEXUS_LAUNCHER_PACKAGE = "com.google.android.apps.nexuslauncher";
    private static final int REQUEST_CODE = 1;
    private static final RequestTypeEnum REQUEST_TYPE = RequestTypeEnum.LauncherApk;
    private ViewPager mPager;
    private Integer[] mResIds = new Integer[]{R.drawable.home_screen, R.drawable.launcher_screen};
    private Button mBtnDownload = null;
    /**
     * Set by updateView and read by onDownloadClicked; it stays null until updateView picks an
     * action, and the pending and running branches leave it unchanged.
     */
    private ActionEnum mAction = null;

    /**
     * Records any button press, so that leaving from the first page shows the interstitial.
     */
    private boolean mClicked = false;
    /**
     * True once openFile reports that the installer was opened; onResume then checks the install
     * state again.
     */
    private boolean mInstalled = false;

    /**
     * Null and any value of 0 or less both mean that no download is known; -1 is what gets stored
     * when a download is reset.
     */
    private Long mDownloadReference = null;


    private enum ActionEnum {
        OpenSettingHome,
        DownloadApk,
        InstallApk,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        mPager = (ViewPager) findViewById(R.id.view_pager);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
        mBtnDownload = (Button) findViewById(R.id.btn_download);
        PagerAdapter pagerAdapter = new ImagePagerAdapter(this, mResIds);
        mPager.setAdapter(pagerAdapter);
        indicator.setFillColor(Color.BLACK);
        indicator.setStrokeColor(Color.BLACK);
        indicator.setViewPager(mPager);
        mDownloadReference = ApplicationCache.getLauncherDownloadReference();
        updateView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view is rebuilt on return only after an install attempt, so coming back from the
        // installer can switch the button to the home-settings action.
        if (mInstalled) {
            updateView();
        }
    }

    /**
     * Checks run in order: an installed launcher wins over any download state, then a positive
     * download reference is looked up, and otherwise the download is offered and the cached
     * reference is cleared to -1.
     */
    private void updateView() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        mBtnDownload.setEnabled(true);
        if (Utils.isLauncherInstalled(NEXUS_LAUNCHER_PACKAGE)) {
            Log.i(LOGGER_TAG, "Nexus Package already installed " + NEXUS_LAUNCHER_PACKAGE);
            mAction = ActionEnum.OpenSettingHome;
            mBtnDownload.setText(R.string.btn_title_home_setting);
            tvTitle.setText(R.string.title_change_default_launcher);
        } else if (mDownloadReference != null && mDownloadReference > 0) {
            int status = Downloader.checkStatus(this, mDownloadReference);
            Log.i(LOGGER_TAG, "Download status: " + status);
            // Example: a stored reference of 42 whose status reads STATUS_SUCCESSFUL turns the
            // button into Install; FAILED, PAUSED or any unlisted value resets the reference to -1
            // and offers the download again; PENDING or RUNNING shows the downloading text and
            // disables the button.
            switch (status) {
                case DownloadManager.STATUS_FAILED:
                case DownloadManager.STATUS_PAUSED:
                default:
                    mAction = ActionEnum.DownloadApk;
                    mDownloadReference = -1L;
                    mBtnDownload.setText(R.string.btn_title_download_launcher);
                    ApplicationCache.setLauncherDownloadReference(mDownloadReference);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    mAction = ActionEnum.InstallApk;
                    mBtnDownload.setText(R.string.btn_title_install);
                    break;
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    mBtnDownload.setText(R.string.progress_message_downloading);
                    mBtnDownload.setEnabled(false);
                    break;
            }
        } else {
            mAction = ActionEnum.DownloadApk;
            mBtnDownload.setText(R.string.btn_title_download_launcher);
            ApplicationCache.setLauncherDownloadReference(-1L);
        }
    }

    @Override
    public void onBackPressed() {
        // On the first page, back closes the screen as usual and shows the interstitial if the
        // button was used; on later pages it steps back one image.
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
                // Without storage permission, the request is made with a rationale and the outcome
                // arrives in onPermissionGranted or onPermissionDenied; with the permission, the
                // download starts at once.
                if (!Permission.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Permission permission = new Permission(this);
                    permission.setPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .setRationaleMessage(getString(R.string.rationale_message_external_storage_permission))
                            .setRequestCode(REQUEST_CODE)
                            .setPermissionListener(this);
                    permission.check();
                } else {
                    downloadFile();
                }
                break;
            case InstallApk:
                Log.i(LOGGER_TAG, "Installing launcher apk");
                mInstalled = Downloader.openFile(this, mDownloadReference);
                break;
            case OpenSettingHome:
                Intent intent = null;
                // ACTION_HOME_SETTINGS exists from Lollipop on; older versions fall back to the
                // general application settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent = new Intent(Settings.ACTION_HOME_SETTINGS);
                } else {
                    intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                }
                startActivity(intent);
                break;
        }
    }

    private void downloadFile() {
        Log.i(LOGGER_TAG, "Starting service to download apk");
        // The service receives the launcher URL and the enum name as the request type; the
        // fullscreen flag is cleared here and added back in onDownloadComplete.
        Intent intent = new Intent(LauncherActivity.this, DownloadService.class);
        intent.putExtra(DownloadService.REQUEST_INPUT, getString(R.string.nexus_launcher_url));
        intent.putExtra(DownloadService.REQUEST_TYPE, REQUEST_TYPE.name());
        startService(intent);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mBtnDownload.setText(R.string.progress_message_downloading);
        mBtnDownload.setEnabled(false);
    }

    @Override
    public void onDownloadStarted(DownloadModel downloadModel) {
        // Events of every request type reach these callbacks, so only the LauncherApk tag is
        // handled here.
        if (downloadModel.getTag() == REQUEST_TYPE) {
            mDownloadReference = downloadModel.getDownloadReference();
            Log.i(LOGGER_TAG, "Download started with status: " + downloadModel.getStatus().name());
            // Keeping the reference in ApplicationCache lets a reopened screen find the running
            // download.
            ApplicationCache.setLauncherDownloadReference(mDownloadReference);
            updateView();
        }
    }

    @Override
    public void onDownloadComplete(DownloadModel downloadModel) throws FileNotFoundException {
        if (downloadModel.getTag() == REQUEST_TYPE) {
            // updateView runs first, so the stored reference is checked and the button becomes
            // Install before the file is opened automatically.
            updateView();
            Log.i(LOGGER_TAG, "Download completed with status: " + downloadModel.getStatus().name());
            mInstalled = Downloader.openFile(this, mDownloadReference);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onDownloadFailed(DownloadModel downloadModel) {
        if (downloadModel.getTag() == REQUEST_TYPE) {
            Log.i(LOGGER_TAG, "Download failed with status: " + downloadModel.getStatus().name());
            // Clearing the reference sends updateView down its last branch, which offers the
            // download again and resets the cached value to -1.
            mDownloadReference = null;
            Toast.makeText(this, R.string.error_message_downloading_failed, Toast.LENGTH_SHORT).show();
            updateView();
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        downloadFile();
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        updateView();
    }

}
