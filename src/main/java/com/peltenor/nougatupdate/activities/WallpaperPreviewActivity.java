/*
 * Loads one wallpaper image in a background task and lets the user set it as the device wallpaper.
 * The image's URL and name come from the launching intent. The set button starts disabled and is
 * enabled when the task publishes a bitmap or finishes. A tap before the final bitmap is ready
 * only raises mSetWallpaper, and onPostExecute applies the wallpaper once the bitmap arrives.
 * mBitmap and mLoadEnded carry the load's outcome from the task callbacks to onSetWallpaperClick.
 */
package com.peltenor.nougatupdate.activities;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.transition.Explode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.common.IntentExtras;
import com.peltenor.nougatupdate.models.ImageUrlModel;
import com.peltenor.nougatupdate.tasks.GetWallpaperAsyncTask;

import java.io.IOException;

public class WallpaperPreviewActivity extends BaseActivity {
    /**
     * Final bitmap from onPostExecute; null while loading and after a failed load.
     */
    private Bitmap mBitmap = null;
    private Button mBtnSetWallpaper = null;
    /**
     * Raised by a tap; makes onPostExecute apply the wallpaper as soon as a bitmap arrives.
     */
    private boolean mSetWallpaper = false;
    /**
     * Set once the image load has ended; a null mBitmap then means that it failed.
     */
    private boolean mLoadEnded = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Content transitions must be requested before setContentView, which is why this
                // block runs first.
                getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
                getWindow().setEnterTransition(new Explode());
            }

        }

        setContentView(R.layout.activity_wallpaper_preview);

        // Either extra is null if the launching intent lacks it; both reach the task wrapped in an
        // ImageUrlModel.
        String strImageUrl = getIntent().getStringExtra(IntentExtras.IMAGE_URL);
        String strImageName = getIntent().getStringExtra(IntentExtras.IMAGE_NAME);

        ImageUrlModel imageUrlModelExtra = new ImageUrlModel();
        imageUrlModelExtra.setImageUrl(strImageUrl);
        imageUrlModelExtra.setName(strImageName);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        final ImageView imageView = (ImageView) findViewById(R.id.img_preview);
        mBtnSetWallpaper = (Button) findViewById(R.id.btn_set_wallpaper);
        // Kept disabled until the task publishes a bitmap or ends.
        mBtnSetWallpaper.setEnabled(false);

        progressBar.setVisibility(View.VISIBLE);
        new GetWallpaperAsyncTask(this) {
            @Override
            protected void onProgressUpdate(Bitmap... values) {
                // Only the first published bitmap is forwarded. It shows the image and enables the
                // button but leaves mBitmap null, so a tap at this point is deferred to
                // onPostExecute.
                super.onProgressUpdate(values[0]);
                if (values[0] != null) {
                    mBtnSetWallpaper.setEnabled(true);
                    imageView.setImageBitmap(values[0]);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                super.onPostExecute(bitmap);
                progressBar.setVisibility(View.GONE);
                // mBitmap is set even when null. The button is re-enabled either way, so a failed
                // load lets the user tap again, which loads it again.
                mBitmap = bitmap;
                mLoadEnded = true;

                mBtnSetWallpaper.setEnabled(true);

                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);

                    if (mSetWallpaper) {
                        setMyWallpaper(bitmap);
                    }
                }
            }
        }.execute(imageUrlModelExtra);
    }

    /**
     * Example: a tap after a successful load finds mBitmap set and applies it at once. A tap
     * during loading matches neither branch, so only the flag waits for onPostExecute. A tap after
     * a failed load restarts the screen.
     */
    public void onSetWallpaperClick(View view) {
        mBtnSetWallpaper.setText(R.string.btn_title_setting_wallpaper);
        mBtnSetWallpaper.setEnabled(false);
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        mSetWallpaper = true;

        // With no bitmap yet, setting is deferred: mSetWallpaper makes onPostExecute apply it.
        // After a failed load, the screen opens again for the same image, which loads it again.
        if (mBitmap != null) {
            setMyWallpaper(mBitmap);
        } else if (mLoadEnded) {
            startActivity(getIntent());
            finish();
        }
    }

    private void setMyWallpaper(final Bitmap bitmap) {
        // WallpaperManager.setBitmap does blocking I/O, so it runs on AsyncTask's shared
        // background executor, off the main thread. exitApp is reached only when setBitmap returns
        // without an IOException.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(WallpaperPreviewActivity.this);
                    wallpaperManager.setBitmap(bitmap);
                    exitApp();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
