/*
 * Loads a full-size wallpaper bitmap off the main thread. It uses the copy cached under the
 * model's name if there is one. Otherwise it publishes the cached thumbnail as progress, downloads
 * the image with Picasso and caches the result under that name.
 */
package com.peltenor.nougatupdate.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.peltenor.nougatupdate.models.ImageUrlModel;
import com.peltenor.nougatupdate.utils.FileUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class GetWallpaperAsyncTask extends AsyncTask<ImageUrlModel, Bitmap, Bitmap> {
    private Context mContext = null;

    public GetWallpaperAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Bitmap doInBackground(ImageUrlModel... params) {
        Bitmap bitmap = null;
        try {
            ImageUrlModel model = params[0];
            // Only the first model passed to execute is used, and its name is the cache key. A
            // non-null cached bitmap skips the download entirely.
            bitmap = FileUtils.getBitmapFromInternalDirectory(model.getName());
            if (bitmap == null) {
                bitmap = FileUtils.getBitmapThumbFromInternalDirectory(model.getName());
                // The thumbnail may be null here, so any progress handler must accept null.
                publishProgress(bitmap);

                // If this throws IOException, the returned bitmap is still the thumbnail from
                // above, or null if none was cached.
                bitmap = Picasso.with(mContext).load(model.getImageUrl()).get();

                FileUtils.copyBitmapToInternalDirectory(bitmap, model.getName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
