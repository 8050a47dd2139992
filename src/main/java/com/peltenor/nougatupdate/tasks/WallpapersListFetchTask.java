/*
 * Downloads the wallpaper list JSON from the URL string resource and builds a WallpaperDetailModel
 * from it. Each entry becomes an ImageUrlModel whose thumbnail comes from the internal cache, or
 * is downloaded with Picasso and cached under the entry's name. The name is the same key
 * GetWallpaperAsyncTask uses for the full-size image. An IOException or JSONException is printed
 * and the result is returned as far as it got: null if the failure came before parsing, otherwise
 * a model without a wallpaper list.
 */
package com.peltenor.nougatupdate.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.peltenor.nougatupdate.R;
import com.peltenor.nougatupdate.application.NougatApplication;
import com.peltenor.nougatupdate.common.Utils;
import com.peltenor.nougatupdate.models.ImageUrlModel;
import com.peltenor.nougatupdate.models.WallpaperDetailModel;
import com.peltenor.nougatupdate.utils.FileUtils;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpapersListFetchTask extends AsyncTask<Context, Void, WallpaperDetailModel> {

    /**
     * JSON keys read from the response: top-level Count, Version and the Wallpapers array, then
     * Name, ImageUrl and Thumb in each array element.
     */
    private static final String COUNT = "Count";
    private static final String VERSION = "Version";
    private static final String WALLPAPERS = "Wallpapers";
    private static final String NAME = "Name";
    private static final String IMAGE_URL = "ImageUrl";
    private static final String THUMB = "Thumb";
    /**
     * Compared with the server's Version to decide whether cached images are still valid.
     */
    private static final int CURRENT_VERSION = 1;

    @Override
    protected WallpaperDetailModel doInBackground(Context... params) {
        // The context is used only for Picasso.
        Context context = params[0];
        WallpaperDetailModel detailModel = null;
        try {
            URL url = new URL(NougatApplication.getApplication().getString(R.string.wallpaper_list_fetch_url));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // The whole response body is read into memory before parsing, and the stream and
            // connection are closed before any JSON error can occur.
            String response = Utils.readStream(in);
            in.close();
            urlConnection.disconnect();
            JSONObject jsonObject = new JSONObject(response);

            detailModel = new WallpaperDetailModel();
            detailModel.setCount(jsonObject.getInt(COUNT));
            detailModel.setVersion(jsonObject.getInt(VERSION));
            // For example, a server Version of 2 against 1 deletes every cached image file, so
            // each thumbnail lookup below misses and is downloaded again. This repeats on every
            // fetch for as long as the versions differ.
            if (detailModel.getVersion() != CURRENT_VERSION) {
                FileUtils.deleteAllImageFiles();
            }
            JSONArray jsonArray = jsonObject.getJSONArray(WALLPAPERS);
            List<ImageUrlModel> modelList = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                ImageUrlModel model = new ImageUrlModel();
                model.setImageUrl(obj.getString(IMAGE_URL));
                model.setName(obj.getString(NAME));
                Bitmap bitmap = FileUtils.getBitmapThumbFromInternalDirectory(model.getName());
                if (bitmap == null) {
                    // The Thumb URL is only used for this download and is not stored in the model.
                    bitmap = Picasso.with(context).load(obj.getString(THUMB)).get();
                    FileUtils.copyBitmapThumbToInternalDirectory(bitmap, model.getName());
                }
                model.setThumb(bitmap);
                modelList.add(model);
            }
            // The list is attached only after every entry is processed, so a failure in any one
            // entry leaves the model without a list.
            detailModel.setWallpaperList(modelList);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return detailModel;
    }
}
