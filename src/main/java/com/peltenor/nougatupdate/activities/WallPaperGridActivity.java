/*
 * Shows a grid of wallpapers and opens a preview screen for the tapped item, or a further screen
 * from the grid's footer cell. The list comes from the process-wide ApplicationCache if an earlier
 * visit already fetched it. Otherwise a background task fetches it, caches it and binds it to the
 * grid. The progress bar serves as the grid's empty view until an adapter is set. The fetch task
 * is kept in a field so that onPause can cancel it when the activity is finishing.
 */
package com.peltenor.nougatupdate.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.adapters.WallpaperGridAdapter;
import com.peltenor.nougatupdate.application.ApplicationCache;
import com.peltenor.nougatupdate.common.IntentExtras;
import com.peltenor.nougatupdate.models.ImageUrlModel;
import com.peltenor.nougatupdate.models.WallpaperDetailModel;
import com.peltenor.nougatupdate.tasks.WallpapersListFetchTask;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

public class WallPaperGridActivity extends AppCompatActivity {
    /**
     * Grid with one footer cell; the footer has its own click listener that opens
     * MoreWallpaperActivity instead of a preview.
     */
    private GridViewWithHeaderAndFooter mGridView = null;
    /**
     * Set only when the list was not cached at creation; onPause checks it for null before
     * cancelling.
     */
    private WallpapersListFetchTask mWallpapersListFetchTask = null;

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_grid);

        mGridView = (GridViewWithHeaderAndFooter) findViewById(R.id.grid_view);

        View moreGridFooterView = LayoutInflater.from(this).inflate(R.layout.more_wallpaper_grid_item, null);
        mGridView.addFooterView(moreGridFooterView);

        // With no adapter set, the progress bar stands in for the grid, so it stays visible when a
        // fetch returns nothing and no adapter is ever set.
        mGridView.setEmptyView(findViewById(R.id.progress_bar));
        mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        // Single-choice mode with position 0 checked, set before any adapter exists.
        mGridView.setItemChecked(0, true);

        // Non-null only after an earlier successful fetch in this process; the map lives in
        // memory, so a new process fetches again.
        final WallpaperDetailModel wallpaperDetailModel = (WallpaperDetailModel) ApplicationCache.get(ApplicationCache.WALLPAPER_KEY);

        if (wallpaperDetailModel == null) {
            mWallpapersListFetchTask = new WallpapersListFetchTask() {
                @Override
                protected void onPostExecute(WallpaperDetailModel wallpaperModel) {
                    super.onPostExecute(wallpaperModel);
                    // A null model or list caches nothing, so the next creation of this screen
                    // retries the fetch.
                    if (wallpaperModel != null && wallpaperModel.getWallpaperList() != null) {
                        ApplicationCache.put(ApplicationCache.WALLPAPER_KEY, wallpaperModel);
                        mGridView.setAdapter(new WallpaperGridAdapter(WallPaperGridActivity.this, wallpaperModel.getWallpaperList()));
                    }
                }
            };
            // The activity itself is passed as the task's single parameter.
            mWallpapersListFetchTask.execute(this);
        } else {
            mGridView.setAdapter(new WallpaperGridAdapter(WallPaperGridActivity.this, wallpaperDetailModel.getWallpaperList()));
        }

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is cast to ImageUrlModel; its URL and name travel as intent extras,
                // which WallpaperPreviewActivity reads back under the same keys.
                ImageUrlModel imageUrl = (ImageUrlModel) mGridView.getAdapter().getItem(position);

                Intent previewIntent = new Intent(WallPaperGridActivity.this, WallpaperPreviewActivity.class);
                previewIntent.putExtra(IntentExtras.IMAGE_URL, imageUrl.getImageUrl());
                previewIntent.putExtra(IntentExtras.IMAGE_NAME, imageUrl.getName());
                startActivity(previewIntent);
            }
        });

        moreGridFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WallPaperGridActivity.this, MoreWallpaperActivity.class));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        //cancel if still running
        if (isFinishing() && mWallpapersListFetchTask != null && mWallpapersListFetchTask.getStatus() != AsyncTask.Status.FINISHED) {
            // This runs only when the activity is finishing, not on an ordinary pause; a cancelled
            // AsyncTask skips onPostExecute, so nothing is cached or bound afterwards.
            mWallpapersListFetchTask.cancel(true);
        }
    }
}
