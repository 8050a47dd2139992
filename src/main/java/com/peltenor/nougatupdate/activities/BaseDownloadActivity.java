/*
 * Base for screens that track an APK download. It turns the status bar translucent on KitKat and
 * later, and it replaces BaseActivity's snackbar handling by sending each DownloadModel event to
 * the DownloadStatusListener callbacks according to its status. Subclasses filter those callbacks
 * by tag themselves.
 */
package com.peltenor.nougatupdate.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import com.peltenor.nougatupdate.interfaces.DownloadStatusListener;
import com.peltenor.nougatupdate.models.DownloadModel;

import java.io.FileNotFoundException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseDownloadActivity extends BaseActivity implements DownloadStatusListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @Override
    public void onResponseReceived(DownloadModel responseModel) throws FileNotFoundException {

        // The sticky event is cleared first so it is handled once; statuses other than the three
        // listed are ignored, and no snackbar appears because super is not called.
        EventBus.getDefault().removeStickyEvent(responseModel);

        switch (responseModel.getStatus()) {
            case Downloading:
                onDownloadStarted(responseModel);
                break;
            case Downloaded:
                onDownloadComplete(responseModel);
                break;
            case Failed:
                onDownloadFailed(responseModel);
                break;
        }
    }
}
